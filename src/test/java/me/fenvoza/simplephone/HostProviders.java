/*
 * Registers fake content providers for the sms, call_log and com.android.contacts authorities,
 * posts a sticky battery broadcast and makes the app the default SMS package, so code under test
 * finds the host data it reads from Android. Each provider is a Table subclass backed by its own
 * in-memory SQLite table named t. Subclasses give the columns, may turn the URI path into an extra
 * WHERE clause with one bound argument, and may fill in values on insert. query, update and delete
 * each merge that URI filter with the caller's selection and arguments; insert works on a copy of
 * the caller's values.
 */
package me.fenvoza.simplephone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.Telephony;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

/**
 * The host's part that Android provides and Robolectric lacks: the sms, call_log and contacts providers (each one SQLite table),
 * the sticky battery broadcast, and this app as the default SMS app.
 */
public final class HostProviders {

	/**
	 * Holds only static members and is never instantiated.
	 */
	private HostProviders() {
	}

	/**
	 * Must run before code queries these authorities or reads the battery. Because the broadcast
	 * is sticky, a later registerReceiver for ACTION_BATTERY_CHANGED returns this intent at once:
	 * 80 of 100, unplugged, discharging.
	 */
	public static void install() {
		Robolectric.setupContentProvider(Sms.class, "sms");
		Robolectric.setupContentProvider(CallLog.class, "call_log");
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
		battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
		battery.putExtra(BatteryManager.EXTRA_PLUGGED, 0);
		battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
		// Robolectric's Telephony shadow then reports this package as the default SMS app.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	/** One table; the first path segment may add a filter, as the platform's providers do. */
	public abstract static class Table extends ContentProvider {
		/**
		 * Set in onCreate, one per provider instance. A null path keeps the database in memory
		 * only, so each test run starts with empty tables.
		 */
		private SQLiteDatabase db;

		/**
		 * Column definitions that follow _id, spliced as written into the CREATE TABLE statement.
		 */
		abstract String columns();

		/**
		 * The extra WHERE clause the URI implies, or null for none. When it holds a "?", filterArg
		 * must supply its value.
		 */
		String filter(Uri uri) {
			return null;
		}

		/**
		 * Hook that adjusts the copied insert values; by default it returns them unchanged.
		 */
		ContentValues defaults(Uri uri, ContentValues values) {
			return values;
		}

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE t (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + columns() + ")");
			return true;
		}

		/** The filter's value for its "?", if it has one. */
		String filterArg(Uri uri) {
			return null;
		}

		/**
		 * Combines the two clauses as "(filter) AND (selection)". For example, filter type=1 and
		 * selection read=0 give "(type=1) AND (read=0)". The parentheses keep an OR in either part
		 * from binding across the AND.
		 */
		private String where(Uri uri, String selection) {
			String f = filter(uri);
			if (f == null) return selection;
			return selection == null ? f : "(" + f + ") AND (" + selection + ")";
		}

		/**
		 * Puts the filter's argument first because the filter's "?" comes first in the combined
		 * clause. For example, URI argument "7" and caller args {"x"} give {"7","x"}; null caller
		 * args give {"7"}.
		 */
		private String[] args(Uri uri, String[] args) {
			String a = filterArg(uri);
			if (a == null) return args;
			String[] all = new String[(args == null ? 0 : args.length) + 1];
			all[0] = a;
			if (args != null) System.arraycopy(args, 0, all, 1, args.length);
			return all;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return db.query("t", projection, where(uri, selection), args(uri, args), null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return Uri.withAppendedPath(uri, String.valueOf(db.insert("t", null, defaults(uri, new ContentValues(values)))));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Unlike insert, values are used unchanged here: defaults is not applied.
			return db.update("t", values, where(uri, selection), args(uri, args));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete("t", where(uri, selection), args(uri, args));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	public static class Sms extends Table {
		String columns() {
			// The column defaults put a new row in thread 1, unread, unseen, with type 1 (inbox)
			// unless the caller gives another type.
			return "thread_id INTEGER DEFAULT 1, address TEXT, person INTEGER, date INTEGER, date_sent INTEGER, read INTEGER DEFAULT 0,"
					+ " seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER DEFAULT 1, body TEXT, protocol INTEGER, subject TEXT,"
					+ " service_center TEXT, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0";
		}

		String filter(Uri uri) {
			if (uri.getPathSegments().isEmpty()) return null;
			String box = uri.getPathSegments().get(0);
			if (box.equals("inbox")) return "type=" + Telephony.Sms.MESSAGE_TYPE_INBOX;
			if (box.equals("sent")) return "type=" + Telephony.Sms.MESSAGE_TYPE_SENT;
			if (box.matches("\\d+")) return "_id = ?";
			return null;
		}

		String filterArg(Uri uri) {
			// Gives a value only in the numeric-segment case, the one filter branch that has a
			// "?".
			return uri.getPathSegments().isEmpty() || !uri.getPathSegments().get(0).matches("\\d+") ? null : uri.getPathSegments().get(0);
		}

		ContentValues defaults(Uri uri, ContentValues values) {
			if (!uri.getPathSegments().isEmpty() && uri.getPathSegments().get(0).equals("sent")) values.put("type", Telephony.Sms.MESSAGE_TYPE_SENT);
			return values;
		}
	}

	public static class CallLog extends Table {
		String columns() {
			// There is no filter, so every path reaches the whole table. New rows default to new=1
			// and is_read=0.
			return "number TEXT, date INTEGER, duration INTEGER, type INTEGER, new INTEGER DEFAULT 1, is_read INTEGER DEFAULT 0, name TEXT,"
					+ " numbertype INTEGER, numberlabel TEXT";
		}
	}

	/** Phone rows: a contact with one number each; the lookup paths filter by number, the contact paths by id. */
	public static class Contacts extends Table {
		String columns() {
			return "contact_id INTEGER, display_name TEXT, data1 TEXT, number TEXT, photo_id INTEGER, photo_uri TEXT, has_phone_number INTEGER DEFAULT 1,"
					+ " mimetype TEXT DEFAULT 'vnd.android.cursor.item/phone_v2', data15 BLOB, type INTEGER DEFAULT 2, lookup TEXT";
		}

		/**
		 * Any path with a "filter" segment, or one starting with phone_lookup, compares data1 with
		 * the last segment, so .../phones/filter/555 binds "555". A path contacts/ID compares
		 * contact_id instead. The number column is never compared.
		 */
		String filter(Uri uri) {
			java.util.List<String> p = uri.getPathSegments();
			if (p.contains("filter") || p.get(0).equals("phone_lookup")) return "data1 = ?";
			if (p.get(0).equals("contacts") && p.size() > 1 && p.get(1).matches("\\d+")) return "contact_id = ?";
			return null;
		}

		String filterArg(Uri uri) {
			java.util.List<String> p = uri.getPathSegments();
			// Must mirror filter's branches in the same order, so the bound value fits the clause
			// that was chosen.
			if (p.contains("filter") || p.get(0).equals("phone_lookup")) return uri.getLastPathSegment();
			if (p.get(0).equals("contacts") && p.size() > 1 && p.get(1).matches("\\d+")) return p.get(1);
			return null;
		}

		ContentValues defaults(Uri uri, ContentValues values) {
			// Copies data1 into number when number is absent, so readers of either column see the
			// same value. If data1 is missing too, number is stored as null.
			if (!values.containsKey("number")) values.put("number", values.getAsString("data1"));
			return values;
		}
	}
}
