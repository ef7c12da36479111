/*
 * Shows a grid of contacts that either places a call, picks a message recipient or hands a contact
 * back to a calling screen, depending on two intent extras read in onCreate. onCreate styles the
 * header and footer for the chosen mode. onResume then re-applies the dialer-button settings and,
 * in phone mode, counts call-log rows and starts a timer that keeps swapping the calls button
 * label. fetchItems builds the grid and appends an add-new entry, which onButtonClick recognises
 * by its last position. A name search runs in a separate activity; its result lands in
 * pendingSearchName, which the next fetchItems call uses once and then clears.
 */
package me.fenvoza.simplephone.library;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.SimpleListable;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.ContactPageActivity;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.PhoneStore;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;

/********************************************************************
 * Carers Screen
 *******************************************************************/
public class AdvancedCarerViewActivity extends ContactPageActivity {

	private SharedPreferences defaultPrefs;
	/**
	 * Receives the chosen recipient's name and number in messaging mode, before the broadcast in
	 * onButtonClick.
	 */
	private SharedPreferences msgPrefs;
	private CountDownTimer callCountTimer;

	/**
	 * Both flags are overwritten from intent extras in onCreate. fromPhoneBtn true means calling,
	 * both false means picking a message recipient, and fromPhoneBtn false with fromCallApp true
	 * means returning a contact as a result.
	 */
	private boolean fromPhoneBtn = true;
	private boolean fromCallApp = false;
	
	/**
	 * Stays -1 until onResume counts call-log rows, which it does only in phone mode.
	 */
	private int callLogCount = -1;
	private boolean showHelp = true;
	/**
	 * Empty means list every contact; otherwise fetchItems searches by this name.
	 */
	private String pendingSearchName = "";

	/**
	 * Each time the countdown finishes it swaps the calls button text between the call count and
	 * the calls label, then restarts itself. It loops until cancelled or until the activity is
	 * gone. The weak reference keeps a pending timer from holding the activity in memory.
	 */
	private static class CallCountTimer extends CountDownTimer {
		private WeakReference<AdvancedCarerViewActivity> activityRef; 
		private String lastCountText = null;
		private int cachedCallCount = -1;
		private boolean showingCount = false;

		public CallCountTimer(AdvancedCarerViewActivity activity, long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			activityRef = new WeakReference<AdvancedCarerViewActivity>(activity);
		}

		public void onFinish() {
			AdvancedCarerViewActivity activity = activityRef.get();
			if(activity != null) {
				// The call log is queried once per timer instance and the text is cached after
				// that. New calls show only when onResume builds a fresh timer.
				if(cachedCallCount == -1) {
					Cursor c = activity.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
					cachedCallCount = c.getCount();
					c.close();
				}
				if(showingCount == false) {
					showingCount = true;
					if(lastCountText == null) lastCountText = "" + cachedCallCount;
					activity.getFooter().getButton(2).setText(lastCountText);
				} else {
					showingCount = false;
					activity.getFooter().getButton(2).setText(R.string.calls);
				}
				// Restarting here is what makes the one-shot countdown repeat; a null reference
				// ends the loop.
				start();
			}
		}

		public void onTick(long millisUntilFinished) { }
	}

	/**
	 * buttonType 1 opens the dialer and 2 opens the call diary; any other value does nothing.
	 */
	private static class NavigationClickListener implements View.OnClickListener {
		private WeakReference<AdvancedCarerViewActivity> activityRef;
		private int buttonType;

		public NavigationClickListener(AdvancedCarerViewActivity activity, int buttonType) {
			this.activityRef = new WeakReference<AdvancedCarerViewActivity>(activity);
			this.buttonType = buttonType;
		}

