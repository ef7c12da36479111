/*
 * Robolectric tests for the predefined messages list and its editor, both backed by one
 * SharedPreferences file with one key per message index. The list shows four messages a page, and
 * footer_btn_0 moves to the next page, which ends with an "add new" slot. Entries are added,
 * edited and deleted through EnterPredefinedMessage, and each save is checked both in storage and
 * in the list once it resumes.
 */
package me.fenvoza.simplephone.library;

import static me.fenvoza.simplephone.library.TextHost.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import me.fenvoza.simplephone.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 5: the predefined messages list and its editor (Settings → SMS → Predefined). */
@RunWith(RobolectricTestRunner.class)
public class PredefinedMessagesTest {

	/**
	 * Key prefix for the stored messages; the index is appended, so KEY + 4 is the fifth message.
	 */
	private static final String KEY = "me.fenvoza.simplephone.preferences.PredefinedMessages.PredefinedMessage_";

	private ActivityController<PredefinedMessageSelectionActivity> list;
	private SharedPreferences stored;

	@Before
	public void setUp() throws Exception {
		install();
		// Preferences file that holds the messages the list shows.
		stored = app().getSharedPreferences("me.fenvoza.simplephone.preferences.PredefinedMessages", 0);
		list = open(PredefinedMessageSelectionActivity.class, null);
	}

	/** Clicks an entry of the list and opens the editor it starts. */
	private EnterPredefinedMessage edit(String button) {
		click(list.get(), button);
		return follow(next(list.get()), EnterPredefinedMessage.class).get();
	}

	/**
	 * Types the text, saves it with footer_btn_1, checks that the editor closed and resumes the
	 * list so that it reloads from storage.
	 */
	private void save(EnterPredefinedMessage e, String text) {
		((EditText) view(e, "single_line_text_area")).setText(text);
		click(e, "footer_btn_1");
		assertTrue(e.isFinishing());
		list.pause().resume();
	}

	@Test
	public void listsTheDefaultsThenAddsAndEditsUpperCased() {
		assertEquals("Call me, please.", text(list.get(), "layout_four_button_0"));
		assertEquals("Please pick me up.", text(list.get(), "layout_four_button_3"));
		click(list.get(), "footer_btn_0");
		// After the four defaults, the next page starts with the add-new slot.
		assertEquals(app().getString(R.string.add_new), text(list.get(), "layout_four_button_0"));

		EnterPredefinedMessage add = edit("layout_four_button_0");
		// A new message cannot be deleted, so the editor hides footer_btn_2.
		assertNotEquals(View.VISIBLE, view(add, "footer_btn_2").getVisibility());
		save(add, "See you soon");
		assertEquals(app().getString(R.string.predefined_messages_message_added), toast());
		// The text is stored upper-cased at the next free index, 4.
		assertEquals("SEE YOU SOON", stored.getString(KEY + 4, null));
		assertEquals("SEE YOU SOON", text(list.get(), "layout_four_button_0"));

		// footer_btn_0 goes back to the first page, where slot 1 holds the second default.
		click(list.get(), "footer_btn_0");
		EnterPredefinedMessage change = edit("layout_four_button_1");
		assertEquals("I am fine.", text(change, "single_line_text_area"));
		save(change, "Fine, thanks");
		assertEquals("FINE, THANKS", stored.getString(KEY + 1, null));
		// Editing index 1 leaves its neighbours as they were.
		assertEquals("I am at home.", stored.getString(KEY + 2, null));
	}

	@Test
	public void withTheAppsKeyboardTheSystemOneStaysHidden() {
		setting(app().getString(R.string.preference_key_settings_show_keyboard), false);
		EnterPredefinedMessage e = edit("layout_four_button_0");
		// With the app's own keyboard in use, the editor's window keeps the system keyboard always
		// hidden; only the state bits of softInputMode are compared.
		assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN,
				e.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);
	}

	@Test
	public void deleteKeepsTheListContiguousAndTheDefaultsStayAway() {
		EnterPredefinedMessage e = edit("layout_four_button_0");
		// Deleting index 0 moves each later message down one index, so the stored keys stay
		// contiguous and KEY + 3 is gone.
		click(e, "footer_btn_2");
		assertEquals(app().getString(R.string.predefined_messages_message_deleted), toast());
		assertEquals("I am fine.", stored.getString(KEY + 0, null));
		assertEquals("Please pick me up.", stored.getString(KEY + 2, null));
		assertFalse(stored.contains(KEY + 3));

		// A fresh list must not fill in the defaults again; three messages are left, so the
		// add-new slot is the fourth button.
		PredefinedMessageSelectionActivity again = open(PredefinedMessageSelectionActivity.class, null).get();
		assertEquals("I am fine.", text(again, "layout_four_button_0"));
		assertEquals(app().getString(R.string.add_new), text(again, "layout_four_button_3"));
	}
}
