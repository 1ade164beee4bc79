/*
 * Routes content URIs under one authority to table objects held in a static name-keyed map, and
 * runs queries and writes on a single SQLite database through them. Each call first maps the URI
 * to a table name with the UriMatcher and looks up the table object. For a two-segment URI whose
 * last segment is numeric, it replaces the selection with an _id match. Writes are refused on
 * entries whose isTable() is false, and changed rows trigger change notifications. A nested open
 * helper builds every table inside one transaction and upgrades them step by step inside another.
 */
package org.ta.easy.utils.base;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SQLiteContentProvider extends ContentProvider {

	public static final String AUTHORITY = "ttaxi.nikolaev.provider";

	private static final String TAG = "SQLiteContentProvider";

	/**
	 * Match codes run from AUTH = 0x64 (100) up to COMPANIES = 0x69 (105). Each must be unique and differ
	 * from UriMatcher.NO_MATCH (-1).
	 */
	private static final int AUTH = 0x64;
	private static final int SERVICES = 0x65;
	private static final int USER = SERVICES + 1;
	private static final int MESSAGES = USER + 1;
	private static final int SETTINGS = MESSAGES + 1;
	private static final int COMPANIES = SETTINGS + 1;

	/**
	 * Static and assigned in onCreate, so it is null until a provider instance has been created,
	 * and it is then shared across the process.
	 */
	private static SQLiteOpenHelper mHelper;

	private static final String DATABASE_NAME = "taxiadmin.db";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version and this one.
	 */
	private static final int DATABASE_VERSION = 23;

	private Context mContext;

	/**
	 * Column matched when an id is taken from the URI path.
	 */
	static final String GLOB_TABLES_ID = "_id";
	static final String GLOB_TABLES_ROWID = "rowid";

	public static final String SERVICES_MIME_TYPE
	= String.format("vnd.android.cursor.dir/vnd.%s.services", AUTHORITY);

	public static final String USERS_MIME_TYPE
	= String.format("vnd.android.cursor.dir/vnd.%s.user", AUTHORITY);

	public static final String MESSAGES_MIME_TYPE
	= String.format("vnd.android.cursor.dir/vnd.%s.msg", AUTHORITY);

	public static final String SETTINGS_MIME_TYPE
	= String.format("vnd.android.cursor.dir/vnd.%s.prefs", AUTHORITY);

	public static final String COMPANY_MIME_TYPE
	= String.format("vnd.android.cursor.dir/vnd.%s.company", AUTHORITY);

	public static final String AUTHORITY_MIME_TYPE
	= String.format("vnd.android.cursor.dir/vnd.%s.authority", AUTHORITY);

	/**
	 * Filled once in the static block. Its keys are the names each table class returns from
	 * getTableName, which are the same strings getTableName(Uri) returns, so lookups by a matched
	 * name find an entry.
	 */
	private static final Map<String, SQLiteTableProvider> SCHEMA = new
	ConcurrentHashMap<String, SQLiteTableProvider>();

	private static final UriMatcher uriMatcher;

	static {
		SCHEMA.put(ServicesTable.getTableName(), new ServicesTable());
		SCHEMA.put(UserTable.getTableName(), new UserTable());
		SCHEMA.put(MessagesTable.getTableName(), new MessagesTable());
		SCHEMA.put(SettingsTable.getTableName(), new SettingsTable());
		SCHEMA.put(CompanyTable.getTableName(), new CompanyTable());
		SCHEMA.put(AuthorityView.getTableName(), new AuthorityView());
		// Each path is registered without an id segment. A URI that matches none returns NO_MATCH,
		// which getTableName and getType turn into exceptions.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(ServicesTable.AUTHORITY, ServicesTable.getTableName(), SERVICES);
		uriMatcher.addURI(AUTHORITY, UserTable.getTableName(), USER);
		uriMatcher.addURI(MessagesTable.AUTHORITY, MessagesTable.getTableName(), MESSAGES);
		uriMatcher.addURI(AUTHORITY, SettingsTable.getTableName(), SETTINGS);
		uriMatcher.addURI(CompanyTable.AUTHORITY, CompanyTable.getTableName(), COMPANIES);
		uriMatcher.addURI(AuthorityView.AUTHORITY, AuthorityView.getTableName(), AUTH);
	}

	private static String getTableName(Uri uri) {
		final int match = uriMatcher.match(uri);
		switch (match) {
		case SERVICES:
			return ServicesTable.getTableName();
		case USER:
			return UserTable.getTableName();
		case MESSAGES:
			return MessagesTable.getTableName();
		case SETTINGS:
			return SettingsTable.getTableName();
		case COMPANIES:
			return CompanyTable.getTableName();
		case AUTH:
			return AuthorityView.getTableName();
		default:
			throw new SQLiteException("Unknown URI " + uri + " with match " + match);
		}
	}

	/**
	 * Returns true for a path such as messages/42: exactly two segments, the second made only of
	 * digits. messages alone has one segment and returns false.
	 */
	private static boolean hasID(Uri uri) {
		return uri.getPathSegments() != null
				&& uri.getPathSegments().size() == 2
				&& TextUtils.isDigitsOnly(uri.getPathSegments().get(1));
	}

	@Override
	public String getType(Uri uri) {
		final int match = uriMatcher.match(uri);
		switch (match) {
		case SERVICES:
			return SERVICES_MIME_TYPE;
		case USER:
			return USERS_MIME_TYPE;
		case MESSAGES:
			return MESSAGES_MIME_TYPE;
		case SETTINGS:
			return SETTINGS_MIME_TYPE;
		case COMPANIES:
			return COMPANY_MIME_TYPE;
		case AUTH:
			return AUTHORITY_MIME_TYPE;
		default:
			throw new IllegalStateException("Unknown URI " + uri + " with match " + match);
		}
	}

	@Override
	public boolean onCreate() {
		try {
			mContext = getContext();
			// Creating the helper does not open the database; that happens on the first
			// getReadableDatabase or getWritableDatabase call.
			mHelper = new SQLiteOpenHelperImpl(getContext());
			return true;
		} catch (Exception e) {
			throw new SQLiteException(e.getMessage());
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final String table = getTableName(uri);
		final SQLiteTableProvider provider = SCHEMA.get(table);
		if (provider != null) {
			// No isTable() check is made here, so views can be queried as well as tables.
			if (hasID(uri)) {
				// Any selection and arguments from the caller are discarded in favour of the id
				// match.
				selection = GLOB_TABLES_ID + "=?";
				selectionArgs = new String[] { uri.getLastPathSegment() };
			}
			final SQLiteDatabase db = mHelper.getReadableDatabase();
			final Cursor cursor = provider.query(db, projection, selection, selectionArgs, sortOrder);
			// Registers the request URI so the cursor is told of notifyChange calls on that URI.
			cursor.setNotificationUri(mContext.getContentResolver(), uri);
			return cursor;
		}
		throw new SQLiteException("No such table " + table);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		final String table = getTableName(uri);
		final SQLiteTableProvider provider = SCHEMA.get(table);
		int r = 0;
		if (provider != null) {
			if (provider.isTable()) {
				try {
					final SQLiteDatabase db = mHelper.getWritableDatabase();
					// A checked java.sql.SQLException from the table object is logged and leaves r
					// at 0. Notification goes to the table's base URI, and only when at least one
					// row went in.
					r = provider.bulkInsert(db, values);
					if (r > 0) {
						mContext.getContentResolver().notifyChange(provider.getBaseUri(), null);
					}
				} catch (SQLException e) {
					Log.e(TAG, "" + e.getMessage());
				}
			} else {
				throw new SQLiteException("The action 'bulkInsert' is unacceptable on " + table);
			}
			return r;
		}
		throw new SQLiteException("No such table " + table);
	}

	@Override
	public Uri insert(Uri uri, ContentValues cv) {
		final String table = getTableName(uri);
		final SQLiteTableProvider provider = SCHEMA.get(table);
		if (provider != null) {
			if (provider.isTable()) {
				try {
					final SQLiteDatabase db = mHelper.getWritableDatabase();
					provider.insert(db, cv);
					// Unlike the other write paths, this notifies after any completed insert
					// without checking a row count.
					mContext.getContentResolver().notifyChange(provider.getBaseUri(), null);
				} catch (SQLException e) {
					Log.e(TAG, "" + e.getMessage());
					return null;
				}
			} else {
				throw new SQLiteException("The action 'insert' is unacceptable on " + table);
			}
			// Returns the request URI unchanged, not a URI for the new row, or null when the row is refused.
			return uri;
		}
		throw new SQLiteException("No such table " + table);
	}

	@Override
	public int delete(Uri uri, String where, String[] args) {
		final String table = getTableName(uri);
		final SQLiteTableProvider provider = SCHEMA.get(table);
		// The -1 is never returned: every path either overwrites it or throws.
		int result = -1;
		if (provider != null) {
			if (provider.isTable()) {
				if (hasID(uri)) {
					where = GLOB_TABLES_ID + "=?";
					args = new String[] { uri.getLastPathSegment() };
				}
				final SQLiteDatabase db = mHelper.getWritableDatabase();
				result = provider.delete(db, where, args);
				if (result > 0) {
					// Notifies the request URI, unlike insert and bulkInsert, which notify the
					// table's base URI.
					mContext.getContentResolver().notifyChange(uri, null);
				}
			} else {
				throw new SQLiteException("The action 'delete' is unacceptable on " + table);
			}
			return result;
		}
		throw new SQLiteException("No such table " + table);
	}

	@Override
	public int update(Uri uri, ContentValues value, String where, String[] args) {
		final String table = getTableName(uri);
		final SQLiteTableProvider provider = SCHEMA.get(table);
		int result = -1;
		if (provider != null) {
			if (provider.isTable()) {
				if (hasID(uri)) {
					where = GLOB_TABLES_ID + "=?";
					args = new String[] { uri.getLastPathSegment() };
				}
				final SQLiteDatabase db = mHelper.getWritableDatabase();
				result = provider.update(db, value, where, args);
				if (result > 0) {
					mContext.getContentResolver().notifyChange(uri, null);
				}
			} else {
				throw new SQLiteException("The action 'update' is unacceptable on " + table);
			}
			return result;
		}
		throw new SQLiteException("No such table " + table);
	}

	private static final class SQLiteOpenHelperImpl extends SQLiteOpenHelper {

		SQLiteOpenHelperImpl(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs in one transaction: if any create statement throws, setTransactionSuccessful is
			// skipped and endTransaction rolls back every table. The view comes last, after
			// services and user, which it joins.
			db.beginTransaction();
			try {
				doTableCreate(ServicesTable.getTableName(), db);
				doTableCreate(UserTable.getTableName(), db);
				doTableCreate(MessagesTable.getTableName(), db);
				doTableCreate(SettingsTable.getTableName(), db);
				doTableCreate(CompanyTable.getTableName(), db);
				doTableCreate(AuthorityView.getTableName(), db);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i("TEST", "onUpgrade: ver:" + oldVersion + " to: " + newVersion);
			// Uses the same all-or-nothing transaction for the upgrade, with tables in the same
			// order as onCreate.
			db.beginTransaction();
			try {
				doTableUpgrade(ServicesTable.getTableName(), db, oldVersion, newVersion);
				doTableUpgrade(UserTable.getTableName(), db, oldVersion, newVersion);
				doTableUpgrade(MessagesTable.getTableName(), db, oldVersion, newVersion);
				doTableUpgrade(SettingsTable.getTableName(), db, oldVersion, newVersion);
				doTableUpgrade(CompanyTable.getTableName(), db, oldVersion, newVersion);
				doTableUpgrade(AuthorityView.getTableName(), db, oldVersion, newVersion);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		private void doTableCreate(final String table, SQLiteDatabase db) {
			if (SCHEMA.containsKey(table)) {
				SQLiteTableProvider provider = SCHEMA.get(table);
				if (provider != null) {
					provider.onCreate(db);
				}
			}
		}

		// Runs every intermediate version step for the table, from oldVersion up to newVersion.
		private void doTableUpgrade(final String table, SQLiteDatabase db, int oldVersion, int newVersion) {
			if (SCHEMA.containsKey(table)) {
				SQLiteTableProvider provider = SCHEMA.get(table);
				if (provider != null) {
					// Example: from 21 to 23 each table sees onUpgrade(db, 21, 21), then (db, 21,
					// 22), then (db, 21, 23). The step passed as newVersion selects the case,
					// while oldVersion stays fixed.
					for (int i = oldVersion; i <= newVersion; i++) {
						provider.onUpgrade(db, oldVersion, i);
					}
				}
			}
		}

	}

}
