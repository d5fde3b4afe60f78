/*
 * Creates and migrates the app's SQLite schema. onCreate builds three fixed bookkeeping tables
 * from literal SQL. It then turns each LiDbObject table description into a CREATE TABLE statement
 * through buildSchema, which also records foreign keys in the foreign-key table and seeds a
 * placeholder row. onUpgrade runs buildSchema again for the LiManager tables plus the IapAction
 * table. For each table that already exists, it renames it to a temp name, builds the new one, and
 * then either copies the shared columns across or, when the column sets match, swaps the old table
 * back.
 */
package renbedor.ZenlaNo.sqlDB.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import renbedor.ZenlaNo.AnAction;
import renbedor.ZenlaNo.ZenlaNoManager;
import renbedor.ZenlaNo.LiLogger;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.kit.IAP.IapAction.IapAction;

import com.renbedor.RenbedorManager.LiManager;
import com.renbedor.Promotion.Promotion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Only static members. The table and column names are plain non-final strings, so anything that
 * changes them changes every statement built after that.
 */
public final class ZenlaNoDBBuilder {

	public static String TABLE_GETS = "DbGets";
	public static String TABLE_ACTION = "Action";
	public static String TABLE_FOREIGN_KEY = "ForeignKey";
	public static String COL_GETS_ID = "DbGetsID";
	public static String COL_GETS_PARAMS_ARRAY = "DbGetsParameters";
	public static String COL_GETS_CLASS = "DbGetsClass";
	public static String COL_FK_ID = "FK_ID";
	public static String COL_FK_CHLIDCLASS = "FK_ChildClassName";
	public static String COL_FK_PARENT_CLASS = "FK_ParentClassName";
	public static String COL_FK_PARENT_FIELD = "FK_ParentFieldName";


	//ACTION
	public static String COL_ID = "_id";
	public static String COL_PARAMS_ARRAY = "DbActionParameters";
	public static String COL_ACTION_ID = "DbActionID";
	public static String COL_KIND = "DbActionKind";
	public static String COL_CLASS_NAME = "DbActionClassName";
	public static String COL_LOCAL_ID = "DbActionLocalClassID";
	public static String COL_LOCAL_DATE = "DbActionLocalTime";
	public static String COL_IS_ONLINE = "DbActionIsOnline";
	public static String COL_REQUEST_ID = "DbActionRequestID";
	public static String COL_MD5 = "DbActionMD5";
	public static String COL_HASH = "DbActionHASH";
	public static String COL_REGULAR_ACTION = "DbActionIsRegular";
	public static String COL_FILE_PATH = "DbActionFilePath";
	public static String COL_FILE_NAME = "DbActionFileName";

	//ANALYTIC
	public static String TABLE_ANALYTICS = "AnalyticsAction";

	//Profile
	static String TABLE_PROFILE_SETTING = "ProfileSettings";
	static String COL_PROFILE_ID = "ProfileSettingsID";
	static String COL_PROFILE_NAME = "ProfileSettingsName";
	static String COL_PROFILE_TYPE = "ProfileSettingsType";
	static String COL_PROFILE_COUNT = "ProfileSettingsMinCount";
	static String COL_PROFILE_TOTAL = "ProfileSettingsMinTotal";
	static String COL_PROFILE_AVG = "ProfileSettingsMinAvg";
	static String COL_PROFILE_MAX = "ProfileSettingsMinMax";
	static String COL_PROFILE_PRIORITY = "ProfileSettingsPriority";
	static String COL_PROFILE_IS_COUNT = "ProfileSettingsEnableCount";
	static String COL_PROFILE_IS_TOTAL = "ProfileSettingsEnableTotal";
	static String COL_PROFILE_IS_AVG = "ProfileSettingsEnableAvg";
	static String COL_PROFILE_IS_MAX = "ProfileSettingsEnableMax";
	//LiSession
	static String TABLE_LiSesseion = "LiSesseion";
	static String COL_LiSesseion_ID = "LiSesseionID";
	static String COL_LiSesseion_DATE = "LiSesseionDay";
	static String COL_LiSesseion_USAGE_P = "LiSesseionUsageProfile";
	static String COL_LiSesseion_SPENDER_P = "LiSesseionSpenderProfile";
	static String COL_LiSesseion_Age = "LiSesseionAge";
	static String COL_LiSesseion_Gender = "LiSesseionGender";
	static String COL_LiSesseion_Country = "LiSesseionCountry";
	static String COL_LiSesseion_Count = "LiSesseionCount";
	static String COL_LiSesseion_TotalTime = "LiSesseionTotalTime";
	static String COL_LiSesseion_ExtraData = "LiSesseionExtraData";
	static String COL_LiSesseion_Type = "LiSesseionType";

