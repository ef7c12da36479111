package me.fenvoza.library.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import me.fenvoza.simplephone.HostProviders;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.library.ContactSelectionTest;
import me.fenvoza.simplephone.library.DefineContactActivity;
import me.fenvoza.simplephone.ui.PhoneStore;

/**
 * The whitelist: entries name::number::queries in the app's prefs, four a page, each opened in the contact editor; a text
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

	/** Job 10: pages of four with "add new" last; an entry opens the editor on the stored contact with its number, or a new one. */
	@Test
	public void pagesEntriesAndOpensThemInTheContactEditor() {
		int stored = ContactSelectionTest.store(app, "W1", "5550001", true);
		ManageCarersScreen screen = Robolectric.buildActivity(ManageCarersScreen.class).setup().get();
		assertEquals("W3", label(screen, 3));

		screen.findViewById(ContactSelectionTest.BUTTONS[1]).performClick();
		Intent edit = shadowOf(screen).getNextStartedActivity();
		assertEquals(DefineContactActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(stored, edit.getIntExtra("carerListActivity_index", 0));
		screen.findViewById(ContactSelectionTest.BUTTONS[2]).performClick();
		assertEquals(-1, shadowOf(screen).getNextStartedActivity().getIntExtra("carerListActivity_index", 0));

		screen.findViewById(R.id.footer_btn_0).performClick();
		assertEquals("W4", label(screen, 0));
		assertEquals(app.getString(R.string.add_new_contact_plus).toUpperCase(), label(screen, 1));
		screen.findViewById(ContactSelectionTest.BUTTONS[1]).performClick();
		assertEquals(-1, shadowOf(screen).getNextStartedActivity().getIntExtra("carerListActivity_index", 0));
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
