/*
 * Drives the device pickers and the sensor preference screens through Robolectric, with the
 * Bluetooth adapter, Wi-Fi manager, location setting and permission answers set up on their
 * shadows. The helpers chain: open starts a picker with its category, pick taps a row and checks
 * the result the picker finishes with, and pickFromList plays both sides for a preference screen
 * by checking the picker it launched and handing back a result. pref then reads what the screen
 * stored in the default shared preferences.
 */
package io.mellevex.iotool.library.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.hardware.SensorManager;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import me.fenvoza.simplephone.IoToolSensorServiceSPActivePERSPreferences;
import me.fenvoza.simplephone.IoToolSensorServiceSPDevicePreferences;
import me.fenvoza.simplephone.IoToolSensorServiceSPXiaomiMiBand2Preferences;
import me.fenvoza.simplephone.R;

/**
 * The device pickers as the sensor preference screens start them: Bluetooth classic (paired and found), Bluetooth LE and
 * Wi-Fi. The radios' findings are the host's part: bonded devices, ACTION_FOUND broadcasts, LE scan results, Wi-Fi scan results.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadowed adapter of the test application, set again before each test.
	 */
	BluetoothAdapter adapter;

	@Before
	public void setUp() {
		adapter = app.getSystemService(BluetoothManager.class).getAdapter();
		// Each test starts with Bluetooth on; the tests that scan rely on it.
		shadowOf(adapter).setEnabled(true);
	}

	static BluetoothDevice device(String name, String mac) {
		// The name may be null, as the classic test uses it to send a device without one.
		BluetoothDevice d = ShadowBluetoothDevice.newInstance(mac);
		shadowOf(d).setName(name);
		return d;
	}

	static <T extends Activity> T open(Class<T> cls, String category) {
		// setup() takes the activity through create, start and resume, so its lists and buttons
		// exist before the test reads them.
		return Robolectric.buildActivity(cls, new Intent().putExtra("SENSOR_CATEGORY_TYPE", category)).setup().get();
	}

	/** Taps row i of the list as the user does, and returns the picked address. */
	static String pick(Activity list, ListView view, int i) {
		// Runs posted work first, so rows added from broadcasts or scan callbacks are in the
		// adapter.
		ShadowLooper.idleMainLooper();
		view.measure(0, 0);
		// Gives the list a size before the click, 480 by 800 pixels.
		view.layout(0, 0, 480, 800);
		// Builds a real row view for position i to pass to the click, as a touch on that row
		// would.
		View row = view.getAdapter().getView(i, null, view);
		view.performItemClick(row, i, i);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		Intent result = shadowOf(list).getResultIntent();
		// The picker must hand its category back unchanged so the calling screen can tell which
		// picker answered.
		assertEquals(list.getIntent().getStringExtra("SENSOR_CATEGORY_TYPE"), result.getStringExtra("SENSOR_CATEGORY_TYPE"));
		return result.getStringExtra("device_address");
	}

	@Test
	public void classicListShowsPairedAndFoundDevicesAndReturnsThePick() {
		// The bonded device must appear in the paired list as name, newline, MAC.
		shadowOf(adapter).setBondedDevices(Collections.singleton(device("Watch", "00:11:22:33:44:55")));
		DeviceList list = open(DeviceList.class, "SPDevice");
		assertEquals("Choose device from the list", list.getActionBar().getTitle().toString());
		assertEquals(View.VISIBLE, list.findViewById(R.id.title_paired_devices).getVisibility());
		ListView paired = list.findViewById(R.id.paired_devices);
		assertEquals("Watch\n00:11:22:33:44:55", paired.getAdapter().getItem(0));

		list.findViewById(R.id.button_scan).performClick();
		assertTrue(adapter.isDiscovering());
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("Scale", "66:77:88:99:AA:BB")));
		// A found device with no name; the count of 1 below shows the picker leaves it out.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device(null, "66:77:88:99:AA:CC")));
		ShadowLooper.idleMainLooper();
		ListView found = list.findViewById(R.id.new_devices);
		assertEquals(1, found.getAdapter().getCount());
		assertEquals("66:77:88:99:AA:BB", pick(list, found, 0));
		// Picking a device ends the discovery the scan button started.
		assertFalse(adapter.isDiscovering());
	}

	@Test
	public void leListScansOnlyWithLocationOnAndReturnsThePick() {
		shadowOf(adapter).setBondedDevices(Collections.singleton(device("Watch", "00:11:22:33:44:55")));
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
		DeviceList list = open(DeviceList.class, "SPActivePERS");
		// With the LE category the paired list gets no adapter, even though a bonded device
		// exists.
		assertNull(((ListView) list.findViewById(R.id.paired_devices)).getAdapter());
		list.findViewById(R.id.button_scan).performClick();
		assertEquals(app.getString(R.string.location_enabled_explanation), ShadowToast.getTextOfLatestToast());
		// With location off, the scan button only shows the explanation toast and registers no LE
		// callback.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		list.findViewById(R.id.button_scan).performClick();
		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
		scan.onLeScan(device("Pendant", "C0:FF:EE:55:00:01"), -60, new byte[0]);
		// The same device reported twice must give one row, so the list drops duplicates.
		scan.onLeScan(device("Pendant", "C0:FF:EE:55:00:01"), -60, new byte[0]);
		ShadowLooper.idleMainLooper();
		ListView found = list.findViewById(R.id.new_devices);
		assertEquals(1, found.getAdapter().getCount());
		assertEquals("C0:FF:EE:55:00:01", pick(list, found, 0));
		// Picking stops the LE scan, leaving no callback registered.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void wifiListShowsScanResultsAndReturnsThePick() {
		shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Home", "aa:bb:cc:dd:ee:01", "", -50, 2412),
				ShadowScanResult.newInstance("Sensor", "aa:bb:cc:dd:ee:02", "", -60, 2437)));
		WifiDeviceList list = open(WifiDeviceList.class, "SPDevice");
		// The Wi-Fi rows sit in the first child of the WifiDeviceView, which is the second child
		// of the root view.
		ListView rows = (ListView) ((WifiDeviceView) ((ViewGroup) list.findViewById(R.id.root)).getChildAt(1)).getChildAt(0);
		// Rows keep the scan order and show SSID, newline, BSSID; row 1 is the second result.
		assertEquals("Sensor\naa:bb:cc:dd:ee:02", rows.getAdapter().getItem(1));
		assertEquals("aa:bb:cc:dd:ee:02", pick(list, rows, 1));
	}

	/** Clicks item i of a preference list, as a tap on its row does. */
	static void tap(ListView list, int i) {
		// A null view is enough here; the idle afterwards lets the preference open its dialog or
		// picker.
		list.performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
	}

	/** The picker the screen opened for a tap on row i, answered with the given address. */
	static void pickFromList(PreferenceActivity screen, int row, Class<?> picker, int request, String category, String address) {
		tap(screen.getListView(), row);
		ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(picker.getName(), opened.intent.getComponent().getClassName());
		assertEquals(category, opened.intent.getStringExtra("SENSOR_CATEGORY_TYPE"));
		assertEquals(request, opened.requestCode);
		// Answers as the picker would, with both the address and the category, which the screen
		// writes to its preference.
		shadowOf(screen).receiveResult(opened.intent, Activity.RESULT_OK,
				new Intent().putExtra("device_address", address).putExtra("SENSOR_CATEGORY_TYPE", category));
	}

	String pref(int key) {
		// Null when the screen never stored the key.
		return PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(key), null);
	}

	@Test
	public void activePersPreferencesStoreTheMacPickedOrTyped() {
		IoToolSensorServiceSPActivePERSPreferences screen = Robolectric.setupActivity(IoToolSensorServiceSPActivePERSPreferences.class);
		assertEquals("SPActivePERS BLE Beacon", screen.getActionBar().getTitle().toString());
		// The screen's toolbar is the first child of the list view's ancestor three levels up.
		assertTrue(((ViewGroup) screen.getListView().getParent().getParent().getParent()).getChildAt(0) instanceof Toolbar);
		EditTextPreference mac = (EditTextPreference) screen.findPreference(app.getString(R.string.preference_key_mac_bcnapr));
		assertEquals("Address: 00:00:00:00:00:00", mac.getSummary().toString());

		// Row 1 launches the Bluetooth picker with request code 10001; the returned MAC must reach
		// both the stored preference and the summary.
		pickFromList(screen, 1, DeviceList.class, 10001, "SPActivePERS", "C0:FF:EE:55:00:01");
		assertEquals("C0:FF:EE:55:00:01", pref(R.string.preference_key_mac_bcnapr));
		assertEquals("Address: C0:FF:EE:55:00:01", mac.getSummary().toString());

		tap(screen.getListView(), 0);
		mac.getEditText().setText("");
		((AlertDialog) mac.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The summary shows the emptied text, yet the check after leaving the screen finds the
		// default address stored, not an empty string.
		assertEquals("Set to: ", mac.getSummary().toString());
		screen.onBackPressed();
		assertEquals("00:00:00:00:00:00", pref(R.string.preference_key_mac_bcnapr));
	}

	@Test
	public void miBandPreferencesStoreThePickedMacAndCloseWhenPermissionIsRefused() {
		IoToolSensorServiceSPXiaomiMiBand2Preferences screen = Robolectric.setupActivity(IoToolSensorServiceSPXiaomiMiBand2Preferences.class);
		assertEquals("Xiaomi Mi Band 2 & 3", screen.getActionBar().getTitle().toString());
		pickFromList(screen, 1, DeviceList.class, 10001, "SPXiaomiMiBand2", "C8:0F:10:00:00:02");
		assertEquals("C8:0F:10:00:00:02", pref(R.string.preference_key_mac2));

		// The permission request is posted with a delay, so the looper is advanced 100 ms before
		// it is read.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
		assertEquals(69, asked.requestCode);
		// One of the two permissions is refused here, and the screen then closes.
		screen.onRequestPermissionsResult(69, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
		assertTrue(screen.isFinishing());
	}

	@Test
	public void devicePreferencesStoreBothMacsAndTheSensorDelay() {
		IoToolSensorServiceSPDevicePreferences screen = Robolectric.setupActivity(IoToolSensorServiceSPDevicePreferences.class);
		assertEquals("SP Device internal", screen.getActionBar().getTitle().toString());
		// This screen has two pickers: row 1 opens the Wi-Fi list with request code 10002, row 3
		// the Bluetooth list with 10001, each storing its own key.
		pickFromList(screen, 1, WifiDeviceList.class, 10002, "SPDevice", "aa:bb:cc:dd:ee:02");
		pickFromList(screen, 3, DeviceList.class, 10001, "SPDevice", "00:11:22:33:44:55");
		assertEquals("aa:bb:cc:dd:ee:02", pref(R.string.preference_key_mac_andwif));
		assertEquals("00:11:22:33:44:55", pref(R.string.preference_key_mac_andbth));

		PreferenceScreen delay = (PreferenceScreen) screen.findPreference(app.getString(R.string.preference_key_screen_sensor_delay));
		assertEquals("Set to: " + app.getString(R.string.pref_str_sensor_delay_normal), delay.getSummary().toString());
		// Row 4 is a nested preference screen, which opens as a dialog with its own toolbar.
		tap(screen.getListView(), 4);
		Dialog dialog = delay.getDialog();
		assertTrue(dialog.isShowing());
		ViewGroup bar = (ViewGroup) dialog.findViewById(android.R.id.list).getParent().getParent();
		Toolbar toolbar = (Toolbar) bar.getChildAt(0);
		assertEquals(delay.getTitle(), toolbar.getTitle());
		tap((ListView) dialog.findViewById(android.R.id.list), 3);
		// The delay is stored as the text of the SensorManager constant, which
		// IoToolSensorServiceSPDevice turns back into an int with Integer.parseInt.
		assertEquals(String.valueOf(SensorManager.SENSOR_DELAY_FASTEST), pref(R.string.preference_key_sensordelay));
		assertEquals("Set to: " + app.getString(R.string.pref_str_sensor_delay_fastest), delay.getSummary().toString());
		// Choosing a delay also closes the dialog.
		assertFalse(dialog.isShowing());
		// The home button in the action bar finishes the screen.
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(screen.isFinishing());
	}
}
