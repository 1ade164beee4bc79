/*
 * Defines a read-only SQLite view named authority and exposes its content URI and column names to
 * the content provider. The view inner-joins services with user on srv_id. The provider stores it
 * under its table name, creates it last in its create transaction, and calls onUpgrade once for
 * each version step.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class AuthorityView extends SQLiteTableProvider {

	private static final String TAG = "AuthorityView";
	protected final static String TABLE_NAME = "authority";
	public final static String AUTHORITY = "ttaxi.nikolaev.provider";
	public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

	AuthorityView() {
		// Passes false where the writable tables pass true; the provider refuses insert,
		// bulkInsert, delete and update for entries whose isTable() is false.
		super(TABLE_NAME, false);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only services rows that have at least one matching user row appear, and a service with
		// two users yields two rows.
		db.execSQL("CREATE VIEW IF NOT EXISTS " + TABLE_NAME + " AS SELECT a.srv_id, web, srv_ip, srv_f, srv_info, fname, lname, email, phone, code FROM services as a INNER JOIN user as b ON a.srv_id = b.srv_id;");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		switch (newVersion) {
		case 0:
		case 1:
			Log.i(TAG, "Database version 1 or less is not updatable.");
			break;
		case 2:
			Log.i(TAG, "Database version 2 or less is not updatable.");
			break;
		// Step 11 drops and rebuilds the view; every other step leaves it as it is.
		case 11:
			db.execSQL("DROP VIEW IF EXISTS " + TABLE_NAME + ";");
			db.execSQL("CREATE VIEW IF NOT EXISTS " + TABLE_NAME + " AS SELECT a.srv_id, web, srv_ip, srv_f, srv_info, fname, lname, email, phone, code FROM services as a INNER JOIN user as b ON a.srv_id = b.srv_id;");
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

		/**
		 * Refers to a.srv_id. The other columns are unqualified, and fname through code are not
		 * services columns, so they resolve against user.
		 */
		public static final String ID = "srv_id";

		public static final String PROTOCOL = "web";

		public static final String IP = "srv_ip";

		public static final String FORMAT = "srv_f";

		public static final String DETAIL = "srv_info";

		public static final String FNAME = "fname";
		public static final String LNAME = "lname";
		public static final String EMAIL = "email";
		public static final String PHONE = "phone";
		public static final String CODE = "code";

	}

}
