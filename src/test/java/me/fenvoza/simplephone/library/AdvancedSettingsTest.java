/*
 * Drives the advanced settings screen row by row and checks where each click leads: which activity
 * or settings action starts, which values and checkboxes land in shared preferences, which sensor
 * services start or stop, and which rows appear or vanish with advanced mode and a saved password.
 * Each test opens a fresh screen through the inherited open helper. Rows are clicked by their
 * string-resource key, and click idles the looper afterwards so the click's work has run before
 * the assertions read prefs or started intents.
 */
package me.fenvoza.simplephone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.fenvoza.library.gui.MACInputActivity;
import me.fenvoza.library.gui.PasswordInputActivity;
import me.fenvoza.simplephone.R;

/** The advanced settings screen: each row of R.xml.preferences opens its screen or is stored and acted on. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsTest extends SettingsScreens {

	/**
	 * Screen under test; row, click and opened all read this field, so each test assigns it before
	 * calling them and reassigns it after every reopen.
	 */
	private AdvancedSettings screen;

	/**
	 * Looks a row up by the string behind its key resource; null means the screen has no such row
	 * at present, which the advanced-mode, password and delay-row checks rely on.
	 */
	@SuppressWarnings("deprecation")
	private Preference row(int keyRes) {
		return screen.findPreference(app.getString(keyRes));
	}

	@SuppressWarnings("deprecation")
	private void click(int keyRes) {
		row(keyRes).performClick(screen.getPreferenceScreen());
		idle();
	}

	/**
	 * Class name of the activity the last click started, taken from the intent the inherited
	 * started helper returns for this screen.
	 */
	private String opened() {
		return started(screen).getComponent().getClassName();
	}

	/**
	 * Each row is clicked and its start is checked before the next click. The two MAC rows are
	 * read through forResult with request code 147259 and differ only in mac_input_mode: 6 for the
	 * peers row and 5 for the MiBand2 row.
	 */
	@Test
	public void rowsOpenTheirScreens() {
		screen = open(AdvancedSettings.class, null);
		click(R.string.preference_key_settings_contacts);
		assertEquals(ContactSelectionActivity.class.getName(), opened());
		click(R.string.preference_key_settings_predefined_messages);
		assertEquals(PredefinedMessageSelectionActivity.class.getName(), opened());
		click(R.string.preference_key_screen_settings_edit_launcher);
		assertEquals(LauncherAppEditor.class.getName(), opened());
		click(R.string.preference_key_screen_settings_phone_setts);
		assertEquals("android.settings.APPLICATION_SETTINGS", started(screen).getAction());
		click(R.string.preference_key_settings_peers_mac);
		Intent mac = forResult(screen, 147259);
		assertEquals(MACInputActivity.class.getName(), mac.getComponent().getClassName());
		assertEquals(6, mac.getIntExtra("mac_input_mode", -1));
		click(R.string.preference_key_settings_miband2_mac);
		assertEquals(5, forResult(screen, 147259).getIntExtra("mac_input_mode", -1));
		assertNull("delay row only in the security build", row(R.string.preference_key_settings_delay_off_sms));
	}

	/**
	 * Each text row is clicked to open its entry, then enter supplies the value; the reads use an
	 * empty default, so a value that was never stored fails as a plain mismatch.
	 */
	@Test
	public void enteredValuesAreStored() {
		screen = open(AdvancedSettings.class, null);
		click(R.string.preference_key_settings_sensor_acc_threshold);
		enter(screen, "4");
		click(R.string.preference_key_settings_sensor_hrmax_threshold);
		enter(screen, "170");
		click(R.string.preference_key_settings_on_sms_text);
		enter(screen, "help me");
		assertEquals("4", prefs.getString(app.getString(R.string.preference_key_settings_sensor_acc_threshold), ""));
		assertEquals("170", prefs.getString(app.getString(R.string.preference_key_settings_sensor_hrmax_threshold), ""));
		assertEquals("help me", prefs.getString(app.getString(R.string.preference_key_settings_on_sms_text), ""));
	}

	/**
	 * Sound and vibrate start on, since one click each must leave sound off; the Settings screen
	 * opened afterwards shows its first row with sound effects and haptic feedback disabled.
	 */
	@Test
	public void checkboxesAreStoredAndActedOn() {
		screen = open(AdvancedSettings.class, null);
		click(R.string.preference_key_settings_sound);
		click(R.string.preference_key_settings_vibrate);
		assertFalse(pref(R.string.preference_key_settings_sound, true));
		Settings next = open(Settings.class, null);
		assertFalse(row(next, 0).isSoundEffectsEnabled());
		assertFalse(row(next, 0).isHapticFeedbackEnabled());

		// The sensor checkboxes act at once: the internal one stops the device service, while the
		// PERS and MiBand2 ones start their services with a boolean data extra set to true.
		click(R.string.preference_key_settings_enable_sensor_internal);
		assertEquals(app.getPackageName() + ".IoToolSensorServiceSPDevice", shadowOf(app).getNextStoppedService().getComponent().getClassName());
		click(R.string.preference_key_settings_enable_sensor_pers);
		Intent pers = shadowOf(app).getNextStartedService();
		assertEquals(app.getPackageName() + ".IoToolSensorServiceSPActivePERS", pers.getComponent().getClassName());
		assertTrue(pers.getBooleanExtra("io.mellevex.iotool.DataPanic@SPActivePERS", false));
		click(R.string.preference_key_settings_enable_sensor_miband2);
		assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("io.mellevex.iotool.DataHeartRate@SPXiaomiMiBand2", false));

		// Advanced mode toggles the show-dialer row: the first click removes it and the second
		// brings it back, so the number of clicks matters.
		click(R.string.preference_key_settings_advanced_mode);
		assertNull(row(R.string.preference_key_settings_show_dialer));
		click(R.string.preference_key_settings_advanced_mode);
		assertNotNull(row(R.string.preference_key_settings_show_dialer));
	}

	/**
	 * With no stored password only the set-password row exists and opens PasswordInputActivity.
	 */
	@Test
	public void passwordRowsFollowTheSavedPassword() {
		screen = open(AdvancedSettings.class, null);
		assertNull(row(R.string.preference_key_settings_change_password));
		click(R.string.preference_key_settings_password);
		assertEquals(PasswordInputActivity.class.getName(), opened());

		// Writing the saved password straight into prefs skips the input flow; the screen is
		// reopened so that it is built with the change-password row present.
		prefs.edit().putString("me.fenvoza.simplephone.PasswordInputActivity.SavedPassword", "1234").commit();
		screen = open(AdvancedSettings.class, null);
		click(R.string.preference_key_settings_change_password);
		assertEquals(PasswordInputActivity.class.getName(), opened());
	}

	@Test
	public void advancedSettingsOffGoesBackToSettings() {
		// The pref is set true before opening so the row starts checked; one click turns it off,
		// finishes this screen and starts the plain Settings screen instead.
		prefs.edit().putBoolean(app.getString(R.string.preference_key_screen_settings_advanced_setts), true).commit();
		screen = open(AdvancedSettings.class, null);
		click(R.string.preference_key_screen_settings_advanced_setts);
		assertFalse(pref(R.string.preference_key_screen_settings_advanced_setts, true));
		assertTrue(screen.isFinishing());
		assertEquals(Settings.class.getName(), opened());
	}
}
