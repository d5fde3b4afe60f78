/*
 * Keeps request filters as an ordered list of name/value pairs; the add and addAll overrides pass
 * straight to the list, and get hands back the filter itself.
 */
package renbedor.ZenlaNo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * List of name/value pairs used as request filters.
 * 
 */
public final class LiRequestFilter extends ArrayList<NameValuePair> {

	public Map<String,String> test = new HashMap<String,String>();
	private static final long serialVersionUID = 1L;


	public LiRequestFilter() {
		// Copying an empty list gives a filter that starts with no entries.
		super(new ArrayList<NameValuePair>());
	}

	@Override
	public void add(int location, NameValuePair object) {
		super.add(location,object);
	}

	@Override
	public boolean add(NameValuePair object) {
		return super.add(object);
	}

	@Override
	public boolean addAll(Collection<? extends NameValuePair> collection) {
		return super.addAll(collection);
	}

	@Override
	public boolean addAll(int location,
			Collection<? extends NameValuePair> collection) {
		return super.addAll(location,collection);
	}
	
	/**
	 * 
	 * @return List -  List of filters
	 * 
	 */
	public ArrayList<NameValuePair> get(){
		// This returns the filter, not a copy, so changes through the result change the filter.
		return this;
	}

}
