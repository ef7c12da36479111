/*
 * Shows the SMS inbox one message at a time, pages long message bodies to fit the text area, and
 * offers reply, delete, next/more and new-message buttons. onCreate wires the views and restores
 * any saved message list. onWindowFocusChanged then either starts MessagesLoadTask, which queries
 * the inbox on a background thread and hands the list back on the UI thread, or redisplays the
 * current message. showMessage does the paging through the pageBreakOffset kept in each
 * MessageData, marks unread messages as read and may send an auto-reply. ButtonClickListener
 * routes every button click back into these methods.
 */
package me.fenvoza.simplephone.library;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.Layout;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.core.Contact;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.PhoneStore;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;

@SuppressLint("NewApi")
public class MessagesRead extends SimplePhoneActivity
{
	/**
	 * Holds one page of the current message; its height divided by its line height decides how
	 * many lines fit on a page.
	 */
	private TextView messageTextView;

	private TextView titleNameView;
	private TextView indexView;

	private FooterController footerButtons;
	private HeaderView headerView;

	private SharedPreferences messagePrefs;
	private SharedPreferences settingsPrefs;

	
	/**
	 * True once a list has been restored or handed over by MessagesLoadTask; onSaveInstanceState
	 * stores the list only in that case.
	 */
	private boolean messagesLoaded = false;

	/**
	 * Used both for the inbox query and for writing the read flag back.
	 */
	public static Uri		smsInboxUri				= Uri.parse("content://sms/inbox");
	/**
	 * Used as a preference key in replyToMessage, not as an intent extra.
	 */
	public static String 	extraIsFromReplyBtn		= "me.fenvoza.simplephone.library.IsFromReplyBtn";
	public static String 	extraReplyNumber		= "me.fenvoza.simplephone.library.ReplyNumber";
	public static String 	extraStatusText			= "me.fenvoza.simplephone.library.StatusText";
	public static String 	extraStatus				= "me.fenvoza.simplephone.library.Status";

	private Button			nextMoreButton;
	private Button		 	replyButton;
	private Button		 	deleteButton;
	private Button	 		newMessageButton;
	
	private ArrayList<MessageData>  messages;
	/**
	 * Count shown after the slash in the index view; it is -1 until a load or restore sets it, and
	 * deleteMessage keeps it at zero or above.
	 */
	private int             messageListSize         = -1;

	/**
	 * Position in messages of the message on screen; showMessage resets it to 0 when asked for an
	 * index outside the list.
	 */
	private int             currentIndex            = 0;

