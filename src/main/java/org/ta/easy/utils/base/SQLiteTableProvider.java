/*
 * Wraps one named table or view so a content provider can route each call to it. Subclasses supply
 * the schema through onCreate and onUpgrade, and the base Uri through getBaseUri. Query, insert,
 * bulkInsert, update and delete pass mName straight to SQLiteDatabase. isTable only reports the
 * flag given to the constructor, and the caller decides what to do with it.
 */
package org.ta.easy.utils.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.sql.SQLException;

/**
 * One table or view of the provider's database. A provider that is not a table takes no writes.
 */
public abstract class SQLiteTableProvider {

	/**
	 * Table or view name passed to every SQLiteDatabase call below.
	 */
	private final String mName;

	private final boolean mIsTable;

	public SQLiteTableProvider(String name, boolean isTable) {
		mName = name;
		mIsTable = isTable;
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public abstract Uri getBaseUri();

	public boolean isTable() {
		return mIsTable;
	}

	public Cursor query(SQLiteDatabase db, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(mName, projection, selection, selectionArgs, null, null, sortOrder);
	}

	/**
	 * Throws when the table refuses the row, for example on a duplicate key or a missing NOT NULL
	 * value.
	 */
	public long insert(SQLiteDatabase db, ContentValues values) throws SQLException {
		try {
			return db.insertOrThrow(mName, null, values);
		} catch (android.database.SQLException e) {
			// Turns Android's unchecked exception into the checked java.sql one and keeps it as
			// the cause, so callers must handle a refused row.
			throw new SQLException(e.getMessage(), e);
		}
	}

	/**
	 * Inserts the rows in one transaction, leaves out each row that the table refuses and returns
	 * how many went in.
	 */
	public int bulkInsert(SQLiteDatabase db, ContentValues[] values) throws SQLException {
		int count = 0;
		db.beginTransaction();
		try {
			for (ContentValues cv : values) {
				// Unlike insertOrThrow, insert returns -1 on a refused row, so the loop goes on
				// and the other rows stay in the transaction.
				if (db.insert(mName, null, cv) != -1) {
					count++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	public int update(SQLiteDatabase db, ContentValues values, String where, String[] args) {
		return db.update(mName, values, where, args);
	}

	public int delete(SQLiteDatabase db, String where, String[] args) {
		return db.delete(mName, where, args);
	}

}
