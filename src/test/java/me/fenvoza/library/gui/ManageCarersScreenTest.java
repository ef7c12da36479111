package me.fenvoza.library.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import me.fenvoza.simplephone.HostProviders;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.library.ContactSelectionTest;
import me.fenvoza.simplephone.library.EnterContactData;
import me.fenvoza.simplephone.ui.PhoneStore;

/**
 * The whitelist: entries name::number::queries in the app's prefs, four a page, each opened in the entry editor; a text
 * from a whitelisted number uses up one query. Nothing in the tree starts this screen or sends its broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageCarersScreenTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final String pkg = app.getPackageName();
	private SharedPreferences whitelist;

	@Before
	public void setUp() {
		HostProviders.install();
		PhoneStore.updateContactsDatabase(app);
		whitelist = app.getSharedPreferences(pkg + ".Prefs.WhitelistContacts", 0);
		SharedPreferences.Editor e = whitelist.edit();
		for (int i = 0; i < 5; i++) e.putString(pkg + "whitelistContact_" + i, "w" + i + "::555000" + i + "::3");
		e.commit();
	}

	private static String label(ManageCarersScreen s, int i) {
		return ((Button) s.findViewById(ContactSelectionTest.BUTTONS[i])).getText().toString();
	}

	/** Job 10: pages of four with "add new" last. */
	@Test
	public void pagesEntriesWithAddNewLast() {
		ManageCarersScreen screen = Robolectric.buildActivity(ManageCarersScreen.class).setup().get();
		assertEquals("W3", label(screen, 3));
		screen.findViewById(R.id.footer_btn_0).performClick();
		assertEquals("W4", label(screen, 0));
		assertEquals(app.getString(R.string.add_new_contact_plus).toUpperCase(), label(screen, 1));
	}

	/** Job 10: the entry editor, typed through EnterContactData: an edit keeps the count, delete moves later entries up, add-new appends at 0, empty is refused. */
	@Test
	public void editsDeletesAndAddsEntries() {
		ActivityController<ManageCarersScreen> c = Robolectric.buildActivity(ManageCarersScreen.class).setup();
		ManageCarersScreen screen = c.get();
		DefineContactActivity edit = open(screen, 1);
		type(edit, R.id.wc_et_name, "ann");
		type(edit, R.id.wc_et_number, "5559");
		edit.findViewById(R.id.footer_btn_1).performClick();
		c.pause().resume();
		assertEquals("ANN", label(screen, 1));
		assertEquals("ANN::5559::3", whitelist.getString(pkg + "whitelistContact_1", null));

		open(screen, 0).findViewById(R.id.footer_btn_2).performClick();
		c.pause().resume();
		assertEquals("ANN", label(screen, 0));
		assertNull(whitelist.getString(pkg + "whitelistContact_4", null));

		screen.findViewById(R.id.footer_btn_0).performClick();
		edit = open(screen, 0);
		type(edit, R.id.wc_et_name, "bo");
		edit.findViewById(R.id.footer_btn_1).performClick();
		assertEquals(app.getString(R.string.contact_warning), ContactSelectionTest.toast());
		type(edit, R.id.wc_et_number, "5558");
		edit.findViewById(R.id.footer_btn_1).performClick();
		c.pause().resume();
		assertEquals("BO", label(screen, 0));
		assertEquals("BO::5558::0", whitelist.getString(pkg + "whitelistContact_4", null));
	}

	private static DefineContactActivity open(ManageCarersScreen s, int i) {
		s.findViewById(ContactSelectionTest.BUTTONS[i]).performClick();
		return Robolectric.buildActivity(DefineContactActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
	}

	/** Taps a field and types the value on the EnterContactData screen it starts (system keyboard, the default). */
	private static void type(DefineContactActivity edit, int field, String value) {
		edit.findViewById(field).performClick();
		ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
		EnterContactData entry = Robolectric.buildActivity(EnterContactData.class, started.intent).setup().get();
		((TextView) entry.findViewById(R.id.single_line_text_area)).setText(value);
		entry.findViewById(R.id.footer_btn_2).performClick();
		shadowOf(edit).receiveResult(started.intent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
	}

	/** Job 10: a text from a whitelisted number lowers its query count, stored in its own entry. */
	@Test
	public void aTextFromAnEntryUsesUpAQuery() {
		Robolectric.buildActivity(ManageCarersScreen.class).setup();
		app.sendBroadcast(new Intent(pkg + ManageCarersScreen.GOT_SMS_TO_WHITELIST_ACTION).setPackage(pkg)
				.putExtra(pkg + ManageCarersScreen.GOT_SMS_TO_WHITELIST_NUMBER_EXTRA, "555-0002"));
		ShadowLooper.idleMainLooper();
		assertEquals("w2::5550002::2", whitelist.getString(pkg + "whitelistContact_2", null));
		assertEquals("w1::5550001::3", whitelist.getString(pkg + "whitelistContact_1", null));
	}
}
