/*
 * Composes a free-text SMS to one recipient. The draft text and the recipient are kept in the
 * "prefs.text.msgs.simple" preferences file, so they carry over between screens. One static click
 * listener, holding the activity weakly, handles every button. Before it opens the dialer or the
 * message editor it registers a one-shot broadcast receiver, which reloads that field from
 * preferences and then unregisters itself. Static copies of the preferences, the number and the
 * recipient view let updateRecipientDisplay refresh the screen without an instance. Sending needs
 * both a message and a number; it then clears every stored preference and finishes.
 */
package me.fenvoza.simplephone.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Locale;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.PhoneStore;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;

/**
 * An activity that lets you select a recipient and write a message, then send it as SMS.
 */
public class TextMessagesAdvancedActivity extends SimplePhoneActivity {
	private Button recipientButton;
	private Button dialerButton;
	/**
	 * Static so updateRecipientDisplay can reach it without an instance; it points at the view of
	 * the most recently created tab.
	 */
	private static EditText recipientText;
	private EditText messageEdit;
	private String messageText = "";
	private Button sendButton;
	/**
	 * The number the send branch uses, shared by all instances; it is reloaded from
	 * "recepient_number" in onCreate and in each recipient update.
	 */
	private static String recipientNumber = "";

	/**
	 * Assigned in onCreate; the static methods and receivers read it, so none of them may run
	 * before an instance has been created.
	 */
	private static SharedPreferences prefs;
	private FooterController footerBar;

