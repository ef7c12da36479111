/*
 * Exercises the two-tab text message screen under Robolectric. It checks that a reply from the
 * received tab fills the write tab and sends, that a number dialled in the dialer becomes the
 * recipient, that the chosen tab survives a restart and a rotation, and that an arriving text
 * marks the title. Three shadows carry this: two empty ones let the platform's TabHost and TabSpec
 * code run, and EmbeddedActivities builds, parents and later destroys each tab's activity. Every
 * test shares the host setup and the carer Ann (5550101).
 */
package me.fenvoza.simplephone.library;

import static me.fenvoza.simplephone.library.TextHost.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Configuration;
import android.provider.Telephony;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import me.fenvoza.simplephone.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

import me.fenvoza.simplephone.ui.PhoneStore;

/**
 * Job 4: the tab screen (write / received), started through its manifest entry. Android's own TabHost runs, in place
 * of Robolectric's stand-in that shows no tab's activity; the host's part Robolectric lacks, running an embedded
 * activity (ActivityThread.startActivityNow), starts each tab's activity with the tab screen as its parent and ends
 * it when the manager is destroyed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TextMessagesTabsTest.PlatformTabHost.class, TextMessagesTabsTest.PlatformTabSpec.class,
		TextMessagesTabsTest.EmbeddedActivities.class })
public class TextMessagesTabsTest {

	// With no @Implementation methods, TabHost's own platform code runs, while ShadowViewGroup
	// keeps ViewGroup handling.
	@Implements(TabHost.class)
	public static class PlatformTabHost extends ShadowViewGroup {
	}

	// Empty for the same reason, so TabSpec's real indicator and content code runs.
	@Implements(TabHost.TabSpec.class)
	public static class PlatformTabSpec {
	}

	// Only startActivity and dispatchDestroy are replaced; the rest of LocalActivityManager stays
	// real.
	@Implements(LocalActivityManager.class)
	public static class EmbeddedActivities {
		@RealObject
		private LocalActivityManager real;
		/**
		 * Controllers of the tab activities started since the last destroy, in start order, so
		 * each one can be ended.
		 */
		private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

		@Implementation
		@SuppressWarnings("unchecked")
		protected Window startActivity(String id, Intent intent) throws Exception {
			// The activity class comes from the intent's explicit component, so an intent without
			// a component fails here.
			ActivityController<? extends Activity> c = Robolectric.buildActivity(
					(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
			// The parent is set before create, so the tab activity already sees the tab screen as
			// its parent during onCreate.
			Shadows.shadowOf(c.get()).setParent((Activity) ReflectionHelpers.getField(real, "mParent"));
			started.add(c);
			// Drives the activity up to resumed and returns its window, as the platform's
			// startActivityNow path would.
			return c.create().start().postCreate(null).resume().get().getWindow();
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			// Ends each tab activity in the real order: pause, then stop, then destroy. Clearing
			// the list keeps a later dispatch from destroying them twice.
			for (ActivityController<? extends Activity> c : started) c.pause().stop().destroy();
			started.clear();
		}
	}

	@Before
	public void setUp() throws Exception {
		install();
		carerBeforeFirstStart("Ann", "5550101");
		// Imports the stored carer into the contact database, as the home screen would on its
		// first start, so 5550101 is shown as ANN.
		PhoneStore.updateContactsDatabase(app());
	}

	private static TextMessagesTabs tabs(boolean received) {
		Intent i = new Intent(app(), TextMessagesTabs.class);
		// The "sms" status extra opens the screen on the received tab, index 1.
		if (received) i.putExtra(ReadMessagesTab.statusKey, "sms");
		return open(TextMessagesTabs.class, i).get();
	}

	/** A view of the tab shown now. */
	private static <V extends View> V in(TextMessagesTabs t, String id) {
		// Searches only the current tab's content, not the whole window.
		return t.getTabHost().getCurrentView().findViewById(id(id));
	}

	private static void tap(TextMessagesTabs t, String id) {
		in(t, id).performClick();
		idle(100);
	}

	private static String title(TextMessagesTabs t) {
		return text(t, "header_textview");
	}

	@Test
	public void replyOnTheReceivedTabFillsTheWriteTabWhichSends() {
		// read = 0 makes the message unread, which is what puts the "*" on the title.
		received("5550101", "Call me", 1000L, 0);
		TextMessagesTabs t = tabs(true);
		assertEquals(1, t.getTabHost().getCurrentTab());
		assertTrue(title(t).endsWith("*"));
		assertTrue(((TextView) in(t, "text_area_field")).getText().toString().endsWith("\nCALL ME"));

		tap(t, "footer_btn_0");
		assertEquals(0, t.getTabHost().getCurrentTab());
		assertEquals("ANN", ((EditText) in(t, "et_recipient")).getText().toString());
		tap(t, "et_message");
		// Tapping the message field starts the editor, and follow fails unless that is the next
		// activity started.
		AdvancedSmsSenderActivity editor = follow(next(t), AdvancedSmsSenderActivity.class).get();
		((EditText) view(editor, "et_sms_input_text")).setText("Soon");
		click(editor, "footer_btn_2");
		// The send is asserted only after the editor's button and then the write tab's
		// footer_btn_2 have both been pressed.
		tap(t, "footer_btn_2");
		TextSmsParams sent = sms().getLastSentTextMessageParams();
		assertEquals("5550101", sent.getDestinationAddress());
		assertEquals("Soon", sent.getText());
	}

	@Test
	public void inSimpleModeReplyFillsTheSimpleWriteTab() {
		// With advanced mode off, the write tab shows the simple button layout.
		setting(app().getString(R.string.preference_key_settings_advanced_mode), false);
		received("5550101", "Call me", 1000L, 1);
		TextMessagesTabs t = tabs(true);
		tap(t, "footer_btn_0");
		assertEquals("ANN", ((TextView) in(t, "btn_recipient")).getText().toString());
		assertEquals("Please pick me up.", ((TextView) in(t, "btn_msg1")).getText().toString());
		tap(t, "btn_msg1");
		tap(t, "btn_ok");
		TextSmsParams sent = sms().getLastSentTextMessageParams();
		assertEquals("5550101", sent.getDestinationAddress());
		assertEquals("Please pick me up.", sent.getText());
	}

	@Test
	public void aNumberFromTheDialerIsTheOneTexted() {
		// A stored advanced draft gives the write tab text to send.
		app().getSharedPreferences("prefs.text.msgs.simple", 0).edit().putString("text_message_advanced", "Hi").commit();
		TextMessagesTabs t = tabs(false);
		tap(t, "btn_dialer");
		AdvancedDialerActivity dialer = follow(next(t), AdvancedDialerActivity.class).get();
		((EditText) view(dialer, "et_dial_number")).setText("5550101");
		click(dialer, "btn_dial_call");
		// Choosing a number ends the dialer and hands the number back to the tab screen.
		assertTrue(dialer.isFinishing());
		assertEquals("ANN", ((EditText) in(t, "et_recipient")).getText().toString());
		tap(t, "footer_btn_2");
		assertEquals("5550101", sms().getLastSentTextMessageParams().getDestinationAddress());
	}

	@Test
	public void comingBackKeepsTheTabAndTheReplacedTabScreensEnd() {
		received("5550101", "Straße", 1000L, 1);
		ActivityController<TextMessagesTabs> c = open(TextMessagesTabs.class, new Intent(app(), TextMessagesTabs.class));
		c.get().getTabHost().setCurrentTab(1);
		idle(100);
		TextView shown = in(c.get(), "text_area_field");
		// The text is shown upper-cased, and Java upper-cases "ß" as "SS", so "Straße" appears as
		// "STRASSE".
		assertTrue(shown.getText().toString().endsWith("\nSTRASSE"));

		c.pause().stop().restart().resume();
		idle(100);
		assertEquals(1, c.get().getTabHost().getCurrentTab());
		// Its receivers are registered once each, however often it is rebuilt
		for (String action : new String[] { "get.recipient.data", Telephony.Sms.Intents.SMS_RECEIVED_ACTION }) {
			List<BroadcastReceiver> each = Shadows.shadowOf(app()).getReceiversForIntent(new Intent(action));
			// When the list has as many entries as its set, no receiver was registered twice.
			assertEquals(new HashSet<>(each).size(), each.size());
		}
		assertTrue(((Activity) shown.getContext()).isDestroyed());
		shown = in(c.get(), "text_area_field");
		c.pause().stop().destroy();
		assertTrue(((Activity) shown.getContext()).isDestroyed());
		// Destroying the screen must clear this static field, so that no view outlives its
		// activity.
		assertNull(ReflectionHelpers.getStaticField(TextMessagesAdvancedActivity.class, "recipientText"));
	}

	@Test
	public void turningThePhoneKeepsTheWriteTabOfAScreenOpenedOnTheReceivedOne() {
		setting(app().getString(R.string.preference_key_settings_advanced_mode), false);
		ActivityController<TextMessagesTabs> c = open(TextMessagesTabs.class,
				new Intent(app(), TextMessagesTabs.class).putExtra(ReadMessagesTab.statusKey, "sms"));
		c.get().getTabHost().setCurrentTab(0);
		Configuration turned = new Configuration(app().getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// configurationChange recreates the activity, and the current tab must be restored.
		c.configurationChange(turned);
		assertEquals(0, c.get().getTabHost().getCurrentTab());
		c.pause().stop().destroy();
		assertNull(ReflectionHelpers.getStaticField(TextMessagesSimpleActivity.class, "recipientButton"));
	}

	@Test
	public void aNewUnreadMessageMarksTheTitle() {
		TextMessagesTabs t = tabs(false);
		assertFalse(title(t).endsWith("*"));
		// The provider holds the message first, so the refresh that the broadcast triggers finds
		// an unread one.
		received("5550101", "New", 1000L, 0);
		arrives(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, "5550101", "New");
		assertTrue(title(t).endsWith("*"));
	}
}
