/*
 * Exercises the contact list, the contact editor, the one-line editor and the EnterContactData
 * entry screen under Robolectric, over the store that PhoneStore.updateContactsDatabase prepares
 * before each test. Shared static helpers store rows directly, read view texts and toasts, and
 * type on the app's own keyboard; CarerStatusTest also calls store and enterCarer. Screens are
 * joined by hand: a tapped field's started-for-result intent is read from the shadow. Its answer
 * goes back through receiveResult, either from a real EnterContactData run (typeInto) or from a
 * made-up result code and extras (answer).
 */
package me.fenvoza.simplephone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import me.fenvoza.library.core.Contact;
import me.fenvoza.simplephone.HostProviders;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.PhoneStore;

/** The contact list, the contact editor and the one-line entry screen, over the app's own contact store. */
@RunWith(RobolectricTestRunner.class)
public class ContactSelectionTest {

	/**
	 * Extra that names the contact an editor opens: a stored id, or -1 for a new entry. The list
	 * also sends -1 for its add button.
	 */
	static final String INDEX = "carerListActivity_index";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		HostProviders.install();
		PhoneStore.updateContactsDatabase(app);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.preference_key_settings_show_keyboard), false).commit();
	}

	/**
	 * Saves a new row (id -1), then learns its store id by finding it again by number, so each row
	 * a test stores needs its own number.
	 */
	public static int store(Context c, String name, String number, boolean carer) {
		PhoneStore.saveContact(c, new Contact(-1, 0, name, number, carer, false, "", ""));
		return PhoneStore.findContact(c, number).getID();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.simple_phone_toast_text)).getText().toString();
	}

	/**
	 * The four list buttons that make up one page.
	 */
	public static final int[] BUTTONS = { R.id.layout_four_button_0, R.id.layout_four_button_1, R.id.layout_four_button_2, R.id.layout_four_button_3 };

	/**
	 * Returns the labels in button order; unused buttons read "", as the asserts show.
	 */
	private static List<String> page(Activity a) {
		List<String> l = new ArrayList<>();
		for (int id : BUTTONS) l.add(text(a, id));
		return l;
	}

	/** Job 1: carers first, then contacts by name, four a page; a tap opens the editor on that entry or a new one. */
	@Test
	public void listsCarersThenContactsFourPerPageAndOpensTheEditor() {
		// ZED is a carer and sorts ahead of the names. DAN, ANN, CAT and BOB get numbers 5550002
		// to 5550005, so DAN holds 5550002.
		store(app, "ZED", "5550001", true);
		String[] names = { "DAN", "ANN", "CAT", "BOB" };
		for (int i = 0; i < 4; i++) store(app, names[i], "555000" + (i + 2), false);
		ContactSelectionActivity list = Robolectric.buildActivity(ContactSelectionActivity.class).setup().get();

		assertEquals(List.of("ZED", "ANN", "BOB", "CAT"), page(list));
		list.findViewById(R.id.footer_btn_0).performClick();
		// Page two holds the fifth entry, then the add button, then empty slots.
		assertEquals(List.of("DAN", app.getString(R.string.add_new), "", ""), page(list));

		list.findViewById(BUTTONS[0]).performClick();
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(DefineContactActivity.class.getName(), edit.getComponent().getClassName());
		// DAN's editor opens on DAN's own store id.
		assertEquals(PhoneStore.findContact(app, "5550002").getID(), edit.getIntExtra(INDEX, 0));
		list.findViewById(BUTTONS[1]).performClick();
		assertEquals(-1, shadowOf(list).getNextStartedActivity().getIntExtra(INDEX, 0));
	}

	/** Job 1: from nine entries the header offers search (through EnterContactData, once) and add. */
	@Test
	public void searchFiltersTheNextRefreshOnlyAndAddOpensANewContact() {
		// Nine rows, C0 to C8, except that i = 4 is named ANNA; the numbers run from 555000 to
		// 555008.
		for (int i = 0; i < 9; i++) store(app, (i == 4 ? "ANNA" : "C" + i), "55500" + i, false);
		ActivityController<ContactSelectionActivity> c = Robolectric.buildActivity(ContactSelectionActivity.class).setup();
		ContactSelectionActivity list = c.get();

		list.findViewById(R.id.header_button_1).performClick();
		ShadowActivity.IntentForResult search = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(EnterContactData.class.getName(), search.intent.getComponent().getClassName());
		assertEquals(app.getString(R.string.name), search.intent.getStringExtra("com.simplephone.outofarea.typeoftext"));
		assertEquals(app.getString(R.string.search), search.intent.getStringExtra("com.simplephone.outofarea.confirmtext"));
		// The list is paused first, as it would be while the entry screen covers it, then resumed,
		// so the result acts on the next refresh. Result code 6 carries a name, as in enterCarer.
		c.pause();
		shadowOf(list).receiveResult(search.intent, 6, new Intent().putExtra("NAME", "ANN"));
		c.resume();
		// "ANN" matches only ANNA, and the add button follows the one match.
		assertEquals(List.of("ANNA", app.getString(R.string.add_new), "", ""), page(list));
		c.pause().resume();
		// The filter is gone on the next refresh. Sorted, the page reads ANNA, C0, C1, C2, so
		// button 1 is C0.
		assertEquals("C0", text(list, BUTTONS[1]));

		list.findViewById(R.id.header_button_2).performClick();
		assertEquals(-1, shadowOf(list).getNextStartedActivity().getIntExtra(INDEX, 0));
	}

	/** Jobs 2 and 3: a new carer's name and number typed on EnterContactData come back by result code, then saved. */
	@Test
	public void createsACarerFromTypedFields() {
		DefineContactActivity edit = Robolectric.buildActivity(DefineContactActivity.class, new Intent().putExtra(INDEX, -1)).setup().get();
		// footer_btn_2 is the delete button, and it is off for an entry not yet stored.
		assertFalse(edit.findViewById(R.id.footer_btn_2).isEnabled());

		typeInto(edit, R.id.wc_et_name, "ann lee");
		typeInto(edit, R.id.wc_et_number, "5550123");
		edit.findViewById(R.id.check_isCarer).performClick();
		// With carer ticked, footer_btn_1 saves; the typed lower-case name comes back upper-cased,
		// as asserted below.
		edit.findViewById(R.id.footer_btn_1).performClick();

		Contact saved = PhoneStore.findContact(app, "5550123");
		assertEquals("ANN LEE", saved.getName());
		assertTrue(saved.isCarer());
		assertEquals(app.getString(R.string.carer_added), toast());
		assertTrue(edit.isFinishing());
	}

	/** Taps a field, runs the EnterContactData screen it starts on the app's keyboard, and hands its result back. */
	private void typeInto(DefineContactActivity edit, int field, String value) {
		edit.findViewById(field).performClick();
		ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
		// Each field is requested with code 1991. The entry screen's result code (7 for a number,
		// 6 and 8 for name and username in enterCarer) tells which value comes back.
		assertEquals(1991, started.requestCode);
		EnterContactData entry = Robolectric.buildActivity(EnterContactData.class, started.intent).setup().get();
		for (char ch : value.toCharArray()) clickKey(entry, ch);
		entry.findViewById(R.id.footer_btn_2).performClick();
		assertTrue(entry.isFinishing());
		// Hands back the entry screen's own result code and intent, so the editor gets exactly
		// what the keyboard produced.
		shadowOf(edit).receiveResult(started.intent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
	}

	/** A carer as the user enters one in Menu → Contacts: a new entry, its fields answered, ticked as carer, saved. */
	static void enterCarer(String name, String number, String rabbitName) {
		DefineContactActivity edit = Robolectric.buildActivity(DefineContactActivity.class, new Intent().putExtra(INDEX, -1)).setup().get();
		// Result codes 6, 7 and 8 carry NAME, NUMBER and USERNAME. The username is the Rabbit id
		// by which CarerStatusTest commands name the carer.
		answer(edit, R.id.wc_et_name, 6, new Intent().putExtra("NAME", name));
		answer(edit, R.id.wc_et_number, 7, new Intent().putExtra("NUMBER", number));
		answer(edit, R.id.editTextRabbitName, 8, new Intent().putExtra("USERNAME", rabbitName));
		edit.findViewById(R.id.check_isCarer).performClick();
		edit.findViewById(R.id.footer_btn_1).performClick();
	}

	/** Taps a field and answers the EnterContactData screen it starts with the given result. */
	private static void answer(DefineContactActivity edit, int field, int code, Intent data) {
		edit.findViewById(field).performClick();
		// No entry screen is built; the started intent only addresses the result.
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, code, data);
	}

	/** Clicks the key of the app's keyboard that shows the character, paging the keyboard as a user would. */
	static void clickKey(Activity a, char ch) {
		// Tries up to eight pages. Each pass scans the 3 × 5 key grid and pages the keyboard once
		// if the character is not shown.
		for (int turn = 0; turn < 8; turn++) {
			for (int y = 0; y < 3; y++) {
				for (int x = 0; x < 5; x++) {
					// Keys are found by resource name. A name with no id gives 0 and a null view,
					// which the next check skips.
					int id = a.getResources().getIdentifier("btn_sms_keyboard_" + y + "_" + x, "id", a.getPackageName());
					android.view.View v = a.findViewById(id);
					// Key 2_2 counts as space. Other keys in row 2 are never matched by label,
					// because this helper uses that row for paging and space.
					boolean space = ch == ' ' && y == 2 && x == 2;
					// Labels match without regard to case, so 'a' clicks a key labelled "A"; keys
					// not shown on the current page are skipped.
					if (v != null && v.isShown() && (space || v instanceof TextView && !(y == 2) && text(a, id).equalsIgnoreCase(String.valueOf(ch)))) {
						v.performClick();
						return;
					}
				}
			}
			// Pages with key 2_1 when looking for a digit and with 2_0 otherwise.
			a.findViewById(Character.isDigit(ch) ? R.id.btn_sms_keyboard_2_1 : R.id.btn_sms_keyboard_2_0).performClick();
		}
		// Reached when eight pages never showed the character.
		throw new AssertionError("no key " + ch);
	}

	/** Job 2: an entry opens with its values; an edited number replaces the same row. */
	@Test
	public void editsAStoredContactInPlace() {
		int id = store(app, "BOB", "5550001", false);
		DefineContactActivity edit = Robolectric.buildActivity(DefineContactActivity.class, new Intent().putExtra(INDEX, id)).setup().get();
		assertEquals("BOB", text(edit, R.id.wc_et_name));

		// Only the number changes; result code 7 carries it.
		answer(edit, R.id.wc_et_number, 7, new Intent().putExtra("NUMBER", "5550002"));
		edit.findViewById(R.id.footer_btn_1).performClick();

		// One row remains, with the same id and the new number, so the edit replaced the row
		// rather than adding one; the toast is the contact_added text.
		assertEquals(1, PhoneStore.countContacts(app, true, true));
		assertEquals("5550002", PhoneStore.getContactById(app, id).getNumber());
		assertEquals(app.getString(R.string.contact_added), toast());
	}

	/** Job 2 with the mend: delete removes the row, confirms and closes (PhoneStore.deleteContact returned false). */
	@Test
	public void deleteRemovesTheRowConfirmsAndCloses() {
		int id = store(app, "BOB", "5550001", false);
		DefineContactActivity edit = Robolectric.buildActivity(DefineContactActivity.class, new Intent().putExtra(INDEX, id)).setup().get();
		edit.findViewById(R.id.footer_btn_2).performClick();

		assertNull(PhoneStore.getContactById(app, id));
		assertEquals(app.getString(R.string.contact_deleted), toast());
		assertTrue(edit.isFinishing());
	}

	/** Job 2: the header button picks a person from the phone book; name (upper-cased) and number fill the fields. */
	@Test
	public void picksNameAndNumberFromThePhoneBook() {
		ContentValues row = new ContentValues();
		// A phone-book Data row with contact_id 7, a display name, and its number in data1; the
		// picked URI below ends in that 7.
		row.put("_id", 7);
		row.put("contact_id", 7);
		row.put("display_name", "Eve Day");
		row.put("data1", "5550777");
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
		DefineContactActivity edit = Robolectric.buildActivity(DefineContactActivity.class, new Intent().putExtra(INDEX, -1)).setup().get();

		edit.findViewById(R.id.header_button_1).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));

		assertEquals("EVE DAY", text(edit, R.id.wc_et_name));
		assertEquals("5550777", text(edit, R.id.wc_et_number));
	}

	/** Job 2 with the mend, and the one-field editor alike: a picked person's own number, though another has the same name. */
	@Test
	public void picksOnlyThePickedPersonsNumbers() {
		// Two people share the name "Eve Day": ids 7 and 8, with numbers 5550777 and 5550778.
		for (int id = 7; id <= 8; id++) {
			ContentValues row = new ContentValues();
			row.put("_id", id);
			row.put("contact_id", id);
			row.put("display_name", "Eve Day");
			row.put("data1", "555077" + id);
			app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
		}
		// The pick names person 8, so only 5550778 may come back, in both editors.
		Intent picked = new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "8"));
		DefineContactActivity edit = Robolectric.buildActivity(DefineContactActivity.class, new Intent().putExtra(INDEX, -1)).setup().get();
		edit.findViewById(R.id.header_button_1).performClick();
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
		assertEquals("EVE DAY", text(edit, R.id.wc_et_name));
		assertEquals("5550778", text(edit, R.id.wc_et_number));

		DefineCarerContact one = Robolectric.buildActivity(DefineCarerContact.class, new Intent().putExtra(INDEX, -1)).setup().get();
		// In the one-field editor, key 2_3 starts the phone-book pick. footer_btn_0 then moves on
		// to the number field, which shows the picked number.
		one.findViewById(R.id.btn_sms_keyboard_2_3).performClick();
		shadowOf(one).receiveResult(shadowOf(one).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
		one.findViewById(R.id.footer_btn_0).performClick();
		assertEquals("5550778", text(one, R.id.single_line_text_area));
	}

	/** Job 1 with the mend: back on a list that shrank below the page it showed, the first page shows. */
	@Test
	public void aListThatShrankBelowTheShownPageOpensAtTheFirstPage() {
		// Five rows, C0 to C4, make two pages; footer_btn_0 turns to page two.
		for (int i = 0; i < 5; i++) store(app, "C" + i, "55500" + i, false);
		ActivityController<ContactSelectionActivity> c = Robolectric.buildActivity(ContactSelectionActivity.class).setup();
		c.get().findViewById(R.id.footer_btn_0).performClick();
		assertEquals(List.of("C4", app.getString(R.string.add_new), "", ""), page(c.get()));
		c.pause();
		// Deleting C2 to C4 while paused leaves three entries, too few to reach page two. Resuming
		// must fall back to page one: C0, C1, the add button, then a blank.
		for (int i = 2; i < 5; i++) PhoneStore.deleteContact(app, PhoneStore.findContact(app, "55500" + i));
		c.resume();
		assertEquals(List.of("C0", "C1", app.getString(R.string.add_new), ""), page(c.get()));
	}

	/** Job 2 rules: a fifth carer is refused, and nothing without a number is saved. */
	@Test
	public void refusesAFifthCarerAndAnEntryWithoutNumber() {
		// Four carers are already stored, so tapping btn_isCarer on a new entry toasts
		// enough_carers.
		for (int i = 0; i < 4; i++) store(app, "C" + i, "55500" + i, true);
		DefineContactActivity edit = Robolectric.buildActivity(DefineContactActivity.class, new Intent().putExtra(INDEX, -1)).setup().get();
		edit.findViewById(R.id.btn_isCarer).performClick();
		assertEquals(app.getString(R.string.enough_carers), toast());

		// A name alone is refused on save: the warning toast shows, the editor stays open, and the
		// store still reports only the four carers.
		answer(edit, R.id.wc_et_name, 6, new Intent().putExtra("NAME", "ANN"));
		edit.findViewById(R.id.footer_btn_1).performClick();
		assertEquals(app.getString(R.string.contact_warning), toast());
		assertFalse(edit.isFinishing());
		assertEquals(4, PhoneStore.countContacts(app, true, true));
	}

	/** Job 3: a phone number comes back under 7 / NUMBER; a type the screen does not know is cancelled. */
	@Test
	public void entryReturnsEachTypeItsResultCode() {
		// Prefilled with "55"; typing '7' and confirming gives "557" under result code 7 and extra
		// NUMBER.
		EnterContactData entry = Robolectric.buildActivity(EnterContactData.class, new Intent()
				.putExtra("com.simplephone.outofarea.typeoftext", app.getString(R.string.phone_num)).putExtra("com.simplephone.outofarea.text", "55")).setup().get();
		clickKey(entry, '7');
		entry.findViewById(R.id.footer_btn_2).performClick();
		assertEquals(7, shadowOf(entry).getResultCode());
		assertEquals("557", shadowOf(entry).getResultIntent().getStringExtra("NUMBER"));

		// "other" is not a type the screen knows, so confirming cancels and closes.
		entry = Robolectric.buildActivity(EnterContactData.class, new Intent()
				.putExtra("com.simplephone.outofarea.typeoftext", "other").putExtra("com.simplephone.outofarea.text", "")).setup().get();
		entry.findViewById(R.id.footer_btn_2).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(entry).getResultCode());
		assertTrue(entry.isFinishing());
	}

	/** The one-field editor (nothing in the tree starts it): name, then number on the app's keyboard, saved; delete closes (mend). */
	@Test
	public void oneFieldEditorSavesAndDeletes() {
		DefineCarerContact edit = Robolectric.buildActivity(DefineCarerContact.class, new Intent().putExtra(INDEX, -1)).setup().get();
		// Types "a", uses footer_btn_0 to reach the number field, types '5', then saves with
		// footer_btn_1. The row is found by number "5" and keeps the lower-case name.
		clickKey(edit, 'a');
		edit.findViewById(R.id.footer_btn_0).performClick();
		clickKey(edit, '5');
		edit.findViewById(R.id.footer_btn_1).performClick();
		Contact saved = PhoneStore.findContact(app, "5");
		assertEquals("a", saved.getName());
		assertTrue(edit.isFinishing());

		// Reopened on the saved id, footer_btn_2 deletes the row and closes the editor.
		edit = Robolectric.buildActivity(DefineCarerContact.class, new Intent().putExtra(INDEX, saved.getID())).setup().get();
		edit.findViewById(R.id.footer_btn_2).performClick();
		assertEquals(0, PhoneStore.countContacts(app, true, true));
		assertEquals(app.getString(R.string.contact_deleted), toast());
		assertTrue(edit.isFinishing());
	}

	/** The one-field editor from the carer sub menu (mends): carer titles, number mode kept over a rotation, saved as a carer. */
	@Test
	public void oneFieldEditorFromTheCarerMenuKeepsItsModeAndSavesACarer() {
		// The extra marks the editor as opened from the carer menu. Its titles read carer_name,
		// then carer_num, and saving stores a carer.
		ActivityController<DefineCarerContact> c = Robolectric.buildActivity(DefineCarerContact.class, new Intent().putExtra(INDEX, -1)
				.putExtra("me.fenvoza.simplephone.library.ACTION_SELECT_CARERS", true)).setup();
		assertEquals(app.getString(R.string.carer_name), text(c.get(), R.id.single_line_text_title));
		clickKey(c.get(), 'a');
		c.get().findViewById(R.id.footer_btn_0).performClick();
		clickKey(c.get(), '5');
		// recreate() rebuilds the activity as a rotation would. The number title afterwards shows
		// the number mode survived.
		c.recreate();
		assertEquals(app.getString(R.string.carer_num), text(c.get(), R.id.single_line_text_title));
		c.get().findViewById(R.id.footer_btn_1).performClick();

		Contact saved = PhoneStore.findContact(app, "5");
		assertEquals("a", saved.getName());
		assertTrue(saved.isCarer());
		assertEquals(app.getString(R.string.carer_added), toast());
	}
}
