/*
 * Edits, adds or deletes one predefined SMS text in a list kept in a private SharedPreferences
 * file under numbered keys. onCreate reads the starting text and list index from the Intent, loads
 * the whole list, and sets up footer buttons 1 and 2 as Save and Delete. It also sets up either
 * the Android keyboard or the SmsKeyboard, depending on a shared preference. An index equal to the
 * list size means a new message, so Delete is hidden. The static click listener changes the
 * in-memory list at that index, rewrites the full list through saveMessages, shows a toast and
 * finishes.
 */
package me.fenvoza.simplephone.library;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.PhoneStore;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;
import me.fenvoza.simplephone.ui.SmsKeyboard;

/**
 * EnterPredefinedMessage
 * 
 * Screen for adding predefined SMS messages the user might send
 */

public class EnterPredefinedMessage extends SimplePhoneActivity {

    private EditText textArea;
    private TextView titleView;
    private SharedPreferences prefs;

    private HeaderView header;
    private FooterController footer;

    /**
     * Position of the message being edited; 0 when the Intent has no index, and equal to
     * messages.size() for a new entry.
     */
    private int messageIndex;
    private String initialText;
    /**
     * In-memory copy of the stored list in index order; loadMessages fills it and saveMessages
     * writes it back whole.
     */
    private ArrayList<String> messages;
    private SmsKeyboard keyboard;
    private boolean showHelp = true;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_layout_single_line_input);
	prefs = PreferenceManager.getDefaultSharedPreferences(this);
	showHelp = prefs.getBoolean("show_help", true);

	initialText = getIntent()
		.getStringExtra(
			"me.fenvoza.simplephone.library.PredefinedMessageSelectionActivity.EXTRA_SMS_TEXT");
	// Defaults to 0, so a missing extra edits the first stored message if one exists.
	messageIndex = getIntent()
		.getIntExtra(
			"me.fenvoza.simplephone.library.PredefinedMessageSelectionActivity.EXTRA_SMS_INDEX",
			0);

	// Must run before any use of messages.size() below, which decides whether the text is restored
	// and whether Delete is shown.
	loadMessages();

	footer = new FooterController(this);
	header = new HeaderView(findViewById(R.id.header_root));
	header.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));

	/* Set Header Values */
	header.setTitleIcon(R.drawable.header_icon_settings);
	// The header always shows the predefined SMS title, whatever the index.
	header.setTitleResource(R.string.predefined_sms);

	MessageClickListener listener = new MessageClickListener(this);

	this.footer.getButton(1).setText(R.string.save); // Set Save
									// Button to
									// Save
	this.footer.getButton(2).setText(R.string.delete); // Set Delete
									     // Button to
									     // Delete
	footer.updateHelpLongClick(false);

	// Button 0 is disabled; Save and Delete share one listener that tells them apart by view id.
	this.footer.disableButton(0, true);
	this.footer.getButton(1).setOnClickListener(listener);
	this.footer.getButton(2).setOnClickListener(listener);

	/* Set Text Views */
	titleView = (TextView) findViewById(R.id.single_line_text_title);
	// The title line is shown uppercased with the default locale.
	titleView.setText(getString(R.string.predefined).toUpperCase(
		Locale.getDefault()));
	// Selecting the TextView lets a marquee-style title scroll, if the layout uses one.
	titleView.setSelected(true);

	textArea = (EditText) findViewById(R.id.single_line_text_area);

	// A keyboard is always created here, so the save and restore callbacks can use it without a
	// null check.
	keyboard = new SmsKeyboard(this, R.id.single_line_text_area);

	if (messageIndex < messages.size()) {
	    // Restore Initial Text

	    textArea.setText(initialText);
	    // When the restored text is longer than one character, the cursor is moved to its end.
	    if (textArea.length() > 1)
		textArea.setSelection(textArea.length());

	}// End if(messageIndex<messages.size())

	// Check to see whether we'll use the Android Keyboard or Touchbox
	// Keyboard
	if (prefs.getBoolean(getString(R.string.preference_key_settings_show_keyboard), getResources().getBoolean(R.bool.preference_default_show_keyboard))) {
	    // Use Android Keyboard
	    getWindow().setSoftInputMode(
		    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	    ((LinearLayout) findViewById(R.id.sp_keyboard))
		    .setVisibility(View.INVISIBLE);// Hide the Touchbox Keyboard

	} else {
	    // Use Custom SMS Keyboard View
	    this.keyboard = new SmsKeyboard(this, R.id.single_line_text_area);
	    // The SmsKeyboard is attached with delete disabled; key [2][3] is removed from the layout,
	    // and keys [2][1] and [2][2] get help texts on long press.
	    this.keyboard.attachToActivity();
	    keyboard.setDeleteEnabled(false);
	    ((SmsKeyboard.ImageKey) this.keyboard.getKeys()[2][3]).image
		    .setVisibility(View.GONE);
	    this.keyboard.getKeys()[2][1].button
		    .setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_sms_keyboard_switch, showHelp));
	    ((SmsKeyboard.ImageKey) this.keyboard.getKeys()[2][2]).image
		    .setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_sms_keyboard_space, showHelp));
	    // Help long presses on Save and Delete are set up only when the SmsKeyboard is used.
	    this.footer.getButton(1).setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_save_predefined_msg, showHelp));
	    this.footer.getButton(2).setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_delete_predefined_msg, showHelp));
	}// End else

	// a new message has nothing to delete
	if (messageIndex == messages.size())
	    footer.getButton(2).setVisibility(View.INVISIBLE);

	// Runs after the Android keyboard branch, so this mode is the one that finally applies there;
	// with the Touchbox Keyboard shown, the system keyboard stays hidden.
	if (findViewById(R.id.sp_keyboard).getVisibility() != View.VISIBLE)
	    getWindow().setSoftInputMode(
		    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    }

    @Override
    protected void onResume() {
	super.onResume();

	// Text sizes are applied to the whole layout on every resume.
	adjustTextSizes(findViewById(R.id.layout_single_line_root));
    }

    /**
     * Reads PredefinedMessage_0, _1 and so on until a key returns the "null" default; for example,
     * with keys _0 and _1 stored and no _2 it loads two messages. A stored literal "null" also
     * ends the loop.
     */
    private void loadMessages() {
	String messageKey;
	String newMessage;
	SharedPreferences defaultMessagePreferences;

	messages = new ArrayList<String>();

	// Get values from the preferences file
	defaultMessagePreferences = getSharedPreferences(
		"me.fenvoza.simplephone.preferences.PredefinedMessages",
		MODE_PRIVATE);

	for (int i = 0; !defaultMessagePreferences.getString(
		"me.fenvoza.simplephone.preferences.PredefinedMessages.PredefinedMessage_" + i, "null")
		.equals("null"); i++) {

	    messageKey = "me.fenvoza.simplephone.preferences.PredefinedMessages.PredefinedMessage_"
		    + i;

	    newMessage = defaultMessagePreferences.getString(messageKey, "null");

	    messages.add(newMessage);

	}// End for

    }// End loadMessages

    /**
     * Rewrites the stored list so that its keys run from _0 to size-1 with no gaps, while keeping
     * the editedPrefs flag.
     */
    private void saveMessages() {
	SharedPreferences defaultMessagePreferences;
	SharedPreferences.Editor defaultEditor;
	boolean tempHasEdited;

	// Get values from the preferences file
	defaultMessagePreferences = getSharedPreferences(
		"me.fenvoza.simplephone.preferences.PredefinedMessages",
		MODE_PRIVATE);
	defaultEditor = defaultMessagePreferences.edit();

	// Get value for has edited
	tempHasEdited = defaultMessagePreferences.getBoolean(
		"me.fenvoza.simplephone.preferences.PredefinedMessages.editedPrefs", false);

	// Clear old preferences
	defaultEditor.clear();
	// Clearing first removes leftover high keys: deleting one of three messages writes _0 and _1,
	// and without the clear the old _2 would still be loaded.
	defaultEditor.commit();

	// Save changes
	for (int i = 0; i < messages.size(); i++) {

	    // NOTE: key here should be unique! otherwise only one will
	    // be stored
	    defaultEditor.putString(
		    "me.fenvoza.simplephone.preferences.PredefinedMessages.PredefinedMessage_" + i,
		    messages.get(i));

	}

	/* save changes */
	defaultEditor.putBoolean(
		"me.fenvoza.simplephone.preferences.PredefinedMessages.editedPrefs",
		tempHasEdited);
	// The second commit stores the renumbered messages and the restored flag.
	defaultEditor.commit();

    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	unbindDrawables(findViewById(R.id.layout_single_line_root));

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	// The keyboard is always non-null here because onCreate creates one.
	this.keyboard.restoreState(savedInstanceState);
	super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
	super.onSaveInstanceState(this.keyboard.saveState(icicle));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// The Menu key is consumed and does nothing on this screen.
	if (keyCode == KeyEvent.KEYCODE_MENU) {
	    return true;
	}

	return super.onKeyDown(keyCode, event);
    }

    /**
     * MessageClickListener
     * 
     * Listener which saves the text in textArea as a predefined message if
     * save is pressed, and deletes the message if delete is pressed
     * 
     * location- footer_btn_1, footer_btn_2
     */
    private static class MessageClickListener implements View.OnClickListener {

	/**
	 * A weak reference lets the activity be collected while the listener still exists.
	 */
	private WeakReference<EnterPredefinedMessage> activityRef;

	public MessageClickListener(EnterPredefinedMessage activity) {
	    activityRef = new WeakReference<EnterPredefinedMessage>(activity);
	}

	@Override
	public void onClick(View v) {
	    EnterPredefinedMessage activity = activityRef.get();
	    if (activity != null) {
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

		if (v.getId() == R.id.footer_btn_1) {

		    // For an existing index, the entry is replaced in place (removed, then inserted at the
		    // same index); otherwise the text is appended. For example, index 1 of 3 replaces the
		    // second message, while index 3 adds a fourth. The text is stored uppercased.
		    if (activity.messages.size() > activity.messageIndex) {
			activity.messages.remove(activity.messageIndex);
			activity.messages
				.add(activity.messageIndex, activity.textArea
					.getText().toString().toUpperCase(Locale.getDefault()));
		    } else
			activity.messages.add(activity.textArea.getText()
				.toString().toUpperCase(Locale.getDefault()));

		    activity.createCustomToast(
			    R.string.predefined_messages_message_added,
			    Toast.LENGTH_LONG);
		    // The list is rewritten in full before finishing, so the next loadMessages sees the
		    // change.
		    activity.saveMessages();

		    activity.finish();

		} else if (v.getId() == R.id.footer_btn_2) {

		    // Delete is hidden when the index equals the list size, so this branch is used only
		    // for existing entries; later entries shift down one index.
		    activity.messages.remove(activity.messageIndex);

		    activity.createCustomToast(
			    R.string.predefined_messages_message_deleted,
			    Toast.LENGTH_LONG);
		    activity.saveMessages();

		    activity.finish();
		}
	    }
	}

    }// End Click Listener

}// End Class
