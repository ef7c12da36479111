package me.fenvoza.library.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.ContactsContract;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.fenvoza.simplephone.HostProviders;
import me.fenvoza.simplephone.library.CarerActiveStatus;
import me.fenvoza.simplephone.library.RemoteSettingsUpdate;

/** CheckNumber over the legacy carers / contacts entries in the forms the app writes them (remote settings, carer status). */
@RunWith(RobolectricTestRunner.class)
public class CheckNumberTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences carers, contacts;

	@Before
	public void setUp() {
		HostProviders.install();
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(app, "me.fenvoza.simplephone.Launcher");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
		carers = app.getSharedPreferences("me.fenvoza.simplephone.preferences.Carers", 0);
		contacts = app.getSharedPreferences("me.fenvoza.simplephone.preferences.Contacts", 0);
		carers.edit().putString("me.fenvoza.simplephone.preferences.Carers.Carer_0", "MUM::5550009::active").commit();
	}

	private void remote(String message, String sender) {
		Robolectric.buildService(RemoteSettingsUpdate.class, new Intent().putExtra("message", message).putExtra("sender", sender)).create().startCommand(0, 1);
	}

	/** Job 11: carers and contacts added by remote settings are recognised; only carers may change settings. */
	@Test
	public void recognisesTheEntriesTheAppWrites() {
		remote("addcarer ANN +15550001 addcontact BOB 5550002", "5550009");
		assertTrue(CheckNumber.isCarer(carers, "555-0001"));
		assertFalse(CheckNumber.isCarer(carers, "5550002"));
		assertEquals("ANN", CheckNumber.checkNum(carers, contacts, "5550001", app));
		assertEquals("BOB", CheckNumber.checkNum(carers, contacts, "+1 555 0002", app));

		remote("sound 0", "5550002");
		assertFalse(app.getSharedPreferences(app.getPackageName() + "_preferences", 0).contains("soundontouch_on_off"));
		remote("sound 0", "5550001");
		assertFalse(app.getSharedPreferences(app.getPackageName() + "_preferences", 0).getBoolean("soundontouch_on_off", true));

		Robolectric.buildService(CarerActiveStatus.class, new Intent().putExtra("message", "@inactive").putExtra("sender", "5550001")).create().startCommand(0, 1);
		assertTrue(CheckNumber.isCarer(carers, "5550001"));
	}

	/** Job 11: a number in neither list is looked up in the phone book (name upper-cased), else returned as it is. */
	@Test
	public void unknownNumbersGoToThePhoneBook() {
		ContentValues row = new ContentValues();
		row.put("contact_id", 7);
		row.put("display_name", "Eve Day");
		row.put("data1", "5550777");
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
		assertEquals("EVE DAY", CheckNumber.checkNum(carers, contacts, "5550777", app));
		assertEquals("5550100", CheckNumber.checkNum(carers, contacts, "5550100", app));
	}
}
