package renbedor.ZenlaNo.communication;

import renbedor.ZenlaNo.LiField;
import renbedor.ZenlaNo.LiLocation;
import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBBuilder;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The Class BasicExperssion holds an expression of the form : field operator value.
 */
public final class LiBasicExpression extends LiFilters {

	/** The Constant GREATER_THAN. */
	private static String GREATER_THAN = "$gt";
	
	/** The Constant LESS_THAN. */
	private static String LESS_THAN = "$lt";
	
	/** The Constant GREATER_THAN_OR_EQUAL. */
	private static String GREATER_THAN_OR_EQUAL = "$gte";
	
	/** The Constant LESS_THAN_OR_EQUAL. */
	private static String LESS_THAN_OR_EQUAL = "$lte";
	
	/** The Constant NOT. */
	private static String NOT = "$nor";
	
	/** The Constant LIKE_REGEX. */
	private final static String LIKE_REGEX = "$regex";
	
	/** The Constant LIKE_OPTION. */
	private final static String LIKE_OPTION = "$options";
	
	/** The Constant NOT_EQUAL. */
	private final static String NOT_EQUAL = "$ne";
	
	/** The Constant NEAR_SPHERE. */
	private final static String NEAR_SPHERE = "$nearSphere";
	
	/** The Constant MAX_DISTANCE. */
	private final static String MAX_DISTANCE = "$maxDistance";
	
	/** The opernad. */
	LiFilters.Operation operation;

	/** The Not opernad. */
	boolean NotOpernad = false;

	/** The Field name. */
	String FieldName;
	
	/** The Field name sql. */
	String FieldNameSQL;
	
	/** The obj value. */
	Object objValue;

	/** The is date. */
	boolean isDate = false;

	/** The radius. */
	double radius; 
	
	 /**
 	 * Inits the object values field, operation and value.
 	 * Comparison operations only accept numbers, dates and hex strings;
 	 * otherwise the expression stays empty.
 	 * 
 	 * @param field the field
 	 * @param op the Operation
 	 * @param value the object value for the right operand
 	 */
	public LiBasicExpression(LiField field, Operation op, Object value) 
	{
		if(op == Operation.LIKE && !(value instanceof String))
			return;
		 // Comparison operators accept only numbers, dates, calendars or hex strings. Every other
		 // operator accepts any value. If the check fails, operation stays null and both toString
		 // and toMongoJsonObj produce an empty result.
		 if ( !(op == Operation.GREATER_THAN 
				|| op == Operation.GREATER_THAN_OR_EQUAL ||
				op == Operation.LESS_THAN || op == Operation.LESS_THAN_OR_EQUAL)
				||  ( (value instanceof Integer || value instanceof Float || 
				value instanceof Long  || value instanceof Double ) ||
				(value instanceof GregorianCalendar ||
				value instanceof Date) || ((value instanceof String) && 
						LiUtility.isHex((String)value) ) ))
		 {
			 if(value instanceof GregorianCalendar){
					this.FieldName = field.toString();
					this.FieldNameSQL = field.toString();
					this.operation = op;
					// Dates are stored as epoch milliseconds; isDate makes Mongo wrap the value as
					// {"$date": millis}.
					this.objValue =  ((GregorianCalendar)value).getTimeInMillis();
					this.isDate=true;
			 }else{
				 if(value instanceof Date){
						this.FieldName = field.toString();
						this.FieldNameSQL = field.toString();
						this.operation = op;
						this.objValue = ((Date)value).getTime();
						this.isDate=true;
				 }
				else {
					// INRADIUS is skipped here, so an expression built through this path stays
					// empty; only the location constructor produces a usable radius expression.
					if(op != Operation.INRADIUS){
						this.FieldName = field.toString();
						this.FieldNameSQL = field.toString();
						this.operation = op;
						this.objValue = value;
					}
				}
			}
			
			// LastUpdate fields are sent to Mongo under the key "UT"; an expression left empty
			// (INRADIUS) has no field name.
			if(this.FieldName != null && this.FieldName.endsWith("LastUpdate")){
				this.FieldName = "UT";
			}
			
		 }
	}
	
