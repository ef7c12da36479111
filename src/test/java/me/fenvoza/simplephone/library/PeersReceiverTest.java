/*
 * Robolectric tests for the receiver that the manifest registers for SenseView beacon readings.
 * Each reading is a broadcast whose extra is a double array; its first value 1 means an alarm and
 * 0 a normal reading. An alarm starts SosLocationScreen when a contact exists and otherwise
 * broadcasts a toast request, and the tests check both through the shadow application.
 */
package me.fenvoza.simplephone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.gui.ExitScreen;
import me.fenvoza.simplephone.HostProviders;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.PhoneStore;

/** Beacon readings as the outside SenseView service broadcasts them, received through the manifest. */
@RunWith(RobolectricTestRunner.class)
public class PeersReceiverTest {

	/**
	 * The application that all broadcasts and started activities go through.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// The host's providers and the contacts database must be set up before any reading
		// arrives.
		HostProviders.install();
		PhoneStore.updateContactsDatabase(app);
	}

	/**
	 * Sends one reading and runs the main looper so that the receiver handles it before the test
	 * checks the result.
	 */
	private void reading(double panic) {
		app.sendBroadcast(new Intent("si.mobili.senseview.DataBCNAPRPA").putExtra("si.mobili.senseview.DataBCNAPRPA", new double[] { panic }));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Collects the text of every custom-toast broadcast sent so far, in the order they were sent.
	 */
	private List<String> toasts() {
		List<String> texts = new ArrayList<>();
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if ("me.fenvoza.simplephone.library.createCustomToastBroadcast".equals(sent.getAction())) {
				texts.add(sent.getStringExtra("me.fenvoza.simplephone.library.toastTextExtra"));
			}
		}
		return texts;
	}

	@Test
	public void alarmWithoutContactsTellsSo() {
		// An alarm with no stored contact starts nothing; it only asks for the no_contacts_defined
		// toast.
		reading(1);
		assertEquals(List.of(app.getString(R.string.no_contacts_defined)), toasts());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void alarmWithContactsStartsSosAndANormalReadingDoesNothing() {
		// Stores a carer, after which an alarm has someone to call for help.
		PhoneStore.saveContact(app, new Contact(-1, 0, "ANN", "+38640111222", true, true, null, ""));
		// 0 is a normal reading: no toast and no started activity.
		reading(0);
		assertEquals(List.of(), toasts());
		assertNull(shadowOf(app).getNextStartedActivity());

		reading(1);
		Intent sos = shadowOf(app).getNextStartedActivity();
		assertEquals(SosLocationScreen.class.getName(), sos.getComponent().getClassName());
		// The SOS screen is started with "SOS" as its countdown text.
		assertEquals("SOS", sos.getStringExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT));
	}
}
