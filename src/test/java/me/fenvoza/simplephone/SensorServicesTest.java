/*
 * Tests IoToolSensorServiceSPDevice as started from the Sensors settings subscreen, the readings
 * it records and broadcasts, and the IoTool content providers as read through SensorServiceHelper.
 * setUp grants storage permission and adds an accelerometer to the shadow SensorManager. start()
 * presses the subscreen's toggle, takes the service intent that press started, and drives the
 * service through create and startCommand. Each test then feeds in sensor events, broadcasts or
 * shadow state, selects readings with the ServiceCommand broadcast, and reads back what the
 * service wrote to per-reading SQLite files under external storage.
 */
package me.fenvoza.simplephone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.mellevex.iotool.library.base.SensorServiceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.shadows.WifiScanResultBuilder;

import me.fenvoza.simplephone.library.SettingsSubscreen;

/**
 * IoToolSensorServiceSPDevice as the Sensors settings start it (the phone's sensors and their events are the host's part),
 * the three IoTool providers and SensorServiceHelper's listing of the services.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorServicesTest {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set in setUp; shake sends events for this accelerometer only.
	 */
	SensorManager sensors;
	Sensor accelerometer;

	@Before
	public void setUp() {
		// Granted so the service can write its reading files; the permission test revokes it
		// again.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		sensors = app.getSystemService(SensorManager.class);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
	}

	/** The intent the Sensors subscreen's internal-sensor toggle sends when it is switched on. */
	Intent startIntentFromSettings() {
		// The toggle is first stored as off, so the click switches it on and the subscreen starts
		// the service.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.preference_key_settings_enable_sensor_internal), false).commit();
		Intent open = new Intent(app, SettingsSubscreen.class).putExtra("me.fenvoza.simplephone.library.EXTRA_SETTINGS_SUBSCREEN", "Sensors");
		Robolectric.buildActivity(SettingsSubscreen.class, open).setup().get().findViewById(R.id.layout_four_button_settings_0).performClick();
		// Taken from the application's queue of started services. Checking the class proves that
		// the click, not the test, chose the service.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(IoToolSensorServiceSPDevice.class.getName(), start.getComponent().getClassName());
		return start;
	}

	ServiceController<IoToolSensorServiceSPDevice> start() {
		// Calls onCreate and then onStartCommand with flags 0 and start id 1, as the system does
		// after startService.
		return Robolectric.buildService(IoToolSensorServiceSPDevice.class, startIntentFromSettings()).create().startCommand(0, 1);
	}

	void shake(float x, float y, float z) {
		// Delivered synchronously to every listener registered for this accelerometer, with the
		// values in x, y, z order.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).build());
	}

	/** The values recorded to a reading's file, oldest first (also used by ActivePERSTest). */
	static List<Double> recorded(String reading) {
		// Reads the vals column of table data in SimplePhone/<reading>.sqlite under external
		// storage, oldest timestamp first.
		List<Double> vals = new ArrayList<>();
		File file = new File(Environment.getExternalStorageDirectory(), "SimplePhone/" + reading + ".sqlite");
		// A reading that was never written gives an empty list rather than an error.
		if (!file.exists()) return vals;
		// Opened read-only; try-with-resources closes the cursor and the database before the list
		// is returned.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery("SELECT vals FROM data ORDER BY timestamp", null)) {
			while (c.moveToNext()) vals.add(c.getDouble(0));
		}
		return vals;
	}

	static void command(String type, Intent extras) {
		// The command type travels as an extra on the shared ServiceCommand action, and the given
		// intent is changed in place. Idling the main looper delivers the broadcast before the
		// caller checks results.
		RuntimeEnvironment.getApplication().sendBroadcast(extras.setAction("io.mellevex.iotool.ServiceCommand").putExtra("io.mellevex.iotool.ServiceCommandType", type));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Whether a command receiver is registered and every one takes only the app's own broadcasts: not exported, or
	 * (before API 33) asking its senders for a signature permission (also used by ActivePERSTest).
	 */
	static boolean commandsOnlyFromTheApp() throws Exception {
		// One entry for each registered receiver whose filter has the command action.
		List<Boolean> only = new ArrayList<>();
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// A receiver counts as app-only if it was registered with RECEIVER_NOT_EXPORTED or is
		// guarded by a permission whose protection is signature. getPermissionInfo throws for an
		// unknown permission, and this method passes that on.
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (w.intentFilter.hasAction("io.mellevex.iotool.ServiceCommand")) only.add((w.flags & Context.RECEIVER_NOT_EXPORTED) != 0
					|| w.broadcastPermission != null && pm.getPermissionInfo(w.broadcastPermission, 0).getProtection() == PermissionInfo.PROTECTION_SIGNATURE);
		// An empty list returns false, so having no command receiver fails the check instead of
		// passing it.
		return !only.isEmpty() && !only.contains(false);
	}

	@Test
	public void deviceServiceRecordsTheAbsoluteAcceleration() {
		start();
		// Its magnitude is sqrt(3*3 + 4*4 + 0*0) = 5, the one value the absolute reading should
		// record.
		shake(3, 4, 0);
		assertEquals(Arrays.asList(5.0), recorded("AccelerometerAbsolute@SPDevice"));
		// Before any command only the absolute reading is recorded, so the X file holds nothing.
		assertTrue(recorded("AccelerometerX@SPDevice").isEmpty());
		// The same reading is also broadcast, under the action Data plus the reading id.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "io.mellevex.iotool.DataAccelerometerAbsolute@SPDevice".equals(i.getAction())));
	}

	@Test
	public void deviceServiceChangesReadingsAndStopsOnCommandOrStopService() throws Exception {
		ServiceController<IoToolSensorServiceSPDevice> c = start();
		// Checked after start, by which time the service has registered its command receiver.
		assertTrue(commandsOnlyFromTheApp());
		// The selection sent here names only X, and the assertions show it replaces the earlier
		// one: the same shake now records 3 for X and nothing for the absolute reading.
		command("io.mellevex.iotool.ServiceCommandSensorsChangedSPDevice", new Intent().putExtra("io.mellevex.iotool.DataAccelerometerX@SPDevice", true));
		shake(3, 4, 0);
		assertEquals(Arrays.asList(3.0), recorded("AccelerometerX@SPDevice"));
		assertTrue(recorded("AccelerometerAbsolute@SPDevice").isEmpty());

		command("io.mellevex.iotool.ServiceCommandStopAllServices", new Intent());
		// The stop-all command makes the service stop itself; destroy must then unregister its
		// sensor listener, which is the service object itself.
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		c.destroy();
		assertFalse(shadowOf(sensors).hasListener(c.get()));
	}

	@Test
	public void deviceServiceRecordsBatteryAndTheSignalsOfThePickedDevices() {
		// The picked Wi-Fi and Bluetooth addresses; only these devices' signals should be
		// recorded.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.preference_key_mac_andwif), "0a:00:00:00:00:01")
				.putString(app.getString(R.string.preference_key_mac_andbth), "0B:00:00:00:00:01").commit();
		// The picked BSSID has -60 and the other -40. The recorded -60 therefore shows the service
		// selects by address, not by the strongest signal.
		shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(new WifiScanResultBuilder().setBssid("0a:00:00:00:00:02").setRssi(-40).build(),
				new WifiScanResultBuilder().setBssid("0a:00:00:00:00:01").setRssi(-60).build()));
		ServiceController<IoToolSensorServiceSPDevice> c = start();
		Intent asked = new Intent();
		// Turns on the six non-motion readings with one command.
		for (String r : new String[] {"SignalStrengthGSM", "SignalStrengthWIFI", "SignalStrengthBluetooth", "BatteryLevel", "BatteryTemperature", "BatteryVoltage"})
			asked.putExtra("io.mellevex.iotool.Data" + r + "@SPDevice", true);
		command("io.mellevex.iotool.ServiceCommandSensorsChangedSPDevice", asked);

		// Level 40 of scale 80 gives 50 percent. Temperature 315 in tenths of a degree gives 31.5.
		// Voltage 3900 mV gives 3.9 V. These match the assertions below.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 80)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 315).putExtra(BatteryManager.EXTRA_VOLTAGE, 3900));
		shadowOf(app.getSystemService(TelephonyManager.class)).setSignalStrength(SignalStrengthBuilder.newBuilder()
				.setCellSignalStrengths(Arrays.asList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-75).build())).build());
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		// The picked device reports -70 and the other -30; only -70 should be recorded.
		for (String mac : new String[] {"0B:00:00:00:00:01", "0B:00:00:00:00:02"})
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, bluetooth.getRemoteDevice(mac))
					.putExtra(BluetoothDevice.EXTRA_RSSI, (short) (mac.endsWith("1") ? -70 : -30)));
		// A found broadcast for the picked device without EXTRA_RSSI must add no value, so the
		// list still holds only -70.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, bluetooth.getRemoteDevice("0B:00:00:00:00:01"))); // no RSSI
		ShadowLooper.idleMainLooper();

		assertEquals(Arrays.asList(50.0), recorded("BatteryLevel@SPDevice"));
		assertEquals(Arrays.asList(31.5), recorded("BatteryTemperature@SPDevice"));
		assertEquals(Arrays.asList(3.9), recorded("BatteryVoltage@SPDevice"));
		assertEquals(Arrays.asList(-75.0), recorded("SignalStrengthGSM@SPDevice"));
		assertEquals(Arrays.asList(-60.0), recorded("SignalStrengthWIFI@SPDevice"));
		assertEquals(Arrays.asList(-70.0), recorded("SignalStrengthBluetooth@SPDevice"));
		c.destroy();
		// Destroying the service must also stop Bluetooth discovery.
		assertFalse(bluetooth.isDiscovering());
	}

	@Test
	public void deviceServiceWithoutStoragePermissionOpensItsPreferences() {
		// Revoked so the service cannot write its reading files.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ServiceController<IoToolSensorServiceSPDevice> c = start();
		// Instead of recording, the service opens its preferences screen and never registers for
		// sensor events.
		assertEquals(IoToolSensorServiceSPDevicePreferences.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertFalse(shadowOf(sensors).hasListener(c.get()));
		// It stops, so that the start after the permission is granted sets it up
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		c.destroy();
	}

	List<String> column(String uri, String name) {
		List<String> vals = new ArrayList<>();
		try (Cursor c = app.getContentResolver().query(Uri.parse("content://me.fenvoza.simplephone." + uri), null, null, null, null)) {
			while (c.moveToNext()) vals.add(c.getString(c.getColumnIndexOrThrow(name)));
		}
		return vals;
	}

	@Test
	public void providersDescribeTheServicesThatTheHelperLists() {
		// Each entry is {service name, package}, and the order is compared through deepToString.
		String[][] services = SensorServiceHelper.listSensorServices(app);
		assertEquals("[[SPActivePERS, me.fenvoza.simplephone], [SPDevice, me.fenvoza.simplephone], [SPXiaomiMiBand2, me.fenvoza.simplephone]]",
				Arrays.deepToString(services));
		assertEquals("SPActivePERS BLE Beacon", SensorServiceHelper.getSensorName(app, "SPActivePERS"));
		assertEquals("SP Device internal", SensorServiceHelper.getSensorName(app, "SPDevice"));
		assertEquals("Xiaomi Mi Band 2 & 3", SensorServiceHelper.getSensorName(app, "SPXiaomiMiBand2"));
		// Looks up one service's properties among the services just listed.
		try (Cursor c = SensorServiceHelper.querySensorProperties(app, "SPXiaomiMiBand2", services)) {
			assertTrue(c.moveToFirst());
			assertEquals("BLE", c.getString(c.getColumnIndex("bluetoothmode")));
		}

		// A profile's readings column joins reading ids with "#".
		assertEquals(Arrays.asList("Panic@SPActivePERS#FallDetected@SPActivePERS#ClearAlarm@SPActivePERS#TotalSteps@SPActivePERS#BatteryLevel@SPActivePERS"),
				column("IoToolSensorServiceSPActivePERSProvider/profiles", "readings"));
		assertEquals(9, column("IoToolSensorServiceSPActivePERSProvider/readings", "id").size());
		assertEquals(Arrays.asList("HeartRate@SPXiaomiMiBand2#Button@SPXiaomiMiBand2"), column("IoToolSensorServiceSPXiaomiMiBand2Provider/profiles", "readings"));
		assertEquals(2, column("IoToolSensorServiceSPDeviceProvider/profiles", "readings").size());
		String readings = "IoToolSensorServiceSPDeviceProvider/readings";
		// Found by id, so the test does not depend on where the battery reading sits in the list.
		int battery = column(readings, "id").indexOf("BatteryLevel@SPDevice");
		// Three bands split at 10 and 30. Each band is written "low;high", and bands are joined
		// with "#".
		assertEquals("-Infinity;10.0#10.0;30.0#30.0;Infinity", column(readings, "thresholds").get(battery));
		// Each band has a pair of colours: an opaque ARGB colour and the same RGB with alpha 0x3F.
		// The bands are red, yellow and green, and the values are written as signed ints, since
		// they exceed Integer.MAX_VALUE.
		assertEquals(0xFFFF0000 + ";" + 0x3FFF0000 + "#" + 0xFFFFFF00 + ";" + 0x3FFFFF00 + "#" + 0xFF00FF00 + ";" + 0x3F00FF00, column(readings, "colors").get(battery));
		// A path the provider does not know must make it throw IllegalArgumentException.
		try {
			column("IoToolSensorServiceSPDeviceProvider/other", "id");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void deviceReadingsFollowTheSensorsAndFeaturesPresent() {
		String uri = "IoToolSensorServiceSPDeviceProvider/readings";
		List<String> plain = column(uri, "id");
		// With only setUp's accelerometer present, the list starts with its four readings and ends
		// with battery voltage.
		assertEquals(Arrays.asList("AccelerometerX@SPDevice", "AccelerometerY@SPDevice", "AccelerometerZ@SPDevice", "AccelerometerAbsolute@SPDevice"), plain.subList(0, 4));
		assertEquals("BatteryVoltage@SPDevice", plain.get(plain.size() - 1));
		// The list is built again for each query. Adding a gyroscope and Wi-Fi and removing
		// telephony therefore changes the ids the next query returns.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		List<String> more = column(uri, "id");
		assertTrue(more.contains("GyroscopeZ@SPDevice"));
		assertTrue(more.contains("SignalStrengthWIFI@SPDevice"));
		assertFalse(more.contains("SignalStrengthGSM@SPDevice"));
	}
}
