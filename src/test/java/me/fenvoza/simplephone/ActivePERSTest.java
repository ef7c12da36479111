/*
 * Runs the ActivePERS sensor service under Robolectric as the Sensors settings subscreen starts
 * it. The beacon is played by passing advertisements to the single LE scan callback the service
 * registered. setUp grants storage write access, enables the Bluetooth adapter and stores MAC
 * under the beacon's preference key. The tests check the fall and panic alarms, steps carried
 * across a restart, the stop-all command, the restart policy and the paths on which the service
 * stops itself. The recorded, command and commandsOnlyFromTheApp helpers come from
 * SensorServicesTest.
 */
package me.fenvoza.simplephone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static me.fenvoza.simplephone.SensorServicesTest.command;
import static me.fenvoza.simplephone.SensorServicesTest.commandsOnlyFromTheApp;
import static me.fenvoza.simplephone.SensorServicesTest.recorded;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import me.fenvoza.simplephone.library.SettingsSubscreen;

/**
 * IoToolSensorServiceSPActivePERS as the Sensors settings start it. The beacon is played by handing advertisements to the
 * LE scan callback the service registered (the host's part).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivePERSTest {

	static final String MAC = "C0:FF:EE:55:00:01";
	final Application app = RuntimeEnvironment.getApplication();
	BluetoothAdapter adapter;

	@Before
	public void setUp() {
		// Write access is granted for each test;
		// missingStoragePermissionOpensPreferencesAndBluetoothOffStops revokes it.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		adapter = app.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
		// Only advertisements from this stored address count, as the panic test shows when another
		// address is ignored.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.preference_key_mac_bcnapr), MAC).commit();
	}

	/** The intent the Sensors subscreen's ActivePERS toggle sends. */
	Intent startIntentFromSettings() {
		Intent open = new Intent(app, SettingsSubscreen.class).putExtra("me.fenvoza.simplephone.library.EXTRA_SETTINGS_SUBSCREEN", "Sensors");
		SettingsSubscreen screen = Robolectric.buildActivity(SettingsSubscreen.class, open).setup().get();
		// Row 2 is the ActivePERS toggle, and the next check makes sure the click started this
		// service.
		screen.findViewById(R.id.layout_four_button_settings_2).performClick();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(IoToolSensorServiceSPActivePERS.class.getName(), start.getComponent().getClassName());
		return start;
	}

	ServiceController<IoToolSensorServiceSPActivePERS> start(Intent intent) {
		// Robolectric only records started services, so the service is created and given one start
		// command here.
		return Robolectric.buildService(IoToolSensorServiceSPActivePERS.class, intent).create().startCommand(0, 1);
	}

	/** An advertisement: one manufacturer field with the beacon's signature, status byte and total steps. */
	static byte[] packet(int status, int steps) {
		// The status goes at index 4 and the steps at indices 10 to 13, high byte first. For
		// example, 1000 steps gives the bytes 0, 0, 3 and (byte) 0xE8.
		return new byte[] {13, (byte) 0xFF, 0, 0, (byte) status, (byte) 0xC0, (byte) 0xFF, (byte) 0xEE, 0x55, 0,
				(byte) (steps >> 24), (byte) (steps >> 16), (byte) (steps >> 8), (byte) steps, 0};
	}

	void advertise(String mac, byte[] record) {
		// getSingleLeScanCallback fails unless exactly one callback is registered, so each
		// advertisement also checks that the service runs one scan.
		BluetoothAdapter.LeScanCallback cb = shadowOf(adapter).getSingleLeScanCallback();
		cb.onLeScan(adapter.getRemoteDevice(mac), -60, record);
	}

	long sent(String action) {
		// This counts every broadcast with the action sent so far in the test.
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
	}

	static final String FALL = "me.fenvoza.simplephone.library.fall.RECEIVED";

	@Test
	public void fallAdvertisementSendsSosAndIsRecorded() {
		start(startIntentFromSettings());
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.string.foreground_service_id_bcnapr);
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(app.getString(R.string.service_is_listening)));
		// A status of 0x08 sends one fall broadcast and records 1.0 for the fall and 0.0 for
		// panic.
		advertise(MAC, packet(0x08, 0));
		assertEquals(1, sent(FALL));
		assertEquals(Arrays.asList(1.0), recorded("FallDetected@SPActivePERS"));
		assertEquals(Arrays.asList(0.0), recorded("Panic@SPActivePERS"));
	}

	@Test
	public void panicSendsSosButOtherBeaconsAndPacketsWithin2sAreIgnored() {
		start(startIntentFromSettings());
		// An advertisement from another address is ignored. The 0x04 panic is then handled, and
		// the fall packet that follows at once is dropped, so one broadcast is sent in all.
		advertise("11:22:33:44:55:66", packet(0x04, 0));
		assertEquals(0, sent(FALL));
		advertise(MAC, packet(0x04, 0));
		advertise(MAC, packet(0x08, 0));
		assertEquals(1, sent(FALL));
		assertEquals(Arrays.asList(1.0), recorded("Panic@SPActivePERS"));
	}

	@Test
	public void periodStepsAreReadBackFromTheirFile() {
		// The extra turns on daily-steps recording.
		Intent intent = startIntentFromSettings().putExtra("io.mellevex.iotool.DataDailySteps@SPActivePERS", true);
		ServiceController<IoToolSensorServiceSPActivePERS> first = start(intent);
		advertise(MAC, packet(0, 1000));
		// After the restart the total of 1500 is recorded as 500, the difference from the 1000
		// stored before, so the values are 1000.0 and then 500.0.
		first.destroy();
		start(intent);
		advertise(MAC, packet(0, 1500));
		assertEquals(Arrays.asList(1000.0, 500.0), recorded("DailySteps@SPActivePERS"));
	}

	@Test
	public void stopAllCommandStopsUnlessBeaconsAreKept() throws Exception {
		// Before API 33 the receiver can't be registered as not exported
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
		ServiceController<IoToolSensorServiceSPActivePERS> c;
		// The finally block puts SDK_INT back to 35 even if the start fails, so later code sees
		// the usual level.
		try {
			c = start(startIntentFromSettings());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
		// With KeepBeacons set, the service keeps running; the plain command stops it and removes
		// its scan callback.
		command("io.mellevex.iotool.ServiceCommandStopAllServices", new Intent().putExtra("KeepBeacons", true));
		assertFalse(shadowOf(c.get()).isStoppedBySelf());
		command("io.mellevex.iotool.ServiceCommandStopAllServices", new Intent());
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		assertTrue(commandsOnlyFromTheApp());
	}

	@Test
	public void aKilledServiceIsRestartedWithItsStartIntent() {
		Intent intent = startIntentFromSettings();
		// Calling onStartCommand again on the running service returns START_REDELIVER_INTENT,
		// which tells the system to restart it with the same intent.
		assertEquals(Service.START_REDELIVER_INTENT, start(intent).get().onStartCommand(intent, 0, 2));
	}

	@Test
	public void withoutBluetoothTheServiceStopsItself() {
		Intent intent = startIntentFromSettings();
		// Bluetooth support is switched off after the intent is built and before the service
		// starts.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ServiceController<IoToolSensorServiceSPActivePERS> c = start(intent);
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		c.destroy();
	}

	@Test
	public void stopServiceStopsTheScan() {
		ServiceController<IoToolSensorServiceSPActivePERS> c = start(startIntentFromSettings());
		assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		c.destroy();
		// The check waits eight seconds of looper time after destroy, so the scan may stop later
		// than destroy itself.
		ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void missingStoragePermissionOpensPreferencesAndBluetoothOffStops() {
		Intent intent = startIntentFromSettings();
		// Access is revoked after the intent is built. The start then opens the preferences screen
		// and registers no scan.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ServiceController<IoToolSensorServiceSPActivePERS> waiting = start(intent);
		assertEquals(IoToolSensorServiceSPActivePERSPreferences.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		// It stops, so that the start after the permission is granted sets it up
		assertTrue(shadowOf(waiting.get()).isStoppedBySelf());
		waiting.destroy();

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With Bluetooth off, the service stops itself and shows the toast asking to enable
		// Bluetooth.
		shadowOf(adapter).setEnabled(false);
		ServiceController<IoToolSensorServiceSPActivePERS> c = start(intent);
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		assertEquals(app.getString(R.string.toasts_bt_unavailable_enable_in_settings), ShadowToast.getTextOfLatestToast());
	}
}
