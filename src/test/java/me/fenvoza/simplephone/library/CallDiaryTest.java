/*
 * Covers the contact list opened from the home call button and from the text screens, the dialer
 * in call, SOS and recipient modes, and the call diary built over the call log. Contacts are
 * stored through the ContactSelectionTest helpers and calls are written straight into
 * CallLog.Calls with number, date and type. The tests read outcomes back from started intents,
 * activity results, shared preferences, the sent-SMS shadow and the call log itself. Shared
 * preferences persist within a test, so a number saved by one dialer is prefilled in the next.
 */
package me.fenvoza.simplephone.library;

import static me.fenvoza.simplephone.SafetyHost.appSms;
import static me.fenvoza.simplephone.library.ContactSelectionTest.BUTTONS;
import static me.fenvoza.simplephone.library.ContactSelectionTest.store;
import static me.fenvoza.simplephone.library.ContactSelectionTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.widget.Button;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import me.fenvoza.simplephone.HostProviders;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.PhoneStore;

/** The call list from the home call button and the text screens, the dialer, and the call diary over the call log. */
@RunWith(RobolectricTestRunner.class)
public class CallDiaryTest {

	/**
	 * Extra that picks the list's mode: true is call mode from the home button; false is recipient
	 * mode from the text screens.
	 */
	private static final String FROM_PHONE_BTN = "me.fenvoza.simplephone.library.IsFromPhoneBtn";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Default preferences, where the activities keep the outgoing-call number and the typed SOS
	 * number, and where tests flip settings.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void setUp() {
		HostProviders.install();
		PhoneStore.updateContactsDatabase(app);
		// Runs AsyncTask work on the calling thread, so lists loaded in the background are filled
		// by the time setup() returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Writes one call-log row with only number, date in milliseconds and type; the diary lists a
	 * larger date first, so 2000 counts as newer than 1000.
	 */
	private void logCall(String number, long date, int type) {
		ContentValues v = new ContentValues();
		v.put("number", number);
		v.put("date", date);
		v.put("type", type);
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
	}

	/**
	 * Text of footer button 0, 1 or 2; any other index throws ArrayIndexOutOfBoundsException.
	 */
	private static String footer(Activity a, int i) {
		return ((Button) a.findViewById(new int[] { R.id.footer_btn_0, R.id.footer_btn_1, R.id.footer_btn_2 }[i])).getText().toString();
	}

	/** Job 4, call mode (the home call button): a tap calls the contact; number and calls open the dialer and the diary. */
	@Test
	public void homeCallListCallsTheTappedContact() {
		store(app, "ANN", "5550001", false);
		logCall("5550001", 1000, CallLog.Calls.OUTGOING_TYPE);
		logCall("5550002", 2000, CallLog.Calls.MISSED_TYPE);
		AdvancedCarerViewActivity list = Robolectric.buildActivity(AdvancedCarerViewActivity.class,
				new Intent(app, AdvancedCarerViewActivity.class).putExtra(FROM_PHONE_BTN, true)).setup().get();

		// In call mode the first list button calls ANN directly with ACTION_CALL and stores her
		// number formatted as 555-0001 under custom_caller_outgoing_phone_num.
		list.findViewById(BUTTONS[0]).performClick();
		Intent call = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5550001", call.getDataString());
		assertEquals("555-0001", prefs.getString("custom_caller_outgoing_phone_num", null));

		// The third footer button alternates: after 4100 ms it shows 2, and after another 4100 ms
		// the calls label, so both waits are needed to see both states.
		ShadowLooper.idleMainLooper(4100, TimeUnit.MILLISECONDS);
		assertEquals("2", footer(list, 2));
		ShadowLooper.idleMainLooper(4100, TimeUnit.MILLISECONDS);
		assertEquals(app.getString(R.string.calls), footer(list, 2));
		list.findViewById(R.id.footer_btn_2).performClick();
		assertEquals(CallDiary.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		// The number button opens the dialer without the SMS text extra, which leaves it in call
		// mode.
		list.findViewById(R.id.footer_btn_1).performClick();
		Intent dialer = shadowOf(list).getNextStartedActivity();
		assertEquals(AdvancedDialerActivity.class.getName(), dialer.getComponent().getClassName());
		assertFalse(dialer.hasExtra("me.fenvoza.simplephone.library.AdvancedSmsText"));
	}

	/** Job 4 with the mend: the show-dialer setting, stored under its bare key, hides the number button. */
	@Test
	public void showDialerSettingHidesTheNumberButton() {
		// Stored as a plain boolean under the setting's key; with it false the list disables the
		// number button.
		prefs.edit().putBoolean(app.getString(R.string.preference_key_settings_show_dialer), false).commit();
		AdvancedCarerViewActivity list = Robolectric.buildActivity(AdvancedCarerViewActivity.class).setup().get();
		assertFalse(list.findViewById(R.id.footer_btn_1).isEnabled());
	}

	/** Job 4, recipient mode (text screens): a tap hands the contact over and closes; number opens the dialer for a recipient. */
	@Test
	public void textScreensPickTheRecipient() {
		store(app, "ANN", "5550001", false);
		Intent pick = new Intent(app, AdvancedCarerViewActivity.class).putExtra(FROM_PHONE_BTN, false);
		AdvancedCarerViewActivity list = Robolectric.buildActivity(AdvancedCarerViewActivity.class, pick).setup().get();
		// In recipient mode a tap writes the name and the unformatted number, 5550001 rather than
		// 555-0001, into prefs.text.msgs.simple, broadcasts get.recipient.data and finishes.
		list.findViewById(BUTTONS[0]).performClick();

		SharedPreferences msg = app.getSharedPreferences("prefs.text.msgs.simple", 0);
		assertEquals("ANN", msg.getString("recepient_name", null));
		assertEquals("5550001", msg.getString("recepient_number", null));
		// Takes the last broadcast sent, so earlier broadcasts do not affect the check.
		assertEquals("get.recipient.data", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
		assertTrue(list.isFinishing());

		list = Robolectric.buildActivity(AdvancedCarerViewActivity.class, pick).setup().get();
		// Here the number button opens the dialer with IsSOSScreen set to "SMS" and closes the
		// list.
		list.findViewById(R.id.footer_btn_1).performClick();
		assertEquals("SMS", shadowOf(list).getNextStartedActivity().getStringExtra("me.fenvoza.simplephone.library.IsSOSScreen"));
		assertTrue(list.isFinishing());
	}

	/** Job 4, call-slot pick (AppSelectionActivity): the contact comes back as name:number under 123456. */
	@Test
	public void callAppPickReturnsNameAndNumber() {
		store(app, "ANN", "5550001", false);
		// IsFromCallApp on top of recipient mode returns the contact as name:number under result
		// code 123456, the form AppSelectionActivity splits.
		AdvancedCarerViewActivity list = Robolectric.buildActivity(AdvancedCarerViewActivity.class, new Intent(app, AdvancedCarerViewActivity.class)
				.putExtra(FROM_PHONE_BTN, false).putExtra("me.fenvoza.simplephone.library.IsFromCallApp", true)).setup().get();
		list.findViewById(BUTTONS[0]).performClick();
		assertEquals(123456, shadowOf(list).getResultCode());
		assertEquals("ANN:5550001", shadowOf(list).getResultIntent().getStringExtra("contactData"));
	}

	/**
	 * Presses the keys whose ids are btn_dial_N; 10 and 11 give * and #, as the *31#5 check shows.
	 */
	private static void dial(AdvancedDialerActivity d, int... keys) {
		for (int k : keys) d.findViewById(d.getResources().getIdentifier("btn_dial_" + k, "id", d.getPackageName())).performClick();
	}

	/** Job 5, call mode: typed digits (long-press 0 for +, delete) are called. */
	@Test
	public void dialerCallsTheTypedNumber() {
		AdvancedDialerActivity d = Robolectric.buildActivity(AdvancedDialerActivity.class).setup().get();
		// Trace: a long press on 0 gives +, then 4, 4, 5 and 11 make +445#, delete drops the #,
		// and the call goes to tel:+445.
		d.findViewById(R.id.btn_dial_0).performLongClick();
		dial(d, 4, 4, 5, 11);
		d.findViewById(R.id.btn_dial_delete).performClick();
		d.findViewById(R.id.btn_dial_call).performClick();

		Intent call = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+445", call.getDataString());
		assertTrue(prefs.contains("custom_caller_outgoing_phone_num"));
	}

	/** Job 5, SOS mode: the message goes to the typed number, result 150, the typed number is forgotten and home opens. */
	@Test
	public void dialerSendsTheSosTextAndReturns150() {
		// A saved typed number 555 is prefilled, so typing 1 makes 5551; sending the SOS text
		// clears the saved number.
		prefs.edit().putString("sms_sender_persistent_phone_num", "555").commit();
		AdvancedDialerActivity d = Robolectric.buildActivity(AdvancedDialerActivity.class, new Intent()
				.putExtra("me.fenvoza.simplephone.library.IsSOSScreen", "SOS").putExtra("me.fenvoza.simplephone.library.AdvancedSmsText", "HELP")).setup().get();
		dial(d, 1);
		d.findViewById(R.id.btn_dial_call).performClick();

		assertEquals("5551", shadowOf(appSms()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("HELP", shadowOf(appSms()).getLastSentTextMessageParams().getText());
		// Result 150 marks a sent SOS text, after which the package's START action is launched.
		assertEquals(150, shadowOf(d).getResultCode());
		assertFalse(prefs.contains("sms_sender_persistent_phone_num"));
		assertEquals(app.getPackageName() + ".START", shadowOf(app).getNextStartedActivity().getAction());
	}

	/** Job 5 with the mends: a typed "#" reaches the call whole; a text longer than one SMS goes out in parts. */
	@Test
	public void dialerKeepsTheHashAndSendsALongTextInParts() {
		AdvancedDialerActivity d = Robolectric.buildActivity(AdvancedDialerActivity.class).setup().get();
		// Keys 10, 3, 1, 11, 5 type *31#5, which must reach the call URI with the # intact, read
		// back from the scheme-specific part.
		dial(d, 10, 3, 1, 11, 5);
		d.findViewById(R.id.btn_dial_call).performClick();
		assertEquals("*31#5", shadowOf(d).getNextStartedActivity().getData().getSchemeSpecificPart());

		// "HELP ME " repeated 30 times is 240 characters, more than the 160 of one GSM text, so it
		// goes out multipart; joining the sent parts must give back the whole text.
		String text = "HELP ME ".repeat(30);
		d = Robolectric.buildActivity(AdvancedDialerActivity.class, new Intent()
				.putExtra("me.fenvoza.simplephone.library.IsSOSScreen", "SOS").putExtra("me.fenvoza.simplephone.library.AdvancedSmsText", text)).setup().get();
		dial(d, 1);
		d.findViewById(R.id.btn_dial_call).performClick();
		assertEquals(text, String.join("", shadowOf(appSms()).getLastSentMultipartTextMessageParams().getParts()));
	}

	/** Job 5: back from SOS gives 250 and keeps the number; recipient mode hands the number to the text screens. */
	@Test
	public void dialerBackAndRecipientResults() {
		AdvancedDialerActivity d = Robolectric.buildActivity(AdvancedDialerActivity.class, new Intent()
				.putExtra("me.fenvoza.simplephone.library.IsSOSScreen", "SOS").putExtra("me.fenvoza.simplephone.library.AdvancedSmsText", "HELP")).setup().get();
		// Back from SOS mode returns 250 and keeps the typed 78 in
		// sms_sender_persistent_phone_num.
		dial(d, 7, 8);
		d.findViewById(R.id.imageBtnBack).performClick();
		assertEquals(250, shadowOf(d).getResultCode());
		assertEquals("78", prefs.getString("sms_sender_persistent_phone_num", null));

		d = Robolectric.buildActivity(AdvancedDialerActivity.class, new Intent()
				.putExtra("me.fenvoza.simplephone.library.IsSOSScreen", "SMS").putExtra("me.fenvoza.simplephone.library.AdvancedSmsText", "sms")).setup().get();
		// The kept 78 is prefilled, so typing 9 gives 789; SMS mode hands it to the text screens
		// through recepient_number, sends nothing and finishes.
		dial(d, 9);
		d.findViewById(R.id.btn_dial_call).performClick();
		assertEquals("789", app.getSharedPreferences("prefs.text.msgs.simple", 0).getString("recepient_number", null));
		assertNull(shadowOf(appSms()).getLastSentTextMessageParams());
		assertTrue(d.isFinishing());
	}

	/**
	 * Queries the call-log row for this number with its new and is_read flags; moveToFirst returns
	 * false when no row matches, which the delete check relies on.
	 */
	private Cursor row(String number) {
		Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { "new", "is_read" }, "number=?", new String[] { number }, null);
		c.moveToFirst();
		return c;
	}

	/** Job 6 with the mend: newest first, a missed call marked and then marked read (new 0, is_read 1); next and call back. */
	@Test
	public void diaryShowsNewestFirstMarksReadAndCallsBack() {
		// ANN is stored under the missed call's number, and that call, dated 2000, is newer than
		// the one at 1000, so it is shown first by name as 1/2.
		store(app, "ANN", "5550002", false);
		logCall("5550001", 1000, CallLog.Calls.OUTGOING_TYPE);
		logCall("5550002", 2000, CallLog.Calls.MISSED_TYPE);
		CallDiary diary = Robolectric.buildActivity(CallDiary.class).setup().get();
		ShadowLooper.idleMainLooper();

		assertEquals("ANN", text(diary, R.id.text_area_title_name));
		assertEquals("1/2", text(diary, R.id.text_area_title_index));
		assertTrue(text(diary, R.id.text_area_field).startsWith("5550002\n"));
		assertTrue(text(diary, R.id.text_area_field).endsWith(app.getString(R.string.missed_c).toUpperCase()));
		// Opening the missed entry marks it seen in the log: new becomes 0 and is_read 1.
		Cursor c = row("5550002");
		assertEquals(0, c.getInt(0));
		assertEquals(1, c.getInt(1));
		c.close();

		// footer_btn_2 steps to the next entry and footer_btn_0 calls the one shown, here 5550001.
		diary.findViewById(R.id.footer_btn_2).performClick();
		assertEquals("2/2", text(diary, R.id.text_area_title_index));
		diary.findViewById(R.id.footer_btn_0).performClick();
		assertEquals("tel:5550001", shadowOf(diary).getNextStartedActivity().getDataString());
	}

	/** Job 6: only carers' calls with that setting on; delete removes the call from the log; an empty diary says so. */
	@Test
	public void diaryOnlyCarersAndDelete() {
		// With only-carers on, the newer call from 5550001 is left out and only MUM's call at 500
		// remains, shown as 1/1.
		store(app, "MUM", "5550009", true);
		logCall("5550001", 1000, CallLog.Calls.INCOMING_TYPE);
		logCall("5550009", 500, CallLog.Calls.INCOMING_TYPE);
		prefs.edit().putBoolean(app.getString(R.string.preference_key_settings_only_carers_calls), true).commit();
		CallDiary diary = Robolectric.buildActivity(CallDiary.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("1/1", text(diary, R.id.text_area_title_index));
		assertEquals("MUM", text(diary, R.id.text_area_title_name));

		// footer_btn_1 deletes the shown call from the call log; with nothing left the field shows
		// the no-call-logs text and the call button is disabled.
		diary.findViewById(R.id.footer_btn_1).performClick();
		assertFalse(row("5550009").moveToFirst());
		assertEquals(app.getString(R.string.no_call_logs), text(diary, R.id.text_area_field));
		assertFalse(diary.findViewById(R.id.footer_btn_0).isEnabled());
	}

	/** Job 6: opened from the home screen's missed-calls alert, the diary lists missed calls only. */
	@Test
	public void missedCallsAlertListsMissedCallsOnly() {
		// The incoming call is newer, yet with the missedCalls extra only the missed call is
		// listed.
		logCall("5550001", 3000, CallLog.Calls.INCOMING_TYPE);
		logCall("5550002", 2000, CallLog.Calls.MISSED_TYPE);
		CallDiary diary = Robolectric.buildActivity(CallDiary.class, new Intent().putExtra("missedCalls", true)).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("1/1", text(diary, R.id.text_area_title_index));
		assertTrue(text(diary, R.id.text_area_field).startsWith("5550002\n"));
	}
}
