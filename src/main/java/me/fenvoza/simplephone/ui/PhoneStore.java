package me.fenvoza.simplephone.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import me.fenvoza.simplephone.R;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.LauncherAppData;
import me.fenvoza.library.core.PredefinedMessage;
import me.fenvoza.library.gui.LongClickHelp;
import me.fenvoza.library.gui.SetTheme;

/**
 * Contains several methods that do something with our app
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PhoneStore {

	/**
	 * Returns the theme attribute id of the button style for the given colour index
	 */
	public static int getButtonStyleId(int colour, Context c) {

		if (colour == 0) {
			return SetTheme.getAttributeID(c.getTheme(), R.attr.btngreen);
		} else if (colour == 1) {
			return SetTheme.getAttributeID(c.getTheme(), R.attr.btnyellow);
		} else if (colour == 2) {
			return SetTheme.getAttributeID(c.getTheme(), R.attr.btnblue);
		} else if (colour == 3) {
			return SetTheme.getAttributeID(c.getTheme(), R.attr.btnred);
		}
		return SetTheme.getAttributeID(c.getTheme(), R.attr.btnplaceholder);
	}

	/**
	 * Checks whether a service with the given class name is currently running
	 */
	public static boolean isServiceRunning(Context ctx, String clsName) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> rs = am.getRunningServices(Integer.MAX_VALUE);

		for (ActivityManager.RunningServiceInfo r : rs) {
			if (clsName.equals(r.service.getClassName())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @param ctx
	 * 
	 * @param pkgName
	 *            The name of the package. If null returns true because a call where intent.getPackage() should return a null value should not fail
	 * @return True iff the package is installed on the system.
	 */
	public static boolean isPackageInstalled(Context ctx, String pkgName) {
		if (pkgName == null)
			return true;

		PackageManager pm = ctx.getPackageManager();
		try {
			pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}

		return true;
	}

	/**
	 * Checks if the launcher-app is the default home-app
	 */
	public static boolean isDefaultHomeApp(Context ctx) {
		final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
		intentFilter.addCategory(Intent.CATEGORY_HOME);

		List<IntentFilter> filters = new ArrayList<IntentFilter>();
		filters.add(intentFilter);

		final String myPackageName = ctx.getPackageName();
		List<ComponentName> activities = new ArrayList<ComponentName>();
		final PackageManager packageManager = ctx.getPackageManager();

		// You can use name of your package here as third argument
		packageManager.getPreferredActivities(filters, activities, null);

		for (ComponentName activity : activities) {
			if (myPackageName.equals(activity.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads the launcher-apps from the xml file
	 */
	public static ArrayList<LauncherAppData> loadLauncherAppsFromXml(Context ctx) {
		ArrayList<LauncherAppData> list = new ArrayList<LauncherAppData>();
		XmlPullParser parser = ctx.getResources().getXml(R.xml.applications);

		try {
			for (parser.next(); parser.getEventType() != XmlPullParser.END_DOCUMENT;parser.next()) {
				
				int type = parser.getEventType();
				if (type == XmlPullParser.START_TAG) {
					String name = parser.getName();

					if (name.equalsIgnoreCase("app")) {
						String strName = parser.getAttributeValue(null, "title");
						int btnTitle = ctx.getResources().getIdentifier(strName, "string", ctx.getPackageName());

						String strIcon = parser.getAttributeValue(null, "launcher_image");
						int drawableId = ctx.getResources().getIdentifier(strIcon, "drawable", ctx.getPackageName());

						String strHelp = parser.getAttributeValue(null, "help");
						int helpId = ctx.getResources().getIdentifier(strHelp, "string", ctx.getPackageName());

						String strIntentAction = parser.getAttributeValue(null, "intent_action");
						String strPkgName = parser.getAttributeValue(null, "package");

						list.add(new LauncherAppData(btnTitle, "", drawableId, helpId, strIntentAction, strPkgName));
					}
				}
			}

		} catch (Exception e) {
			Log.e("SimplePhone", "getApps() failed! " + e.getMessage());
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Saves the string-value of all apps to the Shared Preferences
	 */
	public static boolean saveLauncherApps(Context ctx, ArrayList<LauncherAppData> list) {
		int i = 0;
		SharedPreferences prefs = ctx.getSharedPreferences("me.fenvoza.simplephone.preferences.LauncherSetApps", Context.MODE_PRIVATE);
		boolean putDefaults = prefs.getBoolean("me.fenvoza.simplephone.preferences.PredefinedMessages.putDefaults", false);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		for (LauncherAppData app : list) {
			if (!app.intentAction.equals("Launcher2.call") && !app.intentAction.equals("Launcher2.add_app")) {
				editor.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnTitle_" + i, app.btnTitle);
				editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnTitleStr_" + i, app.titleString);

				if (app.drawableResId != 0) {
					editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.DrawableResStr_" + i, ctx.getResources().getResourceName(app.drawableResId));
				} else {
					editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.DrawableResStr_" + i, "0");
				}

				editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.IntentAction_" + i, app.intentAction);
				editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.PackageName_" + i, app.packageName);
				editor.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnHelp_" + i, app.btnHelp);

				Log.e("SimplePhone", "SAVING title: " + app.btnTitle + " titleStr: " + app.titleString + ", action: " + app.intentAction + ", resId: " + app.drawableResId);
				i++;
			}
		}
		editor.putBoolean("me.fenvoza.simplephone.preferences.PredefinedMessages.putDefaults", putDefaults);

		return editor.commit();
	}

	/**
	 * Checks if defaults already put, if not, fills default values into the shared preferences
	 */
	public static void putDefaultLauncherApps(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("me.fenvoza.simplephone.preferences.LauncherSetApps", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		boolean putDefaults = prefs.getBoolean("me.fenvoza.simplephone.preferences.PredefinedMessages.putDefaults", false);

		Log.e("SimplePhone", "putDefaults: " + putDefaults);

		if (!putDefaults) {
			// if defaults not put yet, fill them into the prefs
			editor.clear().commit();

			editor.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnTitle_" + 0, R.string.text);
			editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.DrawableResStr_" + 0, ctx.getResources().getResourceEntryName(R.drawable.sms_launcher));
			editor.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnHelp_" + 0, R.string.btn_help_sms);
			editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.IntentAction_" + 0, "Launcher2.text");
			editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.PackageName_" + 0, ctx.getPackageName());

			editor.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnTitle_" + 1, R.string.locate);
			editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.DrawableResStr_" + 1, ctx.getResources().getResourceEntryName(R.drawable.locate_launcher));
			editor.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnHelp_" + 1, R.string.btn_help_locate);
			editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.IntentAction_" + 1, "Launcher2.locate");
			editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.PackageName_" + 1, ctx.getPackageName());

			// third button depends on the application mode
			if (PreferenceManager.getDefaultSharedPreferences(ctx).getInt("toggle_application_mode", -1) != 1) {
				editor.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnTitle_" + 2, R.string.sos);
				editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.DrawableResStr_" + 2, ctx.getResources().getResourceEntryName(R.drawable.sos_launcher));
				editor.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnHelp_" + 2, R.string.btn_help_sos);
				editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.IntentAction_" + 2, "Launcher2.sos");
				editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.PackageName_" + 2, ctx.getPackageName());
			} else {
				editor.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnTitle_" + 2, R.string.music);
				editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.DrawableResStr_" + 2, ctx.getResources().getResourceEntryName(R.drawable.play_launcher));
				editor.putInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnHelp_" + 2, R.string.btn_help_music);
				editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.IntentAction_" + 2, "Launcher2.music");
				editor.putString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.PackageName_" + 2, ctx.getPackageName());
			}

			editor.putBoolean("me.fenvoza.simplephone.preferences.PredefinedMessages.putDefaults", true);
			editor.commit();
		}

		Log.d("SimplePhone", "putDefaults: " + putDefaults);
	}

	/**
	 * Loads all apps from the Shared Preferences
	 */
	public static ArrayList<LauncherAppData> getSavedLauncherApps(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("me.fenvoza.simplephone.preferences.LauncherSetApps", Context.MODE_PRIVATE);
		ArrayList<LauncherAppData> list = new ArrayList<LauncherAppData>();

		int i = 0;
		while (sp.getString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.IntentAction_" + i, null) != null) {
			// loop through prefs until the intent action of a key is null

			String string = ctx.getResources().getString(R.string.save);
			String action = sp.getString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.IntentAction_" + i, null); // this value should never be 'null' since we fill the defaults into the prefs

			int resId = sp.getInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnTitle_" + i, 0);
			if(action.equals("Launcher2.text")){
				resId = R.string.text;
			}
			String titleStr = sp.getString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnTitleStr_" + i, "");
			String drawableStr = sp.getString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.DrawableResStr_" + i, null);
			int drawableResId = ctx.getResources().getIdentifier(drawableStr, "drawable", ctx.getPackageName());
			int btnHelp = sp.getInt("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnHelp_" + i, 0);
			String pkgName = sp.getString("me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.PackageName_" + i, null);

			if (string != null && action != null && pkgName != null) {
				list.add(new LauncherAppData(resId, titleStr, drawableResId, btnHelp, action, pkgName));
			}

			i++;
		}

		for (LauncherAppData app : list) {
			Log.d("SimplePhone", "LOADING title: " + app.btnTitle + " titleStr:" + app.titleString + ", action: " + app.intentAction + ", resId: " + app.drawableResId);
		}
		
		return list;
	}

	/**
	 * @param ctx
	 * 
	 * @return True if the device is charging (or full) while plugged in over USB
	 */
	public static boolean isCharging(Context ctx) {
		Intent intent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

		int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;

		boolean ret = false;
		if (isCharging)
			ret = usbCharge;

		return ret;
	}

	/**
	 * Check to ensure that the underlying file system in which we are reading and writing to the database is accessible. This alerts the user if it is not.
	 */
	public static boolean ensureStorageWritable(Context c) {

		try {

			File checkFile = new File(Environment.getExternalStorageDirectory().toString() + "/SimplePhone");
			if (!checkFile.exists()) {
				checkFile.mkdir();
			}

			SQLiteDatabase myDB = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString() + "/SimplePhone/Contacts_temp.sqlite", null);
			myDB.close();
			new File(Environment.getExternalStorageDirectory().toString() + "/SimplePhone/Contacts_temp.sqlite").delete();

		}

		catch (Exception e) {

			Toast.makeText(c, c.getResources().getString(R.string.db_error_file_system_locked), Toast.LENGTH_LONG).show();
			return false;
		}

		return true;

	}

	/**
	 * Creates the Contacts sqlite database and fills it from the prefs if it doesn't exist yet, otherwise makes sure the table exists
	 * 
	 * @param c
	 * @return True if the database was newly created and filled
	 */
	public static boolean updateContactsDatabase(Context c) {

		// Check if it is safe to write to the database. If we can't write to the database then return
		if (isCharging(c))
			if (!ensureStorageWritable(c))
				return false;

		boolean updatedContacts = false;

		File checkFile = new File(Environment.getExternalStorageDirectory().toString() + "/SimplePhone");
		if (!checkFile.exists()) {
			checkFile.mkdir();
		}

		checkFile = new File(Environment.getExternalStorageDirectory().toString() + "/SimplePhone/Contacts.sqlite");
		if (!checkFile.exists()) {

			Toast.makeText(c, "Updating contacts", Toast.LENGTH_LONG).show();

			SQLiteDatabase myDB = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString() + "/SimplePhone/Contacts.sqlite", null);

			myDB.execSQL("CREATE TABLE IF NOT EXISTS contacts "
					+ "(id INTEGER PRIMARY KEY AUTOINCREMENT, contactID INTEGER, contactName TEXT, contactNumber TEXT, isCarer INTEGER, isActive INTEGER, picPath TEXT, rabbitID TEXT);");

			ArrayList<Contact> contacts = PhoneStore.loadCarersAndContactsFromPrefs(c, true, true);
			for (int i = 0; i < contacts.size(); i++) {

				myDB.execSQL("INSERT INTO contacts " + "(contactID, contactName, contactNumber, isCarer, isActive, picPath) VALUES " + "("
						+ contacts.get(i).getContactID() + ",?,?,"
						+ (contacts.get(i).isCarer() ? 1 : 0) + "," + (contacts.get(i).isActive() ? 1 : 0) + ",?) ",
						new Object[] { contacts.get(i).getName(), String.valueOf(contacts.get(i).getNumber()), contacts.get(i).getPicPath() });

			}

			myDB.close();

			updatedContacts = true;
		}
		// If the Contacts database already exists then open it
		else {

			SQLiteDatabase myDB = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString() + "/SimplePhone/Contacts.sqlite", null);

			myDB.execSQL("CREATE TABLE IF NOT EXISTS contacts "
					+ "(id INTEGER PRIMARY KEY AUTOINCREMENT, contactID INTEGER, contactName TEXT, contactNumber TEXT, isCarer INTEGER, isActive INTEGER, picPath TEXT, rabbitID TEXT);");

			myDB.close();

		}

		return updatedContacts;

	}

	/**
	 * Clear any contacts in the SQLite database
	 */
	public static void clearContacts() {

		SQLiteDatabase myDB = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString() + "/SimplePhone/Contacts.sqlite", null);

		myDB.execSQL("DELETE FROM contacts");

		myDB.close();

	}
	
	public static Contact getContactById(Context c, int contactId) {

		// Are we charging? If not then we can assume we are writeable so don't check it!
		if (isCharging(c))
			if (PhoneStore.ensureStorageWritable(c) == false)
				return null;

		SQLiteDatabase myDB = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString() + "/SimplePhone/Contacts.sqlite", null);

		String statement = "SELECT * FROM contacts WHERE id=" + contactId;

		Cursor mCursor = myDB.rawQuery(statement, null);
		Contact contact = null;

		if (mCursor.moveToFirst()) {
			
			
			long id = mCursor.getLong(mCursor.getColumnIndex("contactID"));
			String name = mCursor.getString(mCursor.getColumnIndex("contactName"));
			String number = mCursor.getString(mCursor.getColumnIndex("contactNumber"));
			String picPath = mCursor.getString(mCursor.getColumnIndex("picPath"));
			String rabbitID = mCursor.getString(mCursor.getColumnIndex("rabbitID"));
			boolean isCarer = (mCursor.getShort(mCursor.getColumnIndex("isCarer")) == 1);
			boolean isActive = (mCursor.getShort(mCursor.getColumnIndex("isActive")) == 1);

			Log.d("Contact name", name + "  " + number);
			contact = new Contact(contactId, id, name, number, isCarer, isActive, picPath,rabbitID);
		}

		mCursor.close();
		myDB.close();

		return contact;
	}
	
	public static Contact getContactByNumberAndName(Context c, String number, String name) {

		// Are we charging? If not then we can assume we are writeable so don't check it!
		if (isCharging(c))
			if (PhoneStore.ensureStorageWritable(c) == false)
				return null;

		SQLiteDatabase myDB = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString() + "/SimplePhone/Contacts.sqlite", null);

		// quotes are doubled so that values containing an apostrophe don't break the query
		String safeName = name == null ? null : name.replace("'", "''");
		String safeNumber = number == null ? null : number.replace("'", "''");
		String statement = "SELECT * FROM contacts WHERE contactName='"+safeName+"' AND contactNumber='"+safeNumber+"'";

		Cursor mCursor = myDB.rawQuery(statement, null);
		Contact contact = null;

		if (mCursor.moveToFirst()) {
			
			int contactId = mCursor.getInt(mCursor.getColumnIndex("id"));			
			long id = mCursor.getLong(mCursor.getColumnIndex("contactID"));
			String picPath = mCursor.getString(mCursor.getColumnIndex("picPath"));
			String rabbitID = mCursor.getString(mCursor.getColumnIndex("rabbitID"));
			boolean isCarer = (mCursor.getShort(mCursor.getColumnIndex("isCarer")) == 1);
			boolean isActive = (mCursor.getShort(mCursor.getColumnIndex("isActive")) == 1);

			contact = new Contact(contactId, id, name, number, isCarer, isActive, picPath,rabbitID);
		}

		mCursor.close();
		myDB.close();

		return contact;
	}
	
	public static Contact getContactByRabbitId(Context c, String rabbitId) {

		// Are we charging? If not then we can assume we are writeable so don't check it!
		if (isCharging(c))
			if (PhoneStore.ensureStorageWritable(c) == false)
				return null;

		SQLiteDatabase myDB = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString() + "/SimplePhone/Contacts.sqlite", null);

		// quotes are doubled so that an apostrophe in the id doesn't break the query
		String safeRabbitId = rabbitId == null ? null : rabbitId.replace("'", "''");
		String statement = "SELECT * FROM contacts WHERE rabbitID='"+safeRabbitId+"'";

		Cursor mCursor = myDB.rawQuery(statement, null);
		Contact contact = null;

		if (mCursor.moveToFirst()) {
			String name = mCursor.getString(mCursor.getColumnIndex("contactName"));
			String number = mCursor.getString(mCursor.getColumnIndex("contactNumber"));
			int dbId = mCursor.getInt(mCursor.getColumnIndex("id"));			
			long id = mCursor.getLong(mCursor.getColumnIndex("contactID"));
			String picPath = mCursor.getString(mCursor.getColumnIndex("picPath"));
			String rabbitID = mCursor.getString(mCursor.getColumnIndex("rabbitID"));
			boolean isCarer = (mCursor.getShort(mCursor.getColumnIndex("isCarer")) == 1);
			boolean isActive = (mCursor.getShort(mCursor.getColumnIndex("isActive")) == 1);

			contact = new Contact(dbId, id, name, number, isCarer, isActive, picPath,rabbitID);
		}

		mCursor.close();
		myDB.close();

		return contact;
	}	
	
	public static boolean hasContactWithId(Context c, long contactId) {

		// Are we charging? If not then we can assume we are writeable so don't check it!
		if (isCharging(c))
			if (PhoneStore.ensureStorageWritable(c) == false)
				return false;

		SQLiteDatabase myDB = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString() + "/SimplePhone/Contacts.sqlite", null);

		String statement = "SELECT COUNT(id) as num FROM contacts WHERE contactID="+contactId;
		
		Cursor mCursor = myDB.rawQuery(statement, null);
		boolean hasContactById = false;

		if (mCursor.moveToFirst()) {
			int num=mCursor.getInt(mCursor.getColumnIndex("num"));			
			hasContactById = (num > 0);
		}

		mCursor.close();
		myDB.close();

		return hasContactById;
	}


	public static int countContacts(Context c, boolean getCarers, boolean getContacts) {

		if (isCharging(c))
			if (PhoneStore.ensureStorageWritable(c) == false)
				return 0;

		SQLiteDatabase myDB = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString() + "/SimplePhone/Contacts.sqlite", null);

		// Select the statement we will use depending on whether or not to get Carers (or Rabbit Users) and Contacts
		String statement = "";

		if (getCarers && getContacts) {
			statement = "SELECT COUNT(id) as num FROM contacts ORDER BY isCarer DESC, contactName ASC";
		} else if (getCarers) {
            statement = "SELECT COUNT(id) as num FROM contacts WHERE isCarer = 1 ORDER BY contactName ASC";
        } else if (getContacts) {
			statement = "SELECT COUNT(id) as num FROM contacts WHERE isCarer = 0 ORDER BY contactName ASC";
		}

		Cursor mCursor = myDB.rawQuery(statement, null);
		int count =0;
		
		if (mCursor.moveToFirst()) {
			 count=mCursor.getInt(mCursor.getColumnIndex("num"));			

		}

		
		mCursor.close();
		myDB.close();

		return count;
	}
	
	/**
	 * Get the carers (or Rabbit Users) and/or contacts from the database
	 * 
	 * @param c
	 * @return
	 */
	public static ArrayList<Contact> getContacts(Context c, boolean getCarers, boolean getContacts) {
		
		return queryContacts(c, getCarers, getContacts, true);
		
	}

    public static ArrayList<Contact> queryContacts(Context c, boolean getCarers, boolean getContacts, boolean ensureStorage) {
		ArrayList<Contact> contacts = new ArrayList<Contact>();

		// Are we charging? If not then we can assume we are writeable so don't check it!
		if (ensureStorage && isCharging(c))
			if (PhoneStore.ensureStorageWritable(c) == false)
				return contacts;

		SQLiteDatabase myDB = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString() + "/SimplePhone/Contacts.sqlite", null);

		// Select the statement we will use depending on whether or not to get Carers (or Rabbit Users) and Contacts
		String statement = "";

		if (getCarers && getContacts) {
			statement = "SELECT * FROM contacts ORDER BY isCarer DESC, contactName ASC";
		} else if (getCarers) {
			statement = "SELECT * FROM contacts WHERE isCarer = 1 ORDER BY contactName ASC";
		} else if (getContacts) {
			statement = "SELECT * FROM contacts WHERE isCarer = 0 ORDER BY contactName ASC";
		}

		Cursor mCursor = myDB.rawQuery(statement, null);

		if (mCursor.moveToFirst()) {
			while (mCursor.isAfterLast() == false) {
				int _id = mCursor.getInt(mCursor.getColumnIndex("id"));
				long contactId = mCursor.getLong(mCursor.getColumnIndex("contactID"));
				String name = mCursor.getString(mCursor.getColumnIndex("contactName"));
				String number = mCursor.getString(mCursor.getColumnIndex("contactNumber"));
				String picPath = mCursor.getString(mCursor.getColumnIndex("picPath"));
				String rabbitID = mCursor.getString(mCursor.getColumnIndex("rabbitID"));
				boolean isCarer = (mCursor.getShort(mCursor.getColumnIndex("isCarer")) == 1);
				boolean isActive = (mCursor.getShort(mCursor.getColumnIndex("isActive")) == 1);

				Log.d("Contact name", name + "  " + number);
				contacts.add(new Contact(_id, contactId, name, number, isCarer,isActive, picPath,rabbitID));
				mCursor.moveToNext();
			}
		}

		mCursor.close();
		myDB.close();

		return contacts;

	}

    public static ArrayList<Contact> searchContacts(Context c, boolean getCarers, boolean getContacts, String filter) {

        ArrayList<Contact> contacts = new ArrayList<Contact>();
        // Are we charging? If not then we can assume we are writeable so don't check it!
        if (isCharging(c))
            if (!PhoneStore.ensureStorageWritable(c))
                return contacts;

        SQLiteDatabase myDB = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString() + "/SimplePhone/Contacts.sqlite", null);

        // Select the statement we will use depending on whether or not to get Carers (or Rabbit Users) and Contacts
        String statement = "";

        if (getCarers && getContacts) {
            statement = "SELECT * FROM contacts WHERE contactName LIKE '%" + filter.replace("'","''") + "%' ORDER BY isCarer DESC, contactName ASC";
        } else if (getCarers) {
            statement = "SELECT * FROM contacts WHERE isCarer = 1 AND contactName LIKE '%" + filter.replace("'","''") + "%' ORDER BY contactName ASC";
        } else if (getContacts) {
            statement = "SELECT * FROM contacts WHERE isCarer = 0 AND contactName LIKE '%" + filter.replace("'","''") + "%' ORDER BY contactName ASC";
        }
        Cursor mCursor = myDB.rawQuery(statement, null);

        if (mCursor.moveToFirst()) {
            while (!mCursor.isAfterLast()) {
                int _id = mCursor.getInt(mCursor.getColumnIndex("id"));
                long contactId = mCursor.getLong(mCursor.getColumnIndex("contactID"));
                String name = mCursor.getString(mCursor.getColumnIndex("contactName"));
                String number = mCursor.getString(mCursor.getColumnIndex("contactNumber"));
                String picPath = mCursor.getString(mCursor.getColumnIndex("picPath"));
                String rabbitID = mCursor.getString(mCursor.getColumnIndex("rabbitID"));
                boolean isCarer = (mCursor.getShort(mCursor.getColumnIndex("isCarer")) == 1);
                boolean isActive = (mCursor.getShort(mCursor.getColumnIndex("isActive")) == 1);

                Log.d("Contact name", name + "  " + number);
                contacts.add(new Contact(_id, contactId, name, number, isCarer,isActive, picPath,rabbitID));
                mCursor.moveToNext();
            }
        }

        mCursor.close();
        myDB.close();

        return contacts;

    }

	/**
	 * Load the contacts and carers from the prefs files (and not the database, so all carers and all contacts will be returned by the method)
	 * 
	 * @param c
	 * @param getCarers
	 * @param getContacts
	 * @return
	 */
	public static ArrayList<Contact> loadCarersAndContactsFromPrefs(Context c, boolean getCarers, boolean getContacts) {

		SharedPreferences carers = c.getSharedPreferences("me.fenvoza.simplephone.preferences.Carers", Context.MODE_PRIVATE);
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		if (getCarers) {
			int counter = 0;
			while (!carers.getString("me.fenvoza.simplephone.preferences.Carers.Carer_" + counter, "null").equals("null")) {
				String carerString = carers.getString("me.fenvoza.simplephone.preferences.Carers.Carer_" + counter, "null");
				String[] carerData = carerString.split("::");

				if (carerData.length >= 3 && !carerData[0].equals("null") && !carerData[1].equals("null")) {
					Contact contact;
					if (carerData.length == 3)
						contact = new Contact("me.fenvoza.simplephone.preferences.Carers.Carer_" + counter, carerData[0], carerData[1], "");
					else if (carerData.length == 4)
						contact = new Contact("me.fenvoza.simplephone.preferences.Carers.Carer_" + counter, carerData[0], carerData[1], carerData[3]);
					else
						contact = new Contact("me.fenvoza.simplephone.preferences.Carers.Carer_" + counter, carerData[0], carerData[1], carerData[3], Long.parseLong(carerData[4]));

					contact.setCarer(true);
					if (carerData[2].equals("active")) {
						contact.setActive(true);
					}

					contacts.add(contact);

				}

				counter++;
			}

		}

		if (getContacts) {
			SharedPreferences contactList = c.getSharedPreferences("me.fenvoza.simplephone.preferences.Contacts", Context.MODE_PRIVATE);
			int counter = 0;
			while (!contactList.getString("me.fenvoza.simplephone.preferences.Contacts.Contact_" + counter, "null").equals("null")) {
				String contactString = contactList.getString("me.fenvoza.simplephone.preferences.Contacts.Contact_" + counter, "null");
				String[] contactData = contactString.split("::");

				if (contactData.length >= 3 && !contactData[0].equals("null") && !contactData[1].equals("null")) {

					Contact contact;
					if (contactData.length == 3)
						contact = new Contact("me.fenvoza.simplephone.preferences.Contacts.Contact_" + counter, contactData[0], contactData[1], "");
					else if (contactData.length == 4)
						contact = new Contact("me.fenvoza.simplephone.preferences.Contacts.Contact_" + counter, contactData[0], contactData[1], contactData[3]);
					else
						contact = new Contact("me.fenvoza.simplephone.preferences.Contacts.Contact_" + counter, contactData[0], contactData[1], contactData[3], Long.parseLong(contactData[4]));

					contact.setCarer(false);
					contacts.add(contact);

				}

				counter++;
			}
		}

		return contacts;

	}

	/**
	 * Attempt to get the current (full size) photo of the contact
	 * 
	 * @param id
	 * @param context
	 * @return
	 */
	@SuppressLint("InlinedApi")
	public static InputStream getContactDisplayPhoto(long id, Context context) {

		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		Log.i("SimplePhone", "contact uri " + contactUri.getPath());
		Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
		Log.i("SimplePhone", "photo uri " + photoUri.getPath());

		try {
			AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(photoUri, "r");
			return fd.createInputStream();
		} catch (IOException e) {
			return null;
		}

	}

	/**
	 * get photo at a smaller size
	 * 
	 * @param id
	 * @param context
	 * @return
	 */
	public static InputStream getContactPhotoStream(long id, Context context) {

		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

		Cursor cursor = context.getContentResolver().query(photoUri, new String[] { ContactsContract.Contacts.Photo.PHOTO }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (cursor.moveToFirst()) {
				byte[] data = cursor.getBlob(0);
				if (data == null) {
					return null;
				}
				return new ByteArrayInputStream(data);
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	/**
	 * Insert a new contact into the SQLite database
	 * 
	 * @param c
	 * @param contact
	 */
	public static void insertContact(Context c, Contact contact) {

		if (isCharging(c)) {
			if (!PhoneStore.ensureStorageWritable(c))
				return;
		}

		SQLiteDatabase myDB = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString() + "/SimplePhone/Contacts.sqlite", null);

		myDB.execSQL("INSERT INTO contacts " + "(contactID, contactName, contactNumber, isCarer, isActive, picPath) VALUES " + "("
				+ contact.getContactID() + ",?,?,"
				+ (contact.isCarer() ? 1 : 0) + "," + (contact.isActive() ? 1 : 0) + ",?) ",
				new Object[] { contact.getName(), String.valueOf(contact.getNumber()), contact.getPicPath() });

		myDB.close();

	}
	
	/**
	 * Save a contact into the SQLite database, replacing the stored row if the contact already has an id
	 * 
	 * @param c
	 * @param contact
	 */
	public static void saveContact(Context c, Contact contact) {

		if (isCharging(c)) {
			if (!PhoneStore.ensureStorageWritable(c))
				return;
		}

		SQLiteDatabase myDB = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString() + "/SimplePhone/Contacts.sqlite", null);

		if (contact.getID() > -1) {

			myDB.execSQL("REPLACE INTO contacts " + "(id, contactID, contactName, contactNumber, isCarer, isActive, picPath,rabbitID) VALUES " + "("
					+ contact.getID() + "," + contact.getContactID() + ",?,?,"
					+ (contact.isCarer() ? 1 : 0) + "," + (contact.isActive() ? 1 : 0) + ",?,?) ",
					new Object[] { contact.getName(), String.valueOf(contact.getNumber()), contact.getPicPath(), String.valueOf(contact.getRabbitID()) });

		} else {

			myDB.execSQL("INSERT INTO contacts " + "(contactID, contactName, contactNumber, isCarer, isActive, picPath,rabbitID) VALUES " + "("
					+ contact.getContactID() + ",?,?,"
					+ (contact.isCarer() ? 1 : 0) + "," + (contact.isActive() ? 1 : 0) + ",?,?) ",
					new Object[] { contact.getName(), String.valueOf(contact.getNumber()), contact.getPicPath(), String.valueOf(contact.getRabbitID()) });
			
		}
		myDB.close();

	}

	/**
	 * Delete a contact from the SQLite database
	 * 
	 * @param c
	 * @return
	 */
	public static boolean deleteContact(Context c, Contact contact) {

		if (isCharging(c)) {
			if (!PhoneStore.ensureStorageWritable(c))
				return false;
		}

		SQLiteDatabase myDB = SQLiteDatabase.openOrCreateDatabase(Environment.getExternalStorageDirectory().toString() + "/SimplePhone/Contacts.sqlite", null);

		int deleted = myDB.compileStatement("DELETE FROM contacts WHERE id = " + contact.getID()).executeUpdateDelete();

		myDB.close();

		return deleted > 0;
	}

	public static ArrayList<PredefinedMessage> loadPredefinedMessages(Context c, boolean displayReverse) {

		SharedPreferences messages = c.getSharedPreferences("me.fenvoza.simplephone.preferences.PredefinedMessages", Context.MODE_PRIVATE);

		int counter = 0;

		ArrayList<PredefinedMessage> stored = new ArrayList<PredefinedMessage>();

		while (!messages.getString("me.fenvoza.simplephone.preferences.PredefinedMessages.PredefinedMessage_" + counter, "null").equals("null")) {
			String message = messages.getString("me.fenvoza.simplephone.preferences.PredefinedMessages.PredefinedMessage_" + counter, "null");
			stored.add(new PredefinedMessage(message));
			counter++;
		}
		
		ArrayList<PredefinedMessage> ordered;
		
		if(displayReverse){
			
			ordered = new ArrayList<PredefinedMessage>();
			
			for(int i = stored.size() - 1; i >= 0; i--){
				ordered.add(stored.get(i));
			}
			
		} else {
			ordered = stored;
		}
		
		return ordered;
	}

	/**
	 * Puts the default predefined messages from the resources into the prefs, unless the messages have already been edited
	 * 
	 * @param s
	 * @param resources
	 */
	public static void putDefaultPredefinedMessages(SharedPreferences s, Resources resources) {

		Log.d("SimplePhone", "contains edited prefs? " + s.contains("me.fenvoza.simplephone.preferences.PredefinedMessages.editedPrefs"));
		Log.d("SimplePhone", "edited prefs? " + s.getBoolean("me.fenvoza.simplephone.preferences.PredefinedMessages.editedPrefs", false));

		if (!s.getBoolean("me.fenvoza.simplephone.preferences.PredefinedMessages.editedPrefs", false)) {
			// Load up any defined SMS
			SharedPreferences.Editor messagesedit = s.edit();

			String sms[] = resources.getStringArray(R.array.predefined_sms_entries);

			for (int i = 0; i < sms.length; i++) {
				Log.e("SimplePhone", "putting string: " + sms[i]);
				messagesedit.putString("me.fenvoza.simplephone.preferences.PredefinedMessages.PredefinedMessage_" + i, sms[i]);
			}

			messagesedit.commit();
			s.edit().putBoolean("me.fenvoza.simplephone.preferences.PredefinedMessages.editedPrefs", true).commit();
		}
	}

	/**
	 * Calculate the n^th number of the Fibonacci sequence
	 * 
	 * @param n
	 * @return
	 */
	public static int fibonacci(int n) {

		if (n <= 1)
			return n;
		else
			return fibonacci(n - 1) + fibonacci(n - 2);

	}	
	

	// intentionally empty
	public static void onSoundSettingChanged(Context context, boolean force) {
	}

	// intentionally empty
	public static void onVibrateSettingChanged(Context context, boolean force) {
	}

	/**
	 * Turns touch sounds on or off for every view of the activity's window
	 */
	public static void setSoundOnTouch(SimplePhoneActivity a, boolean on) {
		setTouchFeedback(a.getWindow().getDecorView(), on, true);
	}

	/**
	 * Turns haptic feedback on or off for every view of the activity's window
	 */
	public static void setVibrateOnTouch(SimplePhoneActivity a, boolean on) {
		setTouchFeedback(a.getWindow().getDecorView(), on, false);
	}

	private static void setTouchFeedback(View v, boolean on, boolean sound) {
		if (sound) {
			v.setSoundEffectsEnabled(on);
		} else {
			v.setHapticFeedbackEnabled(on);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				setTouchFeedback(((ViewGroup) v).getChildAt(i), on, sound);
			}
		}
	}

	/**
	 * Create a long click listener to display a long text -displays a help string when a button is long clicked
	 * 
	 * @param a
	 * @param stringResourceId
	 * @param show
	 * @return The listener, or null if show is false
	 */
	public static View.OnLongClickListener createHelpLongClickListener(SimplePhoneActivity a, int stringResourceId, boolean show) {
		
		if(show){
		
			String helpText;
			helpText = a.getString(R.string.help_no_help_available);
	        try {
				helpText = a.getString(stringResourceId);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
			
			return new LongClickHelpListener(a, helpText);
		} else{
			return null;
		}
    }	
	
	/**
	 * A WeakReference to the Activity is defined to allow garbage collection to happen
	 */
	private static class LongClickHelpListener implements View.OnLongClickListener { 
        
		private WeakReference<SimplePhoneActivity> activity;
		private String helpText;
    
        public LongClickHelpListener(SimplePhoneActivity a, String helpText) {
			this.activity = new WeakReference<SimplePhoneActivity>(a);
			this.helpText = helpText;
		}

		@Override
		public boolean onLongClick(View v){
	    	
	    	SimplePhoneActivity a = activity.get();
	    	
	    	if(a != null){	    	
		    	Intent i = new Intent(a.getApplicationContext(), LongClickHelp.class);
		    	i.putExtra("me.fenvoza.simplephone.LongClickHelp", helpText);
		
		        a.startActivity(i);
	    	}
			return true;
	    }

	}	
	
	/**
	 * Find a contact by whatever information is possible, name and number may only be provided sometimes
	 * 
	 * @param context
	 * @param number
	 *            A valid number to match, dashes, spaces and plus signs are ok
	 * @param queryDevice
	 *            Also look the number up in the device's contacts if it is not found in the app's store
	 * 
	 * @return The contact associated with the given number, null name if not found but number will still be set
	 */
	public static Contact findContactByNumber(Context context, String number, boolean queryDevice) {
		
		ArrayList<Contact> contacts = PhoneStore.getContacts(context, true, true);	
		for (Contact contact : contacts) {
				if (PhoneNumberUtils.compare(contact.getNumber(), number)) {
					return contact;
				}
		} 
		
		
		if (queryDevice) {

			// look up the contact in the device contact list
			try {
				Uri contactUri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(number));
				String[] projection = new String[]{Phone.CONTACT_ID, Phone.NUMBER, Phone.DISPLAY_NAME};
				Cursor cursor = context.getContentResolver().query(contactUri, projection, null, null, null);
				
				// create Contact if we found this number in the Android contacts DB
				if(cursor != null){
					try {
						if (cursor.moveToFirst()) {
							long id = cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID));
							String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
							Contact contact = new Contact(name, number);
							contact.setContactID(id);
							return contact;
						}
					} finally {
						cursor.close();
					}
				}
				
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			
						
		}

		Contact contact = new Contact(null, number);
		return contact;
	}
	
	/**
	 * Gets the name or nicer number associated with the given number
	 * See {@link #findContactByNumber(Context, String, boolean)}
	 */
	public static String getContactNameOrNumber(Context context, String number, boolean queryDevice) {
		Contact contact = findContactByNumber(context, number, queryDevice);
		if (TextUtils.isEmpty(contact.getName())) {
			return contact.getNumber();
		} else {
			return contact.getName();
		}
	}
    /**
     * @return The contact from our app store associated with the given number, null if not found
     *
     */
    public static Contact findContact(Context context, String number){
        return findContactInDb(context, number, true);
    }    	
    
	/**
	 * @param context
	 * @param number
	 * @param ensureStorage whether to check if the storage is writable
	 * @return
     */
	public static Contact findContactInDb(Context context, String number, boolean ensureStorage) {
		
        ArrayList<Contact> contacts = PhoneStore.queryContacts(context, true, true, ensureStorage);
        for(Contact contact : contacts){
			if(PhoneNumberUtils.compare(contact.getNumber(), number)){
		        return contact;		
		        
			}
		}

        
		return null;
	}

	/**
	 * @param context
	 * @param number
	 * @return True if the given number matches any of the stored carers. Number comparison will be fairly loose (as per {@link PhoneNumberUtils#compare(String, String)})
	 */
	public static boolean hasContactNumber(Context context, String number) {
		ArrayList<Contact> contactList = PhoneStore.getContacts(context, true, false);
		for (Contact contact : contactList) {
			if (PhoneNumberUtils.compare(contact.getNumber(), number))
				return true;
		}

		return false;
	}


}
