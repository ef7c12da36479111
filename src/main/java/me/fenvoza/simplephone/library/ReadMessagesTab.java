/*
 * Shows the phone's SMS inbox one message at a time, split into pages that fit the text area. A
 * background task reads the inbox newest first, optionally keeps only senders
 * PhoneStore.hasContactNumber accepts, and hands the list to the activity on the UI thread. The
 * activity then shows the message at currentIndex. The footer buttons reply, delete, or show the
 * next page or next message. Showing an unread message marks it read in the provider and may
 * auto-reply to a sender found in the contacts. The list, index and count survive recreation
 * through the saved-instance bundle.
 */
package me.fenvoza.simplephone.library;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.Layout;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.core.Contact;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.PhoneStore;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;

/**
 * Displays a sms
 */
public class ReadMessagesTab extends SimplePhoneActivity {

	public static String replyNumberKey = "me.fenvoza.simplephone.library.ReplyNumber";
	public static String statusKey = "me.fenvoza.simplephone.library.Status";
	public static String statusTextKey = "me.fenvoza.simplephone.library.StatusText";
	/**
	 * replyTo writes this key as true into textMessagePrefs, next to the recipient name and
	 * number.
	 */
	public static String isFromReplyBtnKey = "me.fenvoza.simplephone.library.IsFromReplyBtn";

	/**
	 * Used both to query the inbox and to mark rows read.
	 */
	public static Uri smsInboxUri = Uri.parse("content://sms/inbox");

	private SharedPreferences textMessagePrefs;
	private SharedPreferences defaultPrefs;

	private FooterController footerButtons;
	private TextView titleName;
	private TextView titleIndex;
	private TextView textArea;

	/**
	 * Becomes true only once the list comes from the load task or from saved state, and only then
	 * does onSaveInstanceState store the list.
	 */
	private boolean messagesLoaded = false;
	private ArrayList<MessageData> messages;
	/**
	 * Stays -1 until loading ends, is shown as the total in the title, and is decremented by
	 * deleteMessage with a floor of 0.
	 */
	private int messageListSize = -1;
	/**
	 * A saved value of -1 makes onCreate reload from the provider.
	 */
	private int currentIndex = 0;

	private boolean showHelp = true;

	/**
	 * One inbox row. Paging state lives on the row: formatted is true when the shown page was cut
	 * and more text follows, and oldPageBreak is the character offset in body where the next page
	 * starts.
	 */
	public static class MessageData implements Parcelable {
		public String rowId;
		public String address;
		public String body;
		public String date;
		public String isRead;
		public boolean formatted = false;
		public int oldPageBreak = 0;

		/**
		 * The body is stored with the formatted date line in front, so page offsets count that
		 * line as well.
		 */
		public MessageData(String rowId, String address, String body, String date, String isRead) {
			this.rowId = rowId;
			this.address = address;
			this.date = date;
			this.body = date + "\n" + body;
			this.isRead = isRead;
		}

