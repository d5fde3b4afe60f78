package renbedor.ZenlaNo.communication;

import renbedor.ZenlaNo.LiField;
import renbedor.ZenlaNo.sqlDB.database.ZenlaNoDBBuilder;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The Class FilterExperssion holds a base element of expressions needed to be conjunct or not.
 */
class LiFilterExpression extends LiFilters {
	
	/** The cond. */
	LiFilters.Condition cond;
	
	/** The filter1 expression which is part of the conditional operator set. */
	LiFilters filter1;
	
	/** The filter2 expression which is part of the conditional operator set. */
	LiFilters filter2;
	
	/** The not opernad. */
	private boolean NotOpernad = false;
	
	/**
	 * OR Mongo operator.
	 */
	private static String OR = "$or";
	
	/**
	 * AND Mongo operator.
	 */
	private static String AND = "$and";
	
	/**
	 * IN Mongo operator.
	 */
	private static String IN = "$in";
	
	/** The Constant NOT, the Mongo operator that matches none of its expressions. */
	private final static String NOT = "$nor";
	
	/** The list of filters. */
	private List<LiFilters> filterList;
	
	/** The list vals. */
	private List<Object> listVals;
	
	/** The field. */
	private LiField field;

	/**
	 * Inits the filterExperssion with a list of filter expressions and the condition
	 * ORed/Anded them
	 * 
	 * @param filterList
	 *            the elements list
	 * @param condition
	 *            the condition
	 */
	public LiFilterExpression(List<LiFilters> filterList, Condition condition) {
		this.cond = condition;
		this.filter1 = null;
		this.filter2 = null;
		this.filterList = filterList;
	}
	
	/**
	 * Inits the filterExperssion with two filter expressions and the condition
	 * ORed/Anded them
	 * 
	 * @param basic1
	 *            the basic1 the 1st element
	 * @param condition
	 *            the condition
	 * @param basic2
	 *            the basic2 the 2nd element
	 */
	public  LiFilterExpression(LiFilters basic1,Condition condition,
			LiFilters basic2) {
		this.cond = condition;
		this.filter1 = basic1;
		this.filter2 = basic2;
	}
	
	/**
	 * Instantiates a new filter expression matching a field against a list of values
	 *
	 * @param field the field
	 * @param condition the condition
	 * @param value the value
	 */
	public  LiFilterExpression(LiField field,Condition condition,
			List<Object> value) {
		this.cond = condition;
		this.field = field;
		this.listVals = value;
	}

	public LiFilterExpression NOT(){
			NotOpernad = true;
		return this;
	}
	
	public String toString() {
		StringBuilder statement = new StringBuilder();
		String statementOperand = "";
		// A cond of null throws here. NONE needs filter1 to be set and returns it without the
		// outer parentheses or NOT.
		switch (this.cond) {
		case NONE:
			statement.append((filter1.toString() + " "));
			return statement.toString();

		case AND:
			statementOperand = "AND ";
			break;

		case OR:
			statementOperand = "OR ";
			break;

		}
		
		if(filter1 != null)
		{
			statement.append((" (" + filter1.toString() + ") "));
		}
		
		if (filter2 != null) {
			statement.append(" " + statementOperand + " (" + filter2.toString() + ") ");
		}

		// Each element is followed by the operand, so the last one has to be cut off: "(a) OR (b)
		// OR " becomes "(a) OR (b) ".
		if (filterList != null && !filterList.isEmpty()) {
			for (LiFilters element : filterList) {
				statement.append("(" + element.toString() + ")");
				statement.append(" " + statementOperand);
			}
			// drop the trailing operand
			statement.setLength(statement.length() - statementOperand.length());
		}

		// An IN list replaces anything built above. Every value is quoted, and dates become epoch
		// milliseconds.
		if(listVals != null && field != null){
			statement = new StringBuilder(field.toString()+" in (" );
			for (Object val : listVals) {
				if(val instanceof Date){
					long timeStamp = ((Date)val).getTime();
					statement.append("'" + String.valueOf(timeStamp) +"',");
				}else if(val instanceof GregorianCalendar){
					long timeStamp = ((GregorianCalendar)val).getTimeInMillis();
					statement.append("'" + String.valueOf(timeStamp) +"',");
				}else{
					statement.append("'"+String.valueOf(val).replace("'", "''")+"',");
				}
			}
			// drop the trailing comma; an empty list gives "in ()", which matches no row
			if (!listVals.isEmpty())
				statement.setLength(statement.length() - 1);
			statement.append(")");
		}

		
		if(NotOpernad)
			statement = new StringBuilder("( NOT ("+ statement.toString() + "))");
		
		
		return "(" + statement.toString() + ")";
	}

