/*
 * Drives the Rabbit settings subscreen under Robolectric. Tapping its use row with no stored
 * credentials shows a toast and starts the registration activity. Two entries typed there store a
 * username and a password in the default shared preferences. A second tap on use then runs a
 * sign-in that fails, which leaves the use preference off and the session id at -1. The other test
 * shows that unticking use only stores the flag and shows the disconnected toast, with nothing
 * logged under the AsyncSslCall tag.
 */
package me.fenvoza.library.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.library.SettingsSubscreen;

/**
 * The "Rabbit" settings subscreen (opened with its subscreen extra) and RabbitRegistrationActivity. The sign-in server behind
 * AsyncSslCall is not rebuilt and its truststore assets are not in the tree, so the sign-in takes the failure path.
 */
@RunWith(RobolectricTestRunner.class)
public class RabbitRegistrationTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * A fresh subscreen is built for each tap, so its rows read the preferences as they stand at
	 * that moment; setup() runs it through create, start and resume.
	 */
	private SettingsSubscreen rabbitScreen() {
		Intent intent = new Intent(app, SettingsSubscreen.class).putExtra("me.fenvoza.simplephone.library.EXTRA_SETTINGS_SUBSCREEN", "Rabbit");
		return Robolectric.buildActivity(SettingsSubscreen.class, intent).setup().get();
	}

	/**
	 * The toast carries its message in a custom view, so the text is read from that view's
	 * simple_phone_toast_text field.
	 */
	private static String latestToast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.simple_phone_toast_text)).getText().toString();
	}

	/**
	 * Each call fills the single-line field and presses footer button 2. The test's two calls give
	 * the username first and the password second.
	 */
	private static void type(Activity screen, String text) {
		((EditText) screen.findViewById(R.id.single_line_text_area)).setText(text);
		screen.findViewById(R.id.footer_btn_2).performClick();
	}

	@Test
	public void registrationStoresTheCredentialsAndUseTakesTheSignInsFailurePath() {
		SettingsSubscreen settings = rabbitScreen();
		settings.findViewById(R.id.layout_four_button_settings_1).performClick(); // "use" with no credentials yet
		// The same click that shows this toast also starts the registration activity, which is
		// checked next.
		assertEquals(app.getString(R.string.rabbit_uname_pass_nonempty), latestToast());
		Intent registration = shadowOf(settings).getNextStartedActivity();
		assertEquals(RabbitRegistrationActivity.class.getName(), registration.getComponent().getClassName());

		// The registration activity is built from the very intent the settings screen started, so
		// it gets whatever extras that intent carries.
		RabbitRegistrationActivity screen = Robolectric.buildActivity(RabbitRegistrationActivity.class, registration).setup().get();
		type(screen, "ann");
		type(screen, "secret");
		// After the second entry the activity has finished itself, and both values are stored
		// under the rabbit keys.
		assertTrue(screen.isFinishing());
		assertEquals("ann", prefs.getString("me.fenvoza.simplephone.library.rabbit.username", null));
		assertEquals("secret", prefs.getString("me.fenvoza.simplephone.library.rabbit.password", null));

		// A new subscreen instance is built so that the use row sees the credentials that were
		// just stored.
		settings = rabbitScreen();
		settings.findViewById(R.id.layout_four_button_settings_1).performClick(); // authenticateUser.php, then addUser.php
		// The failure toast shows its text in upper case, so the expected string is upper-cased as
		// well.
		assertEquals(app.getString(R.string.rabbit_authentication_failed).toUpperCase(), latestToast());
		assertTrue(settings.isFinishing());
		assertFalse(prefs.getBoolean(app.getString(R.string.preference_key_use_rabbit), false));
		// The default passed here is 0, so reading -1 shows that the failure path wrote the value
		// and that it is not simply absent.
		assertEquals(-1, prefs.getInt(app.getString(R.string.preference_key_sensordata_session_id), 0));
		// The log messages are joined with newlines, so one comparison checks both calls and their
		// order: authenticate first, then add user.
		String calls = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AsyncSslCall")) {
			calls += item.msg + "\n";
		}
		assertEquals("call to https://s1.iotool.io/authenticateUser.php failed\ncall to https://s1.iotool.io/addUser.php failed\n", calls);
	}

	@Test
	public void untickingUseStoresItWithoutSigningIn() {
		// The flag is set to true first, so the click turns it off.
		prefs.edit().putBoolean(app.getString(R.string.preference_key_use_rabbit), true).commit();
		rabbitScreen().findViewById(R.id.layout_four_button_settings_1).performClick();
		assertFalse(prefs.getBoolean(app.getString(R.string.preference_key_use_rabbit), true));
		assertEquals(app.getString(R.string.rabbit_disconnected), latestToast());
		// An empty log under AsyncSslCall shows that unticking made no sign-in call.
		assertTrue(ShadowLog.getLogsForTag("AsyncSslCall").isEmpty());
	}
}