		/**
		 * Reads the seven strings in the order writeToParcel writes them; body comes back already
		 * date-prefixed, so no second prefix is added here.
		 */
		public MessageData(Parcel in) {
			String[] data = new String[7];
			in.readStringArray(data);
			rowId = data[0];
			address = data[1];
			body = data[2];
			date = data[3];
			formatted = Boolean.parseBoolean(data[4]);
			isRead = data[5];
			oldPageBreak = Integer.parseInt(data[6]);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {

			// The boolean and the int travel as strings; this order must match the Parcel
			// constructor's indexes.
			dest.writeStringArray(new String[] { rowId, address, body, date, formatted + "", isRead, oldPageBreak + "" });
		}

		public static final Parcelable.Creator<MessageData> CREATOR = new Parcelable.Creator<MessageData>() {
			public MessageData createFromParcel(Parcel in) {
				return new MessageData(in);
			}

			public MessageData[] newArray(int size) {
				return new MessageData[size];
			}
		};

		@Override
		public String toString() {
			return "rowId: " + rowId + "\naddress: " + address + "\nbody: " + body + "\ndate: " + date + "\nformatted: " + formatted + "\nisRead: " + isRead
					+ "\noldPageBreak: " + oldPageBreak;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_layout_read_messages);

		// replyTo clears this file and then fills it with the reply recipient before switching
		// tabs.
		textMessagePrefs = getSharedPreferences("prefs.text.msgs.simple", MODE_PRIVATE);

		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Read once here and passed into each button's help long-click listener.
		showHelp = defaultPrefs.getBoolean("show_help", true);

		textArea = (TextView) findViewById(R.id.text_area_field);
		titleName = (TextView) findViewById(R.id.text_area_title_name);
		titleName.setSelected(true);
		titleIndex = (TextView) findViewById(R.id.text_area_title_index);

		footerButtons = new FooterController(this);

		View.OnClickListener btnListener = new ButtonClickListener(this);
		footerButtons.getButton(0).setText(R.string.reply);
		footerButtons.getButton(1).setText(R.string.delete);
		// All three buttons start invisible; showMessage later calls enableButton or disableButton
		// on each.
		footerButtons.getButton(0).setVisibility(View.INVISIBLE);
		footerButtons.getButton(1).setVisibility(View.INVISIBLE);
		footerButtons.getButton(2).setVisibility(View.INVISIBLE);

		// One listener serves all three buttons and dispatches on the view id.
		footerButtons.getButton(0).setOnClickListener(btnListener);
		footerButtons.getButton(1).setOnClickListener(btnListener);
		footerButtons.getButton(2).setOnClickListener(btnListener);

		footerButtons.getButton(0).setOnLongClickListener(PhoneStore.createHelpLongClickListener(ReadMessagesTab.this, R.string.btn_help_reply, showHelp));
		footerButtons.getButton(1).setOnLongClickListener(PhoneStore.createHelpLongClickListener(ReadMessagesTab.this, R.string.btn_help_delete_message, showHelp));
		footerButtons.getButton(2).setOnLongClickListener(PhoneStore.createHelpLongClickListener(ReadMessagesTab.this, R.string.btn_help_show_more_next_msg, showHelp));

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("ReadReceivedMessage2.messageList")) {
				// This may be null when the list was saved before loading finished, which falls
				// through to a reload below.
				messages = savedInstanceState.getParcelableArrayList("ReadReceivedMessage2.messageList");
			}
			if (savedInstanceState.containsKey("ReadReceivedMessage2.messageListCurrentIndex")) {
				currentIndex = savedInstanceState.getInt("ReadReceivedMessage2.messageListCurrentIndex", -1);
			}
			messageListSize = savedInstanceState.getInt("ReadReceivedMessage2.messageListSize", -1);
		}
		// Reload when there is no restored list or the restored index is -1; otherwise the
		// restored list is used as is.
		if (messages == null || currentIndex == -1) {
			loadMessages();
		} else {
			messagesLoaded = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		adjustTextSizes(findViewById(R.id.layout_text_area_root));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unbindDrawables(findViewById(R.id.layout_text_area_root));
	}

	/**
	 * Each time focus is gained, the current message is shown again from its first page, because
	 * showMessage measures pages with the text area's laid-out height and lines.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			if (messages != null) {
				// While loading, messages is the empty placeholder, so this check skips showing
				// anything.
				if (currentIndex >= 0 && messages.size() > 0) {
					if (messagesLoaded && hasFocus) {
						messages.get(currentIndex).oldPageBreak = 0;
					}
					showMessage(currentIndex);
				}
			} else {
				loadMessages();
			}
		}
	}

	/**
	 * Holds the activity weakly; a click after the activity is gone does nothing.
	 */
	private static class ButtonClickListener implements View.OnClickListener {

		private WeakReference<ReadMessagesTab> tabRef;

