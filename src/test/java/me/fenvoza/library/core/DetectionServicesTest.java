/*
 * Feeds accelerometer samples through Robolectric's shadow SensorManager to
 * InactivityDetectionService and FallDetectionService and checks what each service does.
 * Inactivity tests first configure the service through the DetectInactivity screen's clicks and
 * time dialogs. The service is then built by hand from the intent the screen started, because
 * Robolectric does not run it. Replies are counted by draining the started services. hour, read
 * when the instance is built, chooses unchecked hours relative to the present hour, so the results
 * do not depend on when the tests run. The fall test reads the service's log lines instead.
 */
package me.fenvoza.library.core;

import static me.fenvoza.simplephone.SafetyHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import me.fenvoza.library.gui.DetectInactivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** InactivityDetectionService with its settings screen DetectInactivity, and FallDetectionService, fed accelerometer samples. */
@RunWith(RobolectricTestRunner.class)
public class DetectionServicesTest {

	/**
	 * A shadow accelerometer that each test registers with addSensor before starting a service.
	 */
	private final Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	private ShadowSensorManager sensors() {
		return shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
	}
	private final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

	/** The accelerometer's samples: still ones all weigh 9.8, moving ones swing between 9.8 and 15. */
	private void samples(int n, boolean moving) {
		// Each event is (0, 0, z). Still samples all have z = 9.8. Moving ones alternate, with
		// even i at 9.8 and odd i at 15, so 300 moving samples hold 150 of each.
		for (int i = 0; i < n; i++)
			sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
					.setValues(new float[] { 0, 0, moving && i % 2 == 1 ? 15f : 9.8f }).build());
	}

	/** The replies asked for since the last call. */
	private int replies() {
		int n = 0;
		// Drains every started-service intent and counts those whose action is the package name
		// plus ".ReplyService". Each counted intent must resolve to SendPanicSMSService. Intents
		// with other actions are consumed without being counted.
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; )
			if ((app().getPackageName() + ".ReplyService").equals(i.getAction())) {
				assertEquals(me.fenvoza.simplephone.library.SendPanicSMSService.class.getName(), app().getPackageManager().resolveService(i, 0).serviceInfo.name);
				n++;
			}
		return n;
	}

	private void setTime(Activity screen, int item, int minutes) {
		// Opens the item's time dialog, sets hour minutes/60 and minute minutes%60, and confirms.
		// For example, 780 gives 13:00.
		clickId(screen, "layout_four_button_settings_" + item);
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(minutes / 60, minutes % 60);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
	}

	/** DetectInactivity set to one-minute windows (300 samples) and unchecked hours from-to (minutes of the day), then switched on. */
	private void startInactivity(int from, int to) throws Exception {
		install();
		sensors().addSensor(acc);
		Activity screen = Robolectric.buildActivity(DetectInactivity.class).setup().get();
		// Eight clicks on item 1 leave the interval preference at 1, checked against a default of
		// 3.
		for (int i = 0; i < 8; i++) clickId(screen, "layout_four_button_settings_1");
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app()).getInt("me.fenvoza.simplephone.interval", 3));
		setTime(screen, 2, from);
		setTime(screen, 3, to);
		// Item 0 switches detection on. The screen's start intent is then used to create the
		// service and run its start command.
		clickId(screen, "layout_four_button_settings_0");
		Intent start = shadowOf(app()).getNextStartedService();
		assertEquals(InactivityDetectionService.class.getName(), start.getComponent().getClassName());
		Robolectric.buildService(InactivityDetectionService.class, start).create().startCommand(0, 1);
	}

	@Test
	public void aStillWindowAsksForOneReplyAndAMovingWindowForNone() throws Exception {
		// unchecked hours that hold neither the present hour nor the next
		if (hour <= 11) startInactivity(13 * 60, 14 * 60);
		else startInactivity(60, 120);
		// hour 11 or earlier picks 13:00–14:00, and later hours pick 1:00–2:00. For example, hour
		// 11 is outside 13–14 and hour 12 is outside 1–2. The start is saved without a leading
		// zero, as "13:00" or "1:00".
		assertEquals(hour <= 11 ? "13:00" : "1:00",
				PreferenceManager.getDefaultSharedPreferences(app()).getString("me.fenvoza.simplephone.timeFrom", null));
		// 299 still samples leave the window one short. The 300th completes it and brings one
		// reply, while a full window of moving samples brings none.
		samples(299, false);
		assertEquals(0, replies());
		samples(1, false);
		assertEquals(1, replies());
		samples(300, true);
		assertEquals(0, replies());
	}

	@Test
	public void nothingIsCheckedInTheHoursSetOnTheScreen() throws Exception {
		// unchecked hours around the present hour
		if (hour == 0) startInactivity(22 * 60, 120);
		else startInactivity((hour - 1) * 60, Math.min(hour + 1, 23) * 60 + 59);
		// 600 still samples fill two one-minute windows, and neither asks for a reply.
		samples(600, false);
		assertEquals(0, replies());
	}

	@Test
	public void fallServiceSamplesTheAccelerometerWhileItRuns() throws Exception {
		install();
		sensors().addSensor(acc);
		ServiceController<FallDetectionService> fall = Robolectric.buildService(FallDetectionService.class,
				new Intent(app(), FallDetectionService.class)).create().startCommand(0, 1);
		// The running service has a listener registered on the accelerometer.
		assertTrue(sensors().hasListener(fall.get(), acc));
		// a still 1500-sample window is a fall by its rule; the service tells nobody
		samples(1500, false);
		// No service is started for the still window.
		assertNull(shadowOf(app()).getNextStartedService());
		// a moving window is judged once, on all its deviating samples
		ShadowLog.clear();
		samples(1500, true);
		List<String> judged = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("fallDetection"))
			if (item.msg.endsWith(" average")) judged.add(item.msg);
		assertEquals(Arrays.asList("1500 average"), judged);
		fall.destroy();
		// Destroying the service removes its accelerometer listener.
		assertFalse(sensors().hasListener(fall.get(), acc));
	}
}