		public void onClick(View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			AdvancedCarerViewActivity activity = activityRef.get();
			if(activity != null) {
				switch(buttonType) {
				case 1:
					Intent dialer = new Intent(activity.getApplicationContext(), AdvancedDialerActivity.class);
					// Outside phone mode, the dialer opens with SMS extras and this screen closes,
					// so back does not return here.
					if(!activity.fromPhoneBtn) { 
						dialer.putExtra("me.fenvoza.simplephone.library.IsSOSScreen", "SMS");
						dialer.putExtra("me.fenvoza.simplephone.library.AdvancedSmsText", "sms");
						activity.finish();
					}
					activity.startActivity(dialer);
					break;
				case 2:
					Intent callDiary = new Intent(activity.getApplicationContext(), CallDiary.class);
					activity.startActivity(callDiary);
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		this.fromCallApp = i.getBooleanExtra("me.fenvoza.simplephone.library.IsFromCallApp", false);
		this.fromPhoneBtn = i.getBooleanExtra("me.fenvoza.simplephone.library.IsFromPhoneBtn", true);
		this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		msgPrefs = this.getSharedPreferences("prefs.text.msgs.simple", MODE_PRIVATE);	

		showHelp = defaultPrefs.getBoolean("show_help", true);

		HeaderView header = getHeader();
		FooterController footer = getFooter();

		// First set defaults, then customise 
		footer.getButton(1).setText(R.string.number);
		footer.getButton(2).setText(R.string.calls);

		header.setTitleIcon(R.drawable.header_icon_call);

		// Customise elements for SMS/IM selection process
		if(!this.fromPhoneBtn && !this.fromCallApp) {
			header.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_yellow)));
			header.setTitleResource(R.string.recipient);
			header.setTitleIcon(R.drawable.header_icon_text);

			header.getButtons()[0].setImageDrawable(getResources().getDrawable(R.drawable.search));
			header.getButtons()[1].setImageDrawable(getResources().getDrawable(R.drawable.person_add));
			header.getButtons()[0].setBackgroundResource(R.drawable.btn_blue);
			header.getButtons()[1].setBackgroundResource(R.drawable.btn_red);
			header.getButtons()[0].setOnClickListener(searchListener);
			header.getButtons()[1].setOnClickListener(addContactListener);
			header.getButtons()[0].setPadding(10, 10, 10, 10);
			header.getButtons()[1].setPadding(10, 10, 10, 10);

			// Don't let the user select the phone number option if this is for IMs and/or SMS
			getFooter().enableButton(1, false);
			getFooter().disableButton(2, false);	

			footer.updateHelpLongClick(false);

			setSmsMode(true);
		} else { // phone dialler
			header.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.sc_light_green)));
			header.setTitleResource(R.string.call);
			// fetchItems may later switch this to mode 0 when there are few contacts.
			header.setButtonMode(2);

			header.getButtons()[0].setImageDrawable(getResources().getDrawable(R.drawable.search));
			header.getButtons()[1].setImageDrawable(getResources().getDrawable(R.drawable.person_add));
			header.getButtons()[0].setBackgroundResource(R.drawable.btn_blue);
			header.getButtons()[1].setBackgroundResource(R.drawable.btn_red);
			header.getButtons()[0].setOnClickListener(searchListener);
			header.getButtons()[1].setOnClickListener(addContactListener);
			header.getButtons()[0].setPadding(10, 10, 10, 10);
			header.getButtons()[1].setPadding(10, 10, 10, 10);
		}

		setShowPhotos(true);

		// Set long click listeners for the main buttons
		footer.getButton(0).setOnLongClickListener(
				PhoneStore.createHelpLongClickListener(this, R.string.btn_help_next, showHelp));
		footer.getButton(1).setOnClickListener(new NavigationClickListener(this, 1));
		footer.getButton(1).setOnLongClickListener(
				PhoneStore.createHelpLongClickListener(this, R.string.btn_help_num_man, showHelp));
		footer.getButton(2).setOnClickListener(new NavigationClickListener(this, 2));
		footer.getButton(2).setOnLongClickListener(
				PhoneStore.createHelpLongClickListener(this, R.string.btn_help_calls, showHelp));

		Button[] buttons = getButtons();
		// Every contact button gets the same help text, whichever contact it holds.
		for(Button b : buttons) b.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_contact, showHelp));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume always runs after onCreate, so these preference checks override the footer
		// button 1 state set there in every mode.
		final View v = this.findViewById(R.id.layout_four_button_main_root);
		this.adjustTextSizes(v);

		// The dialer button shows only if both the show-dialer and advanced-mode settings are on.
		// Both default to on.
		if(defaultPrefs.getBoolean(
				getString(R.string.preference_key_settings_show_dialer), true) == false) {
			getFooter().disableButton(1, false);
		} else {
			if(defaultPrefs.getBoolean(getString(R.string.preference_key_settings_advanced_mode), true)) {
				getFooter().enableButton(1, false);
			} else {
				getFooter().disableButton(1, false);
			}
		}

		// A new timer replaces the old one on every resume. stopCallCountTimer cancels the
		// previous one first so two timers never toggle the same button.
		if(this.fromPhoneBtn) {
			Uri calls = CallLog.Calls.CONTENT_URI;
			Cursor c = getContentResolver().query(calls, null, null, null, null);
			this.callLogCount = c.getCount();
			c.close();
			stopCallCountTimer();
			// The label swaps every 4000 ms; the 1000 ms tick does nothing because onTick is
			// empty.
			callCountTimer = new CallCountTimer(this, 4000, 1000);

			// With an empty call log the button stays disabled and the new timer is never started.
			if(this.callLogCount > 0) {
				getFooter().enableButton(2, true);
				callCountTimer.start();
			} else {
				getFooter().disableButton(2, false);
				callCountTimer.cancel();
			}
		}
	}

	/*
	 * Cancel the call count timer and disable the calls button
	 */
	private void stopCallCountTimer() {
		if(callCountTimer != null) {
			callCountTimer.cancel();
			callCountTimer = null;
		}

		// This runs even when no timer existed; the caller re-enables the button straight after if
		// calls exist.
		getFooter().disableButton(2, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		View v = this.findViewById(R.id.layout_four_button_main_root);
		// Unbinds drawables from the root view once the activity is destroyed.
		SimplePhoneActivity.unbindDrawables(v);
	}

	//	CUSTOM METHODS 
	View.OnClickListener addContactListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent launchNextActivity = new Intent(getApplicationContext(), DefineContactActivity.class);
			// Sends the same -1 index that tapping the add-new grid entry sends.
			launchNextActivity.putExtra("carerListActivity_index", -1);
			startActivity(launchNextActivity);
		}
	};

	View.OnClickListener searchListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent searchIntent = new Intent(getApplicationContext(), EnterContactData.class);
			searchIntent.putExtra("com.simplephone.outofarea.typeoftext", AdvancedCarerViewActivity.this.getString(R.string.name));
			searchIntent.putExtra("com.simplephone.outofarea.text", "");
			searchIntent.putExtra("com.simplephone.outofarea.confirmtext", AdvancedCarerViewActivity.this.getString(R.string.search));
			// Request code 1991 is what onActivityResult checks before reading the name.
			startActivityForResult(searchIntent, 1991);
		}
	};

	@Override
	protected ArrayList<SimpleListable> fetchItems() {
		ArrayList<SimpleListable> items = new ArrayList<SimpleListable>();
		// The full list is fetched only when no search is pending. The button mode is chosen
		// before the add-new entry is appended. For example, 8 contacts gives mode 0 and 9
		// contacts gives mode 2.
		if(pendingSearchName.compareTo("") == 0) {
			HeaderView header = getHeader();
			items.addAll(PhoneStore.getContacts(this, true, true));
			if(items.size() < 9) header.setButtonMode(0);
			else header.setButtonMode(2);
		} else {
			items.addAll(PhoneStore.searchContacts(this, true, true, pendingSearchName));
		}
		// This entry always goes last with an empty number; onButtonClick treats the last index as
		// add new.
		items.add(new Contact(getString(R.string.add_new), ""));
		// Clearing here makes a search apply to one fetch only; the next fetch lists every contact
		// again.
		pendingSearchName = "";
		return items;
	}

	@Override
	protected void setupPage() {
	}

	@Override
	protected void onButtonClick(View view, int index) {
		view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		// The add-new entry is also a Contact, so the cast holds for every index.
		Contact clicked = (Contact) getItems().get(index);
		// A list from fetchItems always ends with the add-new entry, so its size is never zero.
		if(index == getItems().size() -1 && getItems().size() > 0) {
			Intent launchNextActivity = new Intent(getApplicationContext(), DefineContactActivity.class);
			launchNextActivity.putExtra("carerListActivity_index", -1);
			startActivity(launchNextActivity);
		} else if(this.fromPhoneBtn) {
			Intent callattemptScreen = new Intent(Intent.ACTION_CALL);
			// Uri.encode leaves '+' unencoded so an international prefix survives in the tel: URI,
			// while other reserved characters are escaped.
			callattemptScreen.setData(Uri.parse("tel:" + Uri.encode(clicked.getNumber(), "+")));
			String formattedNumber = PhoneNumberUtils.formatNumber(clicked.getNumber());
			// commit writes synchronously, so the formatted number is stored before the call
			// activity starts.
			defaultPrefs.edit().putString("custom_caller_outgoing_phone_num", formattedNumber).commit();
			startActivity(callattemptScreen);
		} else if(!this.fromPhoneBtn && !this.fromCallApp) {
			// FORWARD DETAILS ON TO RELEVANT APP
			msgPrefs.edit().putString("recepient_name",clicked.getName()).commit();
			msgPrefs.edit().putString("recepient_number", clicked.getNumber()).commit();

			Intent toMessenger = new Intent();
			toMessenger.setAction("get.recipient.data");
			sendBroadcast(toMessenger);

			finish();
		} else if(!this.fromPhoneBtn && this.fromCallApp) {
			Intent data = new Intent();
			// Name and number are joined with a colon under result code 123456 for the screen that
			// started this one.
			data.putExtra("contactData", clicked.getName() + ":" + clicked.getNumber());
			setResult(123456, data);
			finish();
		}


	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is swallowed only when this screen was opened from the call app.
		if (this.fromCallApp && keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a search result with code 6 sets the pending name. It takes effect the next time
		// fetchItems runs.
		if(requestCode == 1991 && resultCode == 6) {
			pendingSearchName = data.getStringExtra("NAME");
		}
	}
}
