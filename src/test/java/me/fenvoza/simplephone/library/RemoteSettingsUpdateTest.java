/*
 * Robolectric tests for RemoteSettingsUpdate, the service that applies a carer's "@set" command to
 * the app's settings, predefined messages and contacts. The first test starts from a raw
 * SMS-DELIVER PDU sent as an SMS_RECEIVED broadcast, checks the extras with which the receiver
 * starts the service and runs the service with that intent. The other tests start the service
 * directly. Whether the app's own task is on top decides if an open contact list is refreshed, so
 * setUp reports the launcher as the top activity.
 */
package me.fenvoza.simplephone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Telephony;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.PredefinedMessage;
import me.fenvoza.library.core.SimpleListable;
import me.fenvoza.simplephone.HostProviders;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.PhoneStore;

/**
 * RemoteSettingsUpdate as its starters hand it a message: extras message, sender and transType (0 SMS from
 * CarerActiveSmsReciever, 2 MSG from MessageReceiver with the carer's number as sender). The carer Ann is entered as a user
 * enters carers.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsUpdateTest {

	/**
	 * Ann's number in international form, used as the carer and as the SMS sender.
	 */
	private static final String ANN = "+38640111222";
	/**
	 * Shared application and default preferences in which the service writes the settings it
	 * applies.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void setUp() {
		HostProviders.install();
		PhoneStore.updateContactsDatabase(app);
		// Ann is entered as a carer, as a user would enter her, so that her messages are accepted.
		ContactSelectionTest.enterCarer("ANN", ANN, "");
		topActivity("me.fenvoza.simplephone.Launcher");
	}

	/** The host's part: the task list that ActivityManager reports with the given activity on top. */
	private void topActivity(String className) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, className);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/**
	 * Starts the service with the same three extras its starters put on the intent: the message,
	 * the sender and the transport type.
	 */
	private void receive(String message, String sender, int transType) {
		Intent intent = new Intent(app, RemoteSettingsUpdate.class).putExtra("message", message).putExtra("sender", sender)
				.putExtra("transType", transType);
		Robolectric.buildService(RemoteSettingsUpdate.class, intent).create().startCommand(0, 1);
	}

	/** The host's part: a GSM SMS-DELIVER PDU (international sender, 7-bit text) as the radio hands it to Android. */
	private static byte[] deliverPdu(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// Drops the plus sign; an even length of from means an odd digit count, so F pads the last
		// pair. For "+38640111222" the digits are "38640111222F".
		String digits = from.substring(1) + (from.length() % 2 == 0 ? "F" : "");
		pdu.write(0); // no SMSC
		pdu.write(4); // SMS-DELIVER
		// The address length counts digits and not octets: 11 for Ann.
		pdu.write(from.length() - 1);
		pdu.write(0x91);
		for (int i = 0; i < digits.length(); i += 2) {
			// Each pair is written with its digits swapped, so "38" becomes the octet 0x83.
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		pdu.write(0); // protocol
		pdu.write(0); // GSM 7-bit
		for (int i = 0; i < 7; i++) {
			pdu.write(0x21); // time stamp
		}
		pdu.write(text.length());
		int bits = 0, septets = 0;
		for (char c : text.toCharArray()) {
			// Each character's code is put in at the current bit offset, with '@' as septet 0 of
			// the GSM default alphabet, and whole octets are written out as they fill. For "@s",
			// '@' adds 7 bits and writes nothing; 's' (0x73) shifted by 7 gives 0x3980, so 0x80 is
			// written and 0x39 is left over with 6 bits.
			septets |= (c == '@' ? 0 : c) << bits;
			for (bits += 7; bits >= 8; bits -= 8, septets >>>= 8) {
				pdu.write(septets & 0xff);
			}
		}
		// Writes the septet bits that are left over and do not fill a whole octet.
		if (bits > 0) pdu.write(septets);
		return pdu.toByteArray();
	}

	@Test
	public void carersSmsIsAppliedToTheKeysTheAppReads() {
		SharedPreferences predefined = app.getSharedPreferences("me.fenvoza.simplephone.preferences.PredefinedMessages", Context.MODE_PRIVATE);
		// The default messages are stored first, so the added message must come after them at the
		// end of the list.
		PhoneStore.putDefaultPredefinedMessages(predefined, app.getResources());
		String command = "@set vibrate 0 sound 0 speakerphone 1 autoreply 0 addmessage \"CALL ME LATER\" addcontact BOB +38640333444"
				+ " addcarer CID +38640555666";
		// The PDU goes in as the "pdus" extra with the 3gpp format, as the system delivers a
		// received SMS.
		app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[] { deliverPdu(ANN, command) })
				.putExtra("format", "3gpp"));
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		// The receiver must start the service with the whole text, Ann's number and transport type
		// 0 for SMS.
		assertEquals(command + " " + ANN + " 0", started.getStringExtra("message") + " " + started.getStringExtra("sender") + " " + started.getIntExtra("transType", -1));
		Robolectric.buildService(RemoteSettingsUpdate.class, started).create().startCommand(0, 1);

		assertFalse(settings.getBoolean(app.getString(R.string.preference_key_settings_vibrate), true));
		assertFalse(settings.getBoolean(app.getString(R.string.preference_key_settings_sound), true));
		assertTrue(settings.getBoolean(app.getString(R.string.preference_key_settings_speakerphone), false));
		assertFalse(settings.getBoolean(app.getString(R.string.preference_key_settings_autoreply), true));
		ArrayList<PredefinedMessage> messages = PhoneStore.loadPredefinedMessages(app, false);
		assertEquals("CALL ME LATER", messages.get(messages.size() - 1).list());
		Contact bob = PhoneStore.findContact(app, "+38640333444"), cid = PhoneStore.findContact(app, "+38640555666");
		// The command adds BOB as an ordinary contact and CID as a carer.
		assertEquals("BOB false CID true", bob.getName() + " " + bob.isCarer() + " " + cid.getName() + " " + cid.isCarer());
	}

	@Test
	public void nothingIsAppliedFromANonCarerOrWhenAnyPartIsWrong() {
		// Bob is stored as a contact who is not a carer.
		ContactSelectionTest.store(app, "BOB", "+38640333444", false);
		// Every message below must be rejected as a whole: an unknown sender, a non-carer, an
		// invalid value, an invalid carer number, an unknown key, and a sender that is not a
		// number over either transport. Even the valid vibrate part must not be applied.
		receive("@set vibrate 0", "+38640999999", 0);
		receive("@set vibrate 0", "+38640333444", 0);
		receive("@set vibrate 0 sound 2", ANN, 2);
		receive("@set vibrate 0 addcarer CID notanumber", ANN, 0);
		receive("@set vibrate 0 volume 1", ANN, 0);
		receive("@set vibrate 0", "ann@example.com", 0); // a sender that is not a number, such as a mail gateway's
		receive("@set vibrate 0", "ann@example.com", 2);
		assertFalse(settings.contains(app.getString(R.string.preference_key_settings_vibrate)));
		// The contact count stays at two, so no carer from the rejected commands was added.
		assertEquals(2, PhoneStore.countContacts(app, true, true));
	}

	@Test
	public void carersMessageAddsEachOfItsPredefinedMessages() {
		// Both addmessage parts are appended in the order they appear in the command.
		receive("@set addmessage \"CALL ME\" addmessage \"COME HOME\"", ANN, 0);
		ArrayList<PredefinedMessage> messages = PhoneStore.loadPredefinedMessages(app, false);
		assertEquals("COME HOME", messages.get(messages.size() - 1).list());
		assertEquals("CALL ME", messages.get(messages.size() - 2).list());
	}

	@Test
	public void carersMessageRefreshesTheOpenContactList() {
		// An empty task list means none of the app's activities is running.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(new ArrayList<ActivityManager.RunningTaskInfo>());
		// The settings are applied even when there is no list to refresh.
		receive("@set vibrate 0", ANN, 0); // no task of the app's own runs: nothing to refresh
		assertFalse(settings.getBoolean(app.getString(R.string.preference_key_settings_vibrate), true));
		ContactSelectionActivity list = Robolectric.buildActivity(ContactSelectionActivity.class).setup().get();
		// With the contact list reported on top, a command that adds a carer must show that carer
		// in the open list once the main looper has run.
		topActivity(ContactSelectionActivity.class.getName());
		receive("@set addcarer CID +38640555666", ANN, 2);
		ShadowLooper.idleMainLooper();
		ArrayList<String> shown = new ArrayList<>();
		for (SimpleListable item : list.getItems()) {
			shown.add(item.list());
		}
		assertTrue(shown.toString(), shown.contains("CID"));
	}
}
