/*
 * Walks the first-run path under Robolectric. Splash stores default preferences, then after more
 * than one and at most two seconds of main-looper time it opens the quick start guide on a first
 * run, or the home action on a later run. The guide pages through eleven images with footer button
 * 2; when it is left from the first run, it clears the first-start flag and opens home. A
 * ForceResetExtra on the launch intent is carried through a configuration change, a touch on the
 * splash and the guide. The last test starts Launcher with permissions missing and follows
 * PermissionsActivity until all of them are granted.
 */
package me.fenvoza.library.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import me.fenvoza.simplephone.HostProviders;
import me.fenvoza.simplephone.Launcher;
import me.fenvoza.simplephone.R;

/** The first run: Splash, the quick start guide and the permissions screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// HostProviders.install() runs before each test, and the preferences are fetched afresh
		// each time.
		HostProviders.install();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	private Splash splash() {
		// The package's launch intent is used, so Splash receives the same intent the launcher
		// would send.
		return Robolectric.buildActivity(Splash.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.simple_phone_toast_text)).getText().toString();
	}

	@Test
	public void firstRunStoresDefaultsAndOpensTheQuickStart() {
		Splash splash = splash();
		// After Splash runs, the flag still reads true. Only leaving the quick start clears it, as
		// quickStartPagesInOrderAndLeavingItOpensHomeOnce shows.
		assertTrue(prefs.getBoolean("app_first_start", false));
		// the default locale is en_US
		assertFalse(prefs.getBoolean("temperature_on_off", true));
		// The expected value is read from the same boolean resource, and the fallback is its
		// opposite, so an unset key makes the check fail.
		boolean keyboard = app.getResources().getBoolean(R.bool.preference_default_show_keyboard);
		assertEquals(keyboard, prefs.getBoolean("me.fenvoza.simplephonelibrary.show_keyboard", !keyboard));
		Typeface font = ((TextView) splash.findViewById(R.id.appName)).getTypeface();
		// The app name's typeface differs from the default one, so a custom font was applied.
		assertNotEquals(Typeface.DEFAULT, font);
		assertEquals("v1.0", text(splash, R.id.appVersion));
		assertEquals(app.getString(R.string.app_name), text(splash, R.id.appName));

		// After one second the link is visible and nothing has started yet. After the second
		// second the guide starts and Splash finishes, so the delay is more than one second and at
		// most two.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, splash.findViewById(R.id.link).getVisibility());
		assertNull(shadowOf(app).getNextStartedActivity());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(QuickStartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void laterRunOpensTheHomeScreen() {
		// A false flag makes this a later run.
		prefs.edit().putBoolean("app_first_start", false).commit();
		Splash splash = splash();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(app.getPackageName() + ".START", home.getAction());
		// Home is opened by an action, and the package manager resolves that action to Launcher.
		assertEquals(Launcher.class.getName(), app.getPackageManager().resolveActivity(home, 0).activityInfo.name);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void quickStartPagesInOrderAndLeavingItOpensHomeOnce() {
		// The flag is true, so leaving the guide counts as leaving the first run.
		prefs.edit().putBoolean("app_first_start", true).commit();
		QuickStartActivity guide = Robolectric.buildActivity(QuickStartActivity.class).setup().get();
		ImageView image = guide.findViewById(R.id.image_qs);
		Button next = guide.findViewById(R.id.footer_btn_2);
		// a long press shows the button's help and does not turn the page as well
		next.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		next.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
		ShadowLooper.idleMainLooper();
		assertEquals(LongClickHelp.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		// The guide is still on image 1 after the long press.
		assertEquals(R.drawable.qs_image_1, shadowOf(image.getDrawable()).getCreatedFromResId());
		// Ten clicks show pages 2 to 11, and each expected drawable is looked up by its name,
		// qs_image_n.
		for (int n = 2; n <= 11; n++) {
			next.performClick();
			assertEquals(app.getResources().getIdentifier("qs_image_" + n, "drawable", app.getPackageName()), shadowOf(image.getDrawable()).getCreatedFromResId());
		}
		// On page 11 the button reads finish, and one more click leaves the guide.
		assertEquals(app.getString(R.string.finish), next.getText().toString());
		next.performClick();
		assertFalse(prefs.getBoolean("app_first_start", true));
		assertEquals(app.getPackageName() + ".START", shadowOf(guide).getNextStartedActivity().getAction());
		assertTrue(guide.isFinishing());

		// opened again later (from the menu), its back button only closes it
		guide = Robolectric.buildActivity(QuickStartActivity.class).setup().get();
		guide.findViewById(R.id.footer_btn_3).performClick();
		assertTrue(guide.isFinishing());
		assertNull(shadowOf(guide).getNextStartedActivity());
	}

	@Test
	public void theForceResetOutlastsATurnATouchAndTheQuickStart() {
		// The extra is put on the launch intent itself, so every later step is checked for passing
		// it on.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("ForceResetExtra", true);
		ActivityController<Splash> turned = Robolectric.buildActivity(Splash.class, launch).setup();
		Configuration landscape = new Configuration(app.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		turned.configurationChange(landscape); // turning the phone starts the splash again
		// The restarted splash's intent still carries the extra.
		Intent again = shadowOf(app).getNextStartedActivity();
		assertTrue(again.getBooleanExtra("ForceResetExtra", false));
		Splash splash = Robolectric.buildActivity(Splash.class, again).setup().get();
		// A touch skips the wait and starts the guide at once, with the extra still on its intent.
		splash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Intent quickStart = shadowOf(app).getNextStartedActivity();
		assertTrue(quickStart.getBooleanExtra("ForceResetExtra", false));
		QuickStartActivity guide = Robolectric.buildActivity(QuickStartActivity.class, quickStart).setup().get();
		// Eleven clicks make ten page turns plus the finish, and the intent that finish starts
		// keeps the extra.
		for (int n = 1; n <= 11; n++) guide.findViewById(R.id.footer_btn_2).performClick();
		assertTrue(shadowOf(guide).getNextStartedActivity().getBooleanExtra("ForceResetExtra", false));
	}

	@Test
	public void missingPermissionsAreAskedForBeforeTheHomeScreen() {
		// The first-start flag is false, as on a later run.
		prefs.edit().putBoolean("app_first_start", false).commit();
		// as on a device, an activity finished in onCreate is not resumed
		Launcher home = Robolectric.buildActivity(Launcher.class, new Intent(app.getPackageName() + ".START")).create().get();
		Intent ask = shadowOf(home).getNextStartedActivity();
		assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());
		ArrayList<String> wanted = ask.getStringArrayListExtra("permission_list");
		// The list holds real permissions such as CAMERA, together with the app's own entry for
		// drawing over other apps.
		assertTrue(wanted.contains(Manifest.permission.CAMERA) && wanted.contains("permission_draw_over_apps"));
		assertTrue(home.isFinishing());

		ActivityController<PermissionsActivity> asking = Robolectric.buildActivity(PermissionsActivity.class, ask).setup();
		PermissionsActivity screen = asking.get();
		assertEquals(app.getColor(R.color.dark_blue), ((ColorDrawable) screen.findViewById(R.id.header_root).getBackground()).getColor());
		Button camera = screen.findViewById(R.id.layout_four_button_settings_1);
		assertEquals("CAMERA ALLOWED", camera.getText().toString());
		// The click requests the camera permission. Robolectric does not answer the request, so
		// the denial is passed back by hand on the next line.
		camera.performClick();
		PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		// After the pause and resume, the camera row's icon shows check_no.
		asking.pause().resume();
		assertEquals(R.drawable.check_no, shadowOf(((ImageView) screen.findViewById(R.id.layout_four_button_settings_1_ib)).getDrawable()).getCreatedFromResId());
		screen.findViewById(R.id.layout_four_button_settings_0).performClick();
		// Row 0 opens the system overlay-permission screen for a result.
		assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

		Button finish = screen.findViewById(R.id.footer_btn_2);
		// With permissions still missing, finish shows a toast and the screen stays open.
		finish.performClick();
		assertEquals("Enable all permissions to use the app", toast());
		assertFalse(screen.isFinishing());
		// The listed permissions are granted and overlays are allowed, so the second finish opens
		// home and closes the screen.
		shadowOf(app).grantPermissions(wanted.toArray(new String[0]));
		ShadowSettings.setCanDrawOverlays(true);
		finish.performClick();
		assertEquals(app.getPackageName() + ".START", shadowOf(screen).getNextStartedActivity().getAction());
		assertTrue(screen.isFinishing());
	}
}
