/*
 * Declares the messages table, whose rows are keyed by the pair of message text and time, together
 * with its projection, content URI and a chain of upgrade steps. The provider creates it through
 * onCreate on a fresh database. On upgrade it calls onUpgrade once for each version from the old
 * one up to the current one. Almost every upgrade step drops the table and builds it anew, so
 * stored messages do not survive an upgrade that reaches one of those steps.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class MessagesTable extends SQLiteTableProvider {

	private static final String TAG = "MessageTable";
	protected final static String TABLE_NAME = "messages";
	public final static String AUTHORITY = "ttaxi.nikolaev.provider";
	public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

	private static final String TRIGGER = "prevent_duplicate_keys";

	MessagesTable() {
		super(TABLE_NAME, true);
	}

	/**
	 * The returned order fixes the cursor indices: srv_id 0, title 1, message 2, time 3, type 4,
	 * ord 5, ilink 6. rowid is not included.
	 */
	public static String[] getProjection() {
		return new String[] {
		Columns.ID
				, Columns.TITLE
				, Columns.MESSAGE
				, Columns.TIME
				, Columns.TYPE
				,
				Columns.ORDER_ID
				, Columns.IMG_LNK

		};
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The composite primary key on message and time means two rows with the same text and time
		// collide. srv_id and ord may repeat, and both default to 0 when not given.
		db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (" +
				"[" + Columns.ID + "]  " + "INTEGER NOT NULL DEFAULT (0)," +
				"[" + Columns.TITLE + "] TEXT," +
				"[" + Columns.MESSAGE + "] TEXT," +
				"[" + Columns.TIME + "] " + "INTEGER NOT NULL," +
				"[" + Columns.TYPE + "] INTEGER(1), " +
				"[" + Columns.IMG_LNK + "] TEXT," +
				"[" + Columns.ORDER_ID + "] " + "INTEGER NOT NULL DEFAULT (0), " + // Order id
				"PRIMARY KEY (" + "[" + Columns.MESSAGE + "] COLLATE BINARY , " + "[" + Columns.TIME + "] COLLATE BINARY" + "));");

	}

	/**
	 * The suppression covers Columns.SERVICE, which only the step 5 schema uses.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Cases without a break fall through. Step 2 runs into step 4, and step 5 runs through 11,
		// 15, 16/21 and 22/23; each of these drops and rebuilds the table, so the last schema
		// built wins.
		switch (newVersion) {
		case 0:
		case 1:
			Log.i(TAG, "Database version 1 or less is not updatable.");
			break;
		case 2:
			// Dropping first lets the following CREATE, which lacks IF NOT EXISTS, succeed even
			// when the table already exists.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
			db.execSQL("CREATE TABLE [" + TABLE_NAME + "] (" + "[" + Columns.ID + "]  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + "[" + Columns.TITLE + "] TEXT," + "[" + Columns.MESSAGE + "] TEXT," + "[" + Columns.TIME + "] INTEGER NOT NULL," + "[" + Columns.TYPE + "] INTEGER(1)," + "[" + Columns.ORDER_ID + "] INTEGER NOT NULL);");
		case 4:
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
			db.execSQL("CREATE TABLE [" + TABLE_NAME + "] (" +
					"[" + Columns.ID + "]  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
					"[" + Columns.TITLE + "] TEXT," +
					"[" + Columns.MESSAGE + "] TEXT," +
					"[" + Columns.TIME + "] INTEGER NOT NULL," +
					"[" + Columns.TYPE + "] INTEGER(1)," +
					"[" + Columns.IMG_LNK + "] TEXT," +
					"[" + Columns.ORDER_ID + "] INTEGER NOT NULL" +
					");");
			break;
		case 5: {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
			db.execSQL("CREATE TABLE [" + TABLE_NAME + "] (" +
					"[" + Columns.ID + "]  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
					"[" + Columns.TITLE + "] TEXT," +
					"[" + Columns.MESSAGE + "] TEXT," +
					"[" + Columns.TIME + "] INTEGER NOT NULL," +
					"[" + Columns.TYPE + "] INTEGER(1)," +
					"[" + Columns.IMG_LNK + "] TEXT," +
					"[" + Columns.SERVICE + "] INTEGER NOT NULL," +
					"[" + Columns.ORDER_ID + "] INTEGER NOT NULL" +
					");");
		}
		// The table built here is dropped again by the later cases it falls into.
		case 11: {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
			db.execSQL("CREATE TABLE [" + TABLE_NAME + "] (" +
					"[" + Columns.ID + "]  INTEGER PRIMARY KEY NOT NULL UNIQUE," +
					"[" + Columns.TITLE + "] TEXT," +
					"[" + Columns.MESSAGE + "] TEXT," +
					"[" + Columns.TIME + "] INTEGER NOT NULL," +
					"[" + Columns.TYPE + "] INTEGER(1)," +
					"[" + Columns.IMG_LNK + "] TEXT," +
					"[" + Columns.ORDER_ID + "] INTEGER NOT NULL" +
					");");
		}

		case 15: {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
			db.execSQL("CREATE TABLE [" + TABLE_NAME + "] (" +
					"[" + Columns.ID + "]  INTEGER NOT NULL," +
					"[" + Columns.TITLE + "] TEXT," +
					"[" + Columns.MESSAGE + "] TEXT," +
					"[" + Columns.TIME + "] INTEGER NOT NULL," +
					"[" + Columns.TYPE + "] INTEGER(1)," +
					"[" + Columns.IMG_LNK + "] TEXT," +
					"[" + Columns.ORDER_ID + "] INTEGER NOT NULL" +
					");");
		}
		case 16:
		case 21: {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
			db.execSQL("CREATE TABLE [" + TABLE_NAME + "] (" +
					"[" + Columns.ID + "] INTEGER NOT NULL," +
					"[" + Columns.TITLE + "] TEXT," +
					"[" + Columns.MESSAGE + "] TEXT," +
					"[" + Columns.TIME + "] INTEGER NOT NULL," +
					"[" + Columns.TYPE + "] INTEGER(1)," +
					"[" + Columns.IMG_LNK + "] TEXT," +
					"[" + Columns.ORDER_ID + "] INTEGER NOT NULL, " +
					"PRIMARY KEY (" + "[" + Columns.MESSAGE + "] COLLATE BINARY , " + "[" + Columns.TIME + "] COLLATE BINARY" + "));");

		}
		// Builds the same schema as onCreate. From version 21 to 23 the provider runs steps 21, 22
		// and 23. Step 21 also falls into this block, so the table is dropped and recreated four
		// times in total and ends in this form.
		case 22:
		case 23:
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
			db.execSQL("CREATE TABLE [" + TABLE_NAME + "] (" +
					"[" + Columns.ID + "] " + "INTEGER NOT NULL DEFAULT (0)," +
					"[" + Columns.TITLE + "] TEXT," +
					"[" + Columns.MESSAGE + "] TEXT," +
					"[" + Columns.TIME + "] INTEGER NOT NULL," +
					"[" + Columns.TYPE + "] INTEGER(1)," +
					"[" + Columns.IMG_LNK + "] TEXT," +
					"[" + Columns.ORDER_ID + "] " + "INTEGER NOT NULL DEFAULT (0), " + // Order id
					"PRIMARY KEY (" + "[" + Columns.MESSAGE + "] COLLATE BINARY , " + "[" + Columns.TIME + "] COLLATE BINARY" + "));");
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

		public static final String ROWID = "rowid";// sqlite implicit column

		public static final String ID = "srv_id";

		public static final String TITLE = "title";

		public static final String MESSAGE = "message";

		public static final String TIME = "time";

		public static final String TYPE = "type";

		@Deprecated
		public static final String SERVICE = "taxi";

		public static final String ORDER_ID = "ord";

		public static final String IMG_LNK = "ilink";

	}

}
