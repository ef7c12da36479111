/*
 * Robolectric tests for the advanced composer, reached from the home screen's text button, from a
 * direct start, or from a reply in the message reader. The recipient is picked in
 * AdvancedCarerViewActivity and the text is written in AdvancedSmsSenderActivity, which hands it
 * back when it closes. Sending is checked through the shadow SMS manager. The last test shows that
 * a recipient picked in the advanced composer also reaches an open simple composer.
 */
package me.fenvoza.simplephone.library;

import static me.fenvoza.simplephone.library.TextHost.*;
import static org.junit.Assert.*;

import android.widget.EditText;

import me.fenvoza.simplephone.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.util.ReflectionHelpers;

import me.fenvoza.simplephone.Launcher;
import me.fenvoza.simplephone.ui.SmsKeyboard;

/** Job 2: the advanced composer with its recipient list and the text editor (system keyboard or the app's own). */
@RunWith(RobolectricTestRunner.class)
public class MessageWriteAdvancedTest {

	/**
	 * Home screen opened in setUp, so that each test starts from the launcher as a user would.
	 */
	private Launcher home;

	@Before
	public void setUp() throws Exception {
		// Ann must be entered as a carer before the launcher first starts, so the install step has
		// to come before the launcher opens.
		install();
		carerBeforeFirstStart("Ann", "5550101");
		home = open(Launcher.class, null).get();
	}

	/**
	 * Clicks the given field, follows the carer picker it starts and taps the picker's first slot,
	 * which holds Ann because she is the only carer.
	 */
	private void pickAnn(android.app.Activity composer, String field) {
		click(composer, field);
		click(follow(next(composer), AdvancedCarerViewActivity.class).get(), "layout_four_button_0");
	}

	@Test
	public void sendsTheTypedTextToTheContactPicked() {
		click(home, "layout_launcher_button_1");
		MessageWriteAdvanced w = follow(next(home), MessageWriteAdvanced.class).get();
		pickAnn(w, "et_recipient");
		// The picked name is shown upper-cased in the composer, while the simple composer's button
		// keeps "Ann".
		assertEquals("ANN", text(w, "et_recipient"));

		click(w, "et_message");
		AdvancedSmsSenderActivity editor = follow(next(w), AdvancedSmsSenderActivity.class).get();
		((EditText) view(editor, "et_sms_input_text")).setText("On my way");
		// footer_btn_2 accepts the edited text: the editor must finish and copy its text into the
		// composer's et_message.
		click(editor, "footer_btn_2");
		assertTrue(editor.isFinishing());
		assertEquals("On my way", text(w, "et_message"));

		// footer_btn_0 sends the message to the number behind the picked name, 5550101, and then
		// closes the composer.
		click(w, "footer_btn_0");
		TextSmsParams sent = sms().getLastSentTextMessageParams();
		assertEquals("5550101", sent.getDestinationAddress());
		assertEquals("On my way", sent.getText());
		assertTrue(w.isFinishing());
	}

	@Test
	public void theAppsKeyboardAppendsPredefinedMessagesAndKeys() {
		// Turning off the system-keyboard setting makes the editor show the app's own SmsKeyboard.
		setting(app().getString(R.string.preference_key_settings_show_keyboard), false);
		MessageWriteAdvanced w = open(MessageWriteAdvanced.class, null).get();
		click(w, "et_message");
		AdvancedSmsSenderActivity editor = follow(next(w), AdvancedSmsSenderActivity.class).get();
		click(editor, "btn_sms_predef_message_next");
		click(editor, "btn_sms_predef_message");
		click(editor, "btn_sms_keyboard_2_2");
		// The label of key 0_0 is read from the screen, so the test does not depend on the
		// keyboard layout.
		String key = text(editor, "btn_sms_keyboard_0_0");
		click(editor, "btn_sms_keyboard_0_0");
		assertEquals("I am fine. " + key, text(editor, "et_sms_input_text"));
		// Key 2_3 closes the editor: the text must reach the composer and also be kept in the
		// simple messages preferences under text_message_advanced.
		click(editor, "btn_sms_keyboard_2_3");
		assertEquals("I am fine. " + key, text(w, "et_message"));
		assertEquals("I am fine. " + key, app().getSharedPreferences("prefs.text.msgs.simple", 0).getString("text_message_advanced", null));
	}

	@Test
	public void theKeyDeletesAgainOnceItsBackLookIsTurnedOff() {
		setting(app().getString(R.string.preference_key_settings_show_keyboard), false);
		MessageWriteAdvanced w = open(MessageWriteAdvanced.class, null).get();
		click(w, "et_message");
		AdvancedSmsSenderActivity editor = follow(next(w), AdvancedSmsSenderActivity.class).get();
		((SmsKeyboard) ReflectionHelpers.getField(editor, "keypad")).setDeleteEnabled(false);
		click(editor, "btn_sms_keyboard_0_0");
		// Key 2_4 still has to delete the one typed character and must not close the editor.
		click(editor, "btn_sms_keyboard_2_4");
		assertEquals("", text(editor, "et_sms_input_text"));
		assertFalse(editor.isFinishing());
	}

	@Test
	public void inSimpleModeAReplyRecipientAlsoReachesTheSimpleComposer() {
		// In simple mode the text button opens MessagesWriteSimple, and its footer_btn_2 leads to
		// the reader.
		setting(app().getString(R.string.preference_key_settings_advanced_mode), false);
		received("5550199", "Are you home?", 1000L, 1);
		click(home, "layout_launcher_button_1");
		MessagesWriteSimple simple = follow(next(home), MessagesWriteSimple.class).get();
		click(simple, "footer_btn_2");
		MessagesRead read = follow(next(simple), MessagesRead.class).get();
		// The reader loads its messages once it gains window focus, so the test hands it focus and
		// lets the looper run.
		read.onWindowFocusChanged(true);
		idle(500);
		// Reply opens the advanced composer with the sender's number already filled in as the
		// recipient.
		click(read, "footer_btn_0");
		ActivityController<MessageWriteAdvanced> w = follow(next(read), MessageWriteAdvanced.class);
		assertEquals("5550199", text(w.get(), "et_recipient"));
		pickAnn(w.get(), "et_recipient");
		// Picking Ann in the advanced composer also sets the recipient button of the simple
		// composer that is still open.
		assertEquals("Ann", text(simple, "btn_recipient"));
		// A pause and resume refreshes the composer's own field from the stored choice.
		w.pause().resume();
		assertEquals("ANN", text(w.get(), "et_recipient"));
	}
}
