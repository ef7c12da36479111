/*
 * Tests of the SOS and locate countdown screen, the SOS broadcast receiver and the panic SMS
 * service. Each test seeds contacts and location state through SafetyHost's static helpers, opens
 * SosLocationScreen either from the home screen's buttons or directly with the countdown extra
 * ("SOS" or "Location"), and advances the main looper by a given number of milliseconds. It then
 * checks the last SMS, the screen's result code and the rows of the SOS log. Sent messages read as
 * "number|text" and are matched only by prefix, suffix or contained parts, so the time after "at "
 * is never pinned.
 */
package me.fenvoza.simplephone.library;

import static me.fenvoza.simplephone.SafetyHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.gui.ExitScreen;
import me.fenvoza.simplephone.Launcher;
import me.fenvoza.simplephone.ui.PhoneStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/** SOS and locate from the home screen's buttons, SosButtonReceiver and SendPanicSMSService. */
@RunWith(RobolectricTestRunner.class)
public class SosLocationScreenTest {

	/**
	 * The link and position text expected for a fix at 46.05, 14.5; whatever follows "at " is left
	 * unchecked.
	 */
	private static final String LINK = " Google Maps link: http://maps.google.com/maps?f=q&z=19&q=46.05+14.5 at ";

	/**
	 * Kept so that a test can hand the home screen a result for the very intent it started.
	 */
	private Intent started;

	/** The screen the home screen's button opened, started as Android starts it. */
	private Activity opened(Launcher home, String button) {
		// The button must start the screen for result; building the screen from that intent runs
		// its full lifecycle with the extras the home screen chose.
		click(home, button);
		started = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(SosLocationScreen.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(SosLocationScreen.class, started).setup().get();
	}

	private static Activity sos() {
		// Built with no calling activity, so the result code can only be read from the screen's
		// shadow.
		Intent i = new Intent(app(), SosLocationScreen.class).putExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT, "SOS");
		return Robolectric.buildActivity(SosLocationScreen.class, i).setup().get();
	}

	/**
	 * Reads the sosType of every logged row in id order and joins them with spaces, so two rows of
	 * type 1 read "1 1" and a single row of type 0 reads "0"; the database is opened read-only
	 * from its fixed path on external storage.
	 */
	private static String sosLog() {
		File f = new File(Environment.getExternalStorageDirectory(), "Simple Phone/SOSLog.sqlite");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		StringBuilder types = new StringBuilder();
		try (Cursor c = db.rawQuery("SELECT sosType FROM sos ORDER BY id", null)) {
			while (c.moveToNext()) types.append(c.getInt(0)).append(' ');
		}
		db.close();
		return types.toString().trim();
	}

