/*
 * Robolectric tests for text messages received while the app holds the default SMS role. One test
 * checks that a delivery of two body parts lands as a single unread inbox row. Another checks that
 * the respond-via-message service resolves to KitkatTextMessageService and stops itself at once.
 * The last checks that the home screen's info line follows the inbox as texts arrive, are shown
 * and are marked read. Each test runs after install() and works through helpers statically
 * imported from TextHost.
 */
package me.fenvoza.simplephone.library;

import static me.fenvoza.simplephone.library.TextHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.view.View;

import me.fenvoza.simplephone.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import me.fenvoza.simplephone.Launcher;

/** Jobs 6 and 7: incoming texts as the default SMS app, and what the home screen makes of them. */
@RunWith(RobolectricTestRunner.class)
public class KitkatSmsTest {

	@Before
	public void setUp() throws Exception {
		install();
	}

	/** With the mend: the parts of one delivered message are stored as one unread inbox row. */
	@Test
	public void aDeliveredMessageIsStoredWholeAndUnreadInTheInbox() {
		// Two body parts arrive in one delivery. The assertions below expect them joined in order
		// into one body, so storing each part as its own row fails the count check.
		arrives(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "5550199", "Hello there, ", "second part");
		// Sorting by _id gives a fixed row order, which only matters if more than the one expected
		// row is present.
		Cursor c = app().getContentResolver().query(INBOX, null, null, null, "_id");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("5550199", c.getString(c.getColumnIndexOrThrow("address")));
		assertEquals("Hello there, second part", c.getString(c.getColumnIndexOrThrow("body")));
		// Both read and seen must be 0, so a new message counts as unread for the home screen
		// alerts in homeAlertsFollowTheInbox.
		assertEquals(0, c.getInt(c.getColumnIndexOrThrow("read")));
		assertEquals(0, c.getInt(c.getColumnIndexOrThrow("seen")));
		// This checks only that some timestamp was written, not its value.
		assertTrue(c.getLong(c.getColumnIndexOrThrow("date")) > 0);
		c.close();
	}

	@Test
	public void respondViaMessageStopsAtOnce() throws Exception {
		Intent respond = new Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:5550101"));
		// Resolving through the package manager checks that the manifest maps this action and
		// smsto: data to the service, not just that the class exists.
		String name = app().getPackageManager().resolveService(respond, 0).serviceInfo.name;
		assertEquals(KitkatTextMessageService.class.getName(), name);
		KitkatTextMessageService s = Robolectric.buildService(KitkatTextMessageService.class, respond).create().get();
		// The service returns START_NOT_STICKY and stops itself within the same call, so no work
		// is left running after a respond request.
		assertEquals(Service.START_NOT_STICKY, s.onStartCommand(respond, 0, 1));
		assertTrue(shadowOf(s).isStoppedBySelf());
	}

	@Test
	public void homeAlertsFollowTheInbox() {
		// A carer and one older unread text from another number exist before the home screen
		// opens, so it first shows the generic unread notice.
		carerBeforeFirstStart("Ann", "5550101");
		received("5550199", "Old one", 1000L, 0);
		ActivityController<Launcher> home = open(Launcher.class, null);
		String unread = app().getString(R.string.unread_texts).toUpperCase();
		assertEquals(unread, text(home.get(), "layout_launcher_tv_info"));

		// The same text comes through both the deliver and the received broadcast. The info line
		// then names the sender by carer name rather than by number.
		arrives(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "5550101", "Hello");
		arrives(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, "5550101", "Hello");
		assertEquals((app().getString(R.string.sms_from) + "Ann\nHello").toUpperCase(), text(home.get(), "layout_launcher_tv_info"));

		// Tapping the status bar puts the info line back to the generic unread notice.
		click(home.get(), "layout_launcher_ll_statusbar_root");
		assertEquals(unread, text(home.get(), "layout_launcher_tv_info"));
		// This builds the next activity the home screen started as MessagesRead. The focus change
		// and idle(500) let it fill in the message before its text is checked.
		MessagesRead read = follow(next(home.get()), MessagesRead.class).get();
		read.onWindowFocusChanged(true);
		idle(500);
		assertTrue(text(read, "text_area_field").endsWith("\nHELLO"));
		// After next_more_btn no inbox row has read=0, including the older text stored before the
		// home screen opened.
		click(read, "next_more_btn");
		assertEquals(0, count(INBOX, "read=0"));

		// With nothing unread, after a pause and resume and a short idle, the info line must not
		// be VISIBLE; either GONE or INVISIBLE passes.
		home.pause().resume();
		idle(100);
		assertNotEquals(View.VISIBLE, view(home.get(), "layout_launcher_tv_info").getVisibility());
	}
}
