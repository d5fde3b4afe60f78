package renbedor.ZenlaNo;

import renbedor.LiJson.LiJSONObject;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * LightDbObject Inner class of type:  AnAction
 **/
class AnActionData {
	/* Reverse mapping from field name to field */
	protected static Map<String ,LiFieldAnAction> stringMap = new HashMap<String, LiFieldAnAction>();

	/**
	 * Read by code outside this class; nothing here consults it, so its effect depends on those
	 * callers.
	 */
	public static boolean EnableOffline = true;

	public static final String kClassName = "AnAction";

	public String AnActionID;
	public GregorianCalendar AnActionLastUpdate;
	public int AnActionKind;
	public GregorianCalendar AnActionLocalTime;
	public LiJSONObject AnActionParameters;
	public String AnActionUdid;
	

    /**
     * object field enum
     */
    enum LiFieldAnAction implements LiField {
		/**
		 * AnAction_None is also a key in stringMap, so looking up its name returns a constant
		 * rather than null; unknown names return null.
		 */
		AnAction_None, AnActionID, AnActionLastUpdate, AnActionKind, AnActionLocalTime, AnActionParameters, AnActionUdid;
	
		/**
		 * Returns null for any name not in stringMap, including null itself, so callers must check
		 * before switching on the result.
		 */
		public static LiFieldAnAction getLiFieldAnAction(String theValue){ 
			return stringMap.get(theValue); 
		} 
		static {
	    	// Filled when the enum class is initialized, so getLiFieldAnAction works only after
	    	// the first touch of LiFieldAnAction; each key is the constant's own name, which means
	    	// renaming a constant changes the lookup key.
	    	stringMap.put(AnAction_None.toString(),AnAction_None); stringMap.put(AnActionID.toString(),AnActionID); stringMap.put(AnActionLastUpdate.toString(),AnActionLastUpdate); stringMap.put(AnActionKind.toString(),AnActionKind); stringMap.put(AnActionLocalTime.toString(),AnActionLocalTime); stringMap.put(AnActionParameters.toString(),AnActionParameters); stringMap.put(AnActionUdid.toString(),AnActionUdid);

	    }
	}
    
    /**
     * return object field name by sort type
     * @param whatSortType sort type of field
     * @return the field name
     */
    public static String getAnActionSortField(LiFieldAnAction whatSortType) {
   		return whatSortType.toString();
    }

	/**
	 * return object field by sort type
	 * @param whatSortType sort type of field
	 * @return the field value, or an empty string for unsupported fields
	 */
	public Object getAnActionFieldbySortType(LiFieldAnAction whatSortType) {
		// AnAction_None falls through to the ID case, so an unset sort type sorts by ID;
		// AnActionUdid reaches default and yields an empty string.
		switch (whatSortType) {
		case AnAction_None:
		case AnActionID:
			return this.AnActionID;
case AnActionLastUpdate:
			return this.AnActionLastUpdate;
// The int field is autoboxed to Integer here.
case AnActionKind:
			return this.AnActionKind;
case AnActionLocalTime:
			return this.AnActionLocalTime;
case AnActionParameters:
			return this.AnActionParameters;
default:
			return "";

		}
	}
	
	/**
	 * set object field by sort type
	 * @param whatSortType sort type of field
	 * @param value value to set
	 * @return always true
	 */
	protected boolean setAnActionFieldbySortType(LiFieldAnAction whatSortType, Object value) {

		switch (whatSortType) {
		case AnActionID:
			this.AnActionID = (String)value;
		break;

		case AnActionLastUpdate:
			this.AnActionLastUpdate = (GregorianCalendar)value;
		break;

		case AnActionKind:
			// Unboxing a null value here throws NullPointerException, and a value of the wrong
			// type throws ClassCastException in any case.
			this.AnActionKind = (Integer)value;
		break;

		case AnActionLocalTime:
			this.AnActionLocalTime = (GregorianCalendar)value;
		break;

		case AnActionParameters:
			this.AnActionParameters = (LiJSONObject)value;
		break;

		// AnAction_None and AnActionUdid are ignored without any error.
		default:
		break;
		}
		     
		// Returns true even when the field was not set.
		return true;
	}

}
