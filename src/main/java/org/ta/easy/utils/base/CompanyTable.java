/*
 * Declares the companies table, which holds one text setting per srv_id, together with its
 * projection, content URI and upgrade steps.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class CompanyTable extends SQLiteTableProvider {

	private static final String TAG = "CompaniesTable";
	protected final static String TABLE_NAME = "companies";
	public final static String AUTHORITY = "ttaxi.nikolaev.provider";
	public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

	private static final String TRIGGER = "prevent_duplicate_keys";

	CompanyTable() {
		super(TABLE_NAME, true);
	}

	/**
	 * Builds a fresh array on each call; cursor column 0 is srv_id and column 1 is setting.
	 */
	public static String[] getProjection() {
		return new String[] {
		Columns.ID
				, Columns.JSON
		};
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// srv_id is the integer primary key, so inserting a second row with the same id fails with
		// a constraint error.
		db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (" +
				"[" + Columns.ID + "] INTEGER NOT NULL PRIMARY KEY," +
				"[" + Columns.JSON + "] TEXT" +
				");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Called once for every step from the old version up to the current one. Only steps 13 and
		// 21 create the table, and IF NOT EXISTS leaves any existing rows untouched.
		switch (newVersion) {
		case 0:
		case 1:
			Log.i(TAG, "Database version 1 or less is not updatable.");
			break;
		case 2:
			Log.i(TAG, "Database version 2 or less is not updatable.");
			break;
		case 13:
			db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (" +
					"[" + Columns.ID + "] INTEGER NOT NULL PRIMARY KEY," +
					"[" + Columns.JSON + "] TEXT" +
					");");
			break;

		// There is no break, so step 21 falls into the empty 22/23 case; steps 22 and 23 change
		// nothing.
		case 21:
			db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (" +
					"[" + Columns.ID + "] INTEGER NOT NULL PRIMARY KEY," +
					"[" + Columns.JSON + "] TEXT" +
					");");
		case 22:
		case 23:
			break;
		}
	}

	@Override
	public Uri getBaseUri() {
		return CONTENT_URI;
	}

	public static String getTableName() {
		return TABLE_NAME;
	}

	public interface Columns {

		public static final String ROWID = "rowid";

		public static final String ID = "srv_id";

		public static final String JSON = "setting";

	}

}
