package me.fenvoza.simplephone.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import me.fenvoza.simplephone.HostProviders;

/**
 * Shared setup of the settings tests (not a test): the host's providers, the mode the launcher stores on start, and ways to
 * open a screen, press its rows and buttons, and follow what it starts.
 */
public abstract class SettingsScreens {

	protected final Application app = RuntimeEnvironment.getApplication();
	protected SharedPreferences prefs;

	@Before
	public void setUpHost() {
		HostProviders.install();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putInt("toggle_application_mode", 0).commit();
	}

	protected <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent == null ? new Intent(app, cls) : new Intent(intent)).setup();
		idle();
		return c.get();
	}

	protected SettingsSubscreen subscreen(String name) {
		return open(SettingsSubscreen.class, new Intent(app, SettingsSubscreen.class)
				.putExtra("me.fenvoza.simplephone.library.EXTRA_SETTINGS_SUBSCREEN", name));
	}

	protected static void idle() {
		ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
	}

	protected View view(Activity a, String id) {
		return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
	}

	/** The text button of row i of the page shown. */
	protected TextView row(Activity a, int i) {
		return (TextView) view(a, "layout_four_button_settings_" + i);
	}

	protected void press(Activity a, String id) {
		view(a, id).performClick();
		idle();
	}

	protected void pressRow(Activity a, int i) {
		row(a, i).performClick();
		idle();
	}

	/** Presses the row titled with the given string resource, on whichever page it is. */
	protected void pressTitled(Activity a, int titleRes, String... suffix) {
		String title = (a.getString(titleRes) + (suffix.length > 0 ? suffix[0] : "")).toUpperCase();
		for (int page = 0; page < 4; page++) {
			for (int i = 0; i < 4; i++) {
				if (row(a, i).getVisibility() == View.VISIBLE && row(a, i).getText().toString().equals(title)) {
					pressRow(a, i);
					return;
				}
			}
			press(a, "footer_btn_0");
		}
		throw new AssertionError("no row " + title);
	}

	protected Intent started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i != null ? i : shadowOf(app).getNextStartedActivity();
	}

	/** The screen a started for result, after checking the request code. */
	protected Intent forResult(Activity a, int requestCode) {
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(requestCode, r.requestCode);
		shadowOf(app).clearNextStartedActivities();
		return r.intent;
	}

	/** Opens the text entry screen the caller started, types the text, presses OK and hands the result back. */
	protected void enter(Activity caller, String text) {
		enter(caller, 1991, text);
	}

	protected void enter(Activity caller, int requestCode, String text) {
		Intent started = forResult(caller, requestCode);
		EnterContactData e = open(EnterContactData.class, started);
		((TextView) view(e, "single_line_text_area")).setText(text);
		press(e, "footer_btn_2");
		shadowOf(caller).receiveResult(started, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
	}

	protected boolean pref(int keyRes, boolean def) {
		return prefs.getBoolean(app.getString(keyRes), def);
	}
}