	//Profile Data
	static String _ProfileDataSpendProfile = "ProfileDataSpendProfile";
	static String _ProfileDataUseProfile = "ProfileDataUseProfile";
	public static String _ProfileDataSpendCount = "ProfileDataSpendCount";
	public static String _ProfileDataSpendTotal = "ProfileDataSpendTotal";
	public static String _ProfileDataSpendAvg = "ProfileDataSpendAvg";
	public static String _ProfileDataSpendMax = "ProfileDataSpendMax";
	public static String _ProfileDataUseCount = "ProfileDataUseCount";
	public static String _ProfileDataUseTotal = "ProfileDataUseTotal";
	public static String _ProfileDataUseAvg = "ProfileDataUseAvg";
	public static String _ProfileDataUseMax = "ProfileDataUseMax";
	static String _ProfileDataSex = "ProfileDataSex";
	static String _ProfileDataCountry = "ProfileDataCountry";
	static String _ProfileDataAge = "ProfileDataAge";
	static String _ProfileDataLevel = "ProfileDataLevel";

	//General
	public static String COL_IAP_HASH = "HASH";
	public static String COL_Longitude = "Long";
	public static String COL_Latitude = "Lat";
	public static String COL_DISTANCE = "distance";
	public static String COL_IS_ACTIVE = "AC";
	public static String COL_LAST_UPDATE = "UT";
	public static String COL_LAST_UPDATE_Local = "LastUpdate";
	public static String COL_POS = "Pos";
	public static String _t = "_t";
	public static String CT = "CT";

	public static String COL_PayLoad = "PayLoad";
	public static String COL_PayLoadID = "PayLoadID";
	public static String COL_PayLoadAppStoreItem = "PayLoadAppStoreItem";
	public static String COL_PayLoadHASH = "PayLoadHash";
	public static String COL_PayLoadTime = "PayLoadTime";
	public static String COL_PayLoadVirtualCurrenctID = "PayLoadVirtualCurrencyID";

	/**
	 * Prefix put in front of every table name this class creates, queries or drops. A class "Item"
	 * lives in table "tbl_Item".
	 */
	public static String TABLE = "tbl_";

	private static String Tag = ZenlaNoDBBuilder.class.getSimpleName();

	/**
	 * Not referenced anywhere in this class.
	 */
	static final String basic = " integer primary key autoincrement, ";

	/**
	 * Because of "IF NOT EXISTS", running onCreate or buildSchema against a table that already
	 * exists does nothing. The existing table keeps its old columns.
	 */
	private static final String DATABASE_CREATE = "create table IF NOT EXISTS ";


	/**
	 * Builds the app tables from the description list that LiManager supplies.
	 */
	static void onCreate(SQLiteDatabase database) throws LiJSONException {
		onCreate(database, LiManager.getDataBaseCreation());
	}

