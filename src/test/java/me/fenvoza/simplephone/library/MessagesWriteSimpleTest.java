/*
 * Robolectric tests for the simple composer in simple mode. The user picks a carer through
 * AdvancedCarerViewActivity and pages through the predefined messages two at a time. Sending goes
 * through the shadow SMS manager, whose sent and delivery PendingIntents are then fired so that
 * the home screen shows the outcome. The static views the composers keep must be released when
 * they are destroyed.
 */
package me.fenvoza.simplephone.library;

import static me.fenvoza.simplephone.library.TextHost.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import me.fenvoza.simplephone.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.util.ReflectionHelpers;

import me.fenvoza.simplephone.Launcher;

/** Job 1: the simple composer, opened from the home screen's text button. */
@RunWith(RobolectricTestRunner.class)
public class MessagesWriteSimpleTest {

	/**
	 * Launcher kept for the whole test, because its info line shows the SMS status after sending.
	 */
	private Launcher home;

	@Before
	public void setUp() throws Exception {
		install();
		carerBeforeFirstStart("Ann", "5550101");
		// Advanced mode off makes the home text button open MessagesWriteSimple rather than the
		// advanced composer.
		setting(app().getString(R.string.preference_key_settings_advanced_mode), false);
		home = open(Launcher.class, null).get();
	}

	@Test
	public void sendsThePickedPredefinedMessageAndHomeShowsSentAndDelivered() throws Exception {
		click(home, "layout_launcher_button_1");
		ActivityController<MessagesWriteSimple> writer = follow(next(home), MessagesWriteSimple.class);
		MessagesWriteSimple w = writer.get();
		assertEquals("Call me, please.", text(w, "btn_msg1"));

		click(w, "btn_recipient");
		Intent pick = next(w);
		// The picker is started with IsFromPhoneBtn set to false, which tells it that it picks a
		// message recipient and not a call.
		assertFalse(pick.getBooleanExtra("me.fenvoza.simplephone.library.IsFromPhoneBtn", true));
		AdvancedCarerViewActivity picker = follow(pick, AdvancedCarerViewActivity.class).get();
		assertEquals("Ann", text(picker, "layout_four_button_0"));
		click(picker, "layout_four_button_0");
		assertTrue(picker.isFinishing());
		// The recipient button is refreshed on resume, so pause and resume before reading it.
		writer.pause().resume();
		assertEquals("Ann", text(w, "btn_recipient"));

		// btn_next shows the second page, holding the third and fourth defaults, and btn_msg2
		// selects "Please pick me up.".
		click(w, "btn_next");
		assertEquals("I am at home.", text(w, "btn_msg1"));
		click(w, "btn_msg2");
		click(w, "btn_ok");
		TextSmsParams sent = sms().getLastSentTextMessageParams();
		assertEquals("5550101", sent.getDestinationAddress());
		assertEquals("Please pick me up.", sent.getText());
		assertTrue(w.isFinishing());

		// Firing the sent intent with RESULT_OK and then the delivery intent with RESULT_CANCELED
		// must change the home info text to the upper-cased sent text and then the not-delivered
		// text; each step idles so the receivers run.
		sent.getSentIntent().send(app(), Activity.RESULT_OK, null);
		idle(100);
		assertEquals(app().getString(R.string.sms_sent).toUpperCase(), text(home, "layout_launcher_tv_info"));
		sent.getDeliveryIntent().send(app(), Activity.RESULT_CANCELED, null);
		idle(100);
		assertEquals(app().getString(R.string.sms_not_delivered).toUpperCase(), text(home, "layout_launcher_tv_info"));
	}

	@Test
	public void closedComposersAreLetGoAndTheAdvancedOneNeedsNoSimpleOneOpen() {
		// Destroying the simple composer must clear its static recipientButton, so no finished
		// activity's view stays referenced.
		open(MessagesWriteSimple.class, null).pause().stop().destroy();
		assertNull(ReflectionHelpers.getStaticField(MessagesWriteSimple.class, "recipientButton"));
		// as in a process where the simple composer has not been opened
		ReflectionHelpers.setStaticField(MessagesWriteSimple.class, "messagePrefs", null);
		ActivityController<MessageWriteAdvanced> w = open(MessageWriteAdvanced.class, null);
		click(w.get(), "et_recipient");
		click(follow(next(w.get()), AdvancedCarerViewActivity.class).get(), "layout_four_button_0");
		w.pause().resume();
		assertEquals("ANN", text(w.get(), "et_recipient"));
		w.pause().stop().destroy();
		assertNull(ReflectionHelpers.getStaticField(MessageWriteAdvanced.class, "recipientView"));
	}

	@Test
	public void pagingWrapsAndNothingIsSentWithoutARecipient() {
		MessagesWriteSimple w = open(MessagesWriteSimple.class, null).get();
		// There are two pages of two messages each, so two presses of next wrap back to the first
		// page.
		click(w, "btn_next");
		click(w, "btn_next");
		assertEquals("Call me, please.", text(w, "btn_msg1"));
		click(w, "btn_msg1");
		// No recipient has been picked: the send is refused with a toast and the composer stays
		// open.
		click(w, "btn_ok");
		assertNull(sms().getLastSentTextMessageParams());
		assertEquals(app().getString(R.string.you_didnt_select_all_data), toast());
		assertFalse(w.isFinishing());
	}
}
