/*
 * Shows the stored predefined messages followed by an "add new" entry, using the list paging that
 * comes from ContactPageActivity. A click opens EnterPredefinedMessage with the button's text and
 * its position. While the screen is in the foreground, a receiver listens for the
 * MESSAGE_PROCESSED_CARER broadcast and reloads the list.
 */
package me.fenvoza.simplephone.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.SimpleListable;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.ContactPageActivity;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.PhoneStore;

public class PredefinedMessageSelectionActivity extends ContactPageActivity {

	private MessageProcessedReceiver messageReceiver;
	private boolean receiverRegistered;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = getSharedPreferences("me.fenvoza.simplephone.preferences.PredefinedMessages", MODE_PRIVATE);
		PhoneStore.putDefaultPredefinedMessages(prefs, getResources());

		HeaderView header = this.getHeader();
		header.setBackground(getResources().getColor(SetTheme.getAttributeID(this.getTheme(), R.attr.dark_blue)));
		header.setTitleIcon(R.drawable.header_icon_settings);
		header.setTitle(getString(R.string.predefined).toUpperCase(Locale.getDefault()));

		FooterController footer = this.getFooter();
		// Every footer button goes through disableButton, and then button 0 is made visible again
		// as the way back.
		for (int i = 0; i < footer.getButtons().length; i++) {
			footer.disableButton(i, true);
		}
		Button returnButton = footer.getButton(0);
		returnButton.setVisibility(View.VISIBLE);
		footer.updateHelpLongClick(false);
		this.setShowPhotos(false);

		messageReceiver = new MessageProcessedReceiver(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag keeps register and unregister paired; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		if (!receiverRegistered) {
			receiverRegistered = true;
			registerReceiver(messageReceiver, new IntentFilter("me.fenvoza.simplephone.library.MESSAGE_PROCESSED_CARER"));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (receiverRegistered) {
			receiverRegistered = false;
			unregisterReceiver(messageReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		messageReceiver = null;
	}

	@Override
	protected ArrayList<SimpleListable> fetchItems() {
		ArrayList<SimpleListable> items = new ArrayList<SimpleListable>();
		items.addAll(PhoneStore.loadPredefinedMessages(getApplicationContext(), false));
		// The extra entry comes after all messages and has an empty number, so clicking it passes
		// the "add new" label as its text.
		items.add(new Contact(getString(R.string.add_new), ""));
		return items;
	}

	@Override
	protected void onButtonClick(View v, int position) {
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		Intent editSMSIntent = new Intent(PredefinedMessageSelectionActivity.this, EnterPredefinedMessage.class);
		// The text is read from the clicked button, not from the list item, and the position
		// travels with it as the index.
		editSMSIntent.putExtra("me.fenvoza.simplephone.library.PredefinedMessageSelectionActivity.EXTRA_SMS_TEXT", ((Button) v).getText().toString());
		editSMSIntent.putExtra("me.fenvoza.simplephone.library.PredefinedMessageSelectionActivity.EXTRA_SMS_INDEX", position);
		startActivity(editSMSIntent);
	}

	@Override
	protected void setupPage() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed and does nothing here; every other key goes to the parent
		// class.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Holds the screen only weakly, so a broadcast that arrives after the screen is collected is
	 * ignored.
	 */
	public static class MessageProcessedReceiver extends BroadcastReceiver {
		private WeakReference<PredefinedMessageSelectionActivity> activityRef;

		public MessageProcessedReceiver(PredefinedMessageSelectionActivity activity) {
			activityRef = new WeakReference<PredefinedMessageSelectionActivity>(activity);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			PredefinedMessageSelectionActivity activity = activityRef.get();
			if (activity == null)
				return;

			activity.refresh();
		}
	}
}
