package me.fenvoza.library.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the list built by the most recent checkNum or isCarer call; each call replaces it with a
 * new list.
 */
public class CheckNumber {

	static List<Contact> contacts;

	/**
	 * Compares a number with the stored carers and contacts. If a known number, then replaces it with the corresponding name, otherwise looks it up in the device's contact list.
	 * 
	 * @param contactPreferences
	 */
	public static String checkNum(SharedPreferences prefs, SharedPreferences contactPreferences, String number, Context context) {

		// load contacts database
		contacts = new ArrayList<Contact>();
		// Carer entries are read from index 0 upward and the loop stops at the first key that is
		// missing, so a gap in the numbering hides every later entry.
		for (int i = 0; !prefs.getString("me.fenvoza.simplephone.preferences.Carers.Carer_" + i, "null").equals("null"); i++) {
			String[] lineArr = prefs.getString("me.fenvoza.simplephone.preferences.Carers.Carer_" + i, "null").split("::");
			// Carer entries need exactly three "::" fields with name first and number second; the
			// third field is not used here.
			if (lineArr.length == 3 && !lineArr[0].equals("null") && !lineArr[1].equals("null")) {
				contacts.add(new Contact(lineArr[0], lineArr[1]));
			}
		}
		for (int i = 0; !contactPreferences.getString("me.fenvoza.simplephone.preferences.Contacts.Contact_" + i, "null").equals("null"); i++) {
			String[] lineArr = contactPreferences.getString("me.fenvoza.simplephone.preferences.Contacts.Contact_" + i, "null").split("::");
			// Contact entries need exactly two non-empty "::" fields, name then number.
			if (lineArr.length == 2 && !lineArr[0].equals("") && !lineArr[1].equals("")) {
				contacts.add(new Contact(lineArr[0], lineArr[1]));
			}
		}

		// comparing and returning
		boolean flag = false;
		// First match wins, and carers are loaded before contacts, so a carer's name takes
		// precedence for a shared number.
		for (int i = 0; i < contacts.size(); i++) {
			// PhoneNumberUtils.compare tolerates formatting differences, so "+44 123" style and
			// local forms can still match.
			flag = PhoneNumberUtils.compare(contacts.get(i).getNumber(), number);
			if (flag) {
				return contacts.get(i).getName();
			}
		}
		if (!flag) {
			/* Search number on contacts list */
			return checkContactList(context, number);
		}
		return "null";
	}

	public static boolean isCarer(SharedPreferences prefs, String number) {
		contacts = new ArrayList<Contact>();
		for (int i = 0; !prefs.getString("me.fenvoza.simplephone.preferences.Carers.Carer_" + i, "null").equals("null"); i++) {
			String[] lineArr = prefs.getString("me.fenvoza.simplephone.preferences.Carers.Carer_" + i, "null").split("::");
			if (lineArr.length == 3 && !lineArr[0].equals("null") && !lineArr[1].equals("null")) {
				boolean carer = PhoneNumberUtils.compare(lineArr[1], number);
				if (carer) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the characters in reverse order, e.g. "123" becomes "321".
	 */
	static String stringBack(String s) {
		String r = "";
		for (int i = s.length() - 1; i >= 0; i--) {
			r += s.charAt(i);
		}
		return r;
	}

	/* Looks up the number in the device's contact list */
	public static String checkContactList(Context context, String num) {
		String lookupName = "null";
		// The number is URI-encoded so characters such as '#' or spaces stay part of the path
		// segment.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(num));
		String[] projection = new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };

		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

		try {

			// Move to the first item and check if exists, if yes return
			// contact name
			if (cursor.moveToFirst()) {
				// Column 2 is DISPLAY_NAME from the projection; with no match the number itself is
				// returned, not "null".
				lookupName = cursor.getString(2).toUpperCase(Locale.getDefault());
				return lookupName;
			} else {
				return num;
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

}