	static void onCreate(SQLiteDatabase database, LiJSONArray array) throws LiJSONException {

		//db GET
		String sqlRequest = new StringBuilder(" (").append(COL_GETS_ID)
				.append(" ").append(" integer primary key autoincrement, ").append(COL_GETS_PARAMS_ARRAY)
				.append(" text ").append(" not null default \"null\", ").append(COL_GETS_CLASS)
				.append(" text not null default \"null\", ").append(TABLE_GETS)
				.append(COL_LAST_UPDATE)
				.append(" text not null default \"0\")").toString();
		// The last column of this table is named TABLE_GETS + COL_LAST_UPDATE, which gives
		// "DbGetsUT". onUpgrade never touches this table or the other fixed tables.
		database.execSQL(new StringBuilder(DATABASE_CREATE).append(TABLE)
				.append(TABLE_GETS).append(sqlRequest).toString());

		//Foreign keys
		sqlRequest = new StringBuilder(" (")
				.append(COL_FK_ID).append(" ")
				.append(" integer primary key autoincrement, ")
				//child Class
				.append(COL_FK_CHLIDCLASS)
				.append(" text not null default \"null\", ")
				//parent class name
				.append(COL_FK_PARENT_CLASS)
				.append(" text not null default \"0\",")
				//parent field name
				.append(COL_FK_PARENT_FIELD)
				.append(" text UNIQUE not null default \"0\")").toString();

		// The parent field name is UNIQUE, so insertItemToFK's replace overwrites any earlier row
		// for the same parent field.
		database.execSQL(new StringBuilder(DATABASE_CREATE).append(
				TABLE).append(TABLE_FOREIGN_KEY)
				.append(sqlRequest).toString());


		//db Action
		sqlRequest = new StringBuilder(" (").append(COL_ACTION_ID)
				.append(" ").append(" integer primary key autoincrement, ")
				//kind
				.append(COL_KIND)
				.append(" integer not null default 0,")
				//Local Last update
				.append(COL_LAST_UPDATE)
				.append(" text not null default \"0\", ")
				//class
				.append(COL_CLASS_NAME).append(" text not null default \"null\", ")
				//localID
				.append(COL_LOCAL_ID).append(" integer not null default 0, ")
				//Object
				.append(COL_PARAMS_ARRAY).append(" text not null default \"null\", ")
				//Date
				.append(COL_LOCAL_DATE)
				.append(" text not null default \"0\", ")
				//Is Online (INT)
				.append(COL_IS_ONLINE)
				.append(" integer not null default 0,")
				//has Need MD5
				.append(COL_MD5)
				.append(" integer not null default 0,")
				//HASH IAP
				.append(COL_HASH)
				.append(" integer not null default 0,")
				//is Regular Action
				.append(COL_REGULAR_ACTION)
				.append(" integer not null default 0,")
				//request id
				.append(COL_REQUEST_ID)
				.append(" Text not null default \'\')").toString();

		// The request ID defaults to an empty string, while the other text columns default to the
		// literal "null" or "0".
		database.execSQL(new StringBuilder(DATABASE_CREATE).append(
				TABLE).append(TABLE_ACTION)
				.append(sqlRequest).toString());


		//App tables

		int size = array.length();
		for(int i = 0; i < size; i++ ){
			// Every element must be a LiDbObject. Any other element makes the cast throw
			// ClassCastException and stops the remaining tables from being created.
			LiDbObject oneTable = (LiDbObject) array.get(i);
			buildSchema(database, oneTable);
		}

		// buildSchema reads the table name from the type slot of the "LiClassName" entry. Here
		// that name is "PayLoad".
		LiDbObject paylod = new LiDbObject();
		paylod.put("LiClassName", COL_PayLoad);
		// An auto-increment primary key, so buildSchema also seeds a row with ID 0 and its active
		// flag set to 0.
		paylod.put(COL_PayLoadID, ZenlaNoDBmanager.PRIMARY_KEY_AUTO_INCREMENT);
		paylod.put(COL_PayLoadAppStoreItem, ZenlaNoDBmanager.TEXT, "");
		paylod.put(COL_PayLoad, ZenlaNoDBmanager.TEXT, "");
		paylod.put(COL_PayLoadTime, ZenlaNoDBmanager.DATE, 0);
		paylod.put(COL_PayLoadVirtualCurrenctID, ZenlaNoDBmanager.TEXT, "");
		paylod.put(COL_PayLoadHASH, ZenlaNoDBmanager.TEXT, "");

		//Profile
		LiDbObject profileSetting = new LiDbObject();
		profileSetting.put("LiClassName", TABLE_PROFILE_SETTING);
		// PRIMARY_KEY becomes a "text UNIQUE primary key" column. buildSchema ignores the default
		// value given for it.
		profileSetting.put(COL_PROFILE_ID, ZenlaNoDBmanager.PRIMARY_KEY, 0);
		profileSetting.put(COL_PROFILE_TYPE, ZenlaNoDBmanager.INTEGER, 0);
		profileSetting.put(COL_PROFILE_COUNT, ZenlaNoDBmanager.REAL, 0.0f);
		profileSetting.put(COL_PROFILE_TOTAL, ZenlaNoDBmanager.REAL, 0.0f);
		profileSetting.put(COL_PROFILE_AVG, ZenlaNoDBmanager.REAL, 0.0f);
		profileSetting.put(COL_PROFILE_MAX, ZenlaNoDBmanager.REAL, 0.0f);
		profileSetting.put(COL_PROFILE_PRIORITY, ZenlaNoDBmanager.INTEGER, 0);
		profileSetting.put(COL_PROFILE_IS_COUNT, ZenlaNoDBmanager.BOOL, true);
		profileSetting.put(COL_PROFILE_IS_TOTAL, ZenlaNoDBmanager.BOOL, true);
		profileSetting.put(COL_PROFILE_IS_AVG, ZenlaNoDBmanager.BOOL, true);
		profileSetting.put(COL_PROFILE_IS_MAX, ZenlaNoDBmanager.BOOL, true);
		// Declared as TEXT here, even though the Action table holds a column with the same name as
		// an integer.
		profileSetting.put(COL_HASH, ZenlaNoDBmanager.TEXT, "");

		// These built-in tables are created after the app tables from the array. onUpgrade later
		// re-creates only IapAction among them.
		buildSchema(database, paylod);
		//AN ACTION DB
		buildSchema(database, AnAction.createDB());
		buildSchema(database, profileSetting);
		buildSchema(database, IapAction.createDB());
		buildSchema(database, Promotion.createDB());
	}

