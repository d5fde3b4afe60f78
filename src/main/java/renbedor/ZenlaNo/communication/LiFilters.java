/*
 * Builds a tree of query filters: each LiFilters wraps one node in its filters field, either a
 * basic field comparison or a compound AND/OR/IN expression. NOT, toString and toMongoJsonObj
 * check that node with instanceof and forward to it. Compound nodes take other LiFilters, so trees
 * can nest to any depth.
 */
package renbedor.ZenlaNo.communication;

import renbedor.ZenlaNo.LiField;
import renbedor.LiJson.LiJSONObject;

import java.util.List;

public class LiFilters {

	public enum Condition {
		NONE, AND, OR, IN
	};

	public enum Operation {
		EQUAL, GREATER_THAN, LESS_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN_OR_EQUAL, LIKE, NOT_EQUAL, INRADIUS
	};

	/**
	 * Inner node that does the real work. It is null after the no-argument constructor, and then
	 * NOT and toMongoJsonObj return null and toString returns an empty string.
	 */
	protected LiFilters filters;

	/**
	 * Shares the other filter's node instead of copying it.
	 */
	protected LiFilters(LiFilters item) {
		filters = item.filters;
	}

	protected LiFilters() {

	}

	protected LiFilters(String field, Operation operation, Object value) {
		filters = new LiBasicExpression(field, operation, value);
	}

	public LiFilters(LiField lifield, Operation operation, Object value) {
		filters = new LiBasicExpression(lifield, operation, value);
	}

	/**
	 * Matches the field against any of the listed values through an IN expression.
	 */
	public LiFilters(LiField lifield, List<Object> value) {
		filters = new LiFilterExpression(lifield, Condition.IN,value);
	}
	
	public LiFilters(LiFilters lifilter, Condition condition,LiFilters lifilter2) {
		filters = new LiFilterExpression(lifilter,condition,lifilter2);
	}

	public LiFilters(List<LiFilters> lifilters, Condition condition) {
		filters = new LiFilterExpression(lifilters,condition);
	}
	
	public LiFilters NOT() {
		if (filters instanceof LiFilterExpression)
			return ((LiFilterExpression)filters).NOT();
		else if (filters instanceof LiBasicExpression )
			return ((LiBasicExpression)filters).NOT();
		else
			return null;
	}
	
	@Override
	public String toString() {
		if (filters instanceof LiFilterExpression)
			return ((LiFilterExpression)filters).toString();
		else if (filters instanceof LiBasicExpression )
			return ((LiBasicExpression)filters).toString();
		else
			return "";
	}

	public LiJSONObject toMongoJsonObj(String kClassName,
			LiJSONObject FK_JsonObject) {
		
		if (filters instanceof LiFilterExpression)
			return ((LiFilterExpression)filters).toMongoJsonObj(kClassName, FK_JsonObject);
		else if (filters instanceof LiBasicExpression )
			return ((LiBasicExpression)filters).toMongoJsonObj(kClassName, FK_JsonObject);
		else
			return null;
		
	}
	
	public static LiFilters getFilterForProfileRequest(String UserId) {
    	return new LiFilters("_id", Operation.EQUAL, UserId);
    }
}
