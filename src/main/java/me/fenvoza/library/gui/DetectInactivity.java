/*
 * Builds a four-row settings page for InactivityDetectionService from the default shared
 * preferences. The rows are a toggle showing whether the service runs, the window length in
 * minutes (default 3), and the from and to times (defaults "20:00" and "8:00"). Each row carries
 * an action code that InactivityItem passes back to onItem together with the row's state. The
 * toggle starts or stops the service. The other rows write a preference and call changed, which
 * rebuilds and redraws the current page and restarts a running service.
 */
package me.fenvoza.library.gui;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TimePicker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.library.core.InactivityDetectionService;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.ListItem;
import me.fenvoza.simplephone.ui.SettingsPageActivity;

/**
 * Settings of InactivityDetectionService: on/off, the length in minutes of each window it checks
 * (1 to 10, stepped by each tap) and the hours from/to when it does not check (k:mm). The service
 * reads them when it is created, so a change restarts a running service.
 */
public class DetectInactivity extends SettingsPageActivity {

	private static final String PREF_INTERVAL = "me.fenvoza.simplephone.interval";
	private static final String PREF_TIME_FROM = "me.fenvoza.simplephone.timeFrom";
	private static final String PREF_TIME_TO = "me.fenvoza.simplephone.timeTo";

	/**
	 * Set in getList before any row exists, so every onItem call finds it set.
	 */
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HeaderView header = getHeader();
		header.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setTitleIcon(R.drawable.header_icon_settings);
		header.setTitleResource(R.string.gui_inactivity_detection);
		getFooter().disableButton(2, true);
	}

	@Override
	protected ArrayList<ListItem> getList() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		// The last argument is the action code onItem switches on: 0 toggle, 1 interval, 2 from
		// time, 3 to time.
		items.add(new InactivityItem(this, 1, getString(R.string.gui_inactivity_detection), InactivityDetectionService.serviceIsRunning, 0));
		items.add(new InactivityItem(this, 0, getString(R.string.gui_inactivity_interval, prefs.getInt(PREF_INTERVAL, 3)), true, 1));
		items.add(new InactivityItem(this, 0, getString(R.string.gui_inactivity_from, prefs.getString(PREF_TIME_FROM, "20:00")), true, 2));
		items.add(new InactivityItem(this, 0, getString(R.string.gui_inactivity_to, prefs.getString(PREF_TIME_TO, "8:00")), true, 3));
		return items;
	}

	@Override
	protected void setHelp() {
	}

	private void onItem(int action, boolean state) {
		Intent service = new Intent(this, InactivityDetectionService.class);
		if (action == 0) {
			if (state)
				startService(service);
			else
				stopService(service);
		} else if (action == 1) {
			// Steps through 1 to 10 and wraps around: 3 becomes 4, and 10 becomes 1.
			prefs.edit().putInt(PREF_INTERVAL, prefs.getInt(PREF_INTERVAL, 3) % 10 + 1).commit();
			changed();
		} else {
			// Actions 2 and 3 choose the preference key and its default, matching those used in
			// getList.
			final String key = action == 2 ? PREF_TIME_FROM : PREF_TIME_TO;
			String[] time = prefs.getString(key, action == 2 ? "20:00" : "8:00").split(":");
			new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hour, int minute) {
					// Stored in 24-hour form without a leading zero on the hour: 8 and 5 give
					// "8:05", 20 and 0 give "20:00".
					prefs.edit().putString(key, String.format(Locale.US, "%d:%02d", hour, minute)).commit();
					changed();
				}
			}, Integer.parseInt(time[0]) % 24, Integer.parseInt(time[1]), true).show();
		}
	}

	/** Shows the new values and lets a running service read them again. */
	private void changed() {
		// list and listIndex are inherited, so the page is redrawn at its current position with
		// the new titles.
		list = getList();
		fillPage(listIndex);
		if (InactivityDetectionService.serviceIsRunning) {
			Intent service = new Intent(this, InactivityDetectionService.class);
			// Stopping and then starting the service makes it be created again, so it rereads the
			// changed values.
			stopService(service);
			startService(service);
		}
	}

	private static class InactivityItem extends ListItem {
		private WeakReference<DetectInactivity> activityRef;
		private int action;

		public InactivityItem(DetectInactivity activity, int type, String title, boolean state, int action) {
			super(type, title, state);
			activityRef = new WeakReference<DetectInactivity>(activity);
			this.action = action;
		}

		@Override
		public void execute(boolean state) {
			// Through the weak reference, the items do not keep the activity alive; once it is
			// collected, a tap does nothing.
			DetectInactivity activity = activityRef.get();
			if (activity != null)
				activity.onItem(action, state);
		}
	}
}
