package me.fenvoza.simplephone.ui;

import android.view.View;

/**
 * Help long-click listeners for the settings pages; PhoneStore makes them.
 */
public class HelpListeners {

	public static View.OnLongClickListener createHelpLongClickListener(SimplePhoneActivity a, int stringResourceId, boolean show) {
		return PhoneStore.createHelpLongClickListener(a, stringResourceId, show);
	}
}
