package me.fenvoza.simplephone.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import me.fenvoza.simplephone.HostProviders;

/** The host's part shared by the text-message tests, and short ways to reach the screens' views. */
final class TextHost {

	static final Uri INBOX = Uri.parse("content://sms/inbox");

	private TextHost() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Providers, granted permissions, the overlay right and the external storage a phone has. AsyncTasks run at once on
	 * the test's thread, so a screen's load has ended when its result is posted.
	 */
	static void install() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		HostProviders.install();
		shadowOf(app()).grantPermissions(app().getPackageManager()
				.getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		ShadowSettings.setCanDrawOverlays(true);
		Environment.getExternalStorageDirectory().mkdirs();
	}

	/** A carer as the app keeps it before its first start; the home screen imports it into its contact database. */
	static void carerBeforeFirstStart(String name, String number) {
		app().getSharedPreferences("me.fenvoza.simplephone.preferences.Carers", 0).edit()
				.putString("me.fenvoza.simplephone.preferences.Carers.Carer_0", name + "::" + number + "::active").commit();
	}

	static void setting(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(key, value).commit();
	}

	/** A message the phone received earlier, as the SMS provider holds it. */
	static Uri received(String address, String body, long date, int read) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		v.put("date", date);
		v.put("read", read);
		return app().getContentResolver().insert(INBOX, v);
	}

	/** A GSM SMS-DELIVER PDU, as the radio hands one over: national number, 7-bit text. */
	static byte[] pdu(String from, String body) {
		java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
		o.write(0);
		o.write(0x04);
		o.write(from.length());
		o.write(0x81);
		String d = from.length() % 2 == 1 ? from + "F" : from;
		for (int i = 0; i < d.length(); i += 2) o.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
		o.write(0);
		o.write(0);
		o.write(new byte[] { 0x42, 0x10, 0x20, 0x21, 0, 0, 0 }, 0, 7);
		o.write(body.length());
		int acc = 0, bits = 0;
		for (char c : body.toCharArray()) {
			acc |= (c & 0x7F) << bits;
			for (bits += 7; bits >= 8; bits -= 8, acc >>>= 8) o.write(acc & 0xFF);
		}
		if (bits > 0) o.write(acc);
		return o.toByteArray();
	}

	/** The system's broadcast of an incoming text (SMS_DELIVER to the default SMS app, SMS_RECEIVED to all). */
	static void arrives(String action, String from, String... parts) {
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++) pdus[i] = pdu(from, parts[i]);
		app().sendBroadcast(new Intent(action).putExtra("pdus", pdus).putExtra("format", "3gpp"));
		idle(100);
	}

	static int count(Uri uri, String where) {
		Cursor c = app().getContentResolver().query(uri, null, where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
		ActivityController<T> a = Robolectric.buildActivity(cls, intent).setup();
		idle(100);
		return a;
	}

	/** Opens the screen the intent names, checking that it is the expected one. */
	static <T extends Activity> ActivityController<T> follow(Intent intent, Class<T> cls) {
		if (intent == null || !cls.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("expected " + cls.getSimpleName() + ", got " + intent);
		return open(cls, intent);
	}

	static Intent next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i != null ? i : shadowOf(app()).getNextStartedActivity();
	}

	static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	static int id(String name) {
		return app().getResources().getIdentifier(name, "id", app().getPackageName());
	}

	static <V extends View> V view(Activity a, String id) {
		return a.findViewById(id(id));
	}

	static String text(Activity a, String id) {
		return ((TextView) view(a, id)).getText().toString();
	}

	static void click(Activity a, String id) {
		view(a, id).performClick();
		idle(100);
	}

	/** The SmsManager that MessageAPI sends through. */
	static ShadowSmsManager sms() {
		return shadowOf(SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId()));
	}

	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? null : ((TextView) t.getView().findViewById(id("simple_phone_toast_text"))).getText().toString();
	}
}
