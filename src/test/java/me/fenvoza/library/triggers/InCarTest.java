/*
 * Tests the in-car mode triggers under Robolectric, using statically imported helpers such as
 * install, clickId, text, idle and app. choose() picks a trigger row on SelectInCarTrigger, checks
 * that this starts InCarTriggerService, and runs that service by hand, keeping both in fields.
 * Each trigger is fired while the select screen is paused: a magnetic field above the stored
 * threshold, the chosen Bluetooth device connecting, or an NFC tag. Each then opens the home
 * screen in in-car mode. The magnet and NFC tests also show the trigger doing nothing while that
 * screen is in front. ExitScreen's countdown then clears the mode and the service's magnet
 * listener.
 */
package me.fenvoza.library.triggers;

import static me.fenvoza.simplephone.SafetyHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.nfc.NfcAdapter;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.Collections;

import me.fenvoza.library.gui.ExitScreen;
import me.fenvoza.simplephone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** In-car mode: SelectInCarTrigger with its Bluetooth and magnet screens, InCarTriggerService, NfcSilentDetector, ExitScreen. */
@RunWith(RobolectricTestRunner.class)
public class InCarTest {

	/**
	 * A shadow magnetic sensor, which choose() adds to the sensor manager in each test.
	 */
	private final Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
	private ActivityController<SelectInCarTrigger> select;
	private InCarTriggerService service;

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	private static ShadowSensorManager sensors() {
		return shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
	}

