/*
 * Declares the services table, one row per srv_id with protocol, address, format and detail
 * columns, plus its content URI. The authority view joins this table with user.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public final class ServicesTable extends SQLiteTableProvider {

	private static final String TAG = "ServicesTable";
	protected final static String TABLE_NAME = "services";
	public final static String AUTHORITY = "ttaxi.nikolaev.provider";

	public static final Uri CONTENT_URI = Uri
			.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

	private final static String TRIGGER = "prevent_duplicate_keys";

	ServicesTable() {
		super(TABLE_NAME, true);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// srv_id is an INTEGER PRIMARY KEY, so it aliases rowid. Every other column is NOT NULL,
		// so an insert missing any of them fails. The CHAR sizes are not enforced under SQLite
		// type affinity.
		db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] ("
				+ "[" + Columns.ID + "] INTEGER NOT NULL PRIMARY KEY UNIQUE,"
				+ "[" + Columns.PROTOCOL + "] CHAR (8) NOT NULL,"
				+ "[" + Columns.IP + "] TEXT NOT NULL,"
				+ "[" + Columns.FORMAT + "] CHAR(5) NOT NULL,"
				+ "[" + Columns.DETAIL + "] CHAR(6) NOT NULL" + ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only steps 0 to 2 are handled, and they just log. Every later step leaves the table and
		// its rows unchanged, so a schema change here takes effect only through a new case.
		switch (newVersion) {
		case 0:
		case 1:
			Log.i(TAG, "Database version 1 or less is not updatable.");
			break;		
		case 2:
			Log.i(TAG, "Database version 2 or less is not updatable.");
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
		
		public static final String PROTOCOL = "web";
		
		public static final String IP = "srv_ip";
		
		public static final String FORMAT = "srv_f";
		
		public static final String DETAIL = "srv_info";
		
	}

}
