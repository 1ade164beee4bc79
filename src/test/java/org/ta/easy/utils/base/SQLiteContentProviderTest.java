/*
 * Drives the provider only through the app's ContentResolver. It checks rows, notifications, logs,
 * MIME types and refusals, plus the schema read straight from the database file. values, service
 * and rows build inputs and flatten query results into comparable strings. tables lists what
 * sqlite_master holds, with the version appended. assertEachRefused checks one error message
 * across several calls. Each test relies on the provider creating or upgrading taxiadmin.db on its
 * first call.
 */
package org.ta.easy.utils.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Each use of the provider through the ContentResolver, the provider coming from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class SQLiteContentProviderTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	private static ContentValues values(Object... pairs) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			// Every value goes in as a string or null, so the column types decide how it is
			// stored: for example, 7 becomes "7". An odd number of arguments throws
			// ArrayIndexOutOfBoundsException.
			cv.put((String) pairs[i], pairs[i + 1] == null ? null : pairs[i + 1].toString());
		}
		return cv;
	}

	private static ContentValues service(int id, String ip) {
		// Only srv_id and srv_ip vary between the services rows built here.
		return values("srv_id", id, "web", "https", "srv_ip", ip, "srv_f", "json", "srv_info", "main");
	}

	/** Each row of the query as "col=value,col=value". */
	private List<String> rows(Uri uri, String[] projection, String sort) {
		List<String> rows = new ArrayList<>();
		try (Cursor c = resolver.query(uri, projection, null, null, sort)) {
			while (c.moveToNext()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < c.getColumnCount(); i++) {
					// A NULL column gives a null String, which StringBuilder appends as null,
					// hence code=null in the expectations.
					sb.append(i == 0 ? "" : ",").append(c.getColumnName(i)).append('=').append(c.getString(i));
				}
				rows.add(sb.toString());
			}
		}
		return rows;
	}

	/** Each call throws SQLiteException with a message that matches the pattern. */
	private static void assertEachRefused(String pattern, ThrowingRunnable... calls) {
		for (ThrowingRunnable call : calls) {
			String message = assertThrows(SQLiteException.class, call).getMessage();
			// String.matches needs the whole message to match, and the message is shown when it
			// does not.
			assertTrue(message, message.matches(pattern));
		}
	}

	private List<String> tables() {
		File path = RuntimeEnvironment.getApplication().getDatabasePath("taxiadmin.db");
		List<String> names = new ArrayList<>();
		// Opens the file directly, bypassing the provider, so it must run after a call has created
		// the database; android_metadata is left out because Android adds it to every database.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type IN ('table','view') AND name <> 'android_metadata' ORDER BY name", null)) {
			while (c.moveToNext()) {
				names.add(c.getString(0));
			}
			// Adding the version as vN lets one list comparison check both the schema and the
			// version.
			names.add("v" + db.getVersion());
		}
		return names;
	}

	@Test
	public void firstCallCreatesDatabaseAtVersion23() {
		// A query is enough to make the provider create the database.
		resolver.query(SettingsTable.CONTENT_URI, null, null, null, null).close();
		assertEquals(List.of("authority", "companies", "messages", "services", "settings", "user", "v23"), tables());
	}

	@Test
	public void servicesInsertQueryUpdateDeleteAndKeyRefused() {
		resolver.insert(ServicesTable.CONTENT_URI, service(7, "10.0.0.1"));
		// The first insert notifies the table's base Uri.
		assertEquals(ServicesTable.CONTENT_URI, shadowOf(resolver).getNotifiedUris().get(0).uri);
		resolver.insert(ServicesTable.CONTENT_URI, service(7, "10.0.0.2"));
		String[] projection = { ServicesTable.Columns.ID, ServicesTable.Columns.IP };
		assertEquals(List.of("srv_id=7,srv_ip=10.0.0.1"), rows(ServicesTable.CONTENT_URI, projection, null));

		assertEquals(1, resolver.update(ServicesTable.CONTENT_URI, values("srv_ip", "10.0.0.3"), "srv_id=?", new String[] { "7" }));
		assertEquals(List.of("srv_id=7,srv_ip=10.0.0.3"), rows(ServicesTable.CONTENT_URI, projection, null));
		assertEquals(1, resolver.delete(ServicesTable.CONTENT_URI, "srv_id=?", new String[] { "7" }));
		assertEquals(List.of(), rows(ServicesTable.CONTENT_URI, projection, null));
	}

	@Test
	public void userInsertQueryUpdateDeleteAndRowWithoutPhoneRefused() {
		resolver.insert(UserTable.CONTENT_URI, values("srv_id", 1, "fname", "Ivan", "phone", "+380"));
		int notified = shadowOf(resolver).getNotifiedUris().size();
		// A user row without phone gives a null Uri, adds no notification and leaves a log under
		// the provider's tag.
		assertNull(resolver.insert(UserTable.CONTENT_URI, values("srv_id", 2, "fname", "Petro")));
		assertEquals(notified, shadowOf(resolver).getNotifiedUris().size());
		assertFalse(ShadowLog.getLogsForTag("SQLiteContentProvider").isEmpty());
		// Columns come back in getProjection's order, and unset ones read as null.
		assertEquals(List.of("phone=+380,code=null,token=null,fname=Ivan,lname=null,mname=null,email=null"),
				rows(UserTable.CONTENT_URI, UserTable.getProjection(), null));

		// A null where updates every row; with one user, that is 1.
		assertEquals(1, resolver.update(UserTable.CONTENT_URI, values("email", "i@ua"), null, null));
		assertEquals(List.of("srv_id=1,email=i@ua"), rows(UserTable.CONTENT_URI, new String[] { "srv_id", "email" }, null));
		assertEquals(0, resolver.delete(UserTable.CONTENT_URI, "srv_id=2", null));
		assertEquals(1, resolver.delete(UserTable.CONTENT_URI, null, null));
		assertEquals(List.of(), rows(UserTable.CONTENT_URI, null, null));
	}

	@Test
	public void messagesBulkInsertLeavesOutDuplicatesAndKeepsProjectionOrder() {
		// Row b repeats a's message and time with another title and is the one left out, so 2 of 3
		// go in.
		ContentValues[] batch = {
				values("title", "a", "message", "hello", "time", 100, "ilink", "http://x", "ord", 9),
				values("title", "b", "message", "hello", "time", 100),
				values("srv_id", 3, "title", "c", "message", "bye", "time", 200) };
		assertEquals(2, resolver.bulkInsert(MessagesTable.CONTENT_URI, batch));
		// Rows without srv_id or ord read back 0 for them, and sorting by time puts a (100) before
		// c (200).
		assertEquals(List.of("srv_id=0,title=a,message=hello,time=100,type=null,ord=9,ilink=http://x",
				"srv_id=3,title=c,message=bye,time=200,type=null,ord=0,ilink=null"),
				rows(MessagesTable.CONTENT_URI, MessagesTable.getProjection(), "time"));

		int notified = shadowOf(resolver).getNotifiedUris().size();
		// Inserting b again on its own adds nothing and sends no notification.
		assertEquals(0, resolver.bulkInsert(MessagesTable.CONTENT_URI, new ContentValues[] { batch[1] }));
		assertEquals(notified, shadowOf(resolver).getNotifiedUris().size());
	}

	@Test
	public void settingsHoldOneRowPerVal() {
		resolver.insert(SettingsTable.CONTENT_URI, values("val", "lang", "title", "{\"l\":\"uk\"}"));
		resolver.insert(SettingsTable.CONTENT_URI, values("val", "lang", "title", "{\"l\":\"en\"}"));
		// The second row with val lang is left out, so the first title, uk, remains.
		assertEquals(List.of("title={\"l\":\"uk\"}"), rows(SettingsTable.CONTENT_URI, SettingsTable.getProjection(), null));
	}

	@Test
	public void companiesHoldJsonSettingPerService() {
		resolver.insert(CompanyTable.CONTENT_URI, values("srv_id", 4, "setting", "{\"tariff\":12}"));
		try (Cursor c = resolver.query(CompanyTable.CONTENT_URI, CompanyTable.getProjection(), null, null, null)) {
			assertTrue(c.moveToFirst());
			// Column 0 is srv_id and column 1 is setting, following getProjection.
			assertEquals(4, c.getInt(0));
			assertEquals("{\"tariff\":12}", c.getString(1));
		}
	}

	@Test
	public void authorityViewJoinsServicesWithUsersAndRefusesWrites() {
		resolver.bulkInsert(ServicesTable.CONTENT_URI, new ContentValues[] { service(1, "10.0.0.1"), service(2, "10.0.0.2") });
		resolver.insert(UserTable.CONTENT_URI, values("srv_id", 1, "fname", "Ivan", "phone", "+380"));
		// Only service 1 has a user, so the view yields one row and service 2 does not appear.
		assertEquals(List.of("srv_id=1,srv_ip=10.0.0.1,fname=Ivan,phone=+380"),
				rows(AuthorityView.CONTENT_URI, new String[] { "srv_id", "srv_ip", "fname", "phone" }, null));

		Uri view = AuthorityView.CONTENT_URI;
		// Each write on the view (insert, bulkInsert, update and delete) is refused with the
		// action named in the message.
		assertEachRefused("The action '\\w+' is unacceptable on authority", () -> resolver.insert(view, service(3, "x")),
				() -> resolver.bulkInsert(view, new ContentValues[] { service(3, "x") }),
				() -> resolver.update(view, values("fname", "x"), null, null), () -> resolver.delete(view, null, null));
	}

	@Test
	public void getTypeGivesEachTablesDirType() {
		// The suffixes are not always the table names: messages gives msg and settings gives
		// prefs.
		String dir = "vnd.android.cursor.dir/vnd.ttaxi.nikolaev.provider.";
		assertEquals(dir + "services", resolver.getType(ServicesTable.CONTENT_URI));
		assertEquals(dir + "user", resolver.getType(UserTable.CONTENT_URI));
		assertEquals(dir + "msg", resolver.getType(MessagesTable.CONTENT_URI));
		assertEquals(dir + "prefs", resolver.getType(SettingsTable.CONTENT_URI));
		assertEquals(dir + "company", resolver.getType(CompanyTable.CONTENT_URI));
		assertEquals(dir + "authority", resolver.getType(AuthorityView.CONTENT_URI));
		// An unknown Uri makes getType throw IllegalStateException, while query, insert, update
		// and delete throw SQLiteException.
		assertTrue(assertThrows(IllegalStateException.class,
				() -> resolver.getType(Uri.parse("content://ttaxi.nikolaev.provider/nothing"))).getMessage().startsWith("Unknown URI"));
	}

	@Test
	public void unknownUriIsRefusedByEveryCall() {
		Uri nothing = Uri.parse("content://ttaxi.nikolaev.provider/nothing");
		// Pattern.quote keeps the dots in the Uri from matching any character.
		assertEachRefused("Unknown URI " + Pattern.quote(nothing.toString()) + ".*", () -> resolver.query(nothing, null, null, null, null),
				() -> resolver.insert(nothing, values("a", 1)), () -> resolver.update(nothing, values("a", 1), null, null),
				() -> resolver.delete(nothing, null, null));
	}

	@Test
	public void version21IsUpgradedKeepingServicesAndRecreatingUserAndMessages() {
		File path = RuntimeEnvironment.getApplication().getDatabasePath("taxiadmin.db");
		path.getParentFile().mkdirs();
		// Builds a version 21 file before the provider opens it: services from the current
		// onCreate with one row, older user and messages tables with a row each, settings empty
		// and no companies table.
		try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null)) {
			new ServicesTable().onCreate(db);
			db.execSQL("CREATE TABLE user (srv_id INTEGER PRIMARY KEY, phone TEXT)");
			db.execSQL("CREATE TABLE messages (srv_id INTEGER, message TEXT, time INTEGER)");
			db.execSQL("CREATE TABLE settings (val CHAR (10) NOT NULL UNIQUE, title TEXT)");
			db.insert("services", null, service(5, "10.0.0.5"));
			db.insert("user", null, values("srv_id", 5, "phone", "+380"));
			db.insert("messages", null, values("srv_id", 5, "message", "old", "time", 1));
			// Version 21, below the provider's 23, makes its first open run the upgrade.
			db.setVersion(21);
		}

		// The services row survives the upgrade.
		assertEquals(List.of("srv_id=5,srv_ip=10.0.0.5"),
				rows(ServicesTable.CONTENT_URI, new String[] { "srv_id", "srv_ip" }, null));
		// The old user and messages rows are gone, while companies now exists and is empty.
		assertEquals(List.of(), rows(UserTable.CONTENT_URI, UserTable.getProjection(), null));
		assertEquals(List.of(), rows(MessagesTable.CONTENT_URI, MessagesTable.getProjection(), null));
		assertEquals(List.of(), rows(CompanyTable.CONTENT_URI, CompanyTable.getProjection(), null));
		// Unlike the fresh database at version 23, the upgraded one lists no authority view.
		assertEquals(List.of("companies", "messages", "services", "settings", "user", "v23"), tables());
	}
}
