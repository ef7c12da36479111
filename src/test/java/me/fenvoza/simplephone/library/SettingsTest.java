/*
 * Tests that reach Settings through Menu's second button, then check what each Settings row, the
 * help footer and long-presses start, plus the hand-off from a subscreen to AdvancedSettings.
 * fromMenu builds Settings from the intent Menu really started, so any extras Menu adds reach it.
 */
package me.fenvoza.simplephone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.fenvoza.library.gui.LongClickHelp;
import me.fenvoza.simplephone.R;

/** Menu → Settings: the seven entries, help, long-press help; Menu → Tools. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends SettingsScreens {

	/**
	 * Names the page that a started SettingsSubscreen or SettingsHelp intent asks for.
	 */
	private static final String EXTRA = "me.fenvoza.simplephone.library.EXTRA_SETTINGS_SUBSCREEN";

	private Settings fromMenu() {
		Menu menu = open(Menu.class, null);
		press(menu, "layout_eight_button_1");
		Intent i = started(menu);
		assertEquals(Settings.class.getName(), i.getComponent().getClassName());
		return open(Settings.class, i);
	}

	@Test
	public void eachEntryOpensItsScreen() {
		Settings s = fromMenu();
		String[] subscreens = { "Phone", "SMS", "UserInterface", "Other" };
		// The first page's four rows each start SettingsSubscreen with their page name; after
		// footer_btn_0 turns the page, rows 0 to 2 start the launcher app editor, the system
		// settings action and the "Sensors" page.
		for (int i = 0; i < 4; i++) {
			pressRow(s, i);
			Intent started = started(s);
			assertEquals(SettingsSubscreen.class.getName(), started.getComponent().getClassName());
			assertEquals(subscreens[i], started.getStringExtra(EXTRA));
		}
		press(s, "footer_btn_0");
		pressRow(s, 0);
		assertEquals(LauncherAppEditor.class.getName(), started(s).getComponent().getClassName());
		pressRow(s, 1);
		assertEquals("android.settings.SETTINGS", started(s).getAction());
		pressRow(s, 2);
		assertEquals("Sensors", started(s).getStringExtra(EXTRA));
	}

	@Test
	public void userInterfaceClosesSettingsWhenItSwitchesToAdvancedSettings() {
		Settings s = fromMenu();
		pressRow(s, 2);
		// The User interface page is started for result with code 562147, which lets its result
		// close Settings.
		Intent ui = forResult(s, 562147);
		SettingsSubscreen sub = open(SettingsSubscreen.class, ui);
		pressTitled(sub, R.string.advanced_settings);
		// Pressing the advanced-settings row sets result 741265, finishes the subscreen and starts
		// AdvancedSettings; handing that code back makes Settings finish too, so both leave the
		// stack.
		assertEquals(741265, shadowOf(sub).getResultCode());
		assertTrue(sub.isFinishing());
		assertEquals(AdvancedSettings.class.getName(), started(sub).getComponent().getClassName());
		shadowOf(s).receiveResult(ui, 741265, null);
		assertTrue(s.isFinishing());
	}

	@Test
	public void menuOpensAdvancedSettingsOnceChosen() {
		// With this key true, Menu's settings button skips Settings and starts AdvancedSettings
		// directly.
		prefs.edit().putBoolean(app.getString(R.string.preference_key_screen_settings_advanced_setts), true).commit();
		Menu menu = open(Menu.class, null);
		press(menu, "layout_eight_button_1");
		assertEquals(AdvancedSettings.class.getName(), started(menu).getComponent().getClassName());
	}

	@Test
	public void helpOpensSettingsHelpAndLongPressShowsEachRowsHelp() {
		Settings s = fromMenu();
		press(s, "footer_btn_2");
		Intent help = started(s);
		assertEquals(SettingsHelp.class.getName(), help.getComponent().getClassName());
		assertEquals("Settings", help.getStringExtra(EXTRA));

		// Long-press help carries the row's help text in an extra; row 2 on the second page is the
		// Sensors row, checked by its upper-case title.
		row(s, 3).performLongClick();
		assertEquals(app.getString(R.string.help_other), started(s).getStringExtra("me.fenvoza.simplephone.LongClickHelp"));
		press(s, "footer_btn_0");
		row(s, 2).performLongClick();
		Intent i = started(s);
		assertEquals(LongClickHelp.class.getName(), i.getComponent().getClassName());
		assertEquals(app.getString(R.string.help_sensor), i.getStringExtra("me.fenvoza.simplephone.LongClickHelp"));
		assertEquals(app.getString(R.string.sensors).toUpperCase(), row(s, 2).getText().toString());
	}

	@Test
	public void helpOffLeavesLongPressSilent() {
		// "show_help" is written under its literal key; with it false, a long-press starts nothing
		// and leaves the screen open.
		prefs.edit().putBoolean("show_help", false).commit();
		Settings s = fromMenu();
		row(s, 0).performLongClick();
		assertEquals(null, started(s));
		assertFalse(s.isFinishing());
	}
}
