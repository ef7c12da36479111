package me.fenvoza.simplephone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

import me.fenvoza.simplephone.HostProviders;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.customcallscreen.IncomingCallTest;
import me.fenvoza.simplephone.ui.PhoneStore;

/**
 * The in-call screen. Nothing in the tree starts it (its starter is named only by the direction extra's key), so it is
 * started here as its manifest entry allows, with that extra.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { IncomingCallTest.Telecom.class, CustomCallerTest.Phone.class })
public class CustomCallerTest {

	/** The platform hands a new listener the current call state on the listener's looper, after onCreate; Robolectric does it inside listen(). */
	@Implements(TelephonyManager.class)
	public static class Phone extends ShadowTelephonyManager {
		@Override
		protected void initListener(PhoneStateListener listener, int flags) {
			new Handler(Looper.getMainLooper()).post(() -> super.initListener(listener, flags));
		}
	}

	private static final String DIRECTION = "me.fenvoza.simplephone.library.CallInterceptor.EXTRA_CALL_DIRECTION";
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private TelephonyManager phone;

	@Before
	public void setUp() {
		HostProviders.install();
		PhoneStore.updateContactsDatabase(app);
		ContactSelectionTest.store(app, "MUM", "5550009", true);
		IncomingCallTest.Telecom.calls.clear();
		phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private ActivityController<CustomCaller> start(int direction) {
		return Robolectric.buildActivity(CustomCaller.class, new Intent(app, CustomCaller.class).putExtra(DIRECTION, direction)).setup();
	}

	/** Job 8, outgoing: the number the app stored is shown by name; end call ends it and closes; the number is then forgotten. */
	@Test
	public void outgoingShowsTheStoredNumberAndEndsTheCall() {
		prefs.edit().putString("custom_caller_outgoing_phone_num", "555-0009").commit();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		ActivityController<CustomCaller> c = start(1);
		CustomCaller caller = c.get();
		assertEquals("MUM", ContactSelectionTest.text(caller, R.id.tv_caller_calling));
		assertTrue(prefs.getBoolean("custom_caller_is_currently_active", false));

		caller.findViewById(R.id.btn_caller_dismiss).performClick();
		assertEquals(List.of("end"), IncomingCallTest.Telecom.calls);
		assertTrue(caller.isFinishing());
		c.pause().stop().destroy();
		assertFalse(prefs.contains("custom_caller_outgoing_phone_num"));
		assertFalse(prefs.getBoolean("custom_caller_is_currently_active", true));
	}

	/** Job 8, incoming: the ringing caller is named; answer silences and answers; off hook leaves end call; idle closes. */
	@Test
	public void incomingAnswersThenFollowsTheCallState() {
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550009");
		CustomCaller caller = start(2).get();
		assertEquals("MUM", ContactSelectionTest.text(caller, R.id.tv_caller_calling));

		caller.findViewById(R.id.btn_caller_answer).performClick();
		assertEquals(List.of("silence", "accept"), IncomingCallTest.Telecom.calls);

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals(View.VISIBLE, caller.findViewById(R.id.btn_caller_dismiss).getVisibility());
		assertFalse(caller.isFinishing());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(caller.isFinishing());
	}

	/** Job 8, incoming: reject ends the ringing call and closes; answer does nothing once the phone no longer rings. */
	@Test
	public void incomingRejectEndsTheCall() {
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550009");
		CustomCaller caller = start(2).get();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		caller.findViewById(R.id.btn_caller_answer).performClick();
		caller.findViewById(R.id.btn_caller_dismiss).performClick();
		assertEquals(List.of("end"), IncomingCallTest.Telecom.calls);
		assertTrue(caller.isFinishing());
	}
}