	/**
	 * Inits the object values field, operation and value.
	 * Comparison operations only accept numbers, calendars and hex strings;
	 * otherwise the expression stays empty.
	 * 
	 * @param field the field
	 * @param op the Operation
	 * @param value the object value for the right operand
	 */
	protected LiBasicExpression(String field, Operation op, Object value) 
	{
		if(op == Operation.LIKE && !(value instanceof String))
			return;
		 // Unlike the LiField overload, this check does not accept a Date for comparison
		 // operators.
		 if ( !(op == Operation.GREATER_THAN 
				|| op == Operation.GREATER_THAN_OR_EQUAL ||
				op == Operation.LESS_THAN || op == Operation.LESS_THAN_OR_EQUAL)
				||  ( (value instanceof Integer || value instanceof Float || 
				value instanceof Long  || value instanceof Double ) ||
				(value instanceof GregorianCalendar) ||
				((value instanceof String) && 
						LiUtility.isHex((String)value) ) ))
		 {
			 if(value instanceof GregorianCalendar){
					this.FieldName = field.toString();
					this.FieldNameSQL = field.toString();
					this.operation = op;
					this.objValue =  ((GregorianCalendar)value).getTimeInMillis();
					this.isDate=true;
			 }else{
				 if(value instanceof Date){
						this.FieldName = field.toString();
						this.FieldNameSQL = field.toString();
						this.operation = op;
						this.objValue = ((Date)value).getTime();
						this.isDate=true;
				 }
				else {
					if(op != Operation.INRADIUS){
						this.FieldName = field.toString();
						this.FieldNameSQL = field.toString();
						this.operation = op;
						this.objValue = value;
					}
				}
			}
		 }
	}
	
	/**
	 * Instantiates a new basic expression for a location within a radius.
	 * @param field the field
	 * @param op the op
	 * @param value the value
	 * @param radius the radius
	 */
	protected LiBasicExpression(String field,Operation op,LiLocation value, double radius){
		// No type check is done; toString and toMongoJsonObj cast objValue to LiLocation for
		// INRADIUS.
		this.FieldName = field;
		this.FieldNameSQL = field;
		this.operation = op;
		this.objValue = value;
		this.radius = radius;
	}

	public LiBasicExpression NOT(){
			NotOpernad = true;
		return this;
	}

	public String toString() {
		if (operation == null)
			return "";
		String statement = FieldNameSQL + " ";
		String element = "";
		if (objValue instanceof String)
			element = "'" + ((String) objValue).replace("'", "''") + "'" + " ";
		else
			if (objValue instanceof Boolean)
				element = ((Boolean)objValue) ? " " + 1 + " " : " " + 0 + "  ";
			else
				element = "" + objValue + " ";

		switch (operation) {
		case EQUAL:
			statement += "= " + element;
			break;

		case GREATER_THAN:
			statement += "> " + element;
			break;
			
		case LESS_THAN:
			statement += "< " + element;
			break;
			
		case GREATER_THAN_OR_EQUAL:
			statement += ">= " + element;
			break;
			
		case LESS_THAN_OR_EQUAL:
			statement += "<= " + element;
			break;
			
		case LIKE:
			if(element.endsWith(" ")){
				element = element.substring(0,element.length()-1);
			}
			// The trailing space is dropped, so a value "'%ab%' " becomes LIKE '%ab%'; quotes
			// inside the value stay doubled.
			statement += "LIKE " + element;
			break;
			
		case NOT_EQUAL:
			// The NOT is already applied here; NotOpernad adds a second NOT that cancels it.
			statement = "NOT " + statement + " = " + element;
			break;
		
		case INRADIUS:
			LiLocation center = (LiLocation) objValue;
			double clatCOS = Math.cos(LiUtility.deg2rad(center.getLatitude()));	
			double clatSIN = Math.sin(LiUtility.deg2rad(center.getLatitude()));
			double clonCOS = Math.cos(LiUtility.deg2rad(center.getLongitude()));	
			double clonSIN = Math.sin(LiUtility.deg2rad(center.getLongitude()));
			// Expands cos(d) = cos(lat)cos(clat)cos(lon-clon) + sin(lat)sin(clat) using the stored
			// COS/SIN columns. A larger value means a closer row.
			statement = "(" + clatCOS + "*" + FieldNameSQL+ZenlaNoDBBuilder.COL_Latitude + "COS" + "*(" + FieldNameSQL+ZenlaNoDBBuilder.COL_Longitude + "COS" + "*" + clonCOS + "+" + FieldNameSQL+ZenlaNoDBBuilder.COL_Longitude + "SIN" + "*" + clonSIN + ")+" + clatSIN + "*" + FieldNameSQL+ZenlaNoDBBuilder.COL_Latitude + "SIN" + ") AS distance";  // cosine of the great circle distance
			break;
		default:
			break;
		}
		
		// INRADIUS produces a select column rather than a condition, so NOT is never applied to
		// it.
		if(operation != Operation.INRADIUS)
			statement = (NotOpernad ? " NOT " + statement : statement + "")  ;
			return statement;
	}