	/**
	 * Turns one table description into a CREATE TABLE statement and returns the column names it
	 * defined, which onUpgrade compares against the old table. Fields are handled in order, and
	 * the first matching branch wins. The "LiClassName" entry must come before any foreign-key
	 * field, because the class name is captured when that entry is read. onUpgrade reads the table
	 * name from the first entry.
	 */
	private static List<String> buildSchema(SQLiteDatabase database, LiDbObject oneTable) throws LiJSONException {
		List<String> list = new ArrayList<String>();
		List<ForeignKey> foreignList = new ArrayList<ForeignKey>();
		String className = null;
		StringBuilder fields = new StringBuilder("(");
		String primaryKey = null;
		for(LiDbObject jObject : oneTable.fields) {
			String fieldName = jObject.mFieldName;
			String fieldType = jObject.mType;
			String fieldDefaultValue = jObject.mDefaultValue;

			if (fieldName.equalsIgnoreCase("LiClassName")) {
				// For the class-name entry the name is kept in the type slot, not in the default
				// value.
				className = fieldType;
				continue;
			} else if (fieldType.startsWith(ZenlaNoDBmanager.FOREIGN_KEY)) {

				// The FOREIGN_KEY prefix and underscore are stripped from the type, and the rest
				// names the related class.
				String FKfield = fieldType.replace(ZenlaNoDBmanager.FOREIGN_KEY + "_", "");
				ForeignKey foreignKey = new ForeignKey(className, FKfield,
						fieldName);
				foreignList.add(foreignKey);
				// Text defaults are wrapped in single quotes as given. A default that itself
				// contains a quote would break the statement.
				fields.append(fieldName + " text not null default '" + fieldDefaultValue + "', ");
				list.add(fieldName);
				continue;

			} else if (fieldType.equalsIgnoreCase(ZenlaNoDBmanager.PRIMARY_KEY)) {
				primaryKey = fieldName;
				list.add(fieldName);
				// A text key with a given default is not seeded. Only the value 0 is inserted
				// later, and only when some primary key exists.
				fields.append(fieldName + " text UNIQUE primary key, ");
				continue;

			} else if (fieldType.equalsIgnoreCase(ZenlaNoDBmanager.PRIMARY_KEY_AUTO_INCREMENT)) {
				primaryKey = fieldName;
				list.add(fieldName);
				fields.append(fieldName + " integer primary key autoincrement, ");
				continue;

			} else if (fieldType.startsWith(ZenlaNoDBmanager.BOOL)) {
				// BOOL, INTEGER, DATE and REAL defaults are pasted unquoted, so they must already
				// be valid SQL literals.
				fields.append(fieldName + " BOOLEAN not null default " + fieldDefaultValue + ", ");
				list.add(fieldName);
				continue;

			} else if (fieldType.startsWith(ZenlaNoDBmanager.LOCATION)) {
				// A location field expands into six coordinate columns (getFieldType gives them text) plus a text column. For example,
				// field "Loc" gives LocLong, LocLat, LocLongCOS, LocLatCOS, LocLongSIN, LocLatSIN
				// and Loc.
				fields.append(fieldName + COL_Longitude + " "
						+ getFieldType(fieldType) + ", ");
				fields.append(fieldName + COL_Latitude + " "
						+ getFieldType(fieldType) + ", ");

				fields.append(fieldName + COL_Longitude + "COS " + getFieldType(fieldType) + ", ");
				fields.append(fieldName + COL_Latitude + "COS " + getFieldType(fieldType) + ", ");

				fields.append(fieldName + COL_Longitude + "SIN " + getFieldType(fieldType) + ", ");
				fields.append(fieldName + COL_Latitude + "SIN " + getFieldType(fieldType) + ", ");

				fields.append(fieldName + " text not null default '" + fieldDefaultValue + "', ");
				list.addAll(Arrays.asList(fieldName + COL_Longitude, fieldName + COL_Latitude, fieldName + COL_Longitude + "COS",
						fieldName + COL_Latitude + "COS", fieldName + COL_Longitude + "SIN", fieldName + COL_Latitude + "SIN"));
				list.add(fieldName);
				continue;

			} else if (fieldType.startsWith(ZenlaNoDBmanager.TEXT)) {
				fields.append(fieldName + " text not null default '" + fieldDefaultValue + "', ");
				list.add(fieldName);
				continue;

			} else if (fieldType.startsWith(ZenlaNoDBmanager.INTEGER)) {
				// Read the defalt value of integer:
				fields.append(fieldName + " integer not null default " + fieldDefaultValue + ", ");
				list.add(fieldName);
				continue;

			}else if (fieldType.startsWith(ZenlaNoDBmanager.DATE)) {
				// The column type is the DATE constant itself, and SQLite gives it affinity from
				// that name.
				fields.append(fieldName + " " + ZenlaNoDBmanager.DATE + " not null default " + fieldDefaultValue + ", ");
				list.add(fieldName);
				continue;

			}else if (fieldType.startsWith(ZenlaNoDBmanager.REAL)) {
				fields.append(fieldName + " " + ZenlaNoDBmanager.REAL + " not null default " + fieldDefaultValue + ", ");
				list.add(fieldName);
				continue;

			}
			else if (fieldName.equalsIgnoreCase("VirtualGoodUserInventory")) {
				// Reached only when the type matched none of the branches above. The default is
				// forced to 0, and the column name is added below.
				fields.append(fieldName + " " + ZenlaNoDBmanager.INTEGER + " not null default " + 0 + ", ");
			}else {
				// Any other type falls back to getFieldType and getDefaultValue.
				fields.append(fieldName + " " + getFieldType(fieldType)
						+ " not null default " + getDefaultValue(fieldType) + ", ");
			}

			list.add(fieldName);

		}
		// Only these four class names get the extra integer HASH column.
		if(className.equalsIgnoreCase("VirtualCurrency")||className.equalsIgnoreCase("VirtualGood")||(className.equalsIgnoreCase("IapAction")||className.equalsIgnoreCase("Promotion"))){
			list.add(COL_IAP_HASH);
			fields.append(COL_IAP_HASH + " integer not null default 0, ");
		}
		// A description may declare its own LastUpdate column. Otherwise one is added with default
		// 0, so every table ends up with one.
		if(!list.contains(className + COL_LAST_UPDATE_Local)){
			fields.append(className + COL_LAST_UPDATE_Local + " DATETIME not null default 0, ");
			list.add(className + COL_LAST_UPDATE_Local);
		}
		// Every table gets an active flag that defaults to 1. The seeded placeholder row sets it
		// to 0.
		fields.append(className + COL_IS_ACTIVE
				+ " integer not null default 1, ");
		list.add(className + COL_IS_ACTIVE);
		if (!foreignList.isEmpty()) {
			for (ForeignKey foreignKey : foreignList) {
				// SQLite requires table constraints to follow all column definitions, so the
				// foreign-key clauses are appended last. The referenced column is always the
				// parent class name followed by "ID".
				fields.append(("FOREIGN KEY (" + foreignKey.parentColumnName
						+ ") REFERENCES " + TABLE + foreignKey.parentClass + "("
						+ foreignKey.parentClass + "ID), "));

				insertItemToFK(foreignKey, database);
			}
		}
		// Strips the trailing ", " and closes the list. The active-flag column is always present,
		// so at least one definition exists and the opening parenthesis survives.
		fields = new StringBuilder(new String(fields.substring(0,
				fields.length() - 2)
				+ ")"));


		database.execSQL(DATABASE_CREATE + TABLE + className
				+ fields.toString());

		// Seeds a placeholder row with key 0 whenever a primary key was declared. On an existing
		// table this key is already taken. SQLiteDatabase.insert then returns -1 instead of
		// throwing.
		ContentValues con = new ContentValues();
		con.put(className + COL_IS_ACTIVE, 0);
		if (primaryKey != null) {
			con.put(primaryKey, 0);
			database.insert(TABLE + className, null, con);
		}
		foreignList = new ArrayList<ForeignKey>();
		return list;

	}

