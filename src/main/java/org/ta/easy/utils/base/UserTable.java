/*
 * Defines the user table: its column names, a content URI under the same authority as the settings
 * table, the projection callers read, and schema creation plus version-driven rebuilds. onCreate
 * assembles a CREATE TABLE with srv_id as the integer primary key, phone required, and the other
 * columns optional, including a BLOB for the picture. onUpgrade branches on newVersion alone, and
 * only versions 20 and 21 touch data. Those two drop the table and recreate it with the same
 * columns as onCreate, discarding stored rows.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class UserTable extends SQLiteTableProvider {
    private static final String TAG = UserTable.class.getSimpleName();
    protected static final String TABLE_NAME = "user";
	
	public interface Columns {
		String ROWID = "rowid";
        
		String ID = "srv_id";
        
		String FNAME = "fname";
        
		String LNAME  = "lname";

        String MNAME = "mname";
        
		String EMAIL = "email";
		String PHONE = "phone";
		String CODE = "code";
        String PICTURE = "ava";
		String TOKEN = "token";
	}
	
	public static String getTableName() {
		return TABLE_NAME;
	}

	private static final String TRIGGER = "prevent_duplicate_keys";

    public static final String AUTHORITY = "ttaxi.nikolaev.provider";

    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));
    
    UserTable() {
        super(TABLE_NAME, true);
    }
    
    /**
     * Omits srv_id and the ava picture blob, so queries using this projection never load the image
     * bytes.
     */
    public static String[] getProjection() {
        return new String[] {
                Columns.PHONE,
                Columns.CODE,
                Columns.TOKEN,
                Columns.FNAME,
                Columns.LNAME,
                Columns.MNAME,
                Columns.EMAIL,
        };
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
    	StringBuilder sb = new StringBuilder();
    	sb.append("CREATE TABLE IF NOT EXISTS [");
    	sb.append(TABLE_NAME);
    	sb.append("] (");
        
        sb.append("[");
        sb.append(Columns.ID);
        sb.append("] INTEGER NOT NULL PRIMARY KEY UNIQUE,");
        
        sb.append("[");
        sb.append(Columns.FNAME);
        sb.append("] TEXT,");
        
        sb.append("[");
        sb.append(Columns.LNAME);
        sb.append("] TEXT,");
        
        sb.append("[");
        sb.append(Columns.MNAME);
        sb.append("] TEXT,");
        
        sb.append("[");
        sb.append(Columns.EMAIL);
        sb.append("] TEXT,");
        
        sb.append("[");
        sb.append(Columns.PHONE);
        // NOT NULL on phone means every insert must supply a phone value, or SQLite rejects the
        // row.
        sb.append("] TEXT NOT NULL,");

        sb.append("[");
        sb.append(Columns.CODE);
        sb.append("] CHAR(8),");

        sb.append("[");
        sb.append(Columns.PICTURE);
        sb.append("] BLOB,");

        sb.append("[");
        sb.append(Columns.TOKEN);
        sb.append("] TEXT");
    
    	sb.append(");");
    	db.execSQL(sb.toString());
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions 0, 1 and 2 only log; any version not listed, such as 3 or 22, leaves the table
        // untouched.
        switch (newVersion) {
        case 0:
        case 1:
            Log.i(TAG, "Database version 1 or less is not updatable.");
            break;
        case 2:
            Log.i(TAG, "Database version 2 or less is not updatable.");
            break;
        case 20:
        case 21:
            // IF EXISTS lets this run when the table is absent, and dropping first is required
            // because the plain CREATE that follows fails if the table still exists.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
			db.execSQL("CREATE TABLE [" + TABLE_NAME + "] ([srv_id] INTEGER NOT NULL PRIMARY KEY UNIQUE,[fname] TEXT,[lname] TEXT,[mname] TEXT,[email] TEXT,[phone] TEXT NOT NULL,[code] CHAR(8),[ava] BLOB,[token] TEXT);");
            break;
        }
    }

    @Override
    public Uri getBaseUri() {
        return CONTENT_URI;
    }
}
