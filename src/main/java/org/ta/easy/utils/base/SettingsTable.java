/*
 * Defines the settings table of an SQLite-backed provider: its column names, a content URI built
 * from the shared authority and the table name, and the create and upgrade steps run against a
 * given SQLiteDatabase. onCreate builds the current schema: a unique fixed-width val key with a
 * text title. onUpgrade picks its statements by the new version number alone and ignores
 * oldVersion.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class SettingsTable extends SQLiteTableProvider {
    private static final String TAG = SettingsTable.class.getSimpleName();

	protected static final String TABLE_NAME = "settings";
	
	/**
	 * The val column is the unique key; srv_id appears only in the schemas built by the version 7
	 * and 9 upgrade branches, not in onCreate.
	 */
	public interface Columns {
		String ROWID = "rowid";
        
		String TYPE = "val";

		String JSON = "title";

		@Deprecated
		String ID = "srv_id";
	}
	
	public static String getTableName() {
		return TABLE_NAME;
	}

    private static final String TRIGGER = "prevent_duplicate_keys";

    public static final String AUTHORITY = "ttaxi.nikolaev.provider";

    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));
    
    SettingsTable() {
        super(TABLE_NAME, true);
    }
    
    public static String[] getProjection() {
        return new String[] {
                Columns.JSON,
        };
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	StringBuilder sb = new StringBuilder();
    	sb.append("CREATE TABLE IF NOT EXISTS [");
    	sb.append(TABLE_NAME);
    	sb.append("] (");
    	sb.append("[");
    	sb.append(Columns.TYPE);
    	sb.append("] CHAR (10) NOT NULL UNIQUE,");
    	sb.append("[");
    	sb.append(Columns.JSON);
    	sb.append("] TEXT");
    
    	sb.append(");");
    	db.execSQL(sb.toString());
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases without break fall through. For newVersion 1, it logs and then runs the case 7
        // create. For 9, it rebuilds the table with srv_id, and then case 11 drops that table and
        // rebuilds the val/title schema. Any other version does nothing.
        switch (newVersion) {
        case 0:
        case 1:
            Log.i(TAG, "Database version 1 or less is not updatable.");
        case 7:
			db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] ([srv_id]  INTEGER PRIMARY KEY NOT NULL UNIQUE,[title] TEXT);");
            break;
        case 9:
            db.execSQL("DROP TABLE " + TABLE_NAME + ";");
			db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] ([srv_id]  INTEGER PRIMARY KEY NOT NULL UNIQUE,[val] CHAR (10) NOT NULL ,[title] TEXT);");
        case 11:
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
            db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] ([val] CHAR (10) NOT NULL UNIQUE,[title] TEXT);");
        }
    }

    @Override
    public Uri getBaseUri() {
        return CONTENT_URI;
    }
}
