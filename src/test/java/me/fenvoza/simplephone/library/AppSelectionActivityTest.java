/*
 * Exercises the pickers for a launcher slot. AppSelectionActivity lists built-in entries and hands
 * the chosen one back as a LauncherAppData, ApprovedApplicationsActivity lists installed
 * launchable packages, and SelectIconActivity stores a picture path that arrives by broadcast. The
 * screens show four buttons per page with a footer button that pages on, so tap searches page by
 * page for a button with the entry's upper-case title. A final choice comes back with result code
 * 101 while the picker finishes. Entries that need more input first start another activity for a
 * result, and the test feeds that result back with receiveResult before reading the choice.
 */
package me.fenvoza.simplephone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import me.fenvoza.library.core.LauncherAppData;
import me.fenvoza.simplephone.R;

/** Choosing a launcher app: AppSelectionActivity, ApprovedApplicationsActivity, and SelectIconActivity's picture sources. */
@RunWith(RobolectricTestRunner.class)
public class AppSelectionActivityTest {

	/**
	 * Prefix shared by the picker's extras; the launcher index and selected-app keys are both
	 * built from it.
	 */
	private static final String EXTRA = "me.fenvoza.simplephone.library.AppSelectionActivity.";
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds and starts a picker for one launcher slot; the index comes back unchanged in the
	 * result, as the check with slot 5 shows.
	 */
	private AppSelectionActivity selection(int index) {
		return Robolectric.buildActivity(AppSelectionActivity.class, new Intent(app, AppSelectionActivity.class).putExtra(EXTRA + "EXTRA_LAUNCHER_INDEX", index)).setup().get();
	}

	/** Pages forward to the entry with this title and taps it. */
	private static void tap(Activity screen, String title) {
		// Scans four buttons on each of at most five pages, so an entry beyond the twentieth
		// position ends in the AssertionError; isShown skips the unused buttons of a short page.
		for (int page = 0; page < 5; page++) {
			for (int i = 0; i < 4; i++) {
				Button b = screen.findViewById(screen.getResources().getIdentifier("layout_four_button_settings_" + i, "id", screen.getPackageName()));
				if (b.isShown() && b.getText().toString().equals(title)) {
					b.performClick();
					return;
				}
			}
			// Not found on this page: footer_btn_0 moves forward before the next scan.
			screen.findViewById(R.id.footer_btn_0).performClick();
		}
		throw new AssertionError("no entry " + title);
	}