	@Test
	public void sosButtonCountsDownThenTextsEveryCarerAndLogsEachSend() throws Exception {
		install("ANNA:111:c", "BOB:222:c", "CARL:333");
		providers(true, false);
		fix(LocationManager.GPS_PROVIDER, 46.05, 14.5, 10, 1);
		Activity screen = opened(home(), "SOS");

		// One second in, the countdown text reads 8 seconds, the vibrator has run for 1000 ms, a
		// 500 ms alert tone has played and nothing has been sent.
		idle(1000);
		assertEquals("Sending SOS in 8 seconds.\nCause: SOS button pressed", text(screen, "sos_text"));
		assertEquals(1000, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		ShadowToneGenerator.Tone tone = ShadowToneGenerator.getPlayedTones().get(0);
		assertEquals(ToneGenerator.TONE_CDMA_ABBR_ALERT, tone.type());
		assertEquals(Duration.ofMillis(500), tone.duration());
		assertNull(lastSms(appSms()));

		// Ten more seconds end the countdown: the last message goes to 222, the log holds two rows
		// of type 1, and the screen finishes with result 150.
		idle(10000);
		String sent = lastSms(appSms());
		assertTrue(sent, sent.startsWith("222|I have a problem!\n\n" + LINK));
		assertTrue(sent, sent.endsWith(" in 10.0m radius."));
		assertEquals("1 1", sosLog());
		assertEquals(150, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void closeCancelsTheSosLogsItAndSendsNothing() throws Exception {
		install("ANNA:111:c");
		providers(true, false);
		Activity screen = sos();
		// Closing during the countdown finishes with 250 and logs one row of type 0; idling 11 s
		// confirms that nothing is sent later.
		clickId(screen, "btn_sos_close");
		idle(11000);
		assertEquals(250, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		assertEquals("0", sosLog());
		assertNull(lastSms(appSms()));
	}

	@Test
	public void sosTakesTheNewestFixAndSearchesAgainWhenOnlyAStaleGpsFixIsKnown() throws Exception {
		install("ANNA:111:c", "BOB:222:c");
		providers(true, true);
		// Only a GPS fix is known, with both providers enabled; the screen still texts its
		// position but ends with 750 and keeps the first contact's number, 111, in the default
		// preferences under ".sosLocationPhoneNum".
		fix(LocationManager.GPS_PROVIDER, 1, 1, 10, 11);
		Activity screen = sos();
		idle(11000);
		assertTrue(lastSms(appSms()).startsWith("222|I have a problem!\n\n Google Maps link: http://maps.google.com/maps?f=q&z=19&q=1.0+1.0 at "));
		assertEquals(750, shadowOf(screen).getResultCode());
		assertEquals("111", app().getSharedPreferences(app().getPackageName() + "_preferences", 0).getString(".sosLocationPhoneNum", null));

		// After a network fix at the LINK position is added, the next SOS carries that link and
		// ends with 150.
		fix(LocationManager.NETWORK_PROVIDER, 46.05, 14.5, 50, 1);
		screen = sos();
		idle(11000);
		assertTrue(lastSms(appSms()).startsWith("222|I have a problem!\n\n" + LINK));
		assertEquals(150, shadowOf(screen).getResultCode());
	}

	@Test
	public void sosWithNoContactStoredCountsDownAndSendsNothing() throws Exception {
		install();
		providers(false, false);
		Activity screen = sos();
		idle(11000);
		assertNull(lastSms(appSms()));
		assertEquals(150, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void locateWithBothFixesTextsBothWhenOneIsSomewhatOlderAndTheMoreAccurateWhenTheyAreAlike() throws Exception {
		install("ANNA:111:c");
		providers(true, true);
		Intent i = new Intent(app(), SosLocationScreen.class).putExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT, "Location");
		// With fixes from both providers, the last argument given to fix decides whether one or
		// two links are sent: with 2 and 1 the message repeats "Please pick me up." with the
		// network link first and the GPS link after it; with both at 2 only the GPS link, accurate
		// to 10 m against 50 m, is sent.
		fix(LocationManager.GPS_PROVIDER, 46.05, 14.5, 10, 2);
		fix(LocationManager.NETWORK_PROVIDER, 1, 1, 50, 1);
		Robolectric.buildActivity(SosLocationScreen.class, i).setup();
		idle(11000);
		String sent = lastSms(appSms());
		assertTrue(sent, sent.startsWith("111|Please pick me up.\n\n Google Maps link: http://maps.google.com/maps?f=q&z=19&q=1.0+1.0 at "));
		assertTrue(sent, sent.contains(" in 50.0m radius.\n\nPlease pick me up.\n\n" + LINK));

		fix(LocationManager.NETWORK_PROVIDER, 1, 1, 50, 2);
		Robolectric.buildActivity(SosLocationScreen.class, i).setup();
		idle(11000);
		sent = lastSms(appSms());
		assertTrue(sent, sent.startsWith("111|Please pick me up.\n\n" + LINK));
		assertFalse(sent, sent.contains("q=1.0"));
	}

	@Test
	public void locateShowsFourContactsAPageAndTextsOnlyThePickedOne() throws Exception {
		// Five contacts fill a first page of four and a second page of one; BOB is given a
		// picture, so his slot shows his name in contact_1_tv and leaves contact2 empty.
		install("ANNA:111:c", "BOB:222:c", "CARL:333", "DORA:444", "EMIL:555");
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
				new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "bob.png")));
		Contact bob = PhoneStore.findContact(app(), "222");
		bob.setPicPath(new File(Environment.getExternalStorageDirectory(), "bob.png").getPath());
		PhoneStore.saveContact(app(), bob);
		providers(true, false);
		fix(LocationManager.GPS_PROVIDER, 46.05, 14.5, 10, 1);
		Activity screen = opened(home(), "LOCATE");

		assertEquals("ANNA", text(screen, "contact1"));
		assertEquals("", text(screen, "contact2"));
		assertEquals("BOB", text(screen, "contact_1_tv"));
		assertEquals("DORA", text(screen, "contact4"));
		// footer_btn_2 turns the page: EMIL is alone on the second page, and the first slot's
		// picture view is gone since he has no picture.
		clickId(screen, "footer_btn_2");
		assertEquals("EMIL", text(screen, "contact1"));
		assertEquals(View.GONE, screen.findViewById(screen.getResources().getIdentifier("contact_1_iv", "id", screen.getPackageName())).getVisibility());
		// A second turn wraps back to the first page, so contact2 is BOB and only his number, 222,
		// gets the message.
		clickId(screen, "footer_btn_2");
		clickId(screen, "contact2");
		// Picking a contact does not send at once: nothing has gone after 9 s, the message is out
		// by 10.5 s, and the result is 350.
		idle(9000);
		assertNull(lastSms(appSms()));
		idle(1500);
		String sent = lastSms(appSms());
		assertTrue(sent, sent.startsWith("222|Please pick me up.\n\n" + LINK));
		assertEquals(350, shadowOf(screen).getResultCode());
	}

	@Test
	public void locateWithoutAFixGives550OrAsksTheHomeScreenForAGpsFollowUp() throws Exception {
		install("ANNA:111:c", "BOB:222:c");
		// With only the network provider enabled and no fix known, the screen ends with 550 and
		// sends nothing.
		providers(false, true);
		Launcher home = home();
		Activity screen = opened(home, "LOCATE");
		idle(11000);
		assertEquals(550, shadowOf(screen).getResultCode());
		assertNull(lastSms(appSms()));

		// With GPS enabled but still no fix, it ends with 850 instead; passing 850 back to the
		// home screen with the saved intent starts GPSMessageService for the first contact's
		// number with the message "Locate".
		providers(true, true);
		screen = opened(home, "LOCATE");
		idle(11000);
		assertEquals(850, shadowOf(screen).getResultCode());
		assertNull(lastSms(appSms()));
		shadowOf(home).receiveResult(started, 850, null);
		Intent gps = shadowOf(app()).getNextStartedService();
		assertEquals("me.fenvoza.library.core.GPSMessageService", gps.getComponent().getClassName());
		assertEquals("111", gps.getStringExtra("PhoneNum"));
		assertEquals("Locate", gps.getStringExtra("Message"));
	}

	@Test
	public void numberButtonHandsTheTextToTheDialerAndPassesItsResultOn() throws Exception {
		install("ANNA:111:c");
		providers(true, false);
		fix(LocationManager.GPS_PROVIDER, 46.05, 14.5, 10, 1);
		Intent i = new Intent(app(), SosLocationScreen.class).putExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT, "Location");
		Activity screen = Robolectric.buildActivity(SosLocationScreen.class, i).setup().get();
		// footer_btn_1 hands the prepared text, marked "LOCATE", to the advanced dialer for
		// result; while that is pending the screen neither finishes nor sends, even after 11 s.
		clickId(screen, "footer_btn_1");
		Intent dialer = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(AdvancedDialerActivity.class.getName(), dialer.getComponent().getClassName());
		assertTrue(dialer.getStringExtra("me.fenvoza.simplephone.library.AdvancedSmsText").startsWith("Please pick me up.\n\n" + LINK));
		assertEquals("LOCATE", dialer.getStringExtra("me.fenvoza.simplephone.library.IsSOSScreen"));
		idle(11000);
		assertFalse(screen.isFinishing());
		// The dialer's result code, 450, becomes the screen's own result and finishes it.
		shadowOf(screen).receiveResult(dialer, 450, null);
		assertEquals(450, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		assertNull(lastSms(appSms()));
		// With the dialer switched off in the settings, the Number button is off.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putBoolean(app().getString(me.fenvoza.simplephone.R.string.preference_key_settings_show_dialer), false).commit();
		Activity noDialer = Robolectric.buildActivity(SosLocationScreen.class, i).setup().get();
		assertFalse(noDialer.findViewById(noDialer.getResources().getIdentifier("footer_btn_1", "id", app().getPackageName())).isEnabled());
	}

	@Test
	public void sosButtonBroadcastOpensTheSosScreenOrTellsThatNoCarerIsSet() throws Exception {
		// With no contacts, the broadcast only shows the "No carers defined" toast and starts
		// nothing.
		install();
		app().sendBroadcast(new Intent("me.fenvoza.simplephone.library.sos.RECEIVED"));
		idle(100);
		assertEquals("No carers defined", text(ShadowToast.getLatestToast().getView(), "simple_phone_toast_text"));
		assertNull(shadowOf(app()).getNextStartedActivity());

		// Once a contact with both flags true is saved, the same broadcast starts the SOS screen
		// with the "SOS" countdown text; FLAG_ACTIVITY_NEW_TASK is required because the start
		// comes from a receiver rather than from an activity.
		PhoneStore.saveContact(app(), new Contact(-1, 0, "ANNA", "111", true, true, "", ""));
		app().sendBroadcast(new Intent("me.fenvoza.simplephone.library.sos.RECEIVED"));
		idle(100);
		Intent started = shadowOf(app()).getNextStartedActivity();
		assertEquals(SosLocationScreen.class.getName(), started.getComponent().getClassName());
		assertEquals("SOS", started.getStringExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT));
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void panicServiceTextsTheFirstCarerUntilItsStopBroadcast() throws Exception {
		install("ALF:999");
		// ALF is installed as a plain contact, then BOB and ANNA are entered as carers in that
		// order; the service texts ANNA's 111, read here from SmsManager.getDefault() rather than
		// from appSms().
		ContactSelectionTest.enterCarer("BOB", "222", "");
		ContactSelectionTest.enterCarer("ANNA", "111", "");
		ServiceController<SendPanicSMSService> panic = Robolectric.buildService(SendPanicSMSService.class,
				new Intent(app(), SendPanicSMSService.class)).create().startCommand(0, 1);
		assertEquals("111|Panic! Please help me.", lastSms(SmsManager.getDefault()));
		// a second still window asks again while it runs
		panic.startCommand(0, 2);
		// The repeated start command must leave exactly one receiver for ".ServiceFilter";
		// broadcasting that action stops the service and removes the receiver.
		assertEquals(1, shadowOf(app()).getReceiversForIntent(new Intent(".ServiceFilter")).size());
		app().sendBroadcast(new Intent(".ServiceFilter"));
		idle(100);
		assertTrue(shadowOf(panic.get()).isStoppedBySelf());
		assertEquals(0, shadowOf(app()).getReceiversForIntent(new Intent(".ServiceFilter")).size());
	}
}
