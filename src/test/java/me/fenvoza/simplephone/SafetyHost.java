package me.fenvoza.simplephone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import me.fenvoza.library.core.Contact;
import me.fenvoza.simplephone.ui.PhoneStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Shared setup of the SOS, locate and trigger tests: the host's part (providers, granted permissions, location providers and
 * fixes, the SMS managers the app's code takes) and the user's stored contacts, entered through PhoneStore as the contact
 * screens do.
 */
public final class SafetyHost {

	private SafetyHost() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The host and the app's stored contacts: each entry "NAME:number:c" is a carer, "NAME:number" a contact. */
	public static void install(String... contacts) throws Exception {
		HostProviders.install();
		Application app = app();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		ShadowSettings.setCanDrawOverlays(true);
		PhoneStore.updateContactsDatabase(app);
		for (String c : contacts) {
			String[] p = c.split(":");
			PhoneStore.saveContact(app, new Contact(-1, 0, p[0], p[1], p.length > 2, true, "", "r" + p[1]));
		}
		for (ShadowSmsManager sms : new ShadowSmsManager[] { shadowOf(SmsManager.getDefault()), shadowOf(appSms()) }) {
			sms.clearLastSentTextMessageParams();
			sms.clearLastSentMultipartTextMessageParams();
		}
	}

	/** The SmsManager MessageAPI takes (GPSMessageService and SendPanicSMSService take SmsManager.getDefault()). */
	public static SmsManager appSms() {
		return SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId());
	}

	/** "number|text" of the last SMS the manager sent, or null. */
	public static String lastSms(SmsManager manager) {
		ShadowSmsManager s = shadowOf(manager);
		if (s.getLastSentTextMessageParams() != null)
			return s.getLastSentTextMessageParams().getDestinationAddress() + "|" + s.getLastSentTextMessageParams().getText();
		if (s.getLastSentMultipartTextMessageParams() != null)
			return s.getLastSentMultipartTextMessageParams().getDestinationAddress() + "|" + String.join("", s.getLastSentMultipartTextMessageParams().getParts());
		return null;
	}

	/** Turns the GPS and network providers on or off, as the user's location settings do. */
	public static void providers(boolean gps, boolean network) {
		LocationManager lm = (LocationManager) app().getSystemService(Application.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
	}

	/** A fix of the provider, minutesOld minutes old, handed to the LocationManager as the receiver hardware does. */
	public static Location fix(String provider, double lat, double lon, float accuracy, int minutesOld) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis() - minutesOld * 60000L);
		shadowOf((LocationManager) app().getSystemService(Application.LOCATION_SERVICE)).simulateLocation(l);
		idle(100);
		return l;
	}

	/** The home screen as the HOME intent opens it. */
	public static Launcher home() {
		Launcher home = Robolectric.buildActivity(Launcher.class).setup().get();
		idle(500);
		return home;
	}

	public static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** Clicks the shown view whose text is the given one, or the button it labels (a clickable sibling or parent). */
	public static void click(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		if (v == null) throw new AssertionError("no view shows " + text);
		while (!v.hasOnClickListeners()) {
			ViewGroup p = (ViewGroup) v.getParent();
			v = p;
			for (int i = 0; i < p.getChildCount(); i++)
				if (p.getChildAt(i).hasOnClickListeners()) v = p.getChildAt(i);
		}
		v.performClick();
		idle(100);
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(text)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	/** The text of the app's view with that id name. */
	public static String text(Activity a, String idName) {
		return text(a.getWindow().getDecorView(), idName);
	}

	public static String text(View root, String idName) {
		return ((TextView) root.findViewById(root.getResources().getIdentifier(idName, "id", app().getPackageName()))).getText().toString();
	}

	public static void clickId(Activity a, String idName) {
		a.findViewById(a.getResources().getIdentifier(idName, "id", a.getPackageName())).performClick();
		idle(100);
	}
}
