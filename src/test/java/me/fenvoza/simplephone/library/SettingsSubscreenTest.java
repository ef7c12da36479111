/*
 * Robolectric tests that open SettingsSubscreen on one named page at a time, press rows by index
 * or by title, and then check either the next intent the screen started or the value written to
 * the default shared preferences. Each test runs after the inherited setup, which stores
 * application mode 0, so a test that needs another mode overwrites "toggle_application_mode"
 * before the screen is built. Row indices address the four rows of the page currently shown;
 * pressing "footer_btn_0" turns the page, so indices after that press refer to the next page.
 */
package me.fenvoza.simplephone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Telephony;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;

import me.fenvoza.library.gui.MACInputActivity;
import me.fenvoza.library.triggers.SelectInCarTrigger;
import me.fenvoza.simplephone.R;

/** The Phone, SMS, User interface, Other and Sensors subscreens: each row's screen or stored setting and its effect. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSubscreenTest extends SettingsScreens {

	/**
	 * Reads through started(), which falls back to the application's queue; if nothing was
	 * started, the null intent makes getComponent throw and the test fails.
	 */
	private void assertOpens(Activity a, Class<?> cls) {
		assertEquals(cls.getName(), started(a).getComponent().getClassName());
	}

	@Test
	public void phoneOpensContactsAndStoresItsToggles() {
		SettingsSubscreen s = subscreen("Phone");
		pressRow(s, 0);
		Intent contacts = started(s);
		assertEquals(ContactSelectionActivity.class.getName(), contacts.getComponent().getClassName());
		// The default of true means a missing extra would also fail, so this proves the extra is
		// present and false.
		assertFalse(contacts.getBooleanExtra("me.fenvoza.simplephone.library.ACTION_SELECT_CARERS", true));
		pressRow(s, 1);
		pressRow(s, 2);
		pressRow(s, 3);
		// Each check passes the opposite of the expected value as its default, so it passes only
		// if pressing rows 1 to 3 really wrote the key.
		assertTrue(pref(R.string.preference_key_settings_only_carers_calls, false));
		assertFalse(pref(R.string.preference_key_settings_call_screen, true));
		assertFalse(pref(R.string.preference_key_settings_show_dialer, true));
	}

	@Test
	public void phoneWithoutAdvancedModeDropsAndTurnsOffTheDialer() {
		// The key is planted as the string "0"; getBoolean on a string value throws
		// ClassCastException, so the boolean checks below pass only if opening the screen replaced
		// it with a boolean false.
		prefs.edit().putString(app.getString(R.string.preference_key_settings_advanced_mode), "0").commit();
		SettingsSubscreen s = subscreen("Phone");
		// Without advanced mode the dialer row is hidden but keeps its place (INVISIBLE, not
		// GONE), and the dialer setting is forced off as well.
		assertEquals(View.INVISIBLE, row(s, 3).getVisibility());
		assertFalse(pref(R.string.preference_key_settings_advanced_mode, true));
		assertFalse(pref(R.string.preference_key_settings_show_dialer, true));
	}

	@Test
	public void smsOpensPredefinedMessagesAndStoresItsToggles() {
		SettingsSubscreen s = subscreen("SMS");
		pressRow(s, 0);
		assertOpens(s, PredefinedMessageSelectionActivity.class);
		// Rows 1 and 2 are single toggles, so one press each moves their keys from the false
		// default to true.
		pressRow(s, 1);
		pressRow(s, 2);
		assertTrue(pref(R.string.preference_key_settings_autoreply, false));
		assertTrue(pref(R.string.preference_key_settings_only_carers_messages, false));
	}

	@Test
	public void defaultSmsAppRowAsksToBecomeItThenHandsItBack() {
		// ShadowSms sets the package the platform reports as the default SMS app, so this case
		// starts with another app holding that role.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.other.sms");
		SettingsSubscreen s = subscreen("SMS");
		pressTitled(s, R.string.default_sms_app);
		// While another package is the default, the row asks through ACTION_CHANGE_DEFAULT to make
		// this app the default.
		Intent ask = started(s);
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, ask.getAction());
		assertEquals(app.getPackageName(), ask.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

		// Once this app is the default, the same screen instance hands the role back to the
		// package it saw before, "com.other.sms".
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
		pressTitled(s, R.string.default_sms_app);
		assertEquals("com.other.sms", started(s).getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

		// the app was the default from the start: no other app was remembered
		SettingsSubscreen fresh = subscreen("SMS");
		// A new screen instance has seen no other default, so the hand-back names the fixed
		// package asserted below; what the first screen remembered does not outlive that instance.
		pressTitled(fresh, R.string.default_sms_app);
		assertEquals("com.android.mms", started(fresh).getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

		// no default SMS app is set: the row asks to become it
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(null);
		// With no default package at all, the row behaves as in the first case and asks for this
		// app.
		SettingsSubscreen none = subscreen("SMS");
		pressTitled(none, R.string.default_sms_app);
		assertEquals(app.getPackageName(), started(none).getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
	}

	@Test
	public void soundAndVibrateOnTouchTakeEffectOnTheAppsViews() {
		SettingsSubscreen s = subscreen("UserInterface");
		// Sound effects start enabled on the rows; row 0 toggles click sounds and row 1 toggles
		// haptic feedback, and both apply at once to the views of the open screen.
		assertTrue(row(s, 2).isSoundEffectsEnabled());
		pressRow(s, 0);
		pressRow(s, 1);
		assertFalse(row(s, 2).isSoundEffectsEnabled());
		assertFalse(row(s, 2).isHapticFeedbackEnabled());
		// every screen opened later reads the stored choice
		Settings next = open(Settings.class, null);
		assertFalse(row(next, 0).isSoundEffectsEnabled());
		assertFalse(row(next, 0).isHapticFeedbackEnabled());
		// A second press on row 0 turns sound back on; a fresh Settings screen then has it on even
		// for a footer button, not just for the rows.
		pressRow(s, 0);
		assertTrue(open(Settings.class, null).findViewById(R.id.footer_btn_2).isSoundEffectsEnabled());
	}

	@Test
	public void userInterfaceTogglesAreStoredAndActedOn() {
		SettingsSubscreen s = subscreen("UserInterface");
		// Measured before any toggle so it can be compared once the big/small font key is false.
		float bigFont = row(s, 0).getTextSize();
		int[] keys = { R.string.preference_key_settings_speakerphone, R.string.preference_key_settings_advanced_mode,
				R.string.preference_key_settings_show_contacts_images, R.string.preference_key_settings_show_network_operator,
				R.string.preference_key_settings_show_help, R.string.preference_key_settings_use_big_small_font,
				R.string.preference_key_settings_show_keyboard, R.string.preference_key_settings_show_text_launcher_btns };
		int[] titles = { R.string.speakerphone, R.string.advanced, R.string.show_pictures, R.string.show_network_operator,
				R.string.show_help, R.string.use_big_small_font, R.string.show_keyboard, R.string.show_launcher_btn_text };
		// pressTitled searches up to four pages from wherever the screen is, so the eight toggles
		// can be pressed in this order without tracking pages; every key starts true and must read
		// false after one press, with the title as the failure message.
		for (int i = 0; i < keys.length; i++) {
			pressTitled(s, titles[i]);
			assertFalse(app.getString(titles[i]), pref(keys[i], true));
		}
		assertTrue(row(s, 0).getTextSize() < bigFont);
		// Help was switched off inside the loop, so a long-press starts nothing.
		row(s, 0).performLongClick();
		assertNull("help is off", started(s));
	}

	@Test
	public void otherStoresTemperatureAndAnalytics() {
		SettingsSubscreen s = subscreen("Other");
		String temperature = app.getString(R.string.temperature).toUpperCase();
		// While the temperature key holds its default, the label reads "°C" after a space; after
		// one press the key is false and the label ends in "°F" with no space, so the exact
		// strings matter.
		assertEquals(temperature + " \u00B0C", row(s, 2).getText().toString());
		pressRow(s, 2);
		assertFalse(pref(R.string.preference_key_settings_temperature, true));
		assertEquals(temperature + "\u00B0F", row(s, 2).getText().toString());
		pressTitled(s, R.string.allow_google_analytics);
		assertFalse(pref(R.string.preference_key_settings_allow_google_analytics, true));
	}

	@Test
	public void otherInCarShowsAdvancedSetupAndTriggerAndRetitlesTemperature() {
		// With application mode 1 the page differs: temperature moves to row 1 and row 2 carries
		// the advanced-mode title, which changing the unit leaves untouched.
		prefs.edit().putInt("toggle_application_mode", 1).commit();
		SettingsSubscreen s = subscreen("Other");
		String advanced = row(s, 2).getText().toString();
		assertEquals(app.getString(R.string.advanced_mode).toUpperCase(), advanced);
		pressRow(s, 1);
		assertEquals(app.getString(R.string.temperature).toUpperCase() + "\u00B0F", row(s, 1).getText().toString());
		assertEquals(advanced, row(s, 2).getText().toString());

		// Row 2 toggles the literal key "incar_advanced_setup_on_off", which starts true: the
		// first press stores false, the second true, and while it is true the window keeps the
		// screen on.
		pressRow(s, 2);
		assertFalse(prefs.getBoolean("incar_advanced_setup_on_off", true));
		pressRow(s, 2);
		assertTrue(prefs.getBoolean("incar_advanced_setup_on_off", false));
		assertTrue((s.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		pressRow(s, 3);
		assertOpens(s, SelectInCarTrigger.class);
	}

	/**
	 * Builds the expected service class from the app's package name plus the given simple name;
	 * stop intents are checked with a null dataExtra, which skips the extras. Start intents must
	 * carry three extras under a shared prefix: a flag to use service preferences, the directory
	 * name "SimplePhone", and a flag named after the data stream.
	 */
	private void assertService(Intent i, String cls, String dataExtra) {
		assertEquals(app.getPackageName() + "." + cls, i.getComponent().getClassName());
		if (dataExtra != null) {
			assertTrue(i.getBooleanExtra("io.mellevex.iotool.UseServicePreferencesExtra", false));
			assertEquals("SimplePhone", i.getStringExtra("io.mellevex.iotool.FileDirExtra"));
			assertTrue(i.getBooleanExtra("io.mellevex.iotool." + dataExtra, false));
		}
	}

	@Test
	public void sensorsStartAndStopTheirServicesAndOpenTheirEntries() {
		SettingsSubscreen s = subscreen("Sensors");
		// Robolectric queues started and stopped service intents in order and each getNext call
		// takes the oldest, so each check pairs with the press just before it; the first press
		// stores false and stops the service, the second starts it again.
		pressRow(s, 0);
		assertFalse(pref(R.string.preference_key_settings_enable_sensor_internal, true));
		assertService(shadowOf(app).getNextStoppedService(), "IoToolSensorServiceSPDevice", null);
		pressRow(s, 0);
		assertService(shadowOf(app).getNextStartedService(), "IoToolSensorServiceSPDevice", "DataAccelerometerAbsolute@SPDevice");
		pressRow(s, 2);
		assertTrue(pref(R.string.preference_key_settings_enable_sensor_pers, false));
		assertService(shadowOf(app).getNextStartedService(), "IoToolSensorServiceSPActivePERS", "DataFallDetected@SPActivePERS");
		pressRow(s, 3);
		// Row 3 opens the MAC entry screen for request code 147259 with mode 6; forResult also
		// clears the application's queue so later started() calls see nothing stale.
		Intent mac = forResult(s, 147259);
		assertEquals(MACInputActivity.class.getName(), mac.getComponent().getClassName());
		assertEquals(6, mac.getIntExtra("mac_input_mode", -1));
		// On the second page, row 0 starts and then stops its service on two presses, and row 1
		// opens the same MAC entry with mode 5.
		press(s, "footer_btn_0");
		pressRow(s, 0);
		assertService(shadowOf(app).getNextStartedService(), "IoToolSensorServiceSPXiaomiMiBand2", "DataHeartRate@SPXiaomiMiBand2");
		pressRow(s, 0);
		assertService(shadowOf(app).getNextStoppedService(), "IoToolSensorServiceSPXiaomiMiBand2", null);
		pressRow(s, 1);
		assertEquals(5, forResult(s, 147259).getIntExtra("mac_input_mode", -1));
	}

	@Test
	public void sensorThresholdsAreEnteredAndStored() {
		SettingsSubscreen s = subscreen("Sensors");
		pressRow(s, 1);
		// peek leaves the request queued so that enter's forResult can still take it and check
		// code 1991; the text extra carries the stored acceleration threshold, "2.5" before any
		// change.
		assertEquals("2.5", shadowOf(s).peekNextStartedActivityForResult().intent.getStringExtra("com.simplephone.outofarea.text"));
		enter(s, "3.5");
		press(s, "footer_btn_0");
		pressRow(s, 2);
		enter(s, "45");
		pressRow(s, 3);
		enter(s, "150");
		// The entered texts are stored as strings exactly as typed, read here with an empty
		// default.
		assertEquals("3.5", prefs.getString(app.getString(R.string.preference_key_settings_sensor_acc_threshold), ""));
		assertEquals("45", prefs.getString(app.getString(R.string.preference_key_settings_sensor_hrmin_threshold), ""));
		assertEquals("150", prefs.getString(app.getString(R.string.preference_key_settings_sensor_hrmax_threshold), ""));
	}

	@Test
	public void sensorSubscreenOpensStatusAndEachMacEntry() {
		// "Sensor" is a different page from "Sensors": row 0 opens the status screen for code
		// 147260, and the other rows open MAC entry in mode order.
		SettingsSubscreen s = subscreen("Sensor");
		pressRow(s, 0);
		assertEquals(SensorsStatusScreen.class.getName(), forResult(s, 147260).getComponent().getClassName());
		for (int mode = 0; mode < 5; mode++) {
			if (mode == 3) press(s, "footer_btn_0");
			// Mode maps to a row by (mode + 1) % 4, with a page turn before mode 3: modes 0, 1 and
			// 2 are rows 1, 2 and 3 on the first page, and modes 3 and 4 are rows 0 and 1 on the
			// second.
			pressRow(s, (mode + 1) % 4);
			assertEquals(mode, forResult(s, 147259).getIntExtra("mac_input_mode", -1));
		}
	}
}