	public LiJSONObject toMongoJsonObj(String kClassName, LiJSONObject fk_JsonObject ) {
		if (operation == null)
			return new LiJSONObject();
		String mFieldName = FieldName;
		LiJSONObject jobj = new LiJSONObject();
		LiJSONObject jInnerobj = new LiJSONObject();
		LiJSONObject jInnerDateobj = new LiJSONObject();
		// The class's own ID field, for example "UserID" with class "User", maps to the ID column.
		if((kClassName+"ID").equals(FieldName)){
			mFieldName = ZenlaNoDBBuilder.COL_ID;
		}
		try {
			Object operand;
			if (isDate){
				jInnerDateobj.put("$date", objValue);
				operand = jInnerDateobj;
			}else{
				operand = objValue;
			}
			
			switch (operation) {
			
			case EQUAL:
				jobj.put(mFieldName,operand);
				break;
	
			case GREATER_THAN:
				jInnerobj.put(GREATER_THAN ,operand);
				jobj.put(mFieldName, jInnerobj);
				break;
				
			case LESS_THAN:
				jInnerobj.put(LESS_THAN ,operand);
				jobj.put(mFieldName, jInnerobj);
				break;
				
			case GREATER_THAN_OR_EQUAL:
				jInnerobj.put(GREATER_THAN_OR_EQUAL ,operand);
				jobj.put(mFieldName, jInnerobj);
				break;
				
			case LESS_THAN_OR_EQUAL:
				jInnerobj.put(LESS_THAN_OR_EQUAL ,operand);
				jobj.put(mFieldName, jInnerobj);
				break;
				
			case LIKE:
				String value = (String) operand;
				// When the field is a foreign key, the % marks are removed and the match is exact
				// rather than a regex.
				if(fk_JsonObject != null && fk_JsonObject.has(mFieldName)){
					// strip the leading and trailing %
					if (value.startsWith("%"))
						value = value.replaceFirst("%", "");
					if (value.endsWith("%"))
						value = value.substring(0,value.length()-1);
							jobj.put(mFieldName,value);
				}else{
					// escape wildCharacters
					value = escapeForMongo(value);
					LiLogger.logInfo("Escape CharcterMongo", value);
					if (value.startsWith("%"))
						value = value.replaceFirst("%", ".*"); // replacing present %
																// with regex .*
				
					if (value.endsWith("%"))
						value = value.substring(0,value.length()-1) + ".*"; // replacing present % with regex .*
					
					jInnerobj.put(LIKE_REGEX,value);
					jInnerobj.put(LIKE_OPTION, "i"); // case-insensitive
					jobj.put(mFieldName,jInnerobj);
				}
				break;
				
			case NOT_EQUAL:
				jInnerobj.put(NOT_EQUAL ,operand);
				jobj.put(mFieldName, jInnerobj);
				break;
				
			case INRADIUS:
				jInnerobj.put(NEAR_SPHERE, ((LiLocation)operand).getJsonArrayRepresentation());
				// The km radius is divided by Earth's radius of 6378 km, giving radians for
				// $nearSphere. For example, 63.78 km becomes 0.01.
				float r = (float) radius / 6378;
				jInnerobj.put(MAX_DISTANCE, r );
				jobj.put(mFieldName, jInnerobj);
				break;
			default:
				break;
			}

			if (!NotOpernad)
				return jobj;
			else
				return new LiJSONObject().put(NOT, new LiJSONArray().put(jobj));
		} catch (LiJSONException e) {
			e.printStackTrace();
		}
		return jobj;
	}

	/**
	 * Escapes regex special characters for a Mongo query.
	 *
	 * @param str the str
	 * @return the string
	 */
	private String escapeForMongo(String str){
		// Backslash is replaced first so the backslashes added by the later replacements are not
		// escaped again.
		str = str.replace("\\","\\\\");
		str = str.replace("[", "\\[");
		str = str.replace("^", "\\^");
		str = str.replace("$", "\\$");
		str = str.replace(".", "\\.");
		str = str.replace("|", "\\|");
		str = str.replace("?", "\\?");
		str = str.replace("*", "\\*");
		str = str.replace("+", "\\+");
		str = str.replace("(", "\\(");
		str = str.replace(")", "\\)");
		return str;
	}
}
