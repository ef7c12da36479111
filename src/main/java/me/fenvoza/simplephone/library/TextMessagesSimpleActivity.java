/*
 * Sends one of the predefined SMS messages to a chosen recipient. The predefined list is loaded
 * through PhoneStore and shown two at a time, and the next button pages through it. Picking a
 * message highlights its row and stores its position as "index:slot" in "prefs.text.msgs.simple",
 * so onCreate can restore the page and the selection. The recipient is read from the same file, by
 * onCreate or by the static refreshRecipient. A weakly held static listener handles every click;
 * sending needs a selected message and a number, then clears all stored preferences and finishes.
 */
package me.fenvoza.simplephone.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.core.PredefinedMessage;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.PhoneStore;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;

/**
 * An activity that lets you select a recipient and one of the predefined messages, then send it as SMS.
 *
 */
public class TextMessagesSimpleActivity extends SimplePhoneActivity {
	
	/**
	 * Text of the chosen message, copied from its button; "" means nothing is selected and blocks
	 * sending.
	 */
	private String selectedMessage = "";
	/**
	 * Shared by all instances; the paging and button code read it after loadMessages fills it.
	 */
	private static ArrayList<PredefinedMessage> predefinedMessages;
	/**
	 * Index of the message on the first button; the second button shows index + 1.
	 */
	private int messageIndex = 0;
	/**
	 * A recipient stored under this name is displayed by its number instead.
	 */
	static String unknownName = "UNKNOWN";

	private FooterController footerBar;

