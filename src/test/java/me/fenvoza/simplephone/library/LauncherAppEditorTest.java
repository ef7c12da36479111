/*
 * Robolectric tests for LauncherAppEditor, which edits the home screen's button list and saves
 * each change through PhoneStore. Each test starts from the stored default buttons and taps slots
 * by their generated view ids. It then triggers delete (footer_btn_2), replace (footer_btn_1) or
 * the add slot, and answers the resulting AppSelectionActivity request with a chosen
 * LauncherAppData. After each step the saved list is read back as intent actions, and the toasts,
 * the external-apps preference and the paging are checked.
 */
package me.fenvoza.simplephone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import me.fenvoza.library.core.LauncherAppData;
import me.fenvoza.simplephone.HostProviders;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.PhoneStore;

/** The launcher editor: select, delete, modify and add the home screen's buttons; each change is saved. */
@RunWith(RobolectricTestRunner.class)
public class LauncherAppEditorTest {

	/**
	 * Prefix shared by the extras on the selection request; EXTRA_APP_REPLACEMENT and
	 * EXTRA_SELECTED_APP are appended to it.
	 */
	private static final String EXTRA = "me.fenvoza.simplephone.library.AppSelectionActivity.";
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<LauncherAppEditor> controller;
	private LauncherAppEditor editor;

	@Before
	public void setUp() {
		HostProviders.install();
		// the home screen has stored its default buttons: text, locate, SOS
		PhoneStore.putDefaultLauncherApps(app);
		// setup() takes the editor through create, start and resume, so it shows the stored
		// buttons before any tap.
		controller = Robolectric.buildActivity(LauncherAppEditor.class).setup();
		editor = controller.get();
	}

	private void tap(int slot) {
		// Slots are found by the name layout_launcher_editor_button_N. If no id has that name,
		// getIdentifier returns 0 and the click fails.
		editor.findViewById(app.getResources().getIdentifier("layout_launcher_editor_button_" + slot, "id", app.getPackageName())).performClick();
	}

	private String saved() {
		List<String> actions = new ArrayList<>();
		// Only each saved button's intent action is kept, giving a string such as
		// [Launcher2.locate, Launcher2.sos].
		for (LauncherAppData lad : PhoneStore.getSavedLauncherApps(app)) actions.add(lad.intentAction);
		return actions.toString();
	}

	private static String toast() {
		// The app's toasts carry a custom view, so the message is read from its
		// simple_phone_toast_text child.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.simple_phone_toast_text)).getText().toString();
	}

	private IntentForResult select(LauncherAppData lad, boolean replacing) {
		// Takes the selection request the editor just started. Checking its target class and
		// replacement flag ties it to the tap that caused it.
		IntentForResult selection = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(AppSelectionActivity.class.getName(), selection.intent.getComponent().getClassName());
		assertEquals(replacing, selection.intent.getBooleanExtra(EXTRA + "EXTRA_APP_REPLACEMENT", false));
		// Returns a result to the editor as if the user chose lad: a copy of the request intent
		// with the choice added under EXTRA_SELECTED_APP, passed with result code 101.
		shadowOf(editor).receiveResult(selection.intent, 101, new Intent(selection.intent).putExtra(EXTRA + "EXTRA_SELECTED_APP", lad));
		return selection;
	}

	@Test
	public void deleteModifyAndAddAreSaved() {
		// Deleting slot 0 is refused with the cannot-edit toast.
		tap(0);
		editor.findViewById(R.id.footer_btn_2).performClick();
		assertEquals(app.getString(R.string.cannot_edit_call_txt_btns), toast());
		tap(1);
		editor.findViewById(R.id.footer_btn_2).performClick();
		// After deleting slot 1, the saved list holds just locate and SOS.
		assertEquals("[Launcher2.locate, Launcher2.sos]", saved());

		// replace locate with "call Ann"
		tap(1);
		editor.findViewById(R.id.footer_btn_1).performClick();
		// The replacing flag is true because the request came from footer_btn_1 with a slot
		// selected. The saved action carries the chosen number after the colon.
		select(new LauncherAppData(0, "Ann", 0, R.string.btn_help_call_this_num, "Launcher2.selectedCall:5551001", app.getPackageName()), true);
		assertEquals("[Launcher2.selectedCall:5551001, Launcher2.sos]", saved());

		// the add-app slot: peers replaces SOS
		tap(3);
		// Slot 3 is the add-app slot, so the request is not a replacement. Choosing peers removes
		// SOS, as both the toast and the saved list show.
		select(new LauncherAppData(R.string.peers, "", R.drawable.launcher_app_icon_peers_steps2, R.string.help_no_help_available,
				"si.mobili.senseview.serviceblebeacons.START", "si.mobili.senseview.serviceblebeacons"), false);
		assertEquals(app.getString(R.string.peers_replaces_sos_message), toast());
		assertEquals("[Launcher2.selectedCall:5551001, si.mobili.senseview.serviceblebeacons.START]", saved());
	}

	@Test
	public void pagesWrapAndMoreThanFourButtonsTurnTheAppsBarOn() {
		tap(1);
		editor.findViewById(R.id.footer_btn_2).performClick();
		controller.pause();
		// After the deletion, pausing writes toggle_install_external_apps as false. Reading it
		// with a default of true shows that false was actually stored.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("toggle_install_external_apps", true));
		controller.resume();
		tap(3);
		// Adding wifi takes the button count over four, so after the pause the flag reads true,
		// this time against a default of false.
		select(new LauncherAppData(R.string.wifi, "", R.drawable.wifi_signal_3, R.string.help_no_help_available, "Launcher2.wifi", app.getPackageName()), false);
		controller.pause();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("toggle_install_external_apps", false));
		controller.resume();
		TextView first = editor.findViewById(R.id.layout_launcher_button_0_tv);
		// footer_btn_0 turns the page, and the first button then shows add_app. Texts are compared
		// in lower case so the check does not depend on the case the view displays.
		editor.findViewById(R.id.footer_btn_0).performClick();
		assertEquals(app.getString(R.string.add_app).toLowerCase(), first.getText().toString().toLowerCase());
		// A second page turn shows call again, so paging wraps back to the first page.
		editor.findViewById(R.id.footer_btn_0).performClick();
		assertEquals(app.getString(R.string.call).toLowerCase(), first.getText().toString().toLowerCase());
		// Paging must leave the editor open.
		assertFalse(editor.isFinishing());
	}
}
