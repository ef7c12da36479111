/*
 * Lists the XML settings files found in a folder, lets the user pick one, and listens for messages
 * on the "edit_settings" topic. onResume rebuilds the list each time the screen is shown, storing
 * the ListView and its adapter in fields that the listeners read through weak references. A
 * received message not starting with "denied" records the sender's name plus ".xml" in
 * unlockedXML. Clicking a list item marks it checked and highlighted, and if its name matches
 * unlockedXML the current preferences are written out as XML to external storage.
 */
package me.fenvoza.simplephone.library;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.communication.MessageRunnable;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.data.SettingsXmlWriter;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;

public class ShareSettingsActivity extends SimplePhoneActivity {

	/**
	 * Rebuilt by loadSettingsList on each resume; the listeners read the checked row and its map
	 * through these two fields.
	 */
	private ListView					settingsList;
	private SimpleAdapter				settingsAdapter;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.share_settings_activity_layout);
		bindButtons();

	}

	@Override
	protected void onResume() {
		super.onResume();
		final GregorianCalendar time = new GregorianCalendar();
		final GregorianCalendar unlockTime = new GregorianCalendar();
		unlockTime.setTimeInMillis(unlockXMLTime + 600000L);
		loadSettingsList();

	}

	private void bindButtons() {
		// Hooking up listener to button: "Import Settings from Desktop"
		findViewById(R.id.buttonImportNewSettings).setOnClickListener(new ImportButtonListener());

		// Hooking up listener to button: Refresh xml file list
		findViewById(R.id.buttonRefreshXml).setOnClickListener(new SendRequestListener(this));

		// Hooking up listener to button:
		findViewById(R.id.footer_btn_share_settings).setOnClickListener(new CloseButtonListener(this));
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefs.getBoolean(getString(R.string.preference_key_editing_senior_settings), false);

	}

	/**
	 * Each row is a map with a single "title" key shown in the simple_tv view; single-choice mode
	 * keeps at most one row checked, which the refresh button's listener relies on.
	 */
	private void loadSettingsList() {
		settingsList = (ListView) findViewById(R.id.listViewSettingXMLFiles);
		final ArrayList<HashMap<String, String>> settings = new ArrayList<HashMap<String, String>>();
		collectXmlFiles(settings, xmlLocation);
		// provide an array of field names to fill in
		final String[] from = { "title" };
		// ids of the views the fields are shown in
		final int[] to = { R.id.simple_tv };
		settingsAdapter = new SimpleAdapter(getApplicationContext(), settings, R.layout.simple_list_item, from, to);
		settingsList.setAdapter(settingsAdapter);
		settingsList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

		settingsList.setOnItemClickListener(new SettingsItemClickListener(this));

	}

	/**
	 * Adds one row per entry in the folder ending in ".xml" or ".XML", titled by the name without
	 * its last four characters, e.g. "carer.xml" gives "carer"; mixed cases such as ".Xml" are
	 * skipped, and a missing folder or a plain file adds nothing.
	 */
	private void collectXmlFiles(final List<HashMap<String, String>> listItems, final String folder) {
		final File dir = new File(folder);
		if (dir.exists() && dir.isDirectory()) {

			for (final String file : dir.list()) {
				if (file.endsWith(".xml") || file.endsWith(".XML")) {
					final HashMap<String, String> hm = new HashMap<String, String>();
					hm.put("title", file.substring(0, file.length() - 4));
					listItems.add(hm);
				}
			}
		}

	}

	// Stops the activity
	private class CloseButtonListener implements View.OnClickListener {
		private WeakReference<ShareSettingsActivity>	activityRef;

		public CloseButtonListener(final ShareSettingsActivity activity) {
			activityRef = new WeakReference<ShareSettingsActivity>(activity);
		}

		@Override
		public void onClick(final View view) {
			activityRef.get().finish();

		}
	}

	// Shows a notice that import was clicked
	private class ImportButtonListener implements View.OnClickListener {

		@Override
		public void onClick(final View view) {

			Toast.makeText(getApplicationContext(), "Clicked on import", Toast.LENGTH_LONG).show();
		}
	}

	private class SendRequestListener implements View.OnClickListener {
		private WeakReference<ShareSettingsActivity>	activityRef;

		public SendRequestListener(final ShareSettingsActivity activity) {
			activityRef = new WeakReference<ShareSettingsActivity>(activity);
		}

		@Override
		public void onClick(final View view) {
			// Runs when a message arrives on the topic: a message starting with "denied" shows the
			// denial text, anything else is shown as is and marks the sender's file as the one the
			// item click will export for.
			final MessageRunnable[] runs = { new MessageRunnable() {

				@Override
				public void run() {
					if (getMessage().startsWith("denied")) {
						Toast.makeText(getApplicationContext(), R.string.request_settings_denied, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getApplicationContext(), getMessage(), Toast.LENGTH_LONG).show();
						activityRef.get().unlockedXML = getSender() + ".xml";
					}
				}
			} };
			final String[] topics = { "edit_settings" };

			final String host = getString(R.string.rabbit_server_address);
			Log.i("ShareSettingsActivity", "creating sender API");
			// No reference to the created API object is kept here.
			new MessageAPI(runs, getApplicationContext(), topics, host);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// With no file checked there is no receiver; otherwise the first checked id is used as the
			// adapter position.
			final long[] checkedIds = activityRef.get().settingsList.getCheckItemIds();
			if (checkedIds.length == 0) {
				return;
			}
			final int pos = (int) checkedIds[0];
			final HashMap<String, String> hm = (HashMap<String, String>) activityRef.get().settingsAdapter.getItem(pos);
			final String receiverStr = hm.get("title");
			Log.i("ShareSettingsActivity", "sending request");

			// The chosen name is only shown in a toast; nothing further is done with it in this
			// method.
			Toast.makeText(getApplicationContext(), "Receiver:" + receiverStr, Toast.LENGTH_SHORT).show();
		}
	}

	private class SettingsItemClickListener implements AdapterView.OnItemClickListener {

		private WeakReference<ShareSettingsActivity>	activityRef;

		public SettingsItemClickListener(final ShareSettingsActivity activity) {
			activityRef = new WeakReference<ShareSettingsActivity>(activity);
		}

		@Override
		public void onItemClick(final AdapterView<?> l, final View v, final int position, final long id) {

			final TextView text = (TextView) v.findViewById(R.id.simple_tv);
			final String itemName = text.getText().toString();
			Toast.makeText(getApplicationContext(), "Clicked on:" + itemName + ".xml", Toast.LENGTH_LONG).show();
			// Clears the highlight and checked state of every visible row before marking the
			// clicked one, so only that row ends up highlighted.
			for (int i = 0; i < l.getChildCount(); i++) {
				l.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.sc_light_blue));
				activityRef.get().settingsList.setItemChecked(i, false);
			}
			activityRef.get().settingsList.setItemChecked(position, true);
			activityRef.get().settingsList.setSelection(position);
			v.setBackgroundColor(getResources().getColor(R.color.sc_light_yellow));
			activityRef.get().settingsAdapter.notifyDataSetChanged();

			// Case is ignored, so a row titled "Carer" matches an unlockedXML of "carer.xml"; on a
			// match the default preferences are written to testExport/orig.xml under the external
			// storage directory.
			if ((itemName + ".xml").equalsIgnoreCase(activityRef.get().unlockedXML)) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				File path = Environment.getExternalStorageDirectory();
				SettingsXmlWriter.writeSettings(prefs, new File(path.getAbsolutePath() + "/testExport/orig.xml"));
			}

		}
	}

}
