/*
 * Turns a plist-style DOM Document into a map of strings. parsePlist visits every <key> element in
 * document order and, for each one, uses getTagValue to take the text of its first <key_name>
 * descendant as the map key and that of its first <key_value> as the value. When two entries share
 * a name, the later one replaces the earlier.
 */
package renbedor.ZenlaNo;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiUnityXMLParser {
	public static Map<String,String> parsePlist(Document doc)
	{
		Log.d("Renbedor_LOG XMLConfigReader Renbedor Config", "Start");

		 
		Map<String, String> map = new HashMap<String, String>();

		
		NodeList nodes_array = doc.getElementsByTagName("key");

		 
		for (int temp = 0; temp < nodes_array.getLength(); temp++) 
		{		 
			Node nNode = nodes_array.item(temp);
		 
			if (nNode.getNodeType() == Node.ELEMENT_NODE) 
			{		 
				Element eElement = (Element) nNode;
		 
				
				// Example: <key><key_name>level</key_name><key_value>3</key_value></key> adds
				// level -> "3"; a missing part reads as "", so the entry is still added.
				map.put(getTagValue("key_name", eElement), getTagValue("key_value", eElement));
		 
			}
		}
		
		Log.d("Renbedor_LOG XMLConfigReader Renbedor Config", "End");

		
		return map;
	}

	private static String getTagValue(String sTag, Element eElement) {
		Node nTag = eElement.getElementsByTagName(sTag).item(0);
		// A missing or empty tag reads as empty text
		if (nTag == null)
			return "";
		NodeList nlList = nTag.getChildNodes();
 
	        // Only the first child node is read, so text split by a comment or an entity yields
	        // just its first piece.
	        Node nValue = nlList.item(0);
	 
		return nValue != null ? nValue.getNodeValue() : "";
	}
}