	/**
	 * Records one foreign-key relation. The replace keys on the UNIQUE parent field column, so
	 * rebuilding a table does not pile up duplicate rows.
	 */
	private static void insertItemToFK(ForeignKey fk, SQLiteDatabase database){
		ContentValues con = new ContentValues();
		con.put(COL_FK_CHLIDCLASS, fk.Childclass);
		con.put(COL_FK_PARENT_CLASS, fk.parentClass);
		con.put(COL_FK_PARENT_FIELD, fk.parentColumnName);
		database.replace(TABLE + TABLE_FOREIGN_KEY, null, con);
	}

	/**
	 * Runs on every table from LiManager plus the IapAction table. AnAction, Promotion, payload
	 * and profile tables are not revisited. An exception from any table stops the loop and leaves
	 * the schema-changed flag set.
	 */
	static synchronized void onUpgrade(SQLiteDatabase database) throws LiJSONException {
		Log.w(ZenlaNoDBBuilder.class.getName(), "onUpgrade DB");
		//App tables
		LiJSONArray array = LiManager.getDataBaseCreation();
		array.put(IapAction.createDB());

		List<String> tables = new ArrayList<String>();
		List<String> oldColumns;
		List<String> fieldList;
		int size = array.length();
		for (int j = 0; j < size; j++) {
			LiDbObject oneTable = (LiDbObject) array.get(j);
			// Depends on the class-name entry being first in the description.
			String tableName = oneTable.fields.get(0).mType;
			tables.add(tableName);
			oldColumns = GetColumns(database, (TABLE + tableName));
			// A null column list means the query failed, which is taken to mean the table does not
			// exist, so it is simply created.
			if (oldColumns == null) {
				buildSchema(database, oneTable);
			} else {

				try {
					database.execSQL("ALTER table " + TABLE + tableName + " RENAME TO 'temp_" + TABLE + tableName + "'");
				} catch (Exception e) {
					Log.w("onUpgrade", "Exception during alter" + e.getMessage());
					// The old table, data included, is left as it is.
					continue;
				}

				// The new table is created under the original name after the rename has freed that
				// name.
				fieldList = buildSchema(database, oneTable);
				if (!compareColumns(oldColumns, fieldList)) {
					// Drop the default row before transferring the old records
					String ID = "0";
					// The new table already holds its own seeded row with key 0. The old one is
					// removed so the copy does not collide with it. The key column is assumed to
					// be the table name plus "ID".
					database.delete("temp_" + TABLE + tableName,
							tableName + "ID=?", new String[]{ID});

					// Compare the columns intersection between the two tables
					oldColumns.retainAll(fieldList);
					String cols = join(oldColumns, ",");
					// The same list is used for the insert and select column lists, so the values
					// line up by name.
					String sql = String.format("INSERT INTO %s (%s) SELECT %s from temp_%s",
							TABLE + tableName, cols, cols, (TABLE + tableName));
					database.execSQL(sql);

					database.execSQL("DROP table 'temp_" + TABLE + tableName + "'");
				} else {

					// The column sets match, so the freshly built table is discarded and the
					// original data is restored by renaming the temp table back. No rows are
					// copied.
					database.execSQL("DROP table '" + TABLE + tableName + "'");
					database.execSQL("ALTER table temp_" + TABLE + tableName + " RENAME TO '" + TABLE + tableName + "'");
				}
			}
		}
		// Cleared only after every table has been processed without an exception.
		ZenlaNoManager.didInnerSchemaChanged = false;
		LiLogger.logInfo(Tag, "Finished Update Schema Operation");
	}

