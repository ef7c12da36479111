/*
 * Robolectric tests of GPSMessageService, the service that texts a location link once a GPS fix
 * arrives after an SOS or locate request. Each test installs contacts and location providers
 * through the static SafetyHost helpers, starts the service with an intent carrying PhoneNum and
 * Message (or through the home screen's SOS flow), feeds a fix, and checks the SMS sent, the
 * status broadcast and whether the service stopped itself. The service field is shared state: the
 * start helper sets it, and the @After method reads its timer by reflection to cancel it.
 */
package me.fenvoza.library.core;

import static me.fenvoza.simplephone.SafetyHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import me.fenvoza.simplephone.Launcher;
import me.fenvoza.simplephone.library.SosLocationScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The GPS follow-up text after SOS (750) and locate (850) without a usable fix. */
@RunWith(RobolectricTestRunner.class)
public class GPSMessageServiceTest {

	/**
	 * Only broadcasts with this action count as status reports; lastStatus reads their SMSStatus
	 * extra.
	 */
	private static final String ACTION = "com.adapta.android.symplymobile.core.GPSMessageService.SMS_SERVICE";
	/**
	 * Stays null until a test builds the service; stopTimer checks for that before touching the
	 * timer.
	 */
	private GPSMessageService service;

	private GPSMessageService start(Intent intent) {
		// Delivers one start command with flags 0 and startId 1, so onStartCommand sees the given
		// intent; the built service is kept in the field for stopTimer.
		return service = Robolectric.buildService(GPSMessageService.class, intent).create().startCommand(0, 1).get();
	}

	/** The service's two-minute java.util.Timer runs on a real thread; each test stops it. */
	@After
	public void stopTimer() throws Exception {
		Field f = timerField();
		// Both null checks are needed: a test may build no service, or the service may never have
		// made its timer.
		if (service != null && f.get(service) != null) ((Timer) f.get(service)).cancel();
	}

	private static Field timerField() throws Exception {
		// getDeclaredField finds the field whatever its access, and setAccessible lets get read it
		// even when it is not public.
		Field f = GPSMessageService.class.getDeclaredField("timer");
		f.setAccessible(true);
		return f;
	}

	private String lastStatus() {
		String status = null;
		// Goes through every broadcast sent so far and keeps the SMSStatus of the last matching
		// one, so it returns null when none was sent.
		for (Intent i : shadowOf(app()).getBroadcastIntents())
			if (ACTION.equals(i.getAction())) status = i.getStringExtra("SMSStatus");
		return status;
	}

	@Test
	public void sosWithoutFixTextsUnknownThenTheFirstGpsFixGoesToTheSavedNumberAndItsStatusReachesHome() throws Exception {
		install("ANNA:111:c", "BOB:222:c");
		providers(true, false);
		Launcher home = home();
		click(home, "SOS");
		// The SOS click starts SosLocationScreen for a result; the same intent later builds that
		// screen and carries its result back to home.
		Intent sos = shadowOf(home).getNextStartedActivityForResult().intent;
		Activity screen = Robolectric.buildActivity(SosLocationScreen.class, sos).setup().get();
		// Eleven seconds of idle clock pass with no fix, so the screen texts "Location unknown"
		// and finishes with 750.
		idle(11000);
		assertEquals("222|I have a problem!\n\nLocation unknown", lastSms(appSms()));
		assertEquals(750, shadowOf(screen).getResultCode());

		// Handing 750 back to home is what starts the service, whose intent is then taken from the
		// app's started services.
		shadowOf(home).receiveResult(sos, 750, null);
		start(shadowOf(app()).getNextStartedService());
		// Starting alone sends nothing new: the last SMS is still the SOS text until a fix comes
		// in.
		assertEquals("222|I have a problem!\n\nLocation unknown", lastSms(appSms()));
		// a text longer than one SMS goes whole, in parts
		fix(LocationManager.GPS_PROVIDER, -46.056946512345678, -114.50575123456789, 123.45678f, 0);
		String sent = String.join("", shadowOf(appSms()).getLastSentMultipartTextMessageParams().getParts());
		// The expected link is built by concatenating the doubles, so it matches Java's own
		// formatting of them; only the prefix and suffix are checked, leaving the text after " at
		// " free.
		assertTrue(sent, sent.startsWith("I have a problem!\n\n Google Maps link: http://maps.google.com/maps?f=q&z=19&q=" + -46.056946512345678 + "+" + -114.50575123456789 + " at "));
		assertTrue(sent, sent.endsWith(" in 123.45678m radius."));
		assertEquals("111", shadowOf(appSms()).getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals("sent", lastStatus());
		assertTrue(shadowOf(service).isStoppedBySelf());

		// The first part's sent PendingIntent stands for the radio's report; firing it with
		// RESULT_OK and idling 100 ms lets home show MESSAGE SENT.
		PendingIntent status = shadowOf(appSms()).getLastSentMultipartTextMessageParams().getSentIntents().get(0);
		status.send(Activity.RESULT_OK);
		idle(100);
		assertEquals("MESSAGE SENT", text(home, "layout_launcher_tv_info"));
	}

	@Test
	public void locateFollowUpTextsTheBareLinkOfTheFirstFix() throws Exception {
		install();
		providers(true, false);
		start(new Intent(app(), GPSMessageService.class).putExtra("PhoneNum", "111").putExtra("Message", "Locate"));
		fix(LocationManager.GPS_PROVIDER, 46.05, 14.5, 8, 0);
		String sent = lastSms(appSms());
		// For Locate there is no lead-in text, so the message starts with a space; the float
		// accuracy 8 prints as "8.0".
		assertTrue(sent, sent.startsWith("111| Google Maps link: http://maps.google.com/maps?f=q&z=19&q=46.05+14.5 at "));
		assertTrue(sent, sent.endsWith(" in 8.0m radius."));
		assertTrue(shadowOf(service).isStoppedBySelf());
		// stopped, the service takes its two-minute timeout with it
		service.onDestroy();
		final Timer timer = (Timer) timerField().get(service);
		// A cancelled java.util.Timer throws IllegalStateException on schedule, so this proves
		// onDestroy cancelled the timeout timer.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 60000));
	}

	@Test
	public void aStickyRestartWithoutIntentWaitsForItsTimeoutWithoutTexting() throws Exception {
		install();
		providers(true, false);
		service = Robolectric.buildService(GPSMessageService.class).create().get();
		// A null intent is what a sticky restart delivers, and the service still answers
		// START_STICKY.
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
		fix(LocationManager.GPS_PROVIDER, 46.05, 14.5, 8, 0);
		// With no number or message from an intent there is no one to text, so the fix sends
		// nothing and the service keeps running.
		assertNull(lastSms(appSms()));
		assertFalse(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void withGpsOffItListensToNothingAndGivesUpWhenItsTimeRunsOut() throws Exception {
		install();
		providers(false, true);
		start(new Intent(app(), GPSMessageService.class).putExtra("PhoneNum", "111").putExtra("Message", "SOS"));
		// With GPS off, no location listener is registered at all.
		assertTrue(shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
		// What the Timer runs after 120 s: the service's own timeout task, run now instead of waiting.
		TimerTask timeout = (TimerTask) Class.forName(GPSMessageService.class.getName() + "$1").getDeclaredConstructors()[0].newInstance(service);
		timeout.run();
		assertEquals("not sent", lastStatus());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(lastSms(appSms()));
	}
}
