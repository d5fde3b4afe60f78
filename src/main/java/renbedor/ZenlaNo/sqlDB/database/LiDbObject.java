package renbedor.ZenlaNo.sqlDB.database;

import java.util.ArrayList;
import java.util.List;

import renbedor.ZenlaNo.LiField;

/**
 * Schema of one table for ZenlaNoDBBuilder: each put adds one field entry, in call order. The
 * "LiClassName" entry, put first, carries the table name as its type.
 */
public class LiDbObject {

	/**
	 * Each entry is itself a LiDbObject whose own fields list stays empty.
	 */
	public List<LiDbObject> fields = new ArrayList<LiDbObject>();
	public String mFieldName;
	public String mType;
	/**
	 * SQL default as text; booleans are "1" / "0".
	 */
	public String mDefaultValue;

	public LiDbObject() {
	}

	private LiDbObject(String fieldName, String type, String defaultValue) {
		mFieldName = fieldName;
		mType = type;
		mDefaultValue = defaultValue;
	}

	public void put(String fieldName, String type) {
		// The default is the empty string here, not null.
		fields.add(new LiDbObject(fieldName, type, ""));
	}

	public void put(String fieldName, String type, String defaultValue) {
		fields.add(new LiDbObject(fieldName, type, defaultValue));
	}

	public void put(String fieldName, String type, int defaultValue) {
		put(fieldName, type, String.valueOf(defaultValue));
	}

	public void put(String fieldName, String type, float defaultValue) {
		// String.valueOf(float) writes, for example, 1.5f as "1.5" and 0f as "0.0".
		put(fieldName, type, String.valueOf(defaultValue));
	}

	public void put(String fieldName, String type, boolean defaultValue) {
		put(fieldName, type, defaultValue ? "1" : "0");
	}

	public void put(LiField field, String type, String defaultValue) {
		// The column name is field.toString(); for an enum constant that is its name unless
		// toString is overridden.
		put(field.toString(), type, defaultValue);
	}

	public void put(LiField field, String type, int defaultValue) {
		put(field.toString(), type, defaultValue);
	}

	public void put(LiField field, String type, float defaultValue) {
		put(field.toString(), type, defaultValue);
	}

	public void put(LiField field, String type, boolean defaultValue) {
		put(field.toString(), type, defaultValue);
	}
}