	private static SharedPreferences prefs;
	private static Button recipientButton;
	private static Button msg1Button;
	private static Button msg2Button;
	private Button okButton;
	private Button nextButton;
	private LinearLayout msg1Layout;
	private LinearLayout msg2Layout;
	private static LinearLayout recipientLayout;
	private static String recipientNumber = "";
	private SharedPreferences defaultPrefs;
	private boolean showHelp = true;
	/**
	 * Chooses between the two message lists PhoneStore offers; it is re-read from preferences on
	 * every load.
	 */
	private static boolean useLongList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_textmessages_simple);
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		showHelp = defaultPrefs.getBoolean("show_help", true); // default value is
																// true

		prefs = this.getSharedPreferences("prefs.text.msgs.simple", MODE_PRIVATE);
		// loadMessages reads this key again with its own default of false and overwrites the value
		// set here.
		TextMessagesSimpleActivity.useLongList = prefs.getBoolean(
				ReadMessagesTab.isFromReplyBtnKey, true);

		PhoneStore.putDefaultPredefinedMessages(getSharedPreferences("me.fenvoza.simplephone.preferences.PredefinedMessages", MODE_PRIVATE),
				getResources());

		recipientButton = (Button) findViewById(R.id.btn_recipient);
		msg1Button = (Button) findViewById(R.id.btn_msg1);
		msg2Button = (Button) findViewById(R.id.btn_msg2);
		okButton = (Button) findViewById(R.id.btn_ok);
		nextButton = (Button) findViewById(R.id.btn_next);
		msg1Layout = (LinearLayout) findViewById(R.id.msg1_ll);
		msg2Layout = (LinearLayout) findViewById(R.id.msg2_ll);
		recipientLayout = (LinearLayout) findViewById(R.id.recipient_ll);
		footerBar = new FooterController(this);
		// hide lines in tabs
		footerBar.hideLine(0);
		footerBar.disableButton(2, false);
		okButton.setText(R.string.send);

		SimpleClickListener clickListener = new SimpleClickListener(this);

		recipientButton.setOnClickListener(clickListener);
		msg1Button.setOnClickListener(clickListener);
		msg2Button.setOnClickListener(clickListener);
		okButton.setOnClickListener(clickListener);
		nextButton.setOnClickListener(clickListener);
		
		recipientButton.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_select_contact, showHelp));
		okButton.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_send_msg_this_num, showHelp));
		msg1Button.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_select_message, showHelp));
		msg2Button.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_select_message, showHelp));
		nextButton.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_next_messages, showHelp));

		// Fills the list and writes its first two entries onto the buttons; showMessagePair below
		// may switch them to a saved page.
		predefinedMessages = loadMessages(this.getApplicationContext(), true);

		recipientNumber = prefs.getString("recepient_number", "");
		// A name equal to unknownName shows the number, any other name shows as is, and both get a
		// highlighted row in bold. With no name at all, the prompt appears in bold italic.
		if (!prefs.getString("recepient_name", "").equals("")) {
			if (prefs.getString("recepient_name", "")
					.equals(TextMessagesSimpleActivity.unknownName)) {
				recipientButton.setText(prefs.getString("recepient_number", ""));
			} else {
				recipientButton.setText(prefs.getString("recepient_name", ""));
			}
			recipientLayout
					.setBackgroundResource(SetTheme.getAttributeID(getTheme(),
							R.attr.sc_dark_yellow));
			recipientButton.setTypeface(null, Typeface.BOLD);
		} else {
			recipientButton.setText(R.string.whom_to);
			recipientButton.setTypeface(null, Typeface.BOLD_ITALIC);
		}

		// Restores a saved choice. For example, "4:1" shows the page starting at message 4 and
		// selects the second button, taking its text from that button. Without a colon nothing is
		// restored, and a slot other than 0 or 1 restores only the page.
		String savedIndex = prefs.getString("text_message", "");
		if(savedIndex.contains(":")){
			messageIndex = Integer.parseInt(savedIndex.split(":")[0]);
			showMessagePair(messageIndex);
			if (savedIndex.split(":")[1].equals("0")) {
				selectedMessage = msg1Button.getText().toString();
				msg1Layout.setBackgroundResource(SetTheme.getAttributeID(
						getTheme(), R.attr.sc_dark_yellow));
			} else if (savedIndex.split(":")[1].equals("1")) {
				selectedMessage = msg2Button.getText().toString();
				msg2Layout.setBackgroundResource(SetTheme.getAttributeID(
						getTheme(), R.attr.sc_dark_yellow));
			}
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
		// The static views go with this tab, unless a newer one has set them, so they don't keep the
		// tab alive.
		if (recipientButton == findViewById(R.id.btn_recipient)) {
			recipientButton = msg1Button = msg2Button = null;
			recipientLayout = null;
		}
	}

	/**
	 * Rebuilds the static list in long or short form, replacing any earlier list. It writes to the
	 * buttons only when update is true, so callers that set the buttons themselves pass false.
	 */
	public static ArrayList<PredefinedMessage> loadMessages(Context c,
			boolean update) {
		ArrayList<PredefinedMessage> messages = new ArrayList<PredefinedMessage>();

		useLongList = prefs.getBoolean(ReadMessagesTab.isFromReplyBtnKey, false); // default value is false

		if (useLongList) {
			messages.addAll(PhoneStore.loadPredefinedMessages(c, true));
		} else {
			messages.addAll(PhoneStore.loadPredefinedMessages(c, false));
		}

		predefinedMessages = messages;
		if (update) 
		{
			updateMessageButtons();
		}
		return predefinedMessages;
	}

	/**
	 * Shows entries 0 and 1, so the list must hold at least two messages or get throws.
	 */
	private static void updateMessageButtons() {
		msg1Button.setText(predefinedMessages.get(0).list());
		msg2Button.setText(predefinedMessages.get(1).list());
	}
	
	/**
	 * Hides both buttons first, so a missing entry leaves its button hidden. For example, with
	 * five messages, index 4 shows message 4 on the first button only.
	 */
	private void showMessagePair(int index) {
		  msg1Button.setVisibility(View.INVISIBLE);
	      msg2Button.setVisibility(View.INVISIBLE);
		
		  // we need to refresh the predefined messages in this case
		  ArrayList<PredefinedMessage> messages = loadMessages(this.getApplicationContext(), false);
		  
		  if (index < messages.size()) {
		              msg1Button.setVisibility(View.VISIBLE);
		              msg1Button.setText(messages.get(index).list());
		  }
		  
		  index++;
		  
		  if (index < messages.size()) {
		              msg2Button.setVisibility(View.VISIBLE);
		              msg2Button.setText(messages.get(index).list());
		  }
	}

	/**
	 * The weak reference keeps a destroyed activity collectable; clicks after that are dropped.
	 */
	private static class SimpleClickListener implements View.OnClickListener {
		private WeakReference<TextMessagesSimpleActivity> activityRef;

		public SimpleClickListener(TextMessagesSimpleActivity activity) {
			activityRef = new WeakReference<TextMessagesSimpleActivity>(
					activity);
		}

		@Override
		public void onClick(View v) {
			TextMessagesSimpleActivity activity = activityRef.get();
			if (activity != null) {

				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// Clears the selection and the highlight on both message rows and on the send row,
				// so a choice from the old page cannot be sent.
				if (v.getId() == R.id.btn_next) {
					activity.selectedMessage = "";
					activity.msg1Layout.setBackgroundResource(SetTheme
							.getAttributeID(activity.getTheme(),
									R.attr.light_blue));
					activity.msg2Layout.setBackgroundResource(
							R.drawable.sc_light_blue);
					((LinearLayout) activity.okButton.getParent())
							.setBackgroundResource(SetTheme.getAttributeID(
									activity.getTheme(),
									R.attr.light_blue));

					// Moves forward one page of two and wraps when the new first index is past the
					// end. With five messages: 0, 2, 4, then 0, because 4 + 1 = 5 is not above 5
					// but 6 + 1 = 7 is.
					activity.messageIndex += 2;

					if (activity.messageIndex + 1 > predefinedMessages.size())
						activity.messageIndex = 0;

					activity.showMessagePair(activity.messageIndex);
					// The stored selection refers to the old page, so it is removed to keep
					// onCreate from restoring it.
					prefs.edit().remove("text_message").commit();
				} else if (v.getId() == R.id.btn_ok) {
					// Needs a chosen message and a stored number; otherwise a toast reports
					// missing data.
					if (!activity.selectedMessage.equals("")
							&& !recipientNumber.equals("")) {
						new MessageAPI(activity.getApplicationContext()).send(activity.selectedMessage,
								recipientNumber,
								MessageAPI.Transport.SMS);
					
						// Clears every key in the file, including the recipient, the selection and
						// the list flag, so the next visit starts fresh.
						prefs.edit().clear().commit();
						activity.finish();
					} else {
						activity.createCustomToast(R.string.you_didnt_select_all_data, Toast.LENGTH_LONG);
					}
				} else if (v.getId() == R.id.btn_recipient) {

					// Opens the contact screen with the phone-button flag false; the recipient
					// shown here always comes from "recepient_number" and "recepient_name" in
					// preferences.
					Intent i = new Intent(activity, AdvancedCarerViewActivity.class);
					i.putExtra("me.fenvoza.simplephone.library.IsFromPhoneBtn", false);
					activity.startActivityForResult(i, 25848);

				} else if (v.getId() == R.id.btn_msg1) {
					// Stores the page and slot as "index:0" so a recreated activity restores this
					// choice, then moves the highlight from the second row to the first.
					activity.selectedMessage = msg1Button.getText().toString();
					prefs.edit().putString("text_message",
							activity.messageIndex + ":0").commit();
					activity.msg2Layout.setBackgroundResource(SetTheme
							.getAttributeID(activity.getTheme(),
									R.attr.light_blue));
					activity.msg1Layout
							.setBackgroundResource(SetTheme.getAttributeID(
									activity.getTheme(),
									R.attr.sc_dark_yellow));

				} else if (v.getId() == R.id.btn_msg2) {
					// Same as the first button but with slot ":1", moving the highlight to the
					// second row.
					activity.selectedMessage = msg2Button.getText().toString();
					prefs.edit().putString("text_message",
							activity.messageIndex + ":1").commit();
					activity.msg1Layout.setBackgroundResource(SetTheme
							.getAttributeID(activity.getTheme(),
									R.attr.light_blue));
					activity.msg2Layout
							.setBackgroundResource(SetTheme.getAttributeID(
									activity.getTheme(),
									R.attr.sc_dark_yellow));

				}
			}
		}
	}

	/**
	 * Applies the same display rules as onCreate without an instance. It needs prefs,
	 * recipientButton and recipientLayout set by a live instance, and it highlights the row with
	 * the drawable directly rather than the themed attribute.
	 */
	public static void refreshRecipient() {
		recipientNumber = prefs.getString("recepient_number", "");
		if (!prefs.getString("recepient_name", "").equals("")) {
			if (prefs.getString("recepient_name", "")
					.equals(TextMessagesSimpleActivity.unknownName)) {
				recipientButton.setText(prefs.getString("recepient_number", ""));
			} else {
				recipientButton.setText(prefs.getString("recepient_name", ""));
			}
			recipientLayout
					.setBackgroundResource(R.drawable.sc_dark_yellow);
			recipientButton.setTypeface(null, Typeface.BOLD);
		} else {
			recipientButton.setText(R.string.whom_to);
			recipientButton.setTypeface(null, Typeface.BOLD_ITALIC);
		}
	}
}
