/*
 * Drives carer status changes end to end under Robolectric. receiveSms builds a one-PDU
 * SMS_RECEIVED broadcast with pdu, and command sends the messaging-receiver broadcast that the
 * open home screen handles. Contacts come from ContactSelectionTest's store and enterCarer.
 * Results are read back through PhoneStore, through the first carer light on the launcher, and
 * through the reply text that CarerActiveStatus sends. reply expects that service to be the next
 * one started.
 */
package me.fenvoza.simplephone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSmsManager;

import me.fenvoza.simplephone.HostProviders;
import me.fenvoza.simplephone.Launcher;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.PhoneStore;

/** Carers set active or inactive in the contact store: by SMS, and by "@" command. */
@RunWith(RobolectricTestRunner.class)
public class CarerStatusTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		HostProviders.install();
		PhoneStore.updateContactsDatabase(app);
	}

	/** An incoming text as the radio delivers it: one SMS-DELIVER PDU (UCS-2 body). */
	static byte[] pdu(String from, String body) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0);
		o.write(0x04);
		// Writes the count of address digits, not of bytes: "5550009" writes 7 even though its
		// digits fill four bytes.
		o.write(from.length());
		o.write(0x81);
		for (int i = 0; i < from.length(); i += 2) {
			// Packs two digits into each byte, with the second digit in the high nibble; an odd
			// last digit pairs with 0xF. For "5550009": i=0 gives 0x55, i=2 gives 0x05, i=4 gives
			// 0x00 and i=6 gives 0xF9. Only digit characters give valid nibbles, so callers pass
			// numbers without '+'.
			o.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF) << 4 | from.charAt(i) - '0');
		}
		o.write(0);
		o.write(0x08);
		o.write(new byte[] { 0x52, 0x10, 0x10, 0, 0, 0, 0 }, 0, 7);
		byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
		// The length is the byte count of the UTF-16BE text, so "Active" writes 12. Because write
		// keeps only the low eight bits, bodies must stay within 127 characters.
		o.write(ud.length);
		o.write(ud, 0, ud.length);
		return o.toByteArray();
	}

	private void receiveSms(String from, String body) {
		// Delivers one PDU under "pdus" with format "3gpp". It then idles the main looper so the
		// receivers have run before the test asserts.
		app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[] { pdu(from, body) }).putExtra("format", "3gpp"));
		ShadowLooper.idleMainLooper();
	}

	/** Job 9: "Active" / "inactive" from a carer sets that carer in the store; other texts and other senders change nothing. */
	@Test
	public void smsFromACarerSetsItActiveOrInactive() {
		ContactSelectionTest.store(app, "MUM", "5550009", true);
		ContactSelectionTest.store(app, "BOB", "5550002", false);
		receiveSms("5550009", "Active");
		assertTrue(PhoneStore.findContact(app, "5550009").isActive());

		// Neither a non-status word from the carer nor a status word from the non-carer BOB may
		// change either row, which the next two asserts check.
		receiveSms("5550009", "hello");
		receiveSms("5550002", "active");
		assertTrue(PhoneStore.findContact(app, "5550009").isActive());
		assertFalse(PhoneStore.findContact(app, "5550002").isActive());

		receiveSms("5550009", "inactive");
		assertFalse(PhoneStore.findContact(app, "5550009").isActive());
	}

	/** The carer-status service that a command started, run; the reply it sent. */
	private ShadowSmsManager.TextSmsParams reply() {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CarerActiveStatus.class.getName(), started.getComponent().getClassName());
		// Builds the service from the captured intent and drives create, then startCommand, as the
		// platform would, so the reply is sent within this call.
		Robolectric.buildService(CarerActiveStatus.class, started).create().startCommand(0, 1);
		// The reply is the last text sent through the default subscription's SmsManager shadow.
		return shadowOf(SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId())).getLastSentTextMessageParams();
	}

	/** A command as the MQTT service hands it to the open home screen ("text|sender|recipient|flag"). */
	private ShadowSmsManager.TextSmsParams command(String textAndSender) {
		// Appends "|me|0" as recipient and flag, so "@Active|mum" becomes "@Active|mum|me|0".
		// Idling lets the home screen's receiver handle it before reply() looks for the started
		// service.
		app.sendBroadcast(new Intent("me.fenvoza.simplephone.library.messaging.receiver").putExtra("message", textAndSender + "|me|0"));
		ShadowLooper.idleMainLooper();
		return reply();
	}

	private static int carerLight(ActivityController<Launcher> home) {
		ShadowLooper.idleMainLooper();
		return shadowOf(((TextView) home.get().findViewById(R.id.layout_launcher_tv_carer_0)).getCompoundDrawables()[0]).getCreatedFromResId();
	}

	/** Job 9: "@active" / "@inactive" from an entered carer's Rabbit id or by SMS sets her on the open home line and replies; a non-carer is told so. */
	@Test
	public void commandSetsTheCarerOnTheHomeLineAndReplies() throws Exception {
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		ShadowSettings.setCanDrawOverlays(true);
		// With the operator name off, the launcher shows its carers line, which carerLight reads.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.preference_key_settings_show_network_operator), false).commit();
		ContactSelectionTest.enterCarer("MUM", "5550009", "mum");
		ActivityController<Launcher> home = Robolectric.buildActivity(Launcher.class).setup();
		// Drops the services the launcher started during setup, so reply() finds the
		// CarerActiveStatus start first.
		shadowOf(app).clearStartedServices();

		ShadowSmsManager.TextSmsParams reply = command("@Active|mum");
		assertEquals(R.drawable.green_on, carerLight(home));
		assertEquals("5550009 " + app.getString(R.string.change_active_success_active), reply.getDestinationAddress() + " " + reply.getText());
		receiveSms("5550009", "@inactive");
		assertEquals(app.getString(R.string.change_active_success_inactive), reply().getText());
		assertEquals(R.drawable.red_off, carerLight(home));
		ContactSelectionTest.store(app, "BOB", "5550002", false);
		// BOB is stored but is not a carer, so a command from his number gets the no-carer text.
		assertEquals(app.getString(R.string.change_active_failed_no_carer), command("@active|5550002").getText());
	}
}
