package renbedor.ZenlaNo;

import renbedor.ZenlaNo.LiErrorHandler.RenbedorResponse;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public final class LiJson {
	private static final String TAG = "LiJson: ";

	/**
	 * A null list returns an empty string, and an empty list returns "{}". On a LiJSONException
	 * the pairs put so far are still returned.
	 */
	public static String writeJSON(ArrayList<NameValuePair> values) throws UnsupportedEncodingException {

		LiJSONObject JSONValues = new LiJSONObject();
		Iterator<NameValuePair> iter;
		try {

			if (values != null) {
				for (iter = values.listIterator(); iter.hasNext();) {
					final NameValuePair next = iter.next();
					JSONValues.put(next.getName(), next.getValue());
				}
			} else {
				LiLogger.logDebug(TAG + "WRITE JSON", "No Values To Build Json");
				return "";
			}

		} catch (LiJSONException exception) {
			LiLogger.logDebug(TAG + "WRITE JSON", "Exception in Building Json");
			exception.printStackTrace();

		}
		return JSONValues.toString();
	}

	/**
	 * Keeps the text between the first '>' and the first "</", drops everything up to the next
	 * '>', and wraps the rest in brackets. For example, "<a><b>x</b></a>" becomes "[x]". A missing
	 * "</" throws a parsing error.
	 */
	public static String removeXMLfromResult(String content) throws LiErrorHandler {

		final StringBuilder stringBuilder = new StringBuilder();
		try {
			content = content.substring(content.indexOf(">") + 1, content.indexOf("</"));
			content = content.substring(content.indexOf(">") + 1, content.length());

			return stringBuilder.append("[").append(content).append("]").toString();

		} catch (IndexOutOfBoundsException e) {
			LiLogger.logDebug(TAG + "removeXMLfromResult", "Exception in Building Json");
			throw new LiErrorHandler(RenbedorResponse.ERROR_IN_PARSING_SERVER_RESPONSE_DATA, "Error parsing Server response " + content);

		}
	}

	/**
	 * Content that does not both start with '[' and end with ']' is wrapped, so a single object
	 * parses as a one-element array.
	 */
	public static Map<String, String> getResponseData(String content) throws LiErrorHandler {

		if (!isWrappedInBrackets(content)) {
			content = new StringBuilder("[").append(content).append("]").toString();
		}
		try {
			final LiJSONArray LiJSONArrayData = new LiJSONArray(content);
			return getResponseData(LiJSONArrayData);

		} catch (LiJSONException exception) {
			throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Invalid String representation of Json Array" + content);
		}
	}

	/**
	 * Only the first element is read, and any further elements are ignored. An empty array gives
	 * an empty map.
	 */
	public static Map<String, String> getResponseData(LiJSONArray jsonArrayData) throws LiErrorHandler {

		final Map<String, String> map = new HashMap<String, String>();
		LiJSONObject LiJSONObjectDara;
		try {
			if (jsonArrayData.length() == 0) {
				LiLogger.logDebug(TAG + "getResponseData", "Response Data Null");
				return map;
			}

			LiJSONObjectDara = jsonArrayData.getJSONObject(0); 
			final Iterator<?> itr = LiJSONObjectDara.keys();
			while (itr.hasNext()) {

				final String key = (String) itr.next();
				map.put(key, LiJSONObjectDara.getString(key));
			}
		} catch (LiJSONException exception) {
			throw new LiErrorHandler(RenbedorResponse.RESPONSE_ACCESS_NO_DATA);
		}

		return map;
	}

	/**
	 *  
	 *  Returns a list of all items in the datastore.<br>
	 *  Each entry in a list is a Map &lt;String - field name, String -field value&gt; <br>
	 *  List &lt; Map  &lt;String,String&gt; &gt;<br><br>
	 *  
	 *  
	 * @param content - Returned JSON
	 * @return List of HashMap of all items in current datastore
	 */
	public static List<Map<String, String>> getGetArrayResponseData(String content) throws LiErrorHandler {
		if (!isWrappedInBrackets(content)) {
			content = new StringBuilder("[").append(content).append("]").toString();
		}
		try {
			final LiJSONArray LiJSONArrayData = new LiJSONArray(content);
			return getGetArrayResponseData(LiJSONArrayData);

		} catch (LiJSONException exception) {
			throw new LiErrorHandler(RenbedorResponse.RESPONSE_ERROR, "Invalid String representation of Json Array" + content);
		}
	}

	/**
	 *  
	 *  Returns a list of all items in the datastore.<br>
	 *  Each entry in a list is a Map &lt;String - field name, String -field value&gt; <br>
	 *  List &lt; Map  &lt;String,String&gt; &gt;<br><br>
	 *  
	 *  @param jsonArrayData - Returned Json Array
	 *  @return List of HashMap of all items in current datastore
	 *  @throws LiErrorHandler - exception if any error parsing data
	 */
	public static List<Map<String, String>> getGetArrayResponseData(LiJSONArray jsonArrayData) throws LiErrorHandler {
		final List<Map<String, String>> listResponse = new ArrayList<Map<String, String>>();
		LiJSONObject LiJSONObjectData;
		Iterator<?> itr;
		Map<String, String> map;
		try {

			// Every element must be an object, otherwise the whole call fails.
			for (int i = 0; i < jsonArrayData.length(); i++) {
				LiJSONObjectData = jsonArrayData.getJSONObject(i); 

				itr = LiJSONObjectData.keys();
				map = new HashMap<String, String>();
				while (itr.hasNext()) {
					final String key = (String) itr.next();
					map.put(key, LiJSONObjectData.getString(key));
				}
				listResponse.add(map);
			}
		} catch (LiJSONException exception) {
			throw new LiErrorHandler(RenbedorResponse.ERROR_IN_PARSING_SERVER_RESPONSE_DATA);
		}

		return listResponse;
	}

	/**
	 * Checks only the first and last characters, not whether brackets balance.
	 */
	private static boolean isWrappedInBrackets(String content) {
		if (content.endsWith("]") && content.startsWith("[")) {
			return true;
		}
		return false;
	}
}
