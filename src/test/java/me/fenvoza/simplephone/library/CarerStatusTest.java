package me.fenvoza.simplephone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Telephony;
import android.telephony.SmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import me.fenvoza.simplephone.HostProviders;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.PhoneStore;

/** Carers set active or inactive: by SMS into the contact store, and by "@" command into the legacy carers prefs. */
@RunWith(RobolectricTestRunner.class)
public class CarerStatusTest {

	private static final String CARER = "me.fenvoza.simplephone.preferences.Carers.Carer_";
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
		o.write(from.length());
		o.write(0x81);
		for (int i = 0; i < from.length(); i += 2) {
			o.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF) << 4 | from.charAt(i) - '0');
		}
		o.write(0);
		o.write(0x08);
		o.write(new byte[] { 0x52, 0x10, 0x10, 0, 0, 0, 0 }, 0, 7);
		byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
		o.write(ud.length);
		o.write(ud, 0, ud.length);
		return o.toByteArray();
	}

	private void receiveSms(String from, String body) {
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

		receiveSms("5550009", "hello");
		receiveSms("5550002", "active");
		assertTrue(PhoneStore.findContact(app, "5550009").isActive());
		assertFalse(PhoneStore.findContact(app, "5550002").isActive());

		receiveSms("5550009", "inactive");
		assertFalse(PhoneStore.findContact(app, "5550009").isActive());
	}

	private ShadowSmsManager.TextSmsParams command(String message, String sender) {
		Robolectric.buildService(CarerActiveStatus.class, new Intent().putExtra("message", message).putExtra("sender", sender)).create().startCommand(0, 1);
		return shadowOf(SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId())).getLastSentTextMessageParams();
	}

	/** Job 9: "@active" from a carer rewrites its legacy entry and replies; unknown commands and non-carers get their replies. */
	@Test
	public void commandSetsTheLegacyCarerAndReplies() {
		SharedPreferences carers = app.getSharedPreferences("me.fenvoza.simplephone.preferences.Carers", 0);
		carers.edit().putString(CARER + 0, "ANN::5550001::inactive").putString(CARER + 1, "MUM::5550009::inactive").commit();

		ShadowSmsManager.TextSmsParams reply = command("@Active", "5550009");
		assertEquals("MUM::5550009::active", carers.getString(CARER + 1, null));
		assertEquals("5550009", reply.getDestinationAddress());
		assertEquals(app.getString(R.string.change_active_success_active), reply.getText());

		assertEquals(app.getString(R.string.change_active_success_inactive), command("@inactive", "5550009").getText());
		assertEquals("MUM::5550009::inactive", carers.getString(CARER + 1, null));
		assertEquals(app.getString(R.string.change_active_failed_syntax_error), command("@sleep", "5550009").getText());
		assertEquals(app.getString(R.string.change_active_failed_no_carer), command("@active", "5550002").getText());
		assertEquals("ANN::5550001::inactive", carers.getString(CARER + 0, null));
	}
}
