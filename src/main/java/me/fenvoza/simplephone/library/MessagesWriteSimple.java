/*
 * Lets the user pick a recipient and one predefined text, shown two at a time, and send it as an
 * SMS. The recipient and the chosen text are kept in the "prefs.text.msgs.simple" preferences, so
 * onCreate can restore them and a successful send can wipe them. The views and the message list
 * are static so that the static methods refreshRecipient and loadPredefinedMessages can reach them
 * without an instance, and onDestroy sets the views back to null. One click listener serves every
 * button, routes each click by view id and reaches the screen only through a weak reference.
 */
package me.fenvoza.simplephone.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import java.util.Locale;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.core.PredefinedMessage;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.PhoneStore;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;

public class MessagesWriteSimple extends SimplePhoneActivity {

	/**
	 * Name saved for a recipient who has no contact name; when it is found, the number is shown
	 * instead.
	 */
	static String unknownRecipient = "UNKNOWN";
	private String selectedMessage = "";
	private int messageIndex = 0;
	private static String recipientNumber = "";
	/**
	 * Static so the static methods can update them; they are only usable while a screen is open,
	 * because onDestroy sets them to null.
	 */
	private static Button recipientButton, msg1Button, msg2Button;
	private Button sendButton, nextButton, receivedButton;
	private LinearLayout msg1Layout, msg2Layout;
	private static LinearLayout recipientLayout;
	private HeaderView headerBar;
	private FooterController buttonBar;
	/**
	 * Replaced as a whole on every load and read by the Next handler to know where to wrap around.
	 */
	private static ArrayList<PredefinedMessage> predefinedMessages;
	private static boolean customMessagesEnabled;
	private static SharedPreferences messagePrefs;
	private SharedPreferences defaultPrefs;
	private boolean showHelp = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages_simple);

		// One file holds the recipient name and number and the selection under "text_message"; a
		// successful send clears all of it.
		messagePrefs = getSharedPreferences("prefs.text.msgs.simple", MODE_PRIVATE);
		customMessagesEnabled = messagePrefs.getBoolean(ReadMessagesTab.isFromReplyBtnKey, true);
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		showHelp = defaultPrefs.getBoolean("show_help", true);

		SharedPreferences prefs = getSharedPreferences("me.fenvoza.simplephone.preferences.PredefinedMessages", MODE_PRIVATE);
		PhoneStore.putDefaultPredefinedMessages(prefs, getResources());

		/* find resources */
		recipientButton = (Button) findViewById(R.id.btn_recipient);
		msg1Button = (Button) findViewById(R.id.btn_msg1);
		msg2Button = (Button) findViewById(R.id.btn_msg2);
		sendButton = (Button) findViewById(R.id.btn_ok);
		nextButton = (Button) findViewById(R.id.btn_next);
		msg1Layout = (LinearLayout) findViewById(R.id.msg1_ll);
		msg2Layout = (LinearLayout) findViewById(R.id.msg2_ll);
		recipientLayout = (LinearLayout) findViewById(R.id.recipient_ll);

		headerBar = new HeaderView(findViewById(R.id.header_root));
		headerBar.setTitleIcon(R.drawable.header_icon_text);
		headerBar.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_yellow)));
		headerBar.setTitle(getString(R.string.text_message).toUpperCase(Locale.getDefault()));

		buttonBar = new FooterController(this);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			buttonBar.hideLine(0);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			buttonBar.removeLine(0);
		}

		sendButton.setText(R.string.send);
		receivedButton = buttonBar.getButton(2);
		receivedButton.setText(R.string.received);

		/* set click listeners */
		MessageButtonClickListener listener = new MessageButtonClickListener(this);
		recipientButton.setOnClickListener(listener);
		msg1Button.setOnClickListener(listener);
		msg2Button.setOnClickListener(listener);
		sendButton.setOnClickListener(listener);
		nextButton.setOnClickListener(listener);
		receivedButton.setOnClickListener(listener);

		// Each help listener is given showHelp, which comes from the "show_help" default
		// preference.
		recipientButton.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_select_contact, showHelp));
		sendButton.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_send_msg_this_num, showHelp));
		msg1Button.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_select_message, showHelp));
		msg2Button.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_select_message, showHelp));
		nextButton.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_next_messages, showHelp));
		receivedButton.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_received_messages, showHelp));

		// The buttons are found above, so updateButtons=true fills msg1 and msg2 with entries 0
		// and 1; this reads both entries, so the list needs at least two.
		predefinedMessages = MessagesWriteSimple.loadPredefinedMessages(getApplicationContext(), true);
		recipientNumber = messagePrefs.getString("recepient_number", "");
		// An empty stored name means no recipient was chosen, so the prompt is shown in bold
		// italic; a real name, or the number for UNKNOWN, is shown in bold on a highlighted row.
		if (!messagePrefs.getString("recepient_name", "").equals("")) {
			if (messagePrefs.getString("recepient_name", "").equals(unknownRecipient)) {
				recipientButton.setText(messagePrefs.getString("recepient_number", ""));
			} else {
				recipientButton.setText(messagePrefs.getString("recepient_name", ""));
			}
			recipientLayout.setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_yellow));
			recipientButton.setTypeface(null, Typeface.BOLD);
		} else {
			recipientButton.setText(R.string.whom_to);
			recipientButton.setTypeface(null, Typeface.BOLD_ITALIC);
		}

		// stored selection has the form "<pair start index>:<0 or 1>"
		String savedSelection = messagePrefs.getString("text_message", "");
		if (savedSelection.contains(":")) {
			// Example: "4:1" sets messageIndex to 4, shows entries 4 and 5, then takes the second
			// button's text and highlights its row.
			messageIndex = Integer.parseInt(savedSelection.split(":")[0]);
			showMessagePair(messageIndex);

			if (savedSelection.split(":")[1].equals("0")) {
				// The text comes from the button, which showMessagePair has just filled for this
				// pair.
				selectedMessage = msg1Button.getText().toString();
				msg1Layout.setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_yellow));
			} else if (savedSelection.split(":")[1].equals("1")) {
				selectedMessage = msg2Button.getText().toString();
				msg2Layout.setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_yellow));
			}
		}
	}

	/**
	 * Reads the flag with a default of false, asks PhoneStore for the matching list, stores it in
	 * the shared static field and returns it; the read also overwrites customMessagesEnabled.
	 */
	public static ArrayList<PredefinedMessage> loadPredefinedMessages(Context context, boolean updateButtons) {
		ArrayList<PredefinedMessage> messages = new ArrayList<PredefinedMessage>();
		customMessagesEnabled = context.getSharedPreferences("prefs.text.msgs.simple", Context.MODE_PRIVATE).getBoolean(ReadMessagesTab.isFromReplyBtnKey, false);
		if (customMessagesEnabled) {
			messages.addAll(PhoneStore.loadPredefinedMessages(context, true));
		} else {
			messages.addAll(PhoneStore.loadPredefinedMessages(context, false));
		}
		predefinedMessages = messages;
		if (updateButtons)
			updateMessageButtons();
		return predefinedMessages;
	}

	private static void updateMessageButtons() {
		// Returns early while no screen is open, so callers without views can still load the list.
		if (msg1Button == null)
			return;
		// Fills only the first pair; showMessagePair handles later pairs.
		msg1Button.setText(predefinedMessages.get(0).list());
		msg2Button.setText(predefinedMessages.get(1).list());
	}

	/**
	 * Both buttons are hidden first, so a slot past the end of the list stays hidden. Example:
	 * with 5 messages and startIndex 4, msg1 shows entry 4 and msg2 stays invisible. The list is
	 * reloaded on each call.
	 */
	private void showMessagePair(int startIndex) {
		msg1Button.setVisibility(View.INVISIBLE);
		msg2Button.setVisibility(View.INVISIBLE);
		ArrayList<PredefinedMessage> msgs = MessagesWriteSimple.loadPredefinedMessages(getApplicationContext(), false);
		if (startIndex < msgs.size()) {
			msg1Button.setVisibility(View.VISIBLE);
			msg1Button.setText(msgs.get(startIndex).list());
		}
		if (startIndex + 1 < msgs.size()) {
			msg2Button.setVisibility(View.VISIBLE);
			msg2Button.setText(msgs.get(startIndex + 1).list());
		}
	}

	/**
	 * Runs from onResume, so recipient data written to the prefs while this screen was in the
	 * background is shown on return.
	 */
	public static void refreshRecipient() {
		// Without an open screen there is nothing to show; onCreate reads the recipient itself.
		if (recipientButton == null)
			return;
		// The static number is what the Send handler checks before it sends.
		recipientNumber = messagePrefs.getString("recepient_number", "");
		if (!messagePrefs.getString("recepient_name", "").equals("")) {
			if (messagePrefs.getString("recepient_name", "").equals(unknownRecipient)) {
				recipientButton.setText(messagePrefs.getString("recepient_number", ""));
			} else {
				recipientButton.setText(messagePrefs.getString("recepient_name", ""));
			}
			recipientLayout.setBackgroundResource(R.color.sc_dark_yellow);
			recipientButton.setTypeface(null, Typeface.BOLD);
		} else {
			recipientButton.setText(R.string.whom_to);
			recipientButton.setTypeface(null, Typeface.BOLD_ITALIC);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LinearLayout root = (LinearLayout) findViewById(R.id.messages_simple_root);
		adjustTextSizes(root);
		refreshRecipient();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static views go with this screen, unless a newer one has set them, so they don't keep
		// it alive.
		if (recipientButton == findViewById(R.id.btn_recipient)) {
			recipientButton = msg1Button = msg2Button = null;
			recipientLayout = null;
		}
	}

	/**
	 * Static with a weak reference, so the listener does not keep the screen alive, and a click
	 * after the screen is collected does nothing.
	 */
	private static class MessageButtonClickListener implements View.OnClickListener {
		private WeakReference<MessagesWriteSimple> activityRef;

		public MessageButtonClickListener(MessagesWriteSimple activity) {
			activityRef = new WeakReference<MessagesWriteSimple>(activity);
		}

		@Override
		public void onClick(View v) {
			MessagesWriteSimple activity = activityRef.get();
			if (activity == null)
				return;

			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

			if (v.getId() == R.id.btn_next) {
				// Moving to a new pair drops the current choice, resets both rows and the send row
				// to light blue and removes the stored selection.
				activity.selectedMessage = "";

				activity.msg1Layout.setBackgroundResource(SetTheme.getAttributeID(activity.getTheme(), R.attr.light_blue));
				activity.msg2Layout.setBackgroundResource(R.color.sc_light_blue);
				((LinearLayout) activity.sendButton.getParent()).setBackgroundResource(SetTheme.getAttributeID(activity.getTheme(),
						R.attr.light_blue));

				// Moves ahead by one pair and wraps to 0 once the new index is at or past the list
				// size. Example: 5 messages, 2→4 (5>5 false) shows entry 4 alone; 4→6 (7>5) wraps
				// to 0. With 4 messages, 2→4 (5>4) wraps.
				activity.messageIndex = activity.messageIndex + 2;
				if (activity.messageIndex + 1 > predefinedMessages.size()) {
					activity.messageIndex = 0;
				}
				activity.showMessagePair(activity.messageIndex);
				// commit writes at once, so a restart cannot bring back a selection from the
				// previous pair.
				messagePrefs.edit().remove("text_message").commit();
			} else if (v.getId() == R.id.btn_ok) {
				// Sending needs both a chosen text and a recipient number; if either is missing
				// only a toast is shown.
				if (activity.selectedMessage.equals("") || recipientNumber.equals("")) {
					activity.createCustomToast(R.string.you_didnt_select_all_data, Toast.LENGTH_LONG);
				} else {
					new MessageAPI(activity.getApplicationContext()).send(activity.selectedMessage, recipientNumber, MessageAPI.Transport.SMS);
					// Clearing the whole file also forgets the recipient, so the next visit starts
					// empty.
					messagePrefs.edit().clear().commit();

					activity.finish();
				}
			} else if (v.getId() == R.id.btn_recipient) {
				Intent intent = new Intent(activity, AdvancedCarerViewActivity.class);
				intent.putExtra("me.fenvoza.simplephone.library.IsFromPhoneBtn", false);
				activity.startActivityForResult(intent, 25848);
			} else if (v.getId() == R.id.btn_msg1) {
				activity.selectedMessage = msg1Button.getText().toString();
				// Saves "<pair start>:0", the format that onCreate parses to restore the
				// highlight.
				messagePrefs.edit().putString("text_message", activity.messageIndex + ":0").commit();

				activity.msg2Layout.setBackgroundResource(SetTheme.getAttributeID(activity.getTheme(), R.attr.light_blue));
				activity.msg1Layout.setBackgroundResource(SetTheme.getAttributeID(activity.getTheme(), R.attr.sc_dark_yellow));
			} else if (v.getId() == R.id.btn_msg2) {
				activity.selectedMessage = msg2Button.getText().toString();
				messagePrefs.edit().putString("text_message", activity.messageIndex + ":1").commit();

				activity.msg1Layout.setBackgroundResource(SetTheme.getAttributeID(activity.getTheme(), R.attr.light_blue));
				activity.msg2Layout.setBackgroundResource(SetTheme.getAttributeID(activity.getTheme(), R.attr.sc_dark_yellow));
			} else if (v.getId() == R.id.footer_btn_2) {
				// Closes this screen before opening the received-messages screen, so Back does not
				// return here.
				activity.finish();
				activity.startActivity(new Intent(activity, MessagesRead.class));
			}
		}
	}
}
