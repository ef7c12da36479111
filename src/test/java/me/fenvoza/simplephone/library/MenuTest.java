/*
 * Robolectric tests for the Menu activity and the lock screen. Pressing back on the home screen
 * starts Menu for a result with exit_btn set, or starts PasswordInputActivity first when password
 * protection is on. Each Menu button is clicked and the activity it started is checked. Exit's
 * result code is handed back to the home screen, which then finishes and broadcasts a
 * stop-all-services command. The lock screen test switches the app from not being to being the
 * preferred home activity and checks which footer button is enabled each time.
 */
package me.fenvoza.simplephone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import me.fenvoza.library.gui.Feedback;
import me.fenvoza.library.gui.GetDocsActivity;
import me.fenvoza.library.gui.Info;
import me.fenvoza.library.gui.Links;
import me.fenvoza.library.gui.PasswordInputActivity;
import me.fenvoza.library.gui.QuickStartActivity;
import me.fenvoza.simplephone.HostProviders;
import me.fenvoza.simplephone.Launcher;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.PhoneStore;

/** The menu the home screen opens, its Exit, and the lock screen reached by its manifest entry. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		HostProviders.install();
		// Grants every permission the manifest requests, so the screens' runtime permission checks
		// pass without prompts.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		// Allows drawing over other apps, so the screens' overlay permission check passes.
		ShadowSettings.setCanDrawOverlays(true);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	private Launcher home() {
		// Started with the package's START action. Clearing the started activities drops whatever
		// the home screen launched during setup, so later reads see only the test's own launches.
		Launcher home = Robolectric.buildActivity(Launcher.class, new Intent(app.getPackageName() + ".START")).setup().get();
		shadowOf(home).clearNextStartedActivities();
		return home;
	}

	private String opened(Menu menu, int id) {
		menu.findViewById(id).performClick();
		// Reads only the next started activity, so each call must follow exactly one click that
		// starts something.
		return shadowOf(menu).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void backOnTheHomeScreenOpensTheMenuOrThePasswordFirst() {
		Launcher home = home();
		home.onBackPressed();
		// The menu is started for a result with requestCode equal to FLAG_ACTIVITY_NEW_TASK. It is
		// resolved through the package manager, so the manifest mapping is checked as well.
		IntentForResult menu = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Menu.class.getName(), app.getPackageManager().resolveActivity(menu.intent, 0).activityInfo.name);
		assertTrue(menu.intent.getBooleanExtra("exit_btn", false));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, menu.requestCode);

		prefs.edit().putBoolean("password_protection_on_off", true).commit();
		// With protection on, the same back press opens the password screen in input-only mode
		// instead of the menu.
		home.onBackPressed();
		Intent password = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(PasswordInputActivity.class.getName(), app.getPackageManager().resolveActivity(password, 0).activityInfo.name);
		assertTrue(password.getBooleanExtra("me.fenvoza.simplephone.PasswordInputActivity.ACTION_ONLY_INPUT", false));
	}

	@Test
	public void eachMenuButtonOpensItsScreen() {
		Menu menu = Robolectric.buildActivity(Menu.class, new Intent(app.getPackageName() + ".Menu")).setup().get();
		// Index i maps to layout_eight_button_i. Index 1 is null because the settings button opens
		// one of two screens, which is checked separately below.
		Class<?>[] screens = { ContactSelectionActivity.class, null, ToolsActivity.class, GetDocsActivity.class, Info.class, Feedback.class, Links.class };
		for (int i = 0; i < screens.length; i++) {
			if (screens[i] != null) assertEquals(screens[i].getName(), opened(menu, app.getResources().getIdentifier("layout_eight_button_" + i, "id", app.getPackageName())));
		}
		// The advanced-settings default is read from resources, so the check holds for either
		// value. Flipping the preference must swap the screen that opens.
		boolean advanced = app.getResources().getBoolean(R.bool.preference_default_advanced_setts);
		assertEquals((advanced ? AdvancedSettings.class : Settings.class).getName(), opened(menu, R.id.layout_eight_button_1));
		prefs.edit().putBoolean(app.getString(R.string.preference_key_screen_settings_advanced_setts), !advanced).commit();
		assertEquals((advanced ? Settings.class : AdvancedSettings.class).getName(), opened(menu, R.id.layout_eight_button_1));
		// The first footer button opens the quick start screen.
		assertEquals(QuickStartActivity.class.getName(), opened(menu, R.id.footer_btn_0));
		// without exit_btn, Exit is off
		assertFalse(menu.findViewById(R.id.layout_eight_button_7).isEnabled());
	}

	@Test
	public void exitClosesTheHomeScreenAndStopsTheServices() {
		Launcher home = home();
		home.onBackPressed();
		IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
		// Built from a copy of the intent the home screen sent, so it carries exit_btn and Exit is
		// enabled.
		Menu menu = Robolectric.buildActivity(Menu.class, new Intent(opened.intent)).setup().get();
		menu.findViewById(R.id.layout_eight_button_7).performClick();
		// Exit must set exactly this result code and finish the menu.
		assertEquals(16777217, shadowOf(menu).getResultCode());
		assertTrue(menu.isFinishing());

		// Handing that code back to the home screen must make it finish and broadcast a stop
		// command.
		shadowOf(home).receiveResult(opened.intent, shadowOf(menu).getResultCode(), null);
		assertTrue(home.isFinishing());
		Intent stop = null;
		// Keeps the last ServiceCommand broadcast. If none was sent, stop stays null and the next
		// assertion throws a NullPointerException.
		for (Intent i : shadowOf(app).getBroadcastIntents()) if (i.getAction().equals("io.mellevex.iotool.ServiceCommand")) stop = i;
		assertEquals("io.mellevex.iotool.ServiceCommandStopAllServices", stop.getStringExtra("io.mellevex.iotool.ServiceCommandType"));
	}

	@Test
	public void lockScreenLocksToAndUnlocksFromTheHomeScreen() {
		// Addressed by class name alone, so resolveActivity checks that the manifest declares
		// LockscreenActivity.
		Intent entry = new Intent().setClassName(app.getPackageName(), LockscreenActivity.class.getName());
		assertNotNull(app.getPackageManager().resolveActivity(entry, 0));
		LockscreenActivity lock = Robolectric.buildActivity(LockscreenActivity.class, entry).setup().get();
		// While the app is not home, unlock (footer_btn_1) is disabled and lock (footer_btn_0)
		// opens the home chooser, a MAIN intent with the HOME category.
		assertFalse(lock.findViewById(R.id.footer_btn_1).isEnabled());
		lock.findViewById(R.id.footer_btn_0).performClick();
		Intent chooser = shadowOf(lock).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, chooser.getAction());
		assertTrue(chooser.hasCategory(Intent.CATEGORY_HOME));

		// the user picked this app as home
		IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
		homeFilter.addCategory(Intent.CATEGORY_HOME);
		// Registering Launcher as the preferred handler for the home filter makes the app the home
		// app. A fresh lock screen is built so it reads that state.
		app.getPackageManager().addPreferredActivity(homeFilter, IntentFilter.MATCH_CATEGORY_EMPTY, null, new ComponentName(app, Launcher.class));
		lock = Robolectric.buildActivity(LockscreenActivity.class, entry).setup().get();
		// Now lock is disabled, and unlock clears the home choice, shows the unlocked toast and
		// enables lock again.
		assertFalse(lock.findViewById(R.id.footer_btn_0).isEnabled());
		lock.findViewById(R.id.footer_btn_1).performClick();
		assertFalse(PhoneStore.isDefaultHomeApp(app));
		assertEquals(app.getString(R.string.lockscreen_toast_unlocked),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.simple_phone_toast_text)).getText().toString());
		assertTrue(lock.findViewById(R.id.footer_btn_0).isEnabled());
	}
}