	private void field(float microtesla) {
		// The strength is put on the third axis and the other two axes are zero, so for example 30
		// is shown as "30 µT".
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnet).setValues(new float[] { 0, 0, microtesla }).build());
		idle(100);
	}

	/** Picks the trigger's row on SelectInCarTrigger and runs the service it starts. */
	private void choose(int row) throws Exception {
		install();
		// The sensor is added before the select screen and the service are built.
		sensors().addSensor(magnet);
		select = Robolectric.buildActivity(SelectInCarTrigger.class).setup();
		// The tests use row 1 for Bluetooth, row 2 for NFC and row 3 for the magnet.
		clickId(select.get(), "layout_four_button_settings_" + row);
		Intent start = shadowOf(app()).getNextStartedService();
		assertEquals(InCarTriggerService.class.getName(), start.getComponent().getClassName());
		// Robolectric only records started services, so the service is created and given one start
		// command here.
		service = Robolectric.buildService(InCarTriggerService.class, start).create().startCommand(0, 1).get();
	}

	/** The home screen opened in in-car mode by the trigger with that source number. */
	private static void assertInCarModeFrom(int source) {
		Intent home = shadowOf(app()).getNextStartedActivity();
		assertEquals(app().getPackageName() + ".START", home.getAction());
		// The default here is 0, so a missing source extra fails against any of the rows used.
		assertEquals(source, home.getIntExtra(".Extra.FromExternalSrc", 0));
		assertEquals(1, prefs().getInt("toggle_application_mode", -1));
		assertTrue(prefs().getBoolean("incar_is_incar_mode", false));
	}

	@Test
	public void magnetTriggerWithItsThresholdSwitchesToInCarModeOutsideTheApp() throws Exception {
		choose(3);
		SelectInCarTrigger screen = select.get();
		// The chosen row is stored as the string "3", not as an int.
		assertEquals("3", prefs().getString("incar_mode_choose_trigger", null));
		assertEquals(R.drawable.check_yes, shadowOf(((ImageButton) screen.findViewById(R.id.layout_four_button_settings_3_ib)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.check_no, shadowOf(((ImageButton) screen.findViewById(R.id.layout_four_button_settings_0_ib)).getDrawable()).getCreatedFromResId());

		clickId(screen, "footer_btn_2");
		Intent open = shadowOf(screen).getNextStartedActivity();
		ActivityController<SetMagnetTreshold> set = Robolectric.buildActivity(SetMagnetTreshold.class, open).setup();
		// The threshold screen shows the live field strength as it arrives.
		field(30);
		assertEquals("30 \u00B5T", text(set.get(), "single_line_text_title"));
		EditText input = set.get().findViewById(R.id.single_line_text_area);
		input.setText("80");
		clickId(set.get(), "footer_btn_2");
		// The threshold is stored as the string "80".
		assertEquals("80", prefs().getString(TriggerConstants.PREF_MAGNET_TRESHOLD, null));
		// The threshold screen is closed and the select screen resumed, so the select screen is in
		// front when the field rises.
		set.pause().stop().destroy();
		select.resume();

		// A field of 90 is above 80 but starts nothing while the select screen is in front. After
		// the pause, 50 stays below 80 and only 90 switches mode.
		field(90);
		assertNull(shadowOf(app()).getNextStartedActivity());
		select.pause();
		field(50);
		assertNull(shadowOf(app()).getNextStartedActivity());
		field(90);
		assertInCarModeFrom(3);
	}

	@Test
	public void bluetoothTriggerFiresWhenTheChosenDeviceConnects() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The adapter is enabled and has a single bonded device named CAR.
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice car = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(car).setName("CAR");
		shadowOf(adapter).setBondedDevices(Collections.singleton(car));
		choose(1);
		SelectInCarTrigger screen = select.get();
		clickId(screen, "footer_btn_2");
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The list of started activities is cleared here, so later null checks see only what the
		// trigger starts.
		shadowOf(app()).clearNextStartedActivities();
		Activity chooser = Robolectric.buildActivity(BluetoothTrigger.class, pick).setup().get();
		clickId(chooser, "layout_four_button_settings_0");
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		// The picker's result is handed back to the select screen by hand, and the screen stores
		// both the name and the address.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		assertEquals("CAR", prefs().getString("incar_mode_bluetooth_chooser_name", null));
		assertEquals("00:11:22:33:44:55", prefs().getString("incar_mode_bluetooth_chooser", null));
		select.pause();

		// A connection from a different address starts nothing.
		app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB")));
		idle(100);
		assertNull(shadowOf(app()).getNextStartedActivity());
		app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
		idle(100);
		assertInCarModeFrom(1);
	}

	@Test
	public void nfcTagSwitchesToInCarModeOnlyWhenTheServiceRunsTheNfcTriggerOutsideTheApp() throws Exception {
		choose(2);
		Intent tag = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
		// Before the service is listed as running, the detector just finishes.
		assertTrue(Robolectric.buildActivity(NfcSilentDetector.class, tag).setup().get().isFinishing());
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app(), InCarTriggerService.class);
		// Robolectric's ActivityManager lists no services by itself, so the trigger service is
		// listed by hand.
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

		// The select screen is still resumed here, so the tag only closes the detector.
		Activity detector = Robolectric.buildActivity(NfcSilentDetector.class, tag).setup().get();
		idle(100);
		assertTrue(detector.isFinishing());
		assertNull(shadowOf(app()).getNextStartedActivity());

		select.pause();
		detector = Robolectric.buildActivity(NfcSilentDetector.class, tag).setup().get();
		idle(100);
		assertInCarModeFrom(2);
		assertTrue(detector.isFinishing());
	}

	@Test
	public void exitScreenEndsInCarModeAfterItsCountdown() throws Exception {
		choose(3);
		// The in-car flag is set directly, so ExitScreen has a mode to clear.
		prefs().edit().putBoolean("incar_is_incar_mode", true).commit();
		assertTrue(sensors().hasListener(service, magnet));
		Intent exit = new Intent(app(), ExitScreen.class).putExtra(ExitScreen.EXTRA_ACTIVITY_TYPE, ExitScreen.TYPE_APP_EXIT);
		Activity screen = Robolectric.buildActivity(ExitScreen.class, exit).setup().get();
		// After one second the text reads 3 seconds. After 4.5 seconds more the countdown has
		// ended and the screen has finished with its result code.
		idle(1000);
		assertEquals("Exiting in 3 seconds", text(screen, "helpText"));
		idle(4500);
		assertEquals(16777217, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		Intent home = shadowOf(app()).getNextStartedActivity();
		// The screen opens the system home, the flag is cleared and the service no longer listens
		// to the magnet.
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(prefs().getBoolean("incar_is_incar_mode", true));
		assertFalse(sensors().hasListener(service, magnet));
	}
}