		public ButtonClickListener(ReadMessagesTab inParent) {
			tabRef = new WeakReference<ReadMessagesTab>(inParent);
		}

		@Override
		public void onClick(View v) {
			ReadMessagesTab parent = tabRef.get();
			if (parent != null) {

				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				if (v.getId() == R.id.footer_btn_0) {

					parent.replyTo(parent.currentIndex);

				} else if (v.getId() == R.id.footer_btn_1) {

					parent.deleteMessage(parent.currentIndex);

				} else if (v.getId() == R.id.footer_btn_2) {

					// formatted means the page on screen was cut, so the same index continues from
					// oldPageBreak; otherwise the index moves on, and showMessage wraps past the
					// end back to 0.
					if (parent.messages.get(parent.currentIndex).formatted) {
						// show the next page and don't increase the index
						parent.showMessage(parent.currentIndex);
					} else {
						parent.showMessage(parent.currentIndex + 1);
					}
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {

		Log.d("SimplePhone", "messages' onSaveInstanceState");

		// Before loading ends, a null list is stored so that onCreate reloads instead of restoring
		// the empty placeholder.
		if (messagesLoaded) {
			bundle.putParcelableArrayList("ReadReceivedMessage2.messageList", messages);
		} else {
			bundle.remove("ReadReceivedMessage2.messageList");
			bundle.putParcelableArrayList("ReadReceivedMessage2.messageList", null);
		}
		bundle.putInt("ReadReceivedMessage2.messageListCurrentIndex", currentIndex);
		bundle.putInt("ReadReceivedMessage2.messageListSize", messageListSize);

		super.onSaveInstanceState(bundle);
	}

	/**
	 * The query runs on the background thread, and the result replaces messages only in
	 * onPostExecute.
	 */
	private void loadMessages() {

		// An empty list stands until the task hands over the loaded one, so a focus change meanwhile
		// shows nothing and starts no second load.
		messages = new ArrayList<MessageData>();
		new LoadMessagesTask(ReadMessagesTab.this).execute();
	}

	private static class LoadMessagesTask extends AsyncTask<Integer, Integer, Integer> {

		private WeakReference<ReadMessagesTab> tabRef;
		/**
		 * Limits the initial showMessage call to one per task.
		 */
		private boolean loaded = false;
		/**
		 * Filled on the background thread and handed to the activity on the UI thread in
		 * onPostExecute.
		 */
		private ArrayList<MessageData> loadedMessages;

		public LoadMessagesTask(ReadMessagesTab inParent) {

			tabRef = new WeakReference<ReadMessagesTab>(inParent);
		}

		/**
		 * A cleared weak reference stays cleared, so when this returns null, onPostExecute also
		 * finds no parent and never unboxes the null result.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			queryMessages();

			ReadMessagesTab parent = tabRef.get();
			if (parent != null) {
				// The size returned here is the filtered count, which can be smaller than the
				// cursor count.
				return loadedMessages.size();
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			ReadMessagesTab parent = tabRef.get();
			if (parent != null) {
				parent.messages = loadedMessages;
				parent.messagesLoaded = true;
				// The filtered count, not the cursor count, becomes the total shown in the title.
				parent.messageListSize = result;
				// With currentIndex 0 and 12 kept messages, the title reads 1/12.
				parent.titleIndex.setText(parent.currentIndex + 1 + "/" + result);

				if (!loaded) {
					loaded = true;

					parent.showMessage(parent.currentIndex);
				}
			}
		}

		private void queryMessages() {

			ReadMessagesTab parent = tabRef.get();
			if (parent != null) {
				loadedMessages = new ArrayList<MessageData>();

				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.getDefault());

				String[] reqCols = new String[] { "_id", "address", "body", "read", "date" };

				ContentResolver contentResolver = parent.getContentResolver();

				// Newest first, so index 0 is the most recent message.
				Cursor cursor = contentResolver.query(smsInboxUri, reqCols, null, null, "date DESC");

				// The loop is driven by the cursor count after moveToFirst and advances with
				// moveToNext at the end of each pass.
				int totalSMS = cursor.getCount();
				if (cursor.moveToFirst()) {
					for (int i = 0; i < totalSMS; i++) {

						String rowId = cursor.getString(cursor.getColumnIndexOrThrow(reqCols[0]));
						String address = cursor.getString(cursor.getColumnIndexOrThrow(reqCols[1]));
						String body = cursor.getString(cursor.getColumnIndexOrThrow(reqCols[2]));
						String isRead = cursor.getString(cursor.getColumnIndexOrThrow(reqCols[3]));
						String date = cursor.getString(cursor.getColumnIndexOrThrow(reqCols[4]));
						// The date column holds epoch milliseconds, which are parsed as a long and
						// formatted like HH:mm dd.MM.yyyy.
						MessageData md = new MessageData(rowId, address, body, sdf.format(new Date(Long.parseLong(date))), isRead);

						boolean carersOnly = parent.defaultPrefs.getBoolean(parent.getString(R.string.preference_key_settings_only_carers_messages), false);

						// With the carers-only setting on, rows from other senders are dropped, so
						// loadedMessages can end up shorter than totalSMS.
						if (carersOnly) {
							boolean knownSender = PhoneStore.hasContactNumber(parent, address);
							if (knownSender) {
								loadedMessages.add(md);
							}
						} else {
							loadedMessages.add(md);
						}
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
		}
	}

	/**
	 * Clears textMessagePrefs and then writes the flag, the upper-cased name and the number, each
	 * with a synchronous commit. This activity must be hosted by TextMessagesTabs, whose tab 0 is
	 * shown before the get.recipient.data broadcast goes out.
	 */
	private void replyTo(int index) {

		textMessagePrefs.edit().clear().commit();

		String recNum = messages.get(index).address;

		textMessagePrefs.edit().putBoolean(isFromReplyBtnKey, true).commit();
		textMessagePrefs.edit().putString("recepient_name", getContactName(recNum)).commit();
		textMessagePrefs.edit().putString("recepient_number", recNum).commit();

		// switch to the write-message tab
		((TextMessagesTabs) getParent()).getTabHost().setCurrentTab(0);

		sendBroadcast(new Intent("get.recipient.data"));
	}

	private String getContactName(String number) {

		// Falls back to the number when no contact name is found, per the getContactNameOrNumber
		// call, and upper-cases the result.
		return PhoneStore.getContactNameOrNumber(getApplicationContext(), number, true).toUpperCase(Locale.getDefault());
	}

	private void deleteMessage(int index) {

		// An out-of-range index, including any index on an empty list, deletes nothing.
		if (index >= messages.size() || index < 0) {
			return;
		}
		// Delete the sms
		Uri deleteUri = Uri.parse("content://sms/" + messages.get(index).rowId);
		getContentResolver().delete(deleteUri, null, null);
		// Remove it from the list
		messages.remove(index);

		// If last message - the index will now be out-of-range
		messageListSize--;
		// Example: with 3 messages, deleting index 2 leaves 2. showMessage(2) is out of range and
		// wraps to 0, so the title shows 1/2.
		if (messageListSize < 0) {
			messageListSize = 0;
		}
		showMessage(index); // Shows the following message, or the first one if the deleted message was the last.
	}

	/**
	 * Displays each page (or the whole message if short) from the selected
	 * SMSmessage
	 * 
	 * @param index
	 *            The message to display
	 */
	private void showMessage(int index) {

		Log.i("SimplePhone", "displayin' " + index);
		// Out-of-range indexes wrap to 0; for example, pressing Next on the last of 5 messages
		// asks for index 5 and shows index 0.
		if (index >= messages.size() || index < 0) {
			index = 0;
		}
		currentIndex = index;
		if (index >= 0 && messages.size() > 0) {
			MessageData md = messages.get(currentIndex);
			// Cleared first and set again only if this page has to be cut.
			md.formatted = false;

			// Work out how many lines fit on the screen and show the text from the last page break,
			// cut off after the last line that fits.
			int heightInLines = textArea.getHeight() / textArea.getLineHeight();
			// The page is taken from oldPageBreak onward in the upper-cased body.
			String text = md.body.toUpperCase(Locale.getDefault()).substring(md.oldPageBreak);
			textArea.setText(text);
			Layout textLayout = textArea.getLayout();
			Log.d("SimplePhone", "text: " + text + ", lineCount: " + textArea.getLineCount() + ", maxLineCount: " + heightInLines + ", md.oldPageBreak: " + md.oldPageBreak
					+ ", md.body.length(): " + md.body.length());
			if (textArea.getLineCount() > heightInLines) {
				// The layout's end offset for the last visible line is relative to the shown
				// substring. Example: a 400px area with a 40px line height fits 10 lines; if the
				// text needs 14, the cut falls at the end of line index 9, and that offset is
				// added to oldPageBreak.
				int truncAt = textLayout.getLineEnd(heightInLines - 1);
				String trunc = text.substring(0, truncAt);
				textArea.setText(trunc);
				md.oldPageBreak = md.oldPageBreak + truncAt;
				md.formatted = true;
			}

			Log.e("SimplePhone", "md.isRead: " + md.isRead);
			// We need to check if the data has been marked as read
			if (Integer.parseInt(md.isRead) == 0) {
				// Mark the message as read in the inbox
				md.isRead = "1";
				// The read column is stored as a string; the value 0 means unread, and it is set
				// to 1 both in memory and in the provider.
				ContentValues values = new ContentValues();
				values.put("read", md.isRead);

				ContentResolver cr = getContentResolver();
				int updatedRows = cr.update(smsInboxUri, values, "_id=?", new String[] { md.rowId });
				Log.e("SimplePhone", "updatedRows " + updatedRows);

				// Checks the sender against each contact with PhoneNumberUtils.compare, so numbers
				// written in different formats can still match.
				boolean isContact = false;
				List<Contact> contacts = PhoneStore.getContacts(this, true, false);
				// We need the contact number
				for (Contact contact : contacts) {
					if (PhoneNumberUtils.compare(contact.getNumber(), md.address)) {
						isContact = true;
					}
				}

				// Auto-reply is on by default and goes only to contact senders. It fires at most
				// once per message because the message is marked read above.
				boolean sendReplies = defaultPrefs.getBoolean(getString(R.string.preference_key_settings_autoreply), true);
				if (sendReplies && isContact) {
					// Send the auto reply Text message if enabled
					new MessageAPI(getApplicationContext()).send(getString(R.string.auto_sms_reply_sms_read), md.address, MessageAPI.Transport.SMS);
				}
			}

			titleName.setText(PhoneStore.getContactNameOrNumber(this, md.address, true).toUpperCase(Locale.getDefault()));
			// The total comes from messageListSize, kept in step with deletions, rather than from
			// the list itself.
			titleIndex.setText(currentIndex + 1 + "/" + messageListSize);

			footerButtons.enableButton(0, true);
			footerButtons.enableButton(1, true);
			footerButtons.enableButton(2, true);
			if (md.formatted) {
				footerButtons.getButton(2).setText(R.string.more);
			} else {
				Log.e("SimplePhone", "oldpb" + md.oldPageBreak);
				// Once the last page is shown, the offset is reset, so the next display of this
				// message starts from the beginning.
				md.oldPageBreak = 0; // Reset the old page break
				footerButtons.getButton(2).setText(R.string.next);
			}
		} else {
			// With an empty list, the title shows 0/0 and the no-messages text, and all three
			// buttons are disabled.
			titleIndex.setText("0/0");
			titleName.setText("");
			textArea.setText(R.string.no_messages);
			footerButtons.disableButton(0, false);
			footerButtons.disableButton(1, false);
			footerButtons.disableButton(2, false);
		}
	}

}
