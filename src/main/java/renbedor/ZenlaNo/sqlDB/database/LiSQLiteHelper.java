package renbedor.ZenlaNo.sqlDB.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import renbedor.LiJson.LiJSONException;
import renbedor.ZenlaNo.LiConfigInner;
import renbedor.ZenlaNo.LiLogger;
import renbedor.ZenlaNo.ZenlaNoManager;

/**
 * Opens the SDK database. The schema comes from ZenlaNoDBBuilder; the version is the app's
 * schema date (LiConfig.getSchemaDate), so raising it upgrades the app tables. A changed inner
 * SDK schema (ZenlaNoManager.didInnerSchemaChanged) upgrades an existing database at its next
 * open as well.
 */
public class LiSQLiteHelper extends SQLiteOpenHelper {

	private static final String TAG = LiSQLiteHelper.class.getSimpleName();
	private static final String DATABASE_NAME = "renbedor.db";

	public LiSQLiteHelper(Context context) {
		// SQLiteOpenHelper needs a version of at least 1. A lower version than the stored one goes
		// to onDowngrade, which by default throws.
		super(context, DATABASE_NAME, null, LiConfigInner.getSchemaDate());
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			ZenlaNoDBBuilder.onCreate(db);
			// A new database already has the current schema.
			ZenlaNoManager.didInnerSchemaChanged = false;
		} catch (LiJSONException e) {
			// A failure is only logged. The open still completes, so onCreate is not called again
			// for this file.
			LiLogger.logError(TAG, "Failed creating database: " + e.getMessage(), e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every version change, whatever oldVersion and newVersion are, runs the same full
		// upgrade.
		upgrade(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// A read-only database cannot be altered. The flag then stays set, so the next writable
		// open upgrades.
		if (ZenlaNoManager.didInnerSchemaChanged && !db.isReadOnly()) {
			upgrade(db);
		}
	}

	private static void upgrade(SQLiteDatabase db) {
		try {
			ZenlaNoDBBuilder.onUpgrade(db);
		} catch (LiJSONException e) {
			LiLogger.logError(TAG, "Failed upgrading database: " + e.getMessage(), e);
		}
	}
}
