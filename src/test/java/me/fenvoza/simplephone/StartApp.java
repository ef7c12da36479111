/*
 * Walks the app's screens from its launch intent, opening each started activity in turn, and saves
 * a 480x800 PNG and the visible texts of each screen. start installs HostProviders and grants
 * every requested permission, then loops up to six times. Each pass idles the looper until the
 * current screen starts another, presses the quick start's footer_btn_3 if that screen starts
 * nothing, and opens whatever was started. shown records each opened screen's class name in order;
 * these names number the PNG files, and the list must begin with Splash and end with Launcher.
 */
package me.fenvoza.simplephone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/**
 * The app's start as Android runs it: a fresh install with its permissions granted (as `adb install -g`), the launcher's
 * MAIN/LAUNCHER intent, and each intent a screen starts followed through the manifest. The first run ends in the quick start,
 * which the user leaves with its back button; that opens the home screen. Each screen is saved as target/screens/N-Name.png
 * and its visible texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Simple class names of the opened screens, in opening order; its size numbers each PNG.
	 */
	private final List<String> shown = new ArrayList<>();

	@Test
	public void start() throws Exception {
		HostProviders.install();
		grantRequestedPermissions();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = open(launch);
		// At most six transitions after the launch screen, so a screen cycle cannot run forever.
		// The walk stops early when a screen starts nothing.
		for (int step = 0; step < 6 && screen != null; step++) {
			Intent next = waitForNextScreen(screen, 5);
			// Only the quick start gets a button press, after five quiet seconds; any other quiet
			// screen ends the walk.
			if (next == null && screen.getClass().getSimpleName().equals("QuickStartActivity")) {
				screen.findViewById(screen.getResources().getIdentifier("footer_btn_3", "id", app.getPackageName())).performClick();
				next = waitForNextScreen(screen, 1);
			}
			if (next != null) System.out.println("-> " + next);
			screen = next == null ? null : open(next);
		}
		System.out.println("Screens: " + shown);
		// Fails if the walk did not start at the splash screen or did not reach the home screen.
		Assert.assertEquals("Splash", shown.get(0));
		Assert.assertEquals("Launcher", shown.get(shown.size() - 1));
	}

	private void grantRequestedPermissions() throws Exception {
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		// Drawing over other apps is a setting rather than a runtime grant, so it is set
		// separately.
		ShadowSettings.setCanDrawOverlays(true);
	}

	private Intent waitForNextScreen(Activity screen, int seconds) {
		// Polls in 100 ms steps, seconds*10 times, so 5 allows up to 5 s of simulated looper time.
		for (int i = 0; i < seconds * 10; i++) {
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			Intent next = shadowOf(app).getNextStartedActivity();
			// A start may be recorded on the application or on the activity, so both queues are
			// checked, the application's first.
			if (next == null) next = shadowOf(screen).getNextStartedActivity();
			if (next != null) return next;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private Activity open(Intent intent) throws Exception {
		// Resolved through the manifest as the system does; MATCH_DEFAULT_ONLY needs the DEFAULT
		// category on implicit intents.
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		Assert.assertNotNull("no activity for " + intent, info);
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
		// setup takes the activity through create, start, resume and visible; the 500 ms of idling
		// then runs work it has posted.
		ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		save(screen);
		return screen;
	}

	private void save(Activity screen) throws Exception {
		String name = screen.getClass().getSimpleName();
		shown.add(name);
		View root = screen.getWindow().getDecorView();
		// Measured and laid out at a fixed 480x800, because nothing in this test has sized the
		// window; the view is drawn into a bitmap of the same size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File(System.getProperty("user.dir"), "target/screens");
		dir.mkdirs();
		// Numbered by the screen's place in shown, since its name was just added, so the first
		// screen is 1.
		File png = new File(dir, shown.size() + "-" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		List<String> texts = new ArrayList<>();
		collectTexts(root, texts);
		System.out.println("== " + name + " (" + png + "): " + texts);
	}

	private static void collectTexts(View v, List<String> texts) {
		// Skips hidden views and everything under them; empty texts are skipped too.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), texts);
		}
	}
}