	/**
	 * Asserts the picker returned result code 101 and is finishing, then returns the
	 * LauncherAppData parcel stored under the selected-app extra.
	 */
	private static LauncherAppData chosen(Activity screen) {
		assertEquals(101, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		return shadowOf(screen).getResultIntent().getParcelableExtra(EXTRA + "EXTRA_SELECTED_APP");
	}

	/**
	 * Registers an activity named pkg.Main with the given label and a MAIN/LAUNCHER filter, so
	 * package-manager queries for launcher activities find it.
	 */
	private static void install(String pkg, String label) {
		ActivityInfo info = new ActivityInfo();
		info.packageName = pkg;
		info.name = pkg + ".Main";
		info.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, info.name), main);
	}

	/**
	 * The profile and apps entries return fixed Launcher2 actions. The peers entry on slot 4 is a
	 * sensor app that is not installed, so the picker opens its market page and stays open instead
	 * of returning a result.
	 */
	@Test
	public void listedAppIsHandedBackOrItsMarketPageOpened() {
		AppSelectionActivity screen = selection(5);
		tap(screen, app.getString(R.string.profile).toUpperCase());
		LauncherAppData profile = chosen(screen);
		assertEquals("Launcher2.profile", profile.intentAction);
		assertEquals(5, shadowOf(screen).getResultIntent().getIntExtra(EXTRA + "EXTRA_LAUNCHER_INDEX", -1));

		screen = selection(5);
		tap(screen, app.getString(R.string.apps).toUpperCase());
		assertEquals("Launcher2.applications", chosen(screen).intentAction);

		// a sensor app that is not installed
		screen = selection(4);
		tap(screen, app.getString(R.string.peers).toUpperCase());
		assertEquals("market://details?id=si.mobili.senseview.serviceblebeacons", shadowOf(screen).getNextStartedActivity().getDataString());
		assertFalse(screen.isFinishing());
	}

	/**
	 * The call entry starts AdvancedCarerViewActivity with IsFromCallApp set. Its reply, code
	 * 123456 with contactData "Ann:5551001", is split at the colon: the number goes into the
	 * action "Launcher2.selectedCall:5551001" and the name becomes the title.
	 */
	@Test
	public void callAndMoreAppsEntriesGoThroughTheirPickers() {
		AppSelectionActivity screen = selection(4);
		tap(screen, app.getString(R.string.call).toUpperCase());
		IntentForResult contact = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(AdvancedCarerViewActivity.class.getName(), contact.intent.getComponent().getClassName());
		assertTrue(contact.intent.getBooleanExtra("me.fenvoza.simplephone.library.IsFromCallApp", false));
		shadowOf(screen).receiveResult(contact.intent, 123456, new Intent().putExtra("contactData", "Ann:5551001"));
		LauncherAppData call = chosen(screen);
		assertEquals("Launcher2.selectedCall:5551001", call.intentAction);
		assertEquals("Ann", call.titleString);

		// Two apps are installed before the picker opens, so ApprovedApplicationsActivity has
		// entries to list. Its result code 654321 and result intent are passed back to the picker
		// by hand, and the picked package ends up after "outer_approved_app:".
		install("com.example.radio", "Radio");
		install("com.example.clock", "Clock");
		screen = selection(4);
		tap(screen, app.getString(R.string.more_apps).toUpperCase());
		IntentForResult more = shadowOf(screen).getNextStartedActivityForResult();
		ApprovedApplicationsActivity approved = Robolectric.buildActivity(ApprovedApplicationsActivity.class, more.intent).setup().get();
		tap(approved, "RADIO");
		assertEquals(654321, shadowOf(approved).getResultCode());
		shadowOf(screen).receiveResult(more.intent, 654321, shadowOf(approved).getResultIntent());
		assertEquals("Launcher2.outer_approved_app:com.example.radio", chosen(screen).intentAction);
	}

	@Test
	public void pagingBackFromAShortLastPageShowsAFullPage() {
		for (String name : new String[] { "Alpha", "Bravo", "Charlie", "Delta", "Echo" }) install("com.example." + name, name);
		ApprovedApplicationsActivity approved = Robolectric.buildActivity(ApprovedApplicationsActivity.class).setup().get();
		approved.findViewById(R.id.footer_btn_0).performClick();
		approved.findViewById(R.id.footer_btn_1).performClick();
		for (int i = 0; i < 4; i++) assertTrue(approved.findViewById(approved.getResources().getIdentifier("layout_four_button_settings_" + i, "id", app.getPackageName())).isShown());
	}

	@Test
	public void selectIconStoresThePicturePickedInTheGalleryOrCamera() {
		// Each row holds the source's string-resource name, the boolean extra the camera activity
		// must receive, and the broadcast action that delivers the picture path.
		String[][] sources = { { "gallery", "fromGallery", "get.picture.from.gallery" }, { "take_photo", "takePicture", "get.taken.picture" } };
		for (String[] source : sources) {
			SelectIconActivity screen = Robolectric.buildActivity(SelectIconActivity.class).setup().get();
			tap(screen, app.getString(app.getResources().getIdentifier(source[0], "string", app.getPackageName())).toUpperCase());
			Intent camera = shadowOf(screen).getNextStartedActivity();
			assertEquals("me.brinetra.camera.MainActivity", camera.getComponent().getClassName());
			assertTrue(camera.getBooleanExtra(source[1], false));
			// The picture-ready broadcast carries picName; after the looper delivers it, that path
			// must be stored under the "pic" pref and the icon screen must be finishing.
			app.sendBroadcast(new Intent(source[2]).putExtra("picName", "/pics/" + source[0] + ".jpg"));
			org.robolectric.shadows.ShadowLooper.idleMainLooper();
			assertEquals("/pics/" + source[0] + ".jpg", PreferenceManager.getDefaultSharedPreferences(app).getString("pic", null));
			assertTrue(screen.isFinishing());
		}
	}
}
