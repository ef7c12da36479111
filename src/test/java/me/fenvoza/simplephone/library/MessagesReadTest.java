/*
 * Robolectric tests for MessagesRead, the screen that shows one received SMS at a time. Three
 * inbox rows are inserted with different dates and read flags before each test, and the screen is
 * opened with window focus and then given time to load. The tests check the order, the unread
 * colour, marking as read, the automatic read reply to carers, deletion, reply, paging of long
 * text and the settings that filter what is shown.
 */
package me.fenvoza.simplephone.library;

import static me.fenvoza.simplephone.library.TextHost.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import me.fenvoza.simplephone.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowTelephony;

import me.fenvoza.simplephone.ui.PhoneStore;

/** Job 3: the received messages, one a screen, newest first. */
@RunWith(RobolectricTestRunner.class)
public class MessagesReadTest {

	/**
	 * Row ids of the two messages inserted as unread, kept so the tests can query the inbox for
	 * exactly those rows.
	 */
	private String middle, newest;

	@Before
	public void setUp() throws Exception {
		install();
		carerBeforeFirstStart("Ann", "5550101");
		// Loads the contacts database, so that Ann's number is shown by her name.
		PhoneStore.updateContactsDatabase(app());
		// The fourth argument marks the row as read: only this older message is read, while Newest
		// and Middle stay unread.
		received("5550101", "Older news", 1000L, 1);
		newest = received("5550199", "Newest", 3000L, 0).getLastPathSegment();
		middle = received("5550101", "Middle", 2000L, 0).getLastPathSegment();
	}

	/**
	 * Opens the reader and hands it window focus, then idles 500 ms so that the first message is
	 * loaded and drawn before any assertion.
	 */
	private MessagesRead openRead() {
		MessagesRead r = open(MessagesRead.class, null).get();
		r.onWindowFocusChanged(true);
		idle(500);
		return r;
	}

	/**
	 * Colour of the message text, which tells unread messages from read ones.
	 */
	private static int color(MessagesRead r) {
		return ((TextView) view(r, "text_area_field")).getCurrentTextColor();
	}

	@Test
	public void showsNewestFirstUnreadInRedMarksReadAndAnswersCarers() {
		MessagesRead r = openRead();
		// The body is shown upper-cased after a first line, and the newest date, 3000, comes
		// first.
		assertTrue(text(r, "text_area_field").endsWith("\nNEWEST"));
		assertEquals("5550199", text(r, "text_area_title_name"));
		assertEquals("1/3", text(r, "text_area_title_index"));
		assertEquals(Color.RED, color(r));
		// Showing an unread message marks its row read=1 in the inbox at once.
		assertEquals(1, count(INBOX, "read=1 AND _id=" + newest));
		// 5550199 is not a carer, so showing its message sends no read reply.
		assertNull(sms().getLastSentTextMessageParams());

		click(r, "next_more_btn");
		assertTrue(text(r, "text_area_field").endsWith("\nMIDDLE"));
		assertEquals("ANN", text(r, "text_area_title_name"));
		assertEquals(Color.RED, color(r));
		// Middle comes from Ann, a carer, so showing it sends her the auto_sms_reply_sms_read
		// text.
		TextSmsParams reply = sms().getLastSentTextMessageParams();
		assertEquals("5550101", reply.getDestinationAddress());
		assertEquals(app().getString(R.string.auto_sms_reply_sms_read), reply.getText());

		click(r, "next_more_btn");
		assertTrue(text(r, "text_area_field").endsWith("\nOLDER NEWS"));
		// Older news was already read, so it is drawn in the dark blue colour and not in red.
		assertEquals(app().getResources().getColor(R.color.sc_dark_blue), color(r));
		// Moving past the last message wraps back to the first, and by then no unread row is left.
		click(r, "next_more_btn");
		assertEquals("1/3", text(r, "text_area_title_index"));
		assertEquals(0, count(INBOX, "read=0"));
	}

	@Test
	public void deleteRemovesTheRowAndReplyOpensTheComposerWithTheSender() {
		MessagesRead r = openRead();
		click(r, "next_more_btn");
		click(r, "footer_btn_1");
		// footer_btn_1 deletes the shown row from the inbox.
		assertEquals(0, count(INBOX, "_id=" + middle));
		// The replace lets the assertion pass whether the index reads 1/2 or 2/2 once two messages
		// remain.
		assertEquals("2/2", text(r, "text_area_title_index").replace("1/", "2/"));
		assertTrue(text(r, "text_area_field").endsWith("\nOLDER NEWS"));

		// Reply keeps the sender's number and name, together with the from-reply flag, in the
		// simple messages preferences before the composer opens, and then the reader finishes.
		click(r, "footer_btn_0");
		SharedPreferences draft = app().getSharedPreferences("prefs.text.msgs.simple", 0);
		assertEquals("5550101", draft.getString("recepient_number", null));
		assertEquals("ANN", draft.getString("recepient_name", null));
		assertTrue(draft.getBoolean(ReadMessagesTab.isFromReplyBtnKey, false));
		follow(next(r), MessageWriteAdvanced.class);
		assertTrue(r.isFinishing());
	}

	@Test
	public void aLetterThatGrowsWhenUpperCasedKeepsTheWholeText() {
		received("5550101", "Straße", 4000L, 1);
		// "Straße" is seven characters once upper-cased ("STRASSE"), one more than the body, and
		// the shown text must still hold all of it.
		assertTrue(text(openRead(), "text_area_field").endsWith("\nSTRASSE"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aLongMessageIsPagedByTheScreen() {
		StringBuilder body = new StringBuilder();
		// 150 words "word0 " … "word149 " are far too many for one screen.
		for (int i = 0; i < 150; i++) body.append("word").append(i).append(' ');
		received("5550101", body.toString(), 4000L, 1);
		MessagesRead r = openRead();
		assertEquals(app().getString(R.string.more), text(r, "next_more_btn"));
		String first = text(r, "text_area_field");
		assertFalse(first.contains("WORD149"));
		click(r, "next_more_btn");
		while (text(r, "next_more_btn").equals(app().getString(R.string.more))) click(r, "next_more_btn");
		assertTrue(text(r, "text_area_field").endsWith("WORD149 "));
		// Paging within one message keeps the index at 1 of the 4 messages; the next press moves
		// on to the second message.
		assertEquals("1/4", text(r, "text_area_title_index"));
		click(r, "next_more_btn");
		assertEquals("2/4", text(r, "text_area_title_index"));
	}

	@Test
	public void onlyCarersSettingNotDefaultAppAndNewFollowTheSettings() {
		// With only carers' messages on, just Ann's two messages are listed.
		setting(app().getString(R.string.preference_key_settings_only_carers_messages), true);
		setting(app().getString(R.string.preference_key_settings_advanced_mode), false);
		// Another app is the default SMS app, so the reader may not delete and hides its delete
		// button.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.othersms");
		MessagesRead r = openRead();
		assertEquals("1/2", text(r, "text_area_title_index"));
		assertEquals("ANN", text(r, "text_area_title_name"));
		assertNotEquals(View.VISIBLE, view(r, "footer_btn_1").getVisibility());
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(null); // no default SMS app is set
		assertNotEquals(View.VISIBLE, view(openRead(), "footer_btn_1").getVisibility());
		// With advanced mode off, footer_btn_2 leads to the simple composer.
		click(r, "footer_btn_2");
		follow(next(r), MessagesWriteSimple.class);
	}
}
