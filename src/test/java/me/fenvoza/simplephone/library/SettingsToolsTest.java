/*
 * Tests of ToolsActivity, SettingsHelp paging, KidsProfileSettings and ShareSettingsActivity, each
 * driven through the inherited helpers and checked against stored preferences, the contact store,
 * started intents or files on the emulated external storage. The kids test keeps its
 * ActivityController so it can pause and resume the screen after a broadcast changes the stored
 * picture.
 */
package me.fenvoza.simplephone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.gui.LongClickHelp;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.PhoneStore;

/** Tools, SettingsHelp, the kids profile and the settings export. */
@RunWith(RobolectricTestRunner.class)
public class SettingsToolsTest extends SettingsScreens {

	private static final String EXTRA = "me.fenvoza.simplephone.library.EXTRA_SETTINGS_SUBSCREEN";

	@Test
	public void toolsClearsTheContacts() {
		// The contacts database is set up before the insert, so the count starts from this single
		// contact.
		PhoneStore.updateContactsDatabase(app);
		PhoneStore.insertContact(app, new Contact("Ann", "+38640111222"));
		assertEquals(1, PhoneStore.countContacts(app, true, true));
		Menu menu = open(Menu.class, null);
		press(menu, "layout_eight_button_2");
		ToolsActivity tools = open(ToolsActivity.class, started(menu));
		// Help is on by default, so a long-press on the clear row starts LongClickHelp instead of
		// acting; the plain press that follows clears the contacts.
		row(tools, 0).performLongClick();
		assertEquals(LongClickHelp.class.getName(), started(tools).getComponent().getClassName());
		pressRow(tools, 0);
		assertEquals(0, PhoneStore.countContacts(app, true, true));
		press(tools, "footer_btn_2");
		assertEquals("Settings", started(tools).getStringExtra(EXTRA));
	}

	private String header(SettingsHelp h) {
		return ((TextView) view(h, "header_textview")).getText().toString();
	}

	private String text(SettingsHelp h) {
		return ((TextView) view(h, "helpText")).getText().toString();
	}

	@Test
	public void helpStartsAtItsSectionAndNextWalksOn() {
		SettingsSubscreen other = subscreen("Other");
		press(other, "footer_btn_2");
		Intent i = started(other);
		assertEquals("Other", i.getStringExtra(EXTRA));
		SettingsHelp h = open(SettingsHelp.class, i);
		// Headers are the help string, a space, and the section name in upper case; the help text
		// begins with the section's first topic, also in upper case.
		String help = app.getString(R.string.help) + " ";
		assertEquals(help + app.getString(R.string.other).toUpperCase(), header(h));
		assertTrue(text(h).startsWith(app.getString(R.string.help_password).toUpperCase()));
		// footer_btn_2 walks to the next section: after Other comes Settings, then Phone.
		press(h, "footer_btn_2");
		assertEquals(help + app.getString(R.string.settings).toUpperCase(), header(h));
		assertTrue(text(h).startsWith(app.getString(R.string.help_phone).toUpperCase()));
		press(h, "footer_btn_2");
		assertEquals(help + app.getString(R.string.phone).toUpperCase(), header(h));
		assertTrue(text(h).contains(app.getString(R.string.help_manage_contacts).toUpperCase()));
	}

