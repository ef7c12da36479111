/*
 * Starts the Launcher home screen under Robolectric, with every requested permission granted and
 * overlays allowed, and checks what it shows and starts. Tests feed it state through the contact
 * store, shared preferences, system-service shadows and broadcasts: battery, Wi-Fi, Bluetooth,
 * connectivity, SMS, fall and heart rate. They then read the status line, carer lights and button
 * labels by resource name. Started activities and services are read from the shadows, and screens
 * opened for a result are answered with receiveResult and a result code. start() must run before
 * any view helper, since every helper reads the launcher it built.
 */
package me.fenvoza.simplephone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneNumberUtils;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.GPSMessageService;
import me.fenvoza.library.core.LauncherAppData;
import me.fenvoza.library.gui.ExitScreen;
import me.fenvoza.simplephone.HostProviders;
import me.fenvoza.simplephone.Launcher;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.PhoneStore;

/** The home screen (Launcher) as the app starts it: its status line, buttons, receivers and results. */
@RunWith(RobolectricTestRunner.class)
public class HomeLauncherActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences prefs;
	/**
	 * Set by each start(); a second start() builds a fresh launcher, as the status-line test does.
	 */
	private ActivityController<Launcher> controller;
	private Launcher home;

	@Before
	public void setUp() throws Exception {
		HostProviders.install();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		ShadowSettings.setCanDrawOverlays(true);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		PhoneStore.updateContactsDatabase(app);
	}

	private Launcher start() {
		// Starts with the package name plus ".START" as the action. It then forgets activities
		// started during setup, so each test sees only what its own taps start.
		controller = Robolectric.buildActivity(Launcher.class, new Intent(app.getPackageName() + ".START")).setup();
		home = controller.get();
		shadowOf(home).clearNextStartedActivities();
		return home;
	}

	private void resume() {
		// Tests call this after changing contacts, saved apps or logs, so the launcher shows the
		// change.
		controller.pause().resume();
	}

	private static void carer(String name, String number, boolean active) {
		// Inserts directly with the carer flag set; the active flag decides between the green and
		// red light.
		PhoneStore.insertContact(RuntimeEnvironment.getApplication(), new Contact(-1, 0, name, number, true, active, "", null));
	}

	private View view(String name) {
		// Looks ids up by name; a name with no id gives 0 and so a null view.
		return home.findViewById(home.getResources().getIdentifier(name, "id", app.getPackageName()));
	}

	private String text(String name) {
		return ((TextView) view(name)).getText().toString();
	}

	private void click(int slot) {
		view("layout_launcher_button_" + slot).performClick();
		// Idles the main looper so work the tap posted has run before the test reads the outcome.
		ShadowLooper.idleMainLooper();
	}

	private static int resId(Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	private static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.simple_phone_toast_text)).getText().toString();
	}

	private IntentForResult nextForResult() {
		return shadowOf(home).getNextStartedActivityForResult();
	}

	private String info() {
		// A hidden info line reads as "", so "" means no alert is shown.
		return view("layout_launcher_tv_info").getVisibility() == View.VISIBLE ? text("layout_launcher_tv_info") : "";
	}

	private String upper(int res) {
		// Alerts are compared upper-cased, as the info line shows them.
		return app.getString(res).toUpperCase();
	}

	private static Intent battery(int level, int status) {
		// A scale of 100 makes the level a percentage.
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status);
	}

	/** A received text as the radio hands it on: an SMS-DELIVER PDU with a 7-bit body. */
	private static Intent sms(String from, String body) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// The length byte counts digits without '+'. The address bytes come from the platform's
		// BCD encoder, which, unlike CarerStatusTest.pdu, accepts a leading '+'.
		pdu.write(new byte[] { 0, 4, (byte) from.replace("+", "").length() });
		pdu.write(PhoneNumberUtils.networkPortionToCalledPartyBCD(from));
		pdu.write(new byte[] { 0, 0, 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0 });
		// The body is packed as GSM 7-bit text.
		pdu.write(GsmAlphabet.stringToGsm7BitPacked(body));
		return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp");
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	private Intent clickStatus() {
		view("layout_launcher_ll_statusbar_root").performClick();
		return shadowOf(home).getNextStartedActivity();
	}

	/** Taps the add-app button and hands back an app the way AppSelectionActivity does. */
	private void addApp(LauncherAppData lad) {
		// Computes the next saved index and its slot: with three saved apps, the index is 4 and
		// the slot is 4 % 4 = 0.
		int index = PhoneStore.getSavedLauncherApps(app).size() + 1;
		String label = "layout_launcher_button_" + index % 4 + "_tv";
		// Pages the buttons with btn_apps, at most four times, until that slot reads add_app.
		for (int i = 0; i < 4 && !app.getString(R.string.add_app).equalsIgnoreCase(text(label)); i++) view("layout_launcher_btn_apps").performClick();
		click(index % 4);
		IntentForResult selection = nextForResult();
		assertEquals(AppSelectionActivity.class.getName(), selection.intent.getComponent().getClassName());
		// Request 100 goes to AppSelectionActivity. Result 101, with the index and the app, is the
		// hand-back the launcher is expected to save.
		assertEquals(100, selection.requestCode);
		shadowOf(home).receiveResult(selection.intent, 101, new Intent()
				.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX", index)
				.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_SELECTED_APP", lad));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void statusLineShowsCarersOrOperatorAndTheDefaultButtons() {
		// Stores two carers, one active and one not, plus a non-carer who never appears in the
		// carers line.
		carer("Ann", "5551001", true);
		carer("Bob", "5551002", false);
		PhoneStore.insertContact(app, new Contact(-1, 0, "Cid", "5551003", false, false, "", null));
		prefs.edit().putBoolean(app.getString(R.string.preference_key_settings_show_network_operator), false).commit();
		start();
		// With the operator name off, the carers line shows Ann green and Bob red, and the third
		// slot is invisible.
		assertEquals(View.VISIBLE, view("layout_launcher_ll_carers").getVisibility());
		assertEquals("Ann", text("layout_launcher_tv_carer_0"));
		assertEquals(R.drawable.green_on, resId(((TextView) view("layout_launcher_tv_carer_0")).getCompoundDrawables()[0]));
		assertEquals("Bob", text("layout_launcher_tv_carer_1"));
		assertEquals(R.drawable.red_off, resId(((TextView) view("layout_launcher_tv_carer_1")).getCompoundDrawables()[0]));
		assertEquals(View.INVISIBLE, view("layout_launcher_tv_carer_2").getVisibility());
		// The default buttons, compared lower-cased.
		String[] labels = { "call", "text", "locate", "sos" };
		for (int i = 0; i < 4; i++) {
			assertEquals(labels[i], text("layout_launcher_button_" + i + "_tv").toLowerCase());
		}

		// Turning the operator name on hides the carers line and shows the operator's name on a
		// newly started launcher.
		prefs.edit().putBoolean(app.getString(R.string.preference_key_settings_show_network_operator), true).commit();
		shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Op One");
		start();
		assertEquals(View.GONE, view("layout_launcher_ll_carers").getVisibility());
		assertEquals("Op One", text("layout_launcher_tv_operater"));
	}

	@Test
	public void launcherButtonsOpenTheirScreens() {
		start();
		click(0);
		Intent call = shadowOf(home).getNextStartedActivity();
		assertEquals(AdvancedCarerViewActivity.class.getName(), call.getComponent().getClassName());
		// The call button opens the carer view, marked as coming from the phone button.
		assertTrue(call.getBooleanExtra("me.fenvoza.simplephone.library.IsFromPhoneBtn", false));
		click(1);
		assertEquals(MessageWriteAdvanced.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// With advanced mode off, the text button opens the simple writer instead.
		prefs.edit().putBoolean(app.getString(R.string.preference_key_settings_advanced_mode), false).commit();
		click(1);
		assertEquals(MessagesWriteSimple.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// With no carer stored, locate only toasts no_contacts_defined and starts nothing.
		click(2);
		assertEquals(app.getString(R.string.no_contacts_defined), toast());
		assertNull(shadowOf(home).getNextStartedActivity());

		carer("Ann", "5551001", true);
		resume();
		click(2);
		IntentForResult locate = nextForResult();
		// Locate and SOS open SosLocationScreen with the countdown texts "Location" and "SOS" and
		// the request codes 350 and 150.
		assertEquals(SosLocationScreen.class.getName(), locate.intent.getComponent().getClassName());
		assertEquals("Location", locate.intent.getStringExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT));
		assertEquals(350, locate.requestCode);
		click(3);
		IntentForResult sos = nextForResult();
		assertEquals("SOS", sos.intent.getStringExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT));
		assertEquals(150, sos.requestCode);

		// A long click on SOS opens help with the SOS help text.
		view("layout_launcher_button_3").performLongClick();
		Intent help = shadowOf(home).getNextStartedActivity();
		assertEquals(app.getString(R.string.btn_help_sos), help.getStringExtra("me.fenvoza.simplephone.LongClickHelp"));
	}

	@Test
	public void addedAppIsSavedAndCyclesTheProfile() {
		start();
		addApp(new LauncherAppData(R.string.profile, "", R.drawable.profile_pic_speaker, R.string.help_no_help_available, "Launcher2.profile", app.getPackageName()));
		ArrayList<LauncherAppData> saved = PhoneStore.getSavedLauncherApps(app);
		assertEquals("Launcher2.profile", saved.get(saved.size() - 1).intentAction);
		assertEquals("profile", text("layout_launcher_button_0_tv").toLowerCase());
		// Adding an app sets toggle_install_external_apps.
		assertTrue(prefs.getBoolean("toggle_install_external_apps", false));
		AudioManager audio = app.getSystemService(AudioManager.class);
		// Each tap on the profile button moves the ringer on: vibrate, then silent, then normal.
		int[] modes = { AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_NORMAL };
		for (int mode : modes) {
			click(0);
			assertEquals(mode, audio.getRingerMode());
		}
		// btn_apps pages back to the default page, whose slot 0 is call.
		view("layout_launcher_btn_apps").performClick();
		assertEquals("call", text("layout_launcher_button_0_tv").toLowerCase());
	}

	@Test
	public void savedCallApprovedAppWifiAndBluetoothButtons() {
		// A carer number with * and #, which the dial intent must encode.
		carer("Ann", "*31#5551001", true);
		ComponentName radio = new ComponentName("com.example.radio", "com.example.radio.Main");
		// Registers a launchable MAIN/LAUNCHER activity for the approved-app button.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(radio);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(radio, main);
		start();
		addApp(new LauncherAppData(0, "Ann", R.drawable.call_launcher, R.string.btn_help_call_this_num, "Launcher2.selectedCall:*31#5551001", app.getPackageName()));
		addApp(new LauncherAppData(0, "RADIO", 0, R.string.btn_help_approved_app, "Launcher2.outer_approved_app:com.example.radio", app.getPackageName()));
		addApp(new LauncherAppData(R.string.wifi, "", R.drawable.wifi_signal_3, R.string.help_no_help_available, "Launcher2.wifi", app.getPackageName()));
		addApp(new LauncherAppData(R.string.bluetooth, "", R.drawable.bluetooth_on, R.string.help_no_help_available, "Launcher2.bluetooth", app.getPackageName()));
		// page two: Ann, RADIO, wifi, bluetooth
		click(0);
		Intent dial = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		// '#' is encoded as %23 in the tel URI. The formatted number is stored under
		// custom_caller_outgoing_phone_num, the key CustomCallerTest reads.
		assertEquals("tel:*31%235551001", dial.getDataString());
		assertEquals(PhoneNumberUtils.formatNumber("*31#5551001"), prefs.getString("custom_caller_outgoing_phone_num", null));
		click(1);
		assertEquals("com.example.radio", shadowOf(home).getNextStartedActivity().getComponent().getPackageName());
		// Once the app is removed, the same button toasts and starts nothing.
		shadowOf(app.getPackageManager()).removeActivity(radio);
		shadowOf(home).clearNextStartedActivities();
		click(1);
		assertEquals("APP NOT INSTALLED!", toast());
		assertNull(shadowOf(home).getNextStartedActivity());
		WifiManager wifi = app.getSystemService(WifiManager.class);
		boolean wasOn = wifi.isWifiEnabled();
		// The Wi-Fi and Bluetooth buttons flip whatever state the shadows start in.
		click(2);
		assertEquals(!wasOn, wifi.isWifiEnabled());
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		boolean btOn = bt.isEnabled();
		click(3);
		assertEquals(!btOn, bt.isEnabled());
	}

	@Test
	public void batteryWifiAndBluetoothIcons() {
		start();
		ImageView battery = (ImageView) view("layout_launcher_iv_battery");
		// At 10% discharging the icon is bat_0 and the low-battery alert carries the percent.
		// Charging shows an animation, and 90% shows bat_4.
		broadcast(battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING));
		assertEquals(R.drawable.bat_0, resId(battery.getDrawable()));
		assertEquals(upper(R.string.low_bat) + " (10%)", info());
		broadcast(battery(50, BatteryManager.BATTERY_STATUS_CHARGING));
		assertTrue(battery.getDrawable() instanceof AnimationDrawable);
		broadcast(battery(90, BatteryManager.BATTERY_STATUS_DISCHARGING));
		assertEquals(R.drawable.bat_4, resId(battery.getDrawable()));

		app.getSystemService(WifiManager.class).setWifiEnabled(true);
		broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		// The expected icon comes from the shadow's RSSI on a three-level scale: level 0, 1 or 2
		// picks wifi_signal_1, _2 or _3.
		int level = WifiManager.calculateSignalLevel(app.getSystemService(WifiManager.class).getConnectionInfo().getRssi(), 3);
		assertEquals(new int[] { R.drawable.wifi_signal_1, R.drawable.wifi_signal_2, R.drawable.wifi_signal_3 }[level],
				resId(((ImageView) view("layout_launcher_iv_wifi")).getDrawable()));
		BluetoothAdapter.getDefaultAdapter().enable();
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		assertEquals(R.drawable.bluetooth_on, resId(((ImageView) view("layout_launcher_iv_bt")).getDrawable()));
	}

	@Test
	public void signalIconAndNoNetworkAlert() {
		TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
		shadowOf(telephony).setNetworkOperatorName("Op One");
		start();
		// an LTE-only network: GSM reports 99 (unknown)
		shadowOf(telephony).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(), new CellSignalStrengthWcdma(),
				new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(-60, -90, -10, 100, 10, 0), new CellSignalStrengthNr()));
		// Idles so the signal listener has run.
		ShadowLooper.idleMainLooper();
		assertEquals("Op One", text("layout_launcher_tv_operater"));
		// A usable LTE level gives no alert and keeps the operator name.
		assertEquals("", info());
		// A default SignalStrength gives the lowest icon, sig1, plus the signal alert, and shows
		// no_network in place of the operator.
		shadowOf(telephony).setSignalStrength(new SignalStrength());
		ShadowLooper.idleMainLooper();
		assertEquals(R.drawable.sig1, resId(((ImageView) view("layout_launcher_iv_signal")).getDrawable()));
		assertEquals(upper(R.string.signal), info());
		assertEquals(app.getString(R.string.no_network), text("layout_launcher_tv_operater"));
	}

	@Test
	public void connectivityChangeRequestsLocationOnlyWhileResumedAndFromAPresentProvider() {
		LocationManager location = app.getSystemService(LocationManager.class);
		start();
		// While paused, a connectivity change requests no location updates.
		controller.pause();
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
		// After resuming with the network provider removed, a connectivity change still registers
		// no listener.
		shadowOf(location).removeProvider(LocationManager.NETWORK_PROVIDER);
		controller.resume();
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void callStateSpeakerphoneByTheSettingAndCallEndAlert() {
		// With speakerphone off in settings, going off hook leaves it off, and going idle shows
		// the end-call alert.
		prefs.edit().putBoolean(app.getString(R.string.preference_key_settings_speakerphone), false).commit();
		start();
		TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5551001");
		assertFalse(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		assertEquals(upper(R.string.end_call), info());
	}

	@Test
	public void smsStatusAndIncomingSmsAlerts() throws Exception {
		// Bob is an inactive carer stored with a '+', so his texts can flip his light.
		carer("Bob", "+38640111222", false);
		prefs.edit().putBoolean(app.getString(R.string.preference_key_settings_show_network_operator), false).commit();
		start();
		// A text from a number that is not a carer raises the sms_from alert ending in its
		// upper-cased body, and a status tap opens MessagesRead.
		broadcast(sms("+38640999888", "Active"));
		assertTrue(info(), info().startsWith(upper(R.string.sms_from)) && info().endsWith("ACTIVE"));
		assertEquals(MessagesRead.class.getName(), clickStatus().getComponent().getClassName());

		broadcast(sms("+38640111222", "active"));
		assertEquals(R.drawable.green_on, resId(((TextView) view("layout_launcher_tv_carer_0")).getCompoundDrawables()[0]));
		broadcast(sms("+38640111222", "Inactive"));
		assertEquals(R.drawable.red_off, resId(((TextView) view("layout_launcher_tv_carer_0")).getCompoundDrawables()[0]));
		// The ordered broadcast's initial result code is what the sent and delivered receivers
		// read: RESULT_OK gives sms_sent, and RESULT_CANCELED gives sms_not_delivered.
		home.sendOrderedBroadcast(new Intent("me.fenvoza.simplephone.library.SmsMessage.SENT"), null, null, null, Activity.RESULT_OK, null, null);
		ShadowLooper.idleMainLooper();
		assertEquals(upper(R.string.sms_sent), info());
		home.sendOrderedBroadcast(new Intent("me.fenvoza.simplephone.library.SmsMessage.DELIVERED"), null, null, null, Activity.RESULT_CANCELED, null, null);
		ShadowLooper.idleMainLooper();
		assertEquals(upper(R.string.sms_not_delivered), info());
	}

	@Test
	public void missedCallAndUnreadTextAlertsOpenTheirScreensAndClear() {
		// A new missed call, logged before the launcher starts.
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, "5551001");
		call.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
		call.put(CallLog.Calls.NEW, 1);
		call.put(CallLog.Calls.DATE, System.currentTimeMillis());
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
		start();
		assertTrue(info(), info().startsWith(upper(R.string.missed_call) + " 5551001"));
		Intent diary = clickStatus();
		assertEquals(CallDiary.class.getName(), diary.getComponent().getClassName());
		assertTrue(diary.getBooleanExtra("missedCalls", false));

		// the call was seen in the call diary
		ContentValues seen = new ContentValues();
		// Marking every call seen (NEW = 0) clears the alert on the next resume.
		seen.put(CallLog.Calls.NEW, 0);
		app.getContentResolver().update(CallLog.Calls.CONTENT_URI, seen, null, null);
		resume();
		assertEquals("", info());

		// An inbox row inserted without a read column; the alert after resume shows it counts as
		// unread.
		ContentValues text = new ContentValues();
		text.put("address", "5551001");
		text.put("body", "hi");
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), text);
		resume();
		assertEquals(upper(R.string.unread_texts), info());
		Intent read = clickStatus();
		assertEquals(MessagesRead.class.getName(), read.getComponent().getClassName());
		// The read screen opens on the sms tab through the statusKey extra.
		assertEquals("sms", read.getStringExtra(ReadMessagesTab.statusKey));
	}

	@Test
	public void fallAndHeartRateBroadcastsOpenTheSosCountdown() {
		start();
		// With no carer stored, a fall event only toasts no_contacts_defined.
		broadcast(new Intent("me.fenvoza.simplephone.library.fall.RECEIVED"));
		assertEquals(app.getString(R.string.no_contacts_defined), toast());
		carer("Ann", "5551001", true);
		resume();
		// Once a carer exists, fall and heart-rate events each open the SOS countdown with request
		// 150.
		for (String event : new String[] { "fall", "hr" }) {
			broadcast(new Intent("me.fenvoza.simplephone.library." + event + ".RECEIVED"));
			IntentForResult sos = nextForResult();
			assertEquals(SosLocationScreen.class.getName(), sos.intent.getComponent().getClassName());
			assertEquals("SOS", sos.intent.getStringExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT));
			assertEquals(150, sos.requestCode);
		}
	}

	@Test
	public void sosAndLocateResultsGiveAlertsOrStartTheGpsService() {
		carer("Ann", "5551001", true);
		start();
		// Each row is {button, result code, expected alert}. On SOS (button 3), 250 cancels and
		// 150 sends. On locate (button 2), 450 cancels, 550 finds no location and 350 sends.
		int[][] cases = { { 3, 250, R.string.sos_canceled }, { 3, 150, R.string.sos_msg_send }, { 2, 450, R.string.location_canceled },
				{ 2, 550, R.string.no_location }, { 2, 350, R.string.loc_send } };
		for (int[] c : cases) {
			click(c[0]);
			shadowOf(home).receiveResult(nextForResult().intent, c[1], null);
			assertEquals(upper(c[2]), info());
		}
		// Codes 750 and 850 are retries. With .sosLocationPhoneNum set, they start
		// GPSMessageService for that number with "SOS" or "Locate" and leave the preference empty.
		String[][] retries = { { "3", "750", "SOS" }, { "2", "850", "Locate" } };
		for (String[] r : retries) {
			// Set again before each retry, since the previous retry emptied it.
			prefs.edit().putString(".sosLocationPhoneNum", "5551001").commit();
			click(Integer.parseInt(r[0]));
			shadowOf(home).receiveResult(nextForResult().intent, Integer.parseInt(r[1]), null);
			Intent gps = shadowOf(app).getNextStartedService();
			assertEquals(GPSMessageService.class.getName(), gps.getComponent().getClassName());
			assertEquals("5551001", gps.getStringExtra("PhoneNum"));
			assertEquals(r[2], gps.getStringExtra("Message"));
			assertEquals("", prefs.getString(".sosLocationPhoneNum", null));
		}
	}

	@Test
	public void peersButtonReplacesSosAndStartsTheSosCountdown() {
		carer("Ann", "5551001", true);
		start();
		// a saved "call Ann" button ahead of SOS, as the launcher editor leaves it
		ArrayList<LauncherAppData> saved = PhoneStore.getSavedLauncherApps(app);
		// Slot 0 becomes a saved call to Ann, as the launcher editor leaves it.
		saved.set(0, new LauncherAppData(0, "Ann", R.drawable.call_launcher, R.string.btn_help_call_this_num, "Launcher2.selectedCall:5551001", app.getPackageName()));
		PhoneStore.saveLauncherApps(app, saved);
		resume();
		addApp(new LauncherAppData(R.string.peers, "", R.drawable.launcher_app_icon_peers_steps2, R.string.help_no_help_available,
				"si.mobili.senseview.serviceblebeacons.START", "si.mobili.senseview.serviceblebeacons"));
		// Adding the peers app toasts that it replaces SOS. The saved list then keeps the call and
		// locate entries and ends with peers instead of SOS.
		assertEquals(app.getString(R.string.peers_replaces_sos_message), toast());
		List<String> actions = new ArrayList<>();
		for (LauncherAppData lad : PhoneStore.getSavedLauncherApps(app)) actions.add(lad.intentAction);
		assertEquals("[Launcher2.selectedCall:5551001, Launcher2.locate, si.mobili.senseview.serviceblebeacons.START]", actions.toString());
		// On the default page, slot 3 still starts the SOS countdown with request 150.
		view("layout_launcher_btn_apps").performClick();
		click(3);
		IntentForResult sos = nextForResult();
		assertEquals("SOS", sos.intent.getStringExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT));
		assertEquals(150, sos.requestCode);
	}

	@Test
	public void sensorServicesStartUnderTheirOwnNames() {
		// Turns internal sensors on and adds the mytech app, then resumes.
		prefs.edit().putBoolean(app.getString(R.string.preference_key_settings_enable_sensor_internal), true).commit();
		start();
		addApp(new LauncherAppData(R.string.mytech, "", R.drawable.sensor_launcher, R.string.help_no_help_available,
				"si.mobili.senseview.servicemytech.START", "si.mobili.senseview.servicemytech"));
		resume();
		Intent mytech = null, device = null;
		// Drains every started service, keeping the last one of each kind.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (i.getComponent().getClassName().endsWith("SenseViewServiceMytech")) mytech = i;
			if (i.getComponent().getClassName().endsWith(".IoToolSensorServiceSPDevice")) device = i;
		}
		assertEquals("si.mobili.senseview.servicemytech", mytech.getComponent().getPackageName());
		// The device service receives "SimplePhone" as its FileDirExtra.
		assertEquals("SimplePhone", device.getStringExtra("io.mellevex.iotool.FileDirExtra"));
	}
}
