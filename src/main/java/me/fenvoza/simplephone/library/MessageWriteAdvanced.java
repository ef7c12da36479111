/*
 * Composes one SMS whose draft text and recipient live in the "prefs.text.msgs.simple" preferences
 * file, so they survive trips to the editing screens. onCreate restores the draft into the views
 * and routes four views to one MessageActionListener. Tapping the message opens the text editor
 * and arms messageReceiver, which reloads the text once. The recipient is refreshed from the file
 * through updateRecipient, both in onResume and from the static recipientReceiver. Send passes the
 * text and number to MessageAPI as SMS, clears the whole draft file and finishes.
 */
package me.fenvoza.simplephone.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Locale;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.PhoneStore;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;

public class MessageWriteAdvanced extends SimplePhoneActivity {

    private HeaderView header;
    private FooterController footer;
    private TextView messageView;
    private Button sendButton;
    private Button receivedButton;
    /**
     * An empty string means no message has been entered. The Send button checks for this.
     */
    private String messageText = "";
    /**
     * Static so the static receiver and updateRecipient can reach them. They point at the latest
     * instance and must be set by onCreate before either runs; the view is let go in onDestroy.
     */
    private static TextView recipientView;
    private static String recipientNumber = "";
    private SharedPreferences defaultPrefs;
    /**
     * Set in onCreate. Must be set before updateRecipient or either receiver runs, or they fail on
     * a null reference.
     */
    private static SharedPreferences messagePrefs;
    private boolean showHelp = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.messages_advanced);

        // Fills in the default predefined messages in their own preferences file before the screen
        // is used.
        PhoneStore.putDefaultPredefinedMessages(getSharedPreferences("me.fenvoza.simplephone.preferences.PredefinedMessages", MODE_PRIVATE),
                getResources());

        messagePrefs = getSharedPreferences("prefs.text.msgs.simple", MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        showHelp = defaultPrefs.getBoolean("show_help", true);

        header = new HeaderView(findViewById(R.id.header_root));
        header.setTitleIcon(R.drawable.header_icon_text);
        header.setBackground(getResources().getColor(
                SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_yellow)));
        header.setTitle(getString(R.string.text_message).toUpperCase(Locale.getDefault()));

        footer = new FooterController(this);

        footer.disableButton(1, true);

        receivedButton = footer.getButton(2);
        receivedButton.setText(R.string.received);

        sendButton = footer.getButton(0);
        sendButton.setText(R.string.send);

        messageView = (TextView) findViewById(R.id.et_message);

        recipientView = (TextView) findViewById(R.id.et_recipient);
        recipientView.setSelected(true);

        // A missing key gives "", so messageText is never null here.
        messageText = messagePrefs.getString("text_message_advanced", "");
        recipientNumber = messagePrefs.getString("recepient_number", "");

        // When there is no draft, the field shows a prompt, but messageText stays "", so Send
        // still refuses.
        if (messageText != null && !messageText.equals("")) {
            messageView.setText(messageText);
            messageView.setTypeface(null, Typeface.BOLD_ITALIC);
        } else {
            messageView.setText(getString(R.string.press_to_edit));
            messageView.setTypeface(null, Typeface.BOLD_ITALIC);
        }

        // The recipient line shows the stored name first, then the stored number, then a prompt.
        if (!messagePrefs.getString("recepient_name", "").equals("")) {
            recipientView.setText(messagePrefs.getString("recepient_name", ""));
        } else if (!messagePrefs.getString("recepient_number", "").equals("")) {
            recipientView.setText(messagePrefs.getString("recepient_number", ""));
        } else {
            recipientView.setText(R.string.press_to_edit_recipient);
        }

        // One listener serves all four views and tells them apart by view id.
        MessageActionListener l = new MessageActionListener(this);
        sendButton.setOnClickListener(l);
        messageView.setOnClickListener(l);
        recipientView.setOnClickListener(l);
        receivedButton.setOnClickListener(l);

        sendButton.setOnLongClickListener(PhoneStore.createHelpLongClickListener(MessageWriteAdvanced.this, R.string.btn_help_send_msg_this_num, showHelp));
        messageView.setOnLongClickListener(PhoneStore.createHelpLongClickListener(MessageWriteAdvanced.this, R.string.btn_help_send_msg_this_num, showHelp));
        recipientView.setOnLongClickListener(PhoneStore.createHelpLongClickListener(MessageWriteAdvanced.this, R.string.btn_help_select_contact, showHelp));
        receivedButton.setOnLongClickListener(PhoneStore.createHelpLongClickListener(MessageWriteAdvanced.this, R.string.btn_help_received_messages, showHelp));

        // Stays registered for the activity's whole life and is removed in onDestroy.
        registerReceiver(recipientReceiver, new IntentFilter("get.recipient.data"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        adjustTextSizes(findViewById(R.id.messages_advanced_root));

        // Reloads the recipient from the draft file each time the screen returns, for example
        // after the contact screen closes.
        updateRecipient(getApplicationContext());
    }

    private static class MessageActionListener implements View.OnClickListener {

        private WeakReference<MessageWriteAdvanced> activityRef;

        public MessageActionListener(MessageWriteAdvanced activity) {
            activityRef = new WeakReference<MessageWriteAdvanced>(activity);
        }

        public void onClick(View v) {
            final MessageWriteAdvanced activity = activityRef.get();
            if (activity != null) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // The contact screen is started for a result with request code 25848. The chosen
                // recipient reaches this screen through the draft file.
                if (v.getId() == R.id.et_recipient) {
                    Intent i = new Intent(activity, AdvancedCarerViewActivity.class);
                    i.putExtra("me.fenvoza.simplephone.library.IsFromPhoneBtn", false);
                    activity.startActivityForResult(i, 25848);
                } else if (v.getId() == R.id.et_message) {
                    // Registered only just before the editor opens. The receiver unregisters
                    // itself after its first broadcast, so each tap arms it once.
                    activity.registerReceiver(activity.messageReceiver, new IntentFilter("get.message.text"));
                    activity.startActivity(new Intent(activity, AdvancedSmsSenderActivity.class));
                } else if (v.getId() == R.id.footer_btn_0) {
                    // Both a message and a number are required; if either is empty, the user gets
                    // a toast and the screen stays open.
                    if (!activity.messageText.equals("") && !recipientNumber.equals("")) {
                        new MessageAPI(activity.getApplicationContext()).send(activity.messageText, recipientNumber, MessageAPI.Transport.SMS);

                        // Clears every key in the draft file, name included, so the next visit
                        // starts blank. commit() writes synchronously before finish().
                        messagePrefs.edit().clear().commit();
                        activity.finish();
                    } else {
                        activity.createCustomToast(R.string.you_didnt_select_all_data, Toast.LENGTH_LONG);
                    }
                } else if (v.getId() == R.id.footer_btn_2) {
                    // Replaces this screen with the received-messages screen rather than stacking
                    // on top of it.
                    activity.finish();
                    activity.startActivity(new Intent(activity, MessagesRead.class));
                } else if (v.getId() == R.id.footer_btn_3) {
                    activity.finish();
                }
            }
        }
    }

    // Reloads the edited message text once, then unregisters itself
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        // Looks the view up again, then shows the saved text in bold, or resets messageText to ""
        // and shows the italic prompt when the key is gone.
        public void onReceive(Context context, Intent intent) {
            messageView = (TextView) findViewById(R.id.et_message);

            if (messagePrefs.contains("text_message_advanced")) {
                messageText = messagePrefs.getString("text_message_advanced", "");

                messageView.setText(messageText);
                messageView.setTypeface(null, Typeface.BOLD);
            } else {
                messageText = "";
                messageView.setText(getString(R.string.press_to_edit));
                messageView.setTypeface(null, Typeface.BOLD_ITALIC);
            }

            unregisterReceiver(this);
        }
    };

    // Refreshes the recipient here in advanced mode, otherwise on the simple messages screen
    public static BroadcastReceiver recipientReceiver = new BroadcastReceiver() {

        // Advanced mode is assumed when the preference is missing. Otherwise the broadcast goes to
        // the simple messages screen, which refreshes its recipient and reloads its predefined
        // messages.
        public void onReceive(Context context, Intent intent) {
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.preference_key_settings_advanced_mode), true))
                updateRecipient(context);
            else {
                MessagesWriteSimple.refreshRecipient();
                MessagesWriteSimple.loadPredefinedMessages(context, true);
            }
        }
    };

    /**
     * Reads the number before checking the view, so recipientNumber stays current for Send even
     * when no view is attached. For example, the number 555 with a contact name Ann shows "ANN";
     * an empty lookup result shows 555; an empty number shows the prompt.
     */
    public static void updateRecipient(Context context) {
        recipientNumber = messagePrefs.getString("recepient_number", "");
        if (recipientView == null) {
            return;
        }

        String name = "";

        if (recipientNumber != null && !recipientNumber.equals("")) {
            name = PhoneStore.getContactNameOrNumber(context, recipientNumber, true).toUpperCase(Locale.getDefault());
        }

        if (recipientNumber.equals("")) {
            recipientView.setText(R.string.press_to_edit_recipient);
        } else if (!name.equals("")) {
            recipientView.setText(name);
        } else {
            recipientView.setText(recipientNumber);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(recipientReceiver);
        // The static view goes with this screen, unless a newer one has set it, so it doesn't keep
        // it alive.
        if (recipientView == findViewById(R.id.et_recipient)) {
            // Cleared only when it still points at this screen's view, so a newer instance's view
            // is left in place.
            recipientView = null;
        }
    }
}