	@Test
	public void kidsProfileStoresNameAgeGenderAndPicture() throws Exception {
		// Application mode 2 makes the Other page show the kids profile row.
		prefs.edit().putInt("toggle_application_mode", 2).commit();
		SettingsSubscreen other = subscreen("Other");
		pressTitled(other, R.string.profile_kids);
		ActivityController<KidsProfileSettings> c = Robolectric.buildActivity(KidsProfileSettings.class, started(other)).setup();
		KidsProfileSettings kids = c.get();
		pressRow(kids, 0);
		assertEquals("kids_name", shadowOf(kids).peekNextStartedActivityForResult().intent.getStringExtra("com.simplephone.outofarea.typeoftext"));
		// Here enter uses request code 58546; the name is typed in lower case and stored in upper
		// case, the age is stored as typed, and one press on row 3 sets gender to true, shown as
		// female.
		enter(kids, 58546, "anna");
		pressRow(kids, 2);
		enter(kids, 58546, "7");
		pressRow(kids, 3);
		assertEquals("ANNA", prefs.getString(app.getString(R.string.preference_key_settings_kids_name), ""));
		assertEquals("7", prefs.getString(app.getString(R.string.preference_key_settings_kids_age), ""));
		assertTrue(pref(R.string.preference_key_settings_kids_gender, false));
		assertEquals(app.getString(R.string.name) + ": ANNA", row(kids, 0).getText().toString());
		assertEquals(app.getString(R.string.gender) + ": " + app.getString(R.string.female), row(kids, 3).getText().toString());

		pressRow(kids, 1);
		SelectIconActivity select = open(SelectIconActivity.class, started(kids));
		pressRow(select, 0);
		// A real PNG is written so the screen has a file to decode; the broadcast then delivers
		// its path as if the gallery had returned it.
		File picture = new File(Environment.getExternalStorageDirectory(), "anna.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		app.sendBroadcast(new Intent("get.picture.from.gallery").putExtra("picName", picture.getPath()));
		idle();
		// Pausing and resuming lets the screen pick up the stored path, which lives under a
		// literal key.
		c.pause().resume();
		assertEquals(picture.getPath(), prefs.getString("preference_key_settings_kids_picture", ""));
		ImageButton icon = (ImageButton) view(kids, "layout_four_button_settings_1_ib");
		// The drawable may appear only after later main-looper work, so the loop sleeps and drains
		// the looper up to 100 times, about ten seconds, before the check.
		for (int i = 0; i < 100 && icon.getDrawable() == null; i++) {
			Thread.sleep(100);
			idle();
		}
		assertNotNull(icon.getDrawable());
		// A second pause and resume must not clear the picture just loaded.
		c.pause().resume();
		assertNotNull("the new picture stays", icon.getDrawable());
	}

	private ListView list(ShareSettingsActivity a) {
		return (ListView) view(a, "listViewSettingXMLFiles");
	}

	/**
	 * Looks only at the list's current child views, matching their simple_tv text, and clicks the
	 * first match; a name not on screen fails with AssertionError.
	 */
	private void pick(ShareSettingsActivity a, String name) {
		ListView l = list(a);
		for (int i = 0; i < l.getChildCount(); i++) {
			if (((TextView) l.getChildAt(i).findViewById(R.id.simple_tv)).getText().toString().equals(name)) {
				l.performItemClick(l.getChildAt(i), i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void shareSettingsListsTheSettingsFilesAndExportsTheUnlockedOne() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "testExport");
		dir.mkdirs();
		// Only the two files ending in .xml, in either case, are listed, with the extension
		// stripped; the text file is left out.
		for (String f : new String[] { "anna.xml", "BOB.XML", "notes.txt" }) new File(dir, f).createNewFile();
		// show_help and "pic" give the export a boolean and a string that needs XML escaping, and
		// the mode 0 stored by setup gives an integer.
		prefs.edit().putBoolean("show_help", false).putString("pic", "a&b")
				.putString("me.fenvoza.simplephone.library.rabbit.username", "share" + System.nanoTime()).commit(); // a queue of its own on the broker
		ShareSettingsActivity a = open(ShareSettingsActivity.class, null);
		Set<String> names = new HashSet<>();
		for (int i = 0; i < list(a).getAdapter().getCount(); i++) names.add(((HashMap<String, String>) list(a).getAdapter().getItem(i)).get("title"));
		assertEquals(Set.of("anna", "BOB"), names);

		// Refresh with nothing picked does nothing visible and leaves the screen open.
		press(a, "buttonRefreshXml"); // no file picked yet: no receiver
		assertFalse(a.isFinishing());
		pick(a, "BOB");
		// With BOB picked, refresh only toasts the receiver's name; no export file is written yet.
		press(a, "buttonRefreshXml");
		assertEquals("Receiver:BOB", ShadowToast.getTextOfLatestToast());
		File export = new File(dir, "orig.xml");
		assertFalse(export.exists());

		a.unlockedXML = "anna.xml"; // what the reply of the settings owner "anna" sets
		// When the picked file matches unlockedXML, picking it writes orig.xml into the same
		// directory, with preferences as id, value and data_type entries and "&" escaped as
		// "&amp;".
		pick(a, "anna");
		String xml = new String(Files.readAllBytes(export.toPath()), "UTF-8");
		assertTrue(xml, xml.contains("<id>show_help</id>\n\t\t<value>false</value>\n\t\t<data_type>java.lang.Boolean</data_type>"));
		assertTrue(xml, xml.contains("<id>toggle_application_mode</id>\n\t\t<value>0</value>\n\t\t<data_type>java.lang.Integer</data_type>"));
		assertTrue(xml, xml.contains("<value>a&amp;b</value>"));

		// The share footer finishes the screen.
		press(a, "footer_btn_share_settings");
		assertTrue(a.isFinishing());
	}
}
