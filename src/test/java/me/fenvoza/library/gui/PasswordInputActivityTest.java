/*
 * Tests PasswordInputActivity as the Other subscreen, the settings back key and the Menu route
 * reach it. A first password is set by typing it twice, and a change needs the old one, then the
 * new one twice. Protection gates Menu behind the right password, Menu's results are passed back
 * through the password screen, and developer mode is switched on by a password check. savePassword
 * stores the password and flags directly. Each type call fills the single-line field and submits
 * with footer_btn_2, so successive calls step through the prompts.
 */
package me.fenvoza.library.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.library.Menu;
import me.fenvoza.simplephone.library.SettingsHelp;
import me.fenvoza.simplephone.library.SettingsScreens;
import me.fenvoza.simplephone.library.SettingsSubscreen;

/** Setting, changing and asking for the password, and the developer check, as the Other subscreen and the Menu key reach them. */
@RunWith(RobolectricTestRunner.class)
public class PasswordInputActivityTest extends SettingsScreens {

	/**
	 * Preference key where the password itself is stored.
	 */
	private static final String SAVED = "me.fenvoza.simplephone.PasswordInputActivity.SavedPassword";

	private void type(PasswordInputActivity p, String text) {
		((TextView) view(p, "single_line_text_area")).setText(text);
		press(p, "footer_btn_2");
	}

	private String prompt(PasswordInputActivity p) {
		return ((TextView) view(p, "single_line_text_title")).getText().toString();
	}

	private void savePassword() {
		prefs.edit().putString(SAVED, "1234").putBoolean("password_protection_on_off", true)
				.putBoolean("temperature_on_off", true).commit(); // as Splash stores it on the first run
	}

	@Test
	public void tickingProtectionSetsThePassword() {
		SettingsSubscreen other = subscreen("Other");
		pressRow(other, 0);
		// With no password saved, ticking row 0 starts PasswordInputActivity, which asks for a new
		// one and then a confirmation.
		Intent i = started(other);
		assertEquals(PasswordInputActivity.class.getName(), i.getComponent().getClassName());
		PasswordInputActivity p = open(PasswordInputActivity.class, i);
		assertEquals(app.getString(R.string.gui_password_new), prompt(p));
		type(p, "1234");
		assertEquals(app.getString(R.string.gui_password_confirm), prompt(p));
		type(p, "1234");
		assertTrue(p.isFinishing());
		assertEquals("1234", prefs.getString(SAVED, ""));
		// pref reads with default false, so true proves the protection flag was written.
		assertTrue(pref(R.string.preference_key_settings_password, false));

		other = subscreen("Other");
		pressRow(other, 3);
		assertEquals(PasswordInputActivity.class.getName(), started(other).getComponent().getClassName());
		pressRow(other, 0);
		// Default true here, so false shows the row stored the flag without asking for a new
		// password.
		assertFalse("with a saved password the row only stores", pref(R.string.preference_key_settings_password, true));
	}

	@Test
	public void changingAsksForTheOldPasswordAndTheNewOneTwice() {
		savePassword();
		// A null intent opens the change flow: 0000 is wrong and the prompt stays at enter, 1234
		// is accepted, 5678 is the new password, and 9999 fails to confirm it, which returns to
		// the new-password prompt.
		PasswordInputActivity p = open(PasswordInputActivity.class, null);
		type(p, "0000");
		assertEquals(app.getString(R.string.gui_password_enter), prompt(p));
		type(p, "1234");
		type(p, "5678");
		type(p, "9999");
		assertEquals(app.getString(R.string.gui_password_new), prompt(p));
		type(p, "5678");
		type(p, "5678");
		assertTrue(p.isFinishing());
		assertEquals("5678", prefs.getString(SAVED, ""));
	}

	private PasswordInputActivity askedFor(Intent i) {
		// The action is the package name plus ".PasswordInputActivity", and it must resolve
		// through the manifest to this class.
		assertEquals(app.getPackageName() + ".PasswordInputActivity", i.getAction());
		assertEquals(PasswordInputActivity.class.getName(), app.getPackageManager().resolveActivity(i, 0).activityInfo.name);
		return open(PasswordInputActivity.class, i);
	}

	@Test
	public void withProtectionTheMenuOpensOnlyOnTheRightPassword() {
		savePassword();
		SettingsHelp screen = open(SettingsHelp.class, new Intent().putExtra("me.fenvoza.simplephone.library.EXTRA_SETTINGS_SUBSCREEN", "Phone"));
		// With protection on, back on SettingsHelp asks for the password.
		screen.onBackPressed();
		PasswordInputActivity p = askedFor(started(screen));
		type(p, "0000");
		// A wrong password starts nothing.
		assertNull(started(p));
		type(p, "1234");
		// The right password starts Menu for a result; forResult is given request code 268435456.
		Intent menuIntent = forResult(p, 268435456);
		Menu menu = open(Menu.class, menuIntent);
		press(menu, "footer_btn_3");
		assertEquals(85145, shadowOf(menu).getResultCode());
		// Menu's 85145 handed back to the password screen makes it finish.
		shadowOf(p).receiveResult(menuIntent, 85145, null);
		assertTrue(p.isFinishing());
	}

	@Test
	public void exitChosenInTheMenuIsPassedBackToTheLauncher() {
		savePassword();
		PasswordInputActivity p = askedFor(new Intent(app.getPackageName() + ".PasswordInputActivity")
				.putExtra(PasswordInputActivity.EXTRA_ONLY_INPUT, true).putExtra("exit_btn", true));
		type(p, "1234");
		Intent menuIntent = forResult(p, 268435456);
		Menu menu = open(Menu.class, menuIntent);
		press(menu, "layout_eight_button_7");
		shadowOf(p).receiveResult(menuIntent, shadowOf(menu).getResultCode(), null);
		// The exit picked in Menu reaches the password screen's own result as 16777217, the same
		// code ExitScreen sets in InfoScreensTest.
		assertEquals(16777217, shadowOf(p).getResultCode());
		assertTrue(p.isFinishing());
	}

	@Test
	public void developersModeIsSwitchedOnThroughThePasswordCheck() {
		savePassword();
		SettingsSubscreen other = subscreen("Other");
		pressTitled(other, R.string.developers_mode);
		// The developers_mode row starts the password check for request code 147258.
		Intent i = forResult(other, 147258);
		PasswordInputActivity p = askedFor(i);
		type(p, "1234");
		assertNull("no Menu", started(p));
		assertNull(shadowOf(p).getNextStartedActivityForResult());
		// The right password here opens no Menu and only sets result 321654; handing that to the
		// subscreen switches developer mode on.
		assertEquals(321654, shadowOf(p).getResultCode());
		shadowOf(other).receiveResult(i, shadowOf(p).getResultCode(), null);
		assertTrue(pref(R.string.preference_key_settings_developers_mode, false));
	}
}