	private SharedPreferences defaultPrefs;
	private boolean showHelp = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_textmessages_advanced);
		// Seeds the predefined message store before anything on this screen reads it.
		PhoneStore.putDefaultPredefinedMessages(getSharedPreferences("me.fenvoza.simplephone.preferences.PredefinedMessages", MODE_PRIVATE), getResources());
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		showHelp = defaultPrefs.getBoolean("show_help", true); // default value is
																// true

		prefs = this.getSharedPreferences("prefs.text.msgs.simple", MODE_PRIVATE);
		recipientButton = (Button) findViewById(R.id.btn_recipient);
		dialerButton = (Button) findViewById(R.id.btn_dialer);
		messageEdit = (EditText) findViewById(R.id.et_message);
		recipientText = (EditText) findViewById(R.id.et_recipient);

		AdvancedClickListener clickListener = new AdvancedClickListener(this);

		// Portrait layouts get the send button from the footer controller, while landscape layouts
		// take it from the layout and also wire up a close button.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			footerBar = new FooterController(this);
			// hide lines in tabs
			footerBar.hideLine(0);
			sendButton = footerBar.getButton(2);
			sendButton.setText(R.string.send);
			sendButton.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_send_msg_this_num, showHelp));
		} else {
			sendButton = (Button) findViewById(R.id.footer_btn_2);
			ImageButton closeButton = (ImageButton) findViewById(R.id.footer_btn_3);
			closeButton.setOnClickListener(clickListener);
		}
		sendButton.setBackgroundDrawable(getResources().getDrawable(SetTheme.getAttributeID(getTheme(), R.attr.btngreen)));
		sendButton.setOnClickListener(clickListener);
		recipientButton.setOnClickListener(clickListener);
		dialerButton.setOnClickListener(clickListener);
		messageEdit.setOnClickListener(clickListener);

		// Sets the same help listener in both orientations, so portrait ends up with the same help
		// text it was given above.
		sendButton.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_send_msg_this_num, showHelp));
		recipientButton.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_select_contact, showHelp));
		dialerButton.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_num_man, showHelp));
		messageEdit.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_write_new_message, showHelp));

		// An empty stored draft shows the bold-italic prompt, and a real draft is shown in bold,
		// so the typeface tells the two states apart.
		messageText = prefs.getString("text_message_advanced", "");
		recipientNumber = prefs.getString("recepient_number", "");
		Log.i("advanced", "oncreate " + messageText);
		if (messageText == null || messageText.equals("")) {
			messageEdit.setText(this.getString(R.string.press_to_edit));
			messageEdit.setTypeface(null, Typeface.BOLD_ITALIC);

		} else {
			messageEdit.setText(messageText);
			Log.i("advanced in if", "oncreate " + messageText);
			messageEdit.setTypeface(null, Typeface.BOLD);
		}

		// Prefers the stored name and falls back to the number when the name is ""; for example,
		// name "" and number "555" displays "555".
		if (!prefs.getString("recepient_name", "").equals("")) {
			recipientText.setText(prefs.getString("recepient_name", ""));
		} else {
			recipientText.setText(prefs.getString("recepient_number", ""));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.tab1));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static view goes with this tab, unless a newer one has set it, so it doesn't keep the
		// tab alive.
		if (recipientText == findViewById(R.id.et_recipient)) {
			recipientText = null;
		}
	}

	/**
	 * A static nested class with a weak reference, so the listener cannot keep a destroyed
	 * activity in memory; once the activity is collected, clicks are ignored.
	 */
	private static class AdvancedClickListener implements View.OnClickListener {
		private WeakReference<TextMessagesAdvancedActivity> activityRef;

		public AdvancedClickListener(TextMessagesAdvancedActivity activity) {
			activityRef = new WeakReference<TextMessagesAdvancedActivity>(activity);
		}

		@Override
		public void onClick(View v) {
			TextMessagesAdvancedActivity activity = activityRef.get();
			if (activity != null) {

				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				
				// Dispatches on the view id, so one listener instance serves every button.
				if (v.getId() == R.id.btn_recipient) {
					Intent i = new Intent(activity, AdvancedCarerViewActivity.class);
					i.putExtra("me.fenvoza.simplephone.library.IsFromPhoneBtn", false);
					activity.startActivityForResult(i, 25848);
				} else if (v.getId() == R.id.btn_dialer) {
					// Registered before the dialer starts, so a later "get.recipient.dialer.data"
					// broadcast is caught; the receiver unregisters itself on its first delivery.
					activity.registerReceiver(activity.recipientReceiver, new IntentFilter("get.recipient.dialer.data"));
					Intent i = new Intent(activity, AdvancedDialerActivity.class);
					i.putExtra("me.fenvoza.simplephone.library.IsSOSScreen", "SMS");
					i.putExtra("me.fenvoza.simplephone.library.AdvancedSmsText", "sms");
					activity.startActivity(i);
				} else if (v.getId() == R.id.et_message) {
					// Same one-shot pattern for "get.message.text", which refreshes the draft once
					// the editor screen broadcasts it.
					activity.registerReceiver(activity.messageReceiver, new IntentFilter("get.message.text"));
					Intent i = new Intent(activity, AdvancedSmsSenderActivity.class);
					activity.startActivity(i);
				} else if (v.getId() == R.id.footer_btn_2) {
					// Both values must be non-empty. The prompt text in an empty editor never
					// counts, because messageText stays "" until a real draft is loaded.
					if (!activity.messageText.equals("") && !recipientNumber.equals("")) {
						new MessageAPI(activity.getApplicationContext()).send(activity.messageText, recipientNumber, MessageAPI.Transport.SMS);
					
						// Clears every key in this file, draft and recipient alike, so the next
						// visit starts empty.
						prefs.edit().clear().commit();
						activity.finish();
					} else {
						activity.createCustomToast(R.string.you_didnt_select_all_data, Toast.LENGTH_LONG);
					}
				} else if (v.getId() == R.id.footer_btn_3) {
					activity.finish();
				}
			}
		}
	}

	/**
	 * Reads the number and display text from the static preferences; prefs and recipientText must
	 * have been set by an instance. The first setText is overwritten by the name-or-number choice
	 * below.
	 */
	public static void updateRecipientDisplay(Context c) {
		recipientNumber = prefs.getString("recepient_number", "");
		recipientText.setText(prefs.getString("recepient_name", ""));
		Log.e("recipient", recipientNumber + " stevilka");
		if (!prefs.getString("recepient_name", "").equals("")) {
			recipientText.setText(prefs.getString("recepient_name", ""));
		} else {
			recipientText.setText(prefs.getString("recepient_number", ""));
		}
	}

	/**
	 * Chooses between draft and prompt by whether the key exists, not by its value, so a stored ""
	 * shows as empty bold text rather than the prompt.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Looks the view up again before writing to it.
			messageEdit = (EditText) findViewById(R.id.et_message);
			if (prefs.contains("text_message_advanced")) {
				messageText = prefs.getString("text_message_advanced", "");
				messageEdit.setText(messageText);
				messageEdit.setTypeface(null, Typeface.BOLD);
			} else {
				messageText = "";
				messageEdit.setText(TextMessagesAdvancedActivity.this.getString(R.string.press_to_edit));
				messageEdit.setTypeface(null, Typeface.BOLD_ITALIC);
			}

			// Unregisters after one delivery, matching the single registration made per click on
			// the message field.
			unregisterReceiver(this);
		}
	};

	/**showing correct recepient name*/
	private BroadcastReceiver recipientReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Shows whatever PhoneStore.getContactNameOrNumber returns for the stored number,
			// upper-cased in the default locale, then unregisters so the receiver fires once per
			// dialer visit.
			recipientNumber = prefs.getString("recepient_number", "");
			recipientText.setText(PhoneStore.getContactNameOrNumber(context, recipientNumber, true).toUpperCase(Locale.getDefault()));
			unregisterReceiver(this);

		}
	};
}