	/**
	 * Read from settings in onCreate and passed to every long-click help listener.
	 */
	private boolean         showHelp                = true;
	

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages_read);
		// Private store that replyToMessage clears and refills with recipient data for the write
		// screen.
		messagePrefs = getSharedPreferences("prefs.text.msgs.simple", MODE_PRIVATE);
		settingsPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		this.showHelp = settingsPrefs.getBoolean("show_help", true);
		messageTextView = (TextView) this.findViewById(R.id.text_area_field);
		titleNameView = (TextView) this.findViewById(R.id.text_area_title_name);
		titleNameView.setSelected(true); // do the "marquee thing"
		indexView = (TextView) this.findViewById(R.id.text_area_title_index);
		nextMoreButton = (Button) findViewById(R.id.next_more_btn);

		headerView = new HeaderView(findViewById(R.id.header_root));
		headerView.setTitleIcon(R.drawable.header_icon_text);
		headerView.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_yellow)));
		headerView.setTitle(getString(R.string.text_message).toUpperCase(Locale.getDefault()));

		footerButtons = new FooterController(this);
		replyButton = footerButtons.getButton(0);
		deleteButton = footerButtons.getButton(1);
		newMessageButton = footerButtons.getButton(2);

		ButtonClickListener ocl = new ButtonClickListener(this);
		replyButton.setText(R.string.reply);
		deleteButton.setText(R.string.delete);
		newMessageButton.setText(R.string.new_msg);

		// Hidden at start; showMessage makes next/more visible and enables the footer buttons once
		// a message is shown.
		replyButton.setVisibility(View.INVISIBLE);
		deleteButton.setVisibility(View.INVISIBLE);
		nextMoreButton.setVisibility(View.INVISIBLE);
		
		replyButton.setOnClickListener(ocl);
		deleteButton.setOnClickListener(ocl);
		nextMoreButton.setOnClickListener(ocl);
		newMessageButton.setOnClickListener(ocl);
		
		replyButton.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_reply, showHelp));
		deleteButton.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_delete_message, showHelp));
		nextMoreButton.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_show_more_next_msg, showHelp));
		newMessageButton.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_write_new_message, showHelp));
		
		// These keys match the ones written in onSaveInstanceState, so a restored list and
		// position avoid a new inbox query.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey("ReadReceivedMessage2.messageList"))
			{
				messages = savedInstanceState.getParcelableArrayList("ReadReceivedMessage2.messageList");
			}
			if (savedInstanceState.containsKey("ReadReceivedMessage2.messageListCurrentIndex"))
			{
				currentIndex = savedInstanceState.getInt("ReadReceivedMessage2.messageListCurrentIndex", -1);
			}
			messageListSize = savedInstanceState.getInt("ReadReceivedMessage2.messageListSize", -1);
		}

		// A non-null list makes onWindowFocusChanged redisplay the message instead of calling
		// loadMessages.
		if (messages != null && currentIndex != -1)
		{
			messagesLoaded = true;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Applied on every resume, so text sizes follow any settings change made while the screen
		// was away.
		adjustTextSizes(findViewById(R.id.messages_read_root));
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus)
		{
			// on regaining the focus reset the read page of the current msg
			if (messages != null)
			{
				// A negative index means there is no valid position to display.
				if (currentIndex < 0)
				{
					return;
				}

				if (messages.size() > 0)
				{
					// Without this reset, a message left after pressing "more" would reopen on its
					// later page, because pageBreakOffset already points past the first page.
					if (messagesLoaded && hasFocus)
						messages.get(currentIndex).pageBreakOffset = 0;
					// Also lays out the page again, which needs the final view height that is only
					// known once the window has focus.
					showMessage(currentIndex);
				}
			}
			else
				loadMessages();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The list goes into the state only after loading is done, so an empty placeholder from
		// loadMessages is never saved.
		if (messagesLoaded == true)
		{
			outState.putParcelableArrayList("ReadReceivedMessage2.messageList", messages);
		}
		else
		{
			outState.remove("ReadReceivedMessage2.messageList");
			
			// explicitly mark that there is no message list state
			outState.putParcelableArrayList("ReadReceivedMessage2.messageList", null);
		}

		// Index and size are always saved, including the -1 defaults before a load.
		outState.putInt("ReadReceivedMessage2.messageListCurrentIndex", currentIndex);
		outState.putInt("ReadReceivedMessage2.messageListSize", messageListSize);

		super.onSaveInstanceState(outState);

	}

	private void loadMessages()
	{
		// An empty list stands until the task hands over the loaded one, so a focus change meanwhile
		// shows nothing and starts no second load.
		messages = new ArrayList<MessageData>();
		new MessagesLoadTask(this).execute();
	}

	private void replyToMessage(int index)
	{
		Intent intent = new Intent(getApplicationContext(), MessageWriteAdvanced.class);
		// Clearing first keeps recipient data from an earlier reply or draft out of the write
		// screen.
		messagePrefs.edit().clear().commit();
		
		String number = messages.get(index).address;
		// Each edit uses commit so the values are written before the write screen starts and reads
		// them.
		messagePrefs.edit().putBoolean(extraIsFromReplyBtn, true).commit();
		messagePrefs.edit().putString("recepient_name", getDisplayName(number)).commit();
		messagePrefs.edit().putString("recepient_number", number).commit();
		
		// additionally the recipient data is requested by broadcast
		sendBroadcast(new Intent("get.recipient.data"));
		
		// This screen finishes before the write screen starts, so going back from writing does not
		// return here.
		finish();
		startActivity(intent);
	}

	
	/**
	 * Returns a display name for the given number
	 * The name will be CAPITALIZED
	 * @return the contact name or the number if no contact has been found
	 */
	private String getDisplayName(String number)
	{
		return PhoneStore.getContactNameOrNumber(getApplicationContext(), number, true).toUpperCase(Locale.getDefault());
	}

	
	/**
	 * Deletes the message at the given index
	 */
	private void deleteMessage(int index)
	{
		// Out-of-range indexes, including any index in an empty list, delete nothing.
		if (index >= messages.size() || index < 0)
		{
			return;
		}

		// Deletes the provider row by its id, then removes the local entry so the later messages
		// shift down one index.
		getContentResolver().delete(Uri.parse("content://sms/" + messages.get(index).rowId), null, null);
		messages.remove(index);
		messageListSize--;
		if (messageListSize < 0)
			messageListSize = 0;
		
		// If the last message was deleted, the index is now past the end and showMessage falls
		// back to the first message.
		showMessage(index); // the following message now sits at the same index
	}

	/**
	 * Shows the message at the given index
	 */
	private void showMessage(int index)
	{
		Log.i("SimplePhone", "displayin' " + index);
		if (index >= messages.size() || index < 0)
		{
			// For example, pressing next on message 5 of 5 asks for index 5, which is out of
			// range, so display wraps to index 0.
			currentIndex = 0;
		}
		else
		{
			currentIndex = index;
		}

		if (currentIndex >= 0 && messages.size() > 0) // only if messages exist
		{
			MessageData md = messages.get(currentIndex);
			md.hasMorePages = false;
			// For example, a 400-pixel area with 50-pixel lines fits 8 lines.
			int fittingLineCount = messageTextView.getHeight() / messageTextView.getLineHeight();

			// The page starts pageBreakOffset characters into the uppercased body, which begins
			// with the date line.
			String mtxt = md.body.toUpperCase(Locale.getDefault()).substring(md.pageBreakOffset);
			messageTextView.setText(mtxt);

			if (md.readState.equals("0")) // unread message
				messageTextView.setTextColor(Color.RED);
			else
				messageTextView.setTextColor(getResources().getColor(R.color.sc_dark_blue));

			// Taken right after setText so its line ends can give the character offset where the
			// visible lines stop.
			Layout layout = messageTextView.getLayout();
			Log.d("SimplePhone", "text: "+ mtxt + ", lineCount: " + messageTextView.getLineCount() + ", maxLineCount: " + fittingLineCount + ", md.oldPageBreak: " + md.pageBreakOffset + ", md.body.length(): " + md.body.length());

			if (messageTextView.getLineCount() > fittingLineCount)
			{
				int nextPagePos = layout.getLineEnd(fittingLineCount - 1);
				String adj = mtxt.substring(0, nextPagePos);
				messageTextView.setText(adj);
				md.pageBreakOffset += nextPagePos;
				md.hasMorePages = true;
			}
			
			
			Log.e("SimplePhone", "md.isRead: " + md.readState);
			// Runs only the first time an unread message is shown, because readState becomes "1"
			// here and in the provider.
			if (Integer.parseInt(md.readState) == 0)
			{
				md.readState = "1";
				ContentValues values = new ContentValues();
				values.put("read", true);

				int updatedRows = getContentResolver().update(smsInboxUri, values, "_id=?", new String[]{md.rowId});
				Log.e("SimplePhone", "updatedRows " + updatedRows );

				/*
				 * auto-reply if sender is contact
				 */
				boolean isContact = false;
				// A sender counts as a contact when PhoneNumberUtils.compare matches the number of
				// any contact in the list.
				List<Contact> contacts = PhoneStore.getContacts(this, true, false);
				for (Contact contact : contacts)
					if (PhoneNumberUtils.compare(contact.getNumber(), md.address))
						isContact = true;
				// Auto-reply is on unless the setting turns it off, and it is sent only to senders
				// found among the contacts.
				if (settingsPrefs.getBoolean(getString( R.string.preference_key_settings_autoreply), true))
				{
					if (isContact == true)
					{
						new MessageAPI(getApplicationContext()).send(getString(R.string.auto_sms_reply_sms_read), md.address, MessageAPI.Transport.SMS);
					}
				}
			}

			titleNameView.setText(PhoneStore.getContactNameOrNumber(this, md.address, true).toUpperCase(Locale.getDefault()));
			// Shows a 1-based position, for example "3/7" for index 2 of seven messages.
			indexView.setText((currentIndex + 1) + "/" + messageListSize);
			
			
			/*
			 * buttons
			 */
			
			footerButtons.enableButton(0, true);

			// deleting is only enabled when this app is the default SMS app
			if (getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this)))
				footerButtons.enableButton(1, true);

			nextMoreButton.setVisibility(View.VISIBLE);
			// "More" continues the same message; on its last page the offset goes back to 0 so a
			// later visit starts at the top, and the button moves on with "next".
			if (md.hasMorePages)
				nextMoreButton.setText(R.string.more);
			else
			{
				Log.e("SimplePhone", "oldpb" + md.pageBreakOffset);
				md.pageBreakOffset = 0;
				nextMoreButton.setText(R.string.next);
			}
		}
		else
		{
			// there are no messages
			
			indexView.setText("0/0");
			titleNameView.setText("");
			messageTextView.setText(R.string.no_messages);
			
			footerButtons.disableButton(0, false);
			footerButtons.disableButton(1, false);
			nextMoreButton.setVisibility(View.INVISIBLE);
		}
	}
	
	
	/*
	 * button listener
	 */

	/**
	 * Listener to clicks on the buttons
	 *
	 */
	private static class ButtonClickListener implements View.OnClickListener
	{
		/**
		 * A weak reference, so the listener does not keep a finished activity alive.
		 */
		private WeakReference<MessagesRead> activityRef;

		public ButtonClickListener(MessagesRead activity)
		{
			this.activityRef = new WeakReference<MessagesRead>(activity);
		}

		@Override
		public void onClick(View v)
		{
			MessagesRead activity = activityRef.get();
			if (activity != null)
			{
				// super basic haptic feedback
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

				// Footer buttons 0, 1 and 2 are reply, delete and new message, matching how
				// onCreate assigned them.
				if (v.getId() == R.id.footer_btn_0) // reply
				{
					activity.replyToMessage(activity.currentIndex);
				}
				else if (v.getId() == R.id.footer_btn_1) // delete
				{
					activity.deleteMessage(activity.currentIndex);
				}
				else if (v.getId() == R.id.footer_btn_2) // write new message
				{
					activity.finish();
					String advancedModeKey = activity.getString(R.string.preference_key_settings_advanced_mode);
					// Advanced mode is on unless the setting turns it off; either way this screen
					// finishes first.
					boolean advancedMode = activity.settingsPrefs.getBoolean(advancedModeKey, true);
					if(advancedMode)
						activity.startActivity(new Intent(activity, MessageWriteAdvanced.class));
					else
						activity.startActivity(new Intent(activity, MessagesWriteSimple.class));
				}
				else if (v.getId() == R.id.next_more_btn) // next/more
				{
					// With more pages, the same index is shown again and continues at
					// pageBreakOffset; otherwise it moves to the next index, which wraps to 0 past
					// the end.
					if (activity.messages.get(activity.currentIndex).hasMorePages)
						activity.showMessage(activity.currentIndex);
					else
						activity.showMessage(activity.currentIndex + 1);
				}
			}
		}
	}
	
	
	/*
	 * Asynchronous loading task
	 */
	
	/**
	 * Task that loads the messages in the background
	 *
	 */
	private static class MessagesLoadTask extends AsyncTask<Integer, Void, Integer> 
	{
		/**
		 * Weak, so a task that outlives the activity does not keep it alive and skips its work
		 * when it is gone.
		 */
		private WeakReference<MessagesRead> activityRef;
		
		/**
		 * Makes showMessage run only for the first result this task instance delivers.
		 */
		private boolean loaded = false;

		/**
		 * Filled on the background thread and handed to the activity on the UI thread in showCount.
		 */
		private ArrayList<MessageData> loadedMessages;

		public MessagesLoadTask(MessagesRead activity) 
		{
			this.activityRef = new WeakReference<MessagesRead>(activity);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			return loadInBackground(params);
		}

		/**
		 * Runs on the background thread and returns the number of loaded messages, or null when
		 * the activity is gone.
		 */
		protected Integer loadInBackground(Integer... params) 
		{
			readMessages();
			MessagesRead activity = activityRef.get();
			if (activity != null) {
				return loadedMessages.size();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) 
		{
			showCount(result);
		}

		/**
		 * Runs on the UI thread, where it is safe to swap the loaded list into the activity and
		 * update its views.
		 */
		protected void showCount(Integer result) 
		{
			super.onPostExecute(result);
			
			MessagesRead activity = activityRef.get();
			if (activity != null)
			{
				activity.messages = loadedMessages;
				activity.messagesLoaded = true;
				activity.messageListSize = result;
				activity.indexView.setText((activity.currentIndex+1) + "/" + result);

				if (!this.loaded)
				{
					this.loaded = true;
					activity.showMessage(activity.currentIndex);
				}
			}
		}

		private void readMessages() 
		{
			MessagesRead activity = activityRef.get();
			if (activity != null)
			{
				loadedMessages = new ArrayList<MessageData>();
				// Turns each message time into hour:minute followed by day.month.year.
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.getDefault());

				String[] columns = new String[]{
						BaseColumns._ID,
						"address",
						"body",
						"read",
						"date"
				};
				// Newest first, so index 0 is the most recent inbox message.
				Cursor cur = activity.getContentResolver().query(smsInboxUri, columns, null, null, "date DESC");
				cur.moveToFirst();

				int count = cur.getCount();

				// The loop counts down the rows reported by the cursor and advances the cursor
				// once per row.
				while (count > 0)
				{
					String rowId = cur.getString(cur.getColumnIndexOrThrow(BaseColumns._ID));
					String caller = cur.getString(cur.getColumnIndexOrThrow("address"));
					String text = cur.getString(cur.getColumnIndexOrThrow("body"));
					String readState = cur.getString(cur.getColumnIndexOrThrow("read"));

					// The date column holds milliseconds since the epoch, which Date takes as is.
					long unixdate = Long.parseLong(cur.getString(cur.getColumnIndexOrThrow("date")));
					String date = sdf.format(new Date(unixdate));

					MessageData data = new MessageData(rowId, caller, text, date, readState);

					// When the carers-only setting is on, only messages from numbers known as
					// contacts are kept.
					if (activity.settingsPrefs.getBoolean(activity.getString(R.string.preference_key_settings_only_carers_messages), false)) {
						if (PhoneStore.hasContactNumber(activity, caller)) {
							loadedMessages.add(data);
						}
					} else {
						loadedMessages.add(data);
					}

					cur.moveToNext();

					count--;
				}
				
				cur.close();
			}
		}

	}

	
	/*
	 * Message data
	 */
	
	/**
	 * Container for the data of a message
	 *
	 */
	public static class MessageData implements  Parcelable 
	{
		/**
		 * Public fields that the activity reads and changes directly while paging and marking
		 * messages read.
		 */
		public 	String date;
		public 	String readState;
		public 	String body;
		public 	String rowId;
		public 	String address;
		/**
		 * These two hold paging state and are saved with the message, so a restored list resumes
		 * on the same page.
		 */
		public 	boolean hasMorePages = false;
		public 	int pageBreakOffset = 0;

		public MessageData (String rowId,String address, String body, String date, String readState) 
		{
			super();
			this.rowId 		= rowId;
			this.address 	= address;
			this.date 		= date;
			// The date becomes the first line of the body, so the displayed text and every page
			// offset include it.
			this.body 		= date + "\n" + body;
			this.readState 	= readState;
		}
		
		public MessageData(final Parcel in)
		{
			// Reads the seven strings in the order writeToParcel writes them; the boolean and the
			// offset travel as text and are parsed back.
			String[] data = new String[7];
			in.readStringArray(data);
			this.rowId 			= data[0];
			this.address 		= data[1];
			this.body 			= data[2];
			this.date 			= data[3];
			this.hasMorePages 	= Boolean.parseBoolean(data[4]);
			this.readState 		= data[5];
			this.pageBreakOffset= Integer.parseInt(data[6]);
		}

		public static final Parcelable.Creator<MessageData> CREATOR 
		= new Parcelable.Creator<MessageData>() 
		{
			public MessageData createFromParcel(Parcel in) 
			{
				return new MessageData(in);
			}

			public MessageData[] newArray(int size) 
			{
				return new MessageData[size];
			}
		};

		@Override
		public int describeContents() 
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) 
		{
			// The order here must match the indexes read in MessageData(Parcel).
			dest.writeStringArray(new String[] 
					{
					rowId, 
					address,
					body, 
					date, 
					hasMorePages+"",
					readState,
					pageBreakOffset+""});
		}

		public String toString() 
		{
			// Returns a multi-line text with one labelled field per line.
			return "rowId: " + rowId + "\naddress: " + address + "\nbody: " + body + "\ndate: " + date + "\nformatted: " + hasMorePages + "\nisRead: " + readState + "\noldPageBreak: " + pageBreakOffset;
		}
	}

}