	/**
	 * Set comparison that ignores order and duplicate names. Column type or default changes alone
	 * count as equal.
	 */
	private static boolean compareColumns(List<String> oldList, List<String> newList) {
		if (oldList.containsAll(newList) && newList.containsAll(oldList)) {
			return true;
		}
		return false;
	}

	/**
	 * Puts the delimiter only between elements. An empty list gives an empty string.
	 */
	private static String join(List<String> list, String delim) {
		StringBuilder buf = new StringBuilder();
		int num = list.size();
		for (int i = 0; i < num; i++) {
			if (i != 0)
				buf.append(delim);
			buf.append(list.get(i));
		}
		return buf.toString();
	}

	/**
	 * Reads only the column names from the cursor, which a table with no rows still reports, so
	 * "limit 1" keeps the query cheap. Any failure, such as a missing table, is logged and returns
	 * null. The result is a mutable copy because onUpgrade calls retainAll on it.
	 */
	private static List<String> GetColumns(SQLiteDatabase db, String tableName) {
		List<String> ar = null;
		Cursor c = null;
		try {
			c = db.rawQuery("select * from " + tableName + " limit 1", null);
			if (c != null) {
				ar = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
			}
		} catch (Exception e) {
			Log.v(tableName, e.getMessage(), e);
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return ar;
	}

	/**
	 * Maps a declared type to a SQL column type. INTEGER and TEXT come back exactly as passed,
	 * keeping their case. BOOL becomes INTEGER, REAL and DATE map to themselves, and anything else
	 * becomes TEXT.
	 */
	private static String getFieldType(String value) {

		if (value.equalsIgnoreCase(ZenlaNoDBmanager.INTEGER)
				|| value.equalsIgnoreCase(ZenlaNoDBmanager.TEXT)) {
			return value;

		} else if (value.equalsIgnoreCase(ZenlaNoDBmanager.BOOL)) {
			return ZenlaNoDBmanager.INTEGER;

		} else if (value.equalsIgnoreCase(ZenlaNoDBmanager.REAL)
				|| value.equalsIgnoreCase(ZenlaNoDBmanager.REAL)) {
			return ZenlaNoDBmanager.REAL;

		} else if (value.equalsIgnoreCase(ZenlaNoDBmanager.DATE)) {
			return ZenlaNoDBmanager.DATE;

		}

		else if (value.equalsIgnoreCase(ZenlaNoDBmanager.FOREIGN_KEY)) {
			return ZenlaNoDBmanager.TEXT;
		}
		return ZenlaNoDBmanager.TEXT;
	}

	/**
	 * Gives the sentinel default for the fallback branch of buildSchema. Matching ignores case,
	 * and any unknown type gets an empty double-quoted string.
	 */
	private static String getDefaultValue(String fieldType) {

		if (fieldType.equalsIgnoreCase(ZenlaNoDBmanager.INTEGER)) {
			// Produces "-2147483648".
			return String.valueOf(Integer.MIN_VALUE);
		} else if (fieldType.equalsIgnoreCase(ZenlaNoDBmanager.TEXT)) {
			return "\"\"";
		} else if (fieldType.equalsIgnoreCase(ZenlaNoDBmanager.REAL)) {
			// In float arithmetic -2147483647 - 1 rounds to -2^31, which prints as
			// "-2.14748365E9".
			return String.valueOf(-Integer.MAX_VALUE - 1f);
		} else if (fieldType.equalsIgnoreCase(ZenlaNoDBmanager.DATE)) {
			return "-2208951648000"; //year 1900
		} else if (fieldType.equalsIgnoreCase(ZenlaNoDBmanager.BOOL)) {
			// Booleans not caught earlier default to -1, which matches neither 0 nor 1.
			return "-1";
		} else {
			return "\"\"";
		}
	}

}