	@Override
	public LiJSONObject toMongoJsonObj(String kClassName,LiJSONObject FK_JsonObject) {
		LiJSONObject jobj = new LiJSONObject();
		LiJSONArray jInnerobj = new LiJSONArray();

		try {
			if (filter1 != null) {
				// A child is unwrapped through its filters field when that is set; otherwise the
				// child itself is used if it is a basic expression. Any other kind of child is
				// skipped without notice.
				if (filter1.filters instanceof LiFilterExpression) {
					LiJSONObject temp = ((LiFilterExpression) filter1.filters)
							.toMongoJsonObj(kClassName,FK_JsonObject);
					if (temp != null)
						jInnerobj.put(temp);
				} else if (filter1.filters instanceof LiBasicExpression) {
					LiJSONObject temp = ((LiBasicExpression) filter1.filters)
							.toMongoJsonObj(kClassName,FK_JsonObject);
					if (temp != null)
						jInnerobj.put(temp);
				} else if (filter1 instanceof LiBasicExpression) {
					LiJSONObject temp = ((LiBasicExpression) filter1)
							.toMongoJsonObj(kClassName,FK_JsonObject);
					if (temp != null)
						jInnerobj.put(temp);
				}
			}
			if (filter2 != null) {
				if (filter2.filters instanceof LiFilterExpression) {
					LiJSONObject temp = ((LiFilterExpression) filter2.filters)
							.toMongoJsonObj(kClassName,FK_JsonObject);
					if (temp != null)
						jInnerobj.put(temp);
				} else if (filter2.filters instanceof LiBasicExpression) {
					LiJSONObject temp = ((LiBasicExpression) filter2.filters)
							.toMongoJsonObj(kClassName,FK_JsonObject);
					if (temp != null)
						jInnerobj.put(temp);
				} else if (filter2 instanceof LiBasicExpression) {
					LiJSONObject temp = ((LiBasicExpression) filter2)
							.toMongoJsonObj(kClassName,FK_JsonObject);
					if (temp != null)
						jInnerobj.put(temp);
				}
			}else if (filterList != null && !filterList.isEmpty()) {
				for (LiFilters element : filterList) {
					if(element.filters instanceof LiFilterExpression){
						LiJSONObject temp = ((LiFilterExpression)element.filters).toMongoJsonObj(kClassName,FK_JsonObject);
						if(temp != null)
							jInnerobj.put(temp);
					}
					else
						if(element.filters instanceof LiBasicExpression){
							LiJSONObject temp =((LiBasicExpression)element.filters).toMongoJsonObj(kClassName,FK_JsonObject);;
							if(temp != null)
								jInnerobj.put(temp);
						}
					else
						if(element instanceof LiBasicExpression){
							LiJSONObject temp =((LiBasicExpression)element).toMongoJsonObj(kClassName,FK_JsonObject);;
							if(temp != null)
								jInnerobj.put(temp);
						}
				}
			}

			if(listVals != null && field != null){
				String mFieldName = field.toString();
				boolean isID = false;
				if((kClassName+"ID").equals(field.toString())){
					isID = true;
					mFieldName = ZenlaNoDBBuilder.COL_ID;
				}
				else if((kClassName+ "LastUpdate").equals(field.toString())){
					mFieldName = "UT";
				}
				LiJSONObject job = new LiJSONObject();
				LiJSONArray inArrayVals = new LiJSONArray();
				for (Object val : listVals) {
					if(val instanceof Date){
						LiJSONObject jsonDate = new LiJSONObject();
						long timeStamp = ((Date)val).getTime();
						inArrayVals.put(jsonDate.put("$date", timeStamp));
					}else if(val instanceof GregorianCalendar){
						LiJSONObject jsonDate = new LiJSONObject();
						long timeStamp = ((GregorianCalendar)val).getTimeInMillis();
						inArrayVals.put(jsonDate.put("$date",timeStamp));
					}
					else
						if(isID){
							LiJSONObject jsonId = new LiJSONObject();
							inArrayVals.put(jsonId.put("$oid", val));
						}
							
					else{
						inArrayVals.put(val);
					}
				}
				job.put(IN, inArrayVals);
				jobj.put(mFieldName,job);
			}
		
			switch (this.cond) {
			case NONE:
				// For NONE, the result replaces whatever was built above, and filter1 must itself
				// be a LiFilterExpression or a ClassCastException is thrown.
				jobj = ((LiFilterExpression)filter1).toMongoJsonObj(kClassName,FK_JsonObject);
				break;
	
			case AND:
				jobj.put(AND, jInnerobj);
				break;
	
			case OR:
				jobj.put(OR, jInnerobj);
				break;
			default:
				break;
			}
		} catch (LiJSONException e) {
			e.printStackTrace();
		}
		
		
		if(NotOpernad)
			try {
				// The negation is written under the "$nor" key with the expression wrapped in an
				// array.
				return new LiJSONObject().put (NOT,new LiJSONArray().put(jobj));
			} catch (LiJSONException e) {
				return jobj;
			}
		else
		return jobj;
	}
}
