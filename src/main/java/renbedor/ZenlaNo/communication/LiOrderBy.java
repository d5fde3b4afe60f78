/*
 * Collects field and sort-direction pairs, in call order, for a query's ORDER BY.
 */
package renbedor.ZenlaNo.communication;

import renbedor.ZenlaNo.LiField;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LiOrderBy {
	public List<NameValuePair> list = new ArrayList<NameValuePair>();

	public LiOrderBy() {		
	}
	   
    public void add(LiField lifield, String sort) {
    	String fieldName = lifield.toString();
		// Any name ending in LastUpdate, such as UserLastUpdate, is sent as UT instead.
		if(fieldName.endsWith("LastUpdate")) fieldName = "UT";
    	list.add(new BasicNameValuePair(fieldName, sort));
    }
}
