/*
 * Robolectric tests for SensorsStatusScreen, opened as the Sensor settings subscreen does, by
 * starting it for a result. The screen marks five items in SettingsPageActivity's static list
 * online when their data or status broadcasts arrive, and sends MQTTReceiver commands. The sensor
 * items go offline after 20 s without a broadcast, and the messaging item follows the status
 * replies, asking for a reconnect when it is reported offline. Time is moved on with the main
 * looper's clock.
 */
package me.fenvoza.simplephone.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.SettingsPageActivity;

/**
 * SensorsStatusScreen as the "Sensor" settings subscreen opens it. The SenseView apps' data broadcasts and the messaging
 * service's status replies are the host's part.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorsStatusScreenTest {

	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Opens the Sensor subscreen, clicks its first button, checks the request code and the target
	 * of the activity started for a result, and builds the status screen from that same intent.
	 */
	SensorsStatusScreen open() {
		Intent settings = new Intent(app, SettingsSubscreen.class).putExtra("me.fenvoza.simplephone.library.EXTRA_SETTINGS_SUBSCREEN", "Sensor");
		SettingsSubscreen sub = Robolectric.buildActivity(SettingsSubscreen.class, settings).setup().get();
		sub.findViewById(R.id.layout_four_button_settings_0).performClick();
		ShadowActivity.IntentForResult opened = shadowOf(sub).getNextStartedActivityForResult();
		assertEquals(147260, opened.requestCode);
		assertEquals(SensorsStatusScreen.class.getName(), opened.intent.getComponent().getClassName());
		return Robolectric.buildActivity(SensorsStatusScreen.class, opened.intent).setup().get();
	}

	/** Online state of the items bh3, mytech, peers, glucose, rabbit as the page shows them. */
	static String online() {
		// One digit for each of the first five items, 1 when online, so "01100" means mytech and
		// peers are online.
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 5; i++) s.append(SettingsPageActivity.list.get(i).getState() ? '1' : '0');
		return s.toString();
	}

	/**
	 * Scans the broadcasts from the newest back and returns the command of the latest MQTTReceiver
	 * one, or null if none was sent.
	 */
	String lastMqttCommand() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--)
			if ("MQTTReceiver".equals(sent.get(i).getAction())) return sent.get(i).getStringExtra("MQTTCommand");
		return null;
	}

	@Test
	public void sensorsShowOnlineFromTheirBroadcastsUntil20sOfSilence() {
		SensorsStatusScreen screen = open();
		// Opening the screen asks the messaging service for its status.
		assertEquals("Status", lastMqttCommand());
		assertEquals("00000", online());
		app.sendBroadcast(new Intent("si.mobili.senseview.DataBCNAPRBA"));
		app.sendBroadcast(new Intent("si.mobili.senseview.DataMYTSYS"));
		ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
		// The DataBCNAPRBA broadcast marks peers online and DataMYTSYS marks mytech online; 15 s
		// later both are still under the 20 s limit.
		assertEquals("01100", online());
		app.sendBroadcast(new Intent("si.mobili.senseview.DataBCNAPRBA"));
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		// Peers was heard again at 15 s; at 25 s mytech has been silent past 20 s and goes
		// offline, while peers has been silent only 10 s.
		assertEquals("00100", online());
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		// At 36 s peers has been silent 21 s and goes offline as well.
		assertEquals("00000", online());
		assertEquals(0xFF1F3A68, ((ColorDrawable) screen.findViewById(R.id.header_root).getBackground()).getColor());
	}

	@Test
	public void messagingStatusOfflineAsksForReconnect() {
		open();
		// A status broadcast without the message extra marks the messaging item online.
		app.sendBroadcast(new Intent("me.fenvoza.simplephone.library.messaging.status.receiver"));
		ShadowLooper.idleMainLooper();
		assertEquals("00001", online());
		// message=false marks it offline, and the screen sends the reconnect command.
		app.sendBroadcast(new Intent("me.fenvoza.simplephone.library.messaging.status.receiver").putExtra("message", false));
		ShadowLooper.idleMainLooper();
		assertEquals("00000", online());
		assertEquals("reconnect", lastMqttCommand());
	}
}
