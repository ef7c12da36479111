package me.fenvoza.simplephone.customcallscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import me.fenvoza.library.core.Contact;
import me.fenvoza.simplephone.HostProviders;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.customcallscreen.activity.AcceptCallActivity;
import me.fenvoza.simplephone.customcallscreen.service.CustomCallScreenService;
import me.fenvoza.simplephone.customcallscreen.view.CallScreenView;
import me.fenvoza.simplephone.ui.PhoneStore;

/** The incoming-call overlay, from the PHONE_STATE broadcast to answer, dismiss and reject. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IncomingCallTest.Telecom.class)
public class IncomingCallTest {

	/** The host's call control: Robolectric's TelecomManager does nothing on answer / end, this one records them. */
	@Implements(TelecomManager.class)
	public static class Telecom extends ShadowTelecomManager {
		public static final List<String> calls = new ArrayList<>();

		@Implementation
		protected void acceptRingingCall() {
			calls.add("accept");
		}

		@Implementation
		@Override
		public boolean endCall() {
			calls.add("end");
			return true;
		}

		@Implementation
		protected void silenceRinger() {
			calls.add("silence");
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private TelephonyManager phone;

	@Before
	public void setUp() {
		HostProviders.install();
		PhoneStore.updateContactsDatabase(app);
		Telecom.calls.clear();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS);
		ShadowSettings.setCanDrawOverlays(true);
		phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** The state change as the platform reports it: the PHONE_STATE broadcast, then the listeners. */
	private Intent ring(String state, int callState, String number) {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		ShadowLooper.idleMainLooper();
		shadowOf(phone).setCallState(callState, number);
		ShadowLooper.idleMainLooper();
		return shadowOf(app).getNextStartedService();
	}

	private static View overlay() {
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			if (v instanceof CallScreenView) return v;
		}
		return null;
	}

	private static String caller(View overlay) {
		return ((TextView) overlay.findViewById(R.id.tv_caller_calling)).getText().toString();
	}

	/** Job 7: a carer rings; the overlay shows the name and picture; answer answers; off hook leaves dismiss only; idle removes it. */
	@Test
	public void showsTheCallerAndAnswers() throws Exception {
		File pic = new File(Environment.getExternalStorageDirectory(), "mum.png");
		try (FileOutputStream out = new FileOutputStream(pic)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		PhoneStore.saveContact(app, new Contact(-1, 0, "MUM", "5550009", true, true, pic.getPath(), ""));

		Intent start = ring(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.CALL_STATE_RINGING, "5550009");
		assertEquals(CustomCallScreenService.class.getName(), start.getComponent().getClassName());
		ServiceController<CustomCallScreenService> service = Robolectric.buildService(CustomCallScreenService.class, start).create().startCommand(0, 1);
		View screen = overlay();
		assertNotNull(screen);
		ShadowLooper.idleMainLooper();
		assertEquals("MUM", caller(screen));
		ImageView image = screen.findViewById(R.id.contact_image);
		// Picasso decodes on its own threads and batches the result on a delayed message: let real and clock time pass.
		for (int i = 0; i < 600 && image.getBackground() != null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		assertNull(image.getBackground());

		screen.findViewById(R.id.btn_caller_answer).performClick();
		Intent accept = shadowOf(app).getNextStartedActivity();
		assertEquals(AcceptCallActivity.class.getName(), accept.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(AcceptCallActivity.class, accept).setup().get().isFinishing());
		assertEquals(List.of("accept"), Telecom.calls);

		Intent offHook = ring(TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.CALL_STATE_OFFHOOK, "5550009");
		service.withIntent(offHook).startCommand(0, 2);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.btn_caller_answer).getVisibility());

		ring(TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.CALL_STATE_IDLE, "5550009");
		assertEquals(CustomCallScreenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertNull(overlay());
	}

	/** The service start that CallStateListener sends while a call rings. */
	private ServiceController<CustomCallScreenService> ringing(String number) {
		Intent i = new Intent(app, CustomCallScreenService.class).putExtra("show_answer_button_extra", true)
				.putExtra("show_dismiss_button_extra", true).putExtra("phone_number_extra", number);
		ServiceController<CustomCallScreenService> service = Robolectric.buildService(CustomCallScreenService.class, i).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();
		return service;
	}

	/** Job 7 with the mend: dismiss ends the call (the hidden ITelephony.endCall is gone from API 28: TelecomManager). */
	@Test
	public void dismissEndsTheCall() {
		ringing("5550100");
		assertEquals("555-0100", caller(overlay()));
		overlay().findViewById(R.id.btn_caller_dismiss).performClick();
		assertEquals(List.of("end"), Telecom.calls);
	}

	/** Job 7: with only-carers on, a caller who is no carer is rejected at once and never shown; a carer is not. */
	@Test
	public void onlyCarersRejectsOtherCallers() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.preference_key_settings_only_carers_calls), true).commit();
		PhoneStore.saveContact(app, new Contact(-1, 0, "MUM", "5550009", true, true, "", ""));
		ringing("5550100");
		assertEquals(List.of("end"), Telecom.calls);
		assertEquals("", caller(overlay()));

		ringing("5550009");
		assertEquals(List.of("end"), Telecom.calls);
	}

	/** Job 7 with the mend: a caller known only to the phone book is named, and keeps its contact id, not its data row id. */
	@Test
	public void phoneBookCallerIsNamedWithItsContactId() {
		ContentValues row = new ContentValues();
		row.put("_id", 3);
		row.put("contact_id", 7);
		row.put("display_name", "Eve Day");
		row.put("data1", "5550777");
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
		ringing("5550777");
		assertEquals("Eve Day", caller(overlay()));
		assertEquals(7, PhoneStore.findContactByNumber(app, "5550777", true).getContactID());
	}

	/** Mends: the service stops cleanly when it never registered its receiver, and a sticky restart without intent shows nothing. */
	@Test
	public void serviceSurvivesNoOverlayAndStickyRestart() {
		ShadowSettings.setCanDrawOverlays(false);
		ringing("5550100").destroy();
		ShadowSettings.setCanDrawOverlays(true);
		ServiceController<CustomCallScreenService> restarted = Robolectric.buildService(CustomCallScreenService.class).create();
		restarted.get().onStartCommand(null, 0, 1);
		restarted.destroy();
		assertNull(overlay());
	}
}
