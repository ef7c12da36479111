/*
 * Shows the stored whitelist contacts four at a time on coloured buttons, followed by an "add new
 * contact" entry, and pages through them with the footer's first button. loadWhitelist reads the
 * entries from a private preferences file. refreshList reloads them on every resume and after an
 * SMS broadcast, then fillPage redraws the page that starts at currentPageOffset. A contact button
 * opens DefineContactActivity with the contact's list index and a title index. A receiver
 * registered in onCreate and unregistered in onDestroy listens for the package-prefixed
 * GOT_SMS_TO_WHITELIST_ACTION.
 */
package me.fenvoza.library.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.library.core.WhitelistContact;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;

public class ManageCarersScreen extends SimplePhoneActivity {

	/**
	 * Index of the first list entry shown; it only moves in steps of mainButtons.length or resets
	 * to 0, so it stays a multiple of 4.
	 */
	private int currentPageOffset = 0;
	private Button[] mainButtons;
	private ArrayList<WhitelistContact> list;
	private FooterController footer;
	private HeaderView header;
	/**
	 * Both constants are used with the package name prepended: the action in the filter and the
	 * extra key in the receiver.
	 */
	public final static String GOT_SMS_TO_WHITELIST_ACTION = ".GotSmsToWhitelistAction";
	public final static String GOT_SMS_TO_WHITELIST_NUMBER_EXTRA = "GotSmsToWhitelistAction.NumberExtra";
	private GotTextReceiver smsReceiver;
	public static final int ACTIVITY_RESULT_REQUEST_PHONEBOOK_CONTACT = 45000;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_four_button_main);
		smsReceiver = new GotTextReceiver();
		IntentFilter smsFilter = new IntentFilter(getApplicationContext().getPackageName() + GOT_SMS_TO_WHITELIST_ACTION);
		// On Android 13 and later the receiver is registered as not exported, so other apps cannot
		// deliver this action to it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(smsReceiver, smsFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(smsReceiver, smsFilter);
		}

		header = new HeaderView(findViewById(R.id.header_root));
		header.setTitleIcon(R.drawable.header_icon_contact);
		header.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setTitleResource(R.string.contacts);

		footer = new FooterController(this);

		// Every footer button is disabled first, and then only button 0 is brought back as Next.
		for (int i = 0; i < footer.getButtons().length; i++) {
			footer.disableButton(i, true);
		}

		// This footer enables the next button.
		footer.enableButton(0, false);
		footer.getButton(0).setText(R.string.next);
		footer.getButton(0).setOnClickListener(new FooterClickListener(this));
		footer.disableButton(2, true);
		footer.updateHelpLongClick(false);

		mainButtons = new Button[4];
		for (int i = 0; i < mainButtons.length; i += 1) {
			// Buttons are found by resource name layout_four_button_0 to _3; if any of these ids
			// is missing the lookup yields no view and setSelected throws.
			mainButtons[i] = (Button) findViewById(getResources().getIdentifier("layout_four_button_" + i, "id", getPackageName()));
			mainButtons[i].setSelected(true);
		}
	}

	@Override protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.layout_four_button_main_root));
		refreshList();
	}

	protected void refreshList() {
		list = loadWhitelist(getApplicationContext());
		// The add-new entry is appended last with an empty number and 0, so after a refresh the
		// list has one entry more than what is stored.
		list.add(new WhitelistContact(getApplicationContext().getString(R.string.add_new_contact_plus), "", 0, getApplicationContext()));
		fillPage(currentPageOffset);
	}

	private void fillPage(int pageOffset) {
		// Next is enabled while length + offset <= list size. Otherwise it is disabled only on the
		// first page, so on later pages it stays active and wraps back. Example: 3 entries at
		// offset 0 gives 4 < 4, which is false, so Next is disabled.
		if (this.mainButtons.length + pageOffset < list.size() + 1) {
			footer.enableButton(0, true);
			footer.getButton(0).setText(R.string.next);
			footer.getButton(0).setOnClickListener(new FooterClickListener(this));
		} else if (pageOffset < this.mainButtons.length) {
			footer.disableButton(0, false);
		}
		int i;
		// Fills at most four slots; because the offset is a multiple of 4, slot i % 4 with index +
		// pageOffset picks list entry i, and the listener gets the absolute index i.
		for (i = pageOffset; i < this.mainButtons.length + pageOffset && i < list.size(); i++) {
			int index = i % this.mainButtons.length;
			this.mainButtons[index].setClickable(true);
			this.mainButtons[index].setBackgroundResource(getDrawableFromIndex(index));
			this.mainButtons[index].setText(list.get(index + pageOffset).getName().toUpperCase(Locale.getDefault()));

			this.mainButtons[index].setOnClickListener(new MainBtnClickListener(this, i));
		}
		// When the loop stopped at the end of the list, the remaining slots are blanked. Example:
		// 6 entries at offset 4 end with i = 6, slot 2, so slots 2 and 3 become unclickable
		// placeholders; a full page (slot 0) blanks nothing.
		if (i == list.size()) {// to not show extra buttons at the end
			int index = i % this.mainButtons.length;
			if (index != 0) for (int m = 0; m < this.mainButtons.length - index; m++) {
				this.mainButtons[m + index].setText("");
				this.mainButtons[m + index].setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder));
				this.mainButtons[m + index].setClickable(false);

			}

		}
	}

	/**
	 * Slots 0 to 3 map to the green, yellow, blue and red theme buttons; any other value gets the
	 * placeholder.
	 */
	public int getDrawableFromIndex(int i) {
		if (i == 0) {
			Log.e("index", "" + i + SetTheme.getAttributeID(getTheme(), R.attr.btngreen));
			return SetTheme.getAttributeID(getTheme(), R.attr.btngreen);
		} else if (i == 1) return SetTheme.getAttributeID(getTheme(), R.attr.btnyellow);
		else if (i == 2) return SetTheme.getAttributeID(getTheme(), R.attr.btnblue);
		else if (i == 3) return SetTheme.getAttributeID(getTheme(), R.attr.btnred);
		else return SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder);
	}

	/**
	 * The last entry, which after refreshList is the add-new entry, gets title index 3; other
	 * entries get 2, and an empty list gets 1.
	 */
	protected void onMainButtonClick(View view, int contactIndex) {
		view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		int titleIndex;
		if (list.size() != 0) {

			if (contactIndex == list.size() - 1) titleIndex = 3;
			else titleIndex = 2;
		} else {
			titleIndex = 1; // new contact
		}
		Log.i("index", "" + contactIndex);
		Intent intent = new Intent(getApplicationContext(), DefineContactActivity.class);
		intent.putExtra("contactIndex", contactIndex);
		intent.putExtra("titleIndex", titleIndex);

		// A negative request code means no result is returned, so this behaves like startActivity.
		startActivityForResult(intent, -1);

	}

	/**
	 * Reads keys package + "whitelistContact_" + n from n = 0 upward and stops at the first
	 * missing key or a value of "null", so a gap in the numbering hides later entries. Each value
	 * has the form name::number::integer, for example "Ann::555::2". Malformed entries are skipped
	 * without ending the scan, and a non-numeric third field throws NumberFormatException.
	 */
	public static ArrayList<WhitelistContact> loadWhitelist(Context context) {
		SharedPreferences p = context.getSharedPreferences(context.getPackageName() + ".Prefs.WhitelistContacts", Context.MODE_PRIVATE);
		ArrayList<WhitelistContact> contacts = new ArrayList<WhitelistContact>();
		for (int listIndex = 0; !p.getString(context.getPackageName() + "whitelistContact_" + listIndex, "null").equals("null"); listIndex++) {
			String entry = p.getString(context.getPackageName() + "whitelistContact_" + listIndex, "null");
			String[] contactStrings = entry.split("::");
			if (contactStrings.length != 3 || contactStrings[0].equals("null") || contactStrings[1].equals("null")) continue;
			WhitelistContact contact = new WhitelistContact(contactStrings[0], contactStrings[1], Integer.parseInt(contactStrings[2]), context);
			contacts.add(contact);
			Log.v("Load contacts", contact.toString());
		}
		return contacts;
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(smsReceiver);
	}

	private class GotTextReceiver extends BroadcastReceiver {
		/**
		 * on receive the number of the sender of text message is extracted and his number of queries is subtracted by 1.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			String number = (intent.getStringExtra(getApplicationContext().getPackageName() + ManageCarersScreen.GOT_SMS_TO_WHITELIST_NUMBER_EXTRA));
			// PhoneNumberUtils.compare tolerates formatting differences, and every matching entry
			// is decremented. refreshList then reloads the list from preferences, so only a change
			// that subtractQuery stores itself remains.
			list = loadWhitelist(getApplicationContext()); // get and decrease the number of the query of this number
			for (int i = 0; i < list.size(); i++)
				if (PhoneNumberUtils.compare(list.get(i).getNumber(), number)) {
					list.get(i).subtractQuery();
				}
			refreshList();
		}

	}

	/**
	 * Holds the absolute list index of the contact and only a weak reference to the screen.
	 */
	private static class MainBtnClickListener implements View.OnClickListener {
		private int contactListIndex = -1;

		private WeakReference<ManageCarersScreen> screenRef;

		public MainBtnClickListener(ManageCarersScreen screen, int contactListIndex) {
			screenRef = new WeakReference<ManageCarersScreen>(screen);
			this.contactListIndex = contactListIndex;
		}

		@Override public void onClick(View v) {
			ManageCarersScreen activity = screenRef.get();
			if (activity != null) activity.onMainButtonClick(v, contactListIndex);
		}
	}

	private static class FooterClickListener implements View.OnClickListener {
		private WeakReference<ManageCarersScreen> screenRef;

		public FooterClickListener(ManageCarersScreen screen) {
			screenRef = new WeakReference<ManageCarersScreen>(screen);
		}

		@Override public void onClick(View v) {

			ManageCarersScreen activity = screenRef.get();

			if (activity != null) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// Example with 6 entries: from offset 0, 4 < 6 moves to offset 4; from offset 4, 8
				// < 6 fails and the offset returns to 0.
				if (activity.currentPageOffset + activity.mainButtons.length < activity.list.size()) {
					// advance to the next page, otherwise wrap around to the first one
					activity.currentPageOffset = activity.currentPageOffset + activity.mainButtons.length;
					activity.fillPage(activity.currentPageOffset);
				} else {
					activity.currentPageOffset = 0;
					activity.fillPage(activity.currentPageOffset);
				}
			}
		}
	}

}
