/*
 * Runs a script of provider calls against the real app under Robolectric. run may first copy in a
 * database, then splits each line into tokens with TOKEN. call turns the options into resolver
 * arguments and dispatches on the first token. Query results go through print, and every other
 * result is printed with String.valueOf. A failing line prints only its exception message, and the
 * script goes on.
 */
package org.ta.easy.utils.base;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start. Robolectric hosts the app, which reaches the provider from the manifest; this runs the
 * calls in the file named by -Dcommands=FILE, one a line, in the syntax of Android's content command,
 * through the app's ContentResolver and prints what each returns. A value with spaces stands in double
 * quotes, and \" is a quote within a value. -Ddb=FILE first copies FILE in as the app's taxiadmin.db.
 * Its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentShell {

	/**
	 * A token is a run of escaped characters, plain characters or double-quoted stretches, so
	 * name:s:"a b" stays one token while spaces outside quotes split tokens.
	 */
	private static final Pattern TOKEN = Pattern.compile("(?:\\\\.|[^\\s\"\\\\]|\"(?:\\\\.|[^\"\\\\])*\")+");

	@Test
	public void run() throws IOException {
		final Context app = RuntimeEnvironment.getApplication();
		final String db = System.getProperty("db");
		if (db != null) {
			final File path = app.getDatabasePath("taxiadmin.db");
			// The databases directory may not exist yet, and Files.copy would fail without it.
			path.getParentFile().mkdirs();
			Files.copy(Paths.get(db), path.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
			final List<String> args = new ArrayList<>();
			final Matcher m = TOKEN.matcher(line);
			while (m.find()) {
				// Drops each escaping backslash and every bare quote, so "a \"b\"" becomes a "b".
				args.add(m.group().replaceAll("\\\\(.)|\"", "$1"));
			}
			// A blank line yields no tokens and is skipped without an echo.
			if (!args.isEmpty()) {
				System.out.println("> " + line);
				try {
					System.out.println(call(app.getContentResolver(), args));
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			}
		}
	}

	private static String call(ContentResolver resolver, List<String> args) {
		Uri uri = null;
		String[] projection = null;
		String where = null;
		String sort = null;
		// Starts with one empty row so a --bind before any --row fills it; insert and update use
		// only this first row, while bulkinsert sends every row, the first included.
		final List<ContentValues> rows = new ArrayList<>(List.of(new ContentValues()));
		// Index 0 is the call name; each option that takes a value reads it with ++i, and a
		// missing value throws, which run then prints.
		for (int i = 1; i < args.size(); i++) {
			switch (args.get(i)) {
			case "--uri":
				uri = Uri.parse(args.get(++i));
				break;
			case "--projection":
				projection = args.get(++i).split(":");
				break;
			case "--where":
				where = args.get(++i);
				break;
			case "--sort":
				sort = args.get(++i);
				break;
			case "--row":
				rows.add(new ContentValues());
				break;
			case "--bind":
				bind(rows.get(rows.size() - 1), args.get(++i).split(":", 3));
				break;
			default:
				throw new IllegalArgumentException("Unknown option " + args.get(i));
			}
		}
		switch (args.get(0)) {
		case "query":
			// Selection args are always null, so --where must carry its values inline.
			return print(resolver.query(uri, projection, where, null, sort));
		case "insert":
			return String.valueOf(resolver.insert(uri, rows.get(0)));
		case "bulkinsert":
			return String.valueOf(resolver.bulkInsert(uri, rows.toArray(new ContentValues[0])));
		case "update":
			return String.valueOf(resolver.update(uri, rows.get(0), where, null));
		case "delete":
			return String.valueOf(resolver.delete(uri, where, null));
		case "gettype":
			return resolver.getType(uri);
		default:
			throw new IllegalArgumentException("Unknown call " + args.get(0));
		}
	}

	/** COL:TYPE:VALUE, TYPE as in Android's content command. */
	private static void bind(ContentValues cv, String[] bind) {
		switch (bind[1]) {
		case "s":
			cv.put(bind[0], bind[2]);
			break;
		case "i":
			cv.put(bind[0], Integer.valueOf(bind[2]));
			break;
		case "l":
			cv.put(bind[0], Long.valueOf(bind[2]));
			break;
		case "f":
			cv.put(bind[0], Float.valueOf(bind[2]));
			break;
		case "d":
			cv.put(bind[0], Double.valueOf(bind[2]));
			break;
		case "b":
			// Boolean.valueOf gives false for anything but true in any letter case, while a badly
			// formed number in the cases above throws NumberFormatException.
			cv.put(bind[0], Boolean.valueOf(bind[2]));
			break;
		case "n":
			cv.putNull(bind[0]);
			break;
		default:
			throw new IllegalArgumentException("Unknown type " + bind[1]);
		}
	}

	private static String print(Cursor c) {
		final StringBuilder sb = new StringBuilder();
		try (c) {
			for (int n = 0; c.moveToNext(); n++) {
				sb.append(n == 0 ? "Row: " : "\nRow: ").append(n);
				for (int i = 0; i < c.getColumnCount(); i++) {
					// Blobs print as BLOB instead of being read as text.
					sb.append(i == 0 ? " " : ", ").append(c.getColumnName(i)).append('=')
							.append(c.getType(i) == Cursor.FIELD_TYPE_BLOB ? "BLOB" : c.isNull(i) ? "NULL" : c.getString(i));
				}
			}
		}
		// An empty builder means the cursor had no rows.
		return sb.length() == 0 ? "No result found." : sb.toString();
	}

}
