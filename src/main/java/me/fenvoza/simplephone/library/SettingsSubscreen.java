/*
 * Builds and runs one settings subscreen, picked by a string extra ("Phone", "SMS",
 * "UserInterface", "Other", "Sensors", "Sensor" or "Rabbit"). buildList turns that key and the
 * current shared preferences into a list of SettingsItem rows. Each row's onSelected callback
 * writes a preference, starts another activity or starts or stops a service. getList rebuilds that
 * list on every call, so what is shown tracks the stored values. setHelp runs at creation and
 * after each page change, and fits long-click help to whichever entries the buttons now show.
 * onActivityResult stores values that editor screens return.
 */
package me.fenvoza.simplephone.library;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import me.fenvoza.library.communication.AsyncSslCall;
import me.fenvoza.library.gui.MACInputActivity;
import me.fenvoza.library.gui.PasswordInputActivity;
import me.fenvoza.library.gui.RabbitRegistrationActivity;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.library.triggers.SelectInCarTrigger;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.ListItem;
import me.fenvoza.simplephone.ui.PhoneStore;
import me.fenvoza.simplephone.ui.SettingsPageActivity;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Settings page whose content depends entirely on subscreenType; the base SettingsPageActivity
 * supplies the header, footer, buttons and paging, and calls back into getList, setHelp and
 * onPageUpdated.
 */
public class SettingsSubscreen extends SettingsPageActivity {

	/**
	 * Footer controller taken from the base class in onCreate; onResume reconfigures its first
	 * line depending on how many entries the "Other" list has.
	 */
	private FooterController footer;
	/**
	 * Default shared preferences of the application; every toggle in buildList reads its initial
	 * state from here and writes the user's choice back here.
	 */
	private SharedPreferences preferences;
	/**
	 * Key of the subscreen to show, taken from the launching intent; every branch in
	 * setHeaderTitle, setHelp, buildList and onResume switches on it.
	 */
	private String subscreenType;
	/**
	 * Whether long-click help is enabled; passed to every help listener, so it must be updated
	 * before setHelp runs again, as the show-help entry does.
	 */
	private boolean showHelp = true;
	/**
	 * Package that held the default SMS role when this screen last resumed without this app
	 * holding it; the default-SMS toggle hands the role back to it, and it stays null if this app
	 * was already the default every time.
	 */
	private String defaultSmsPackage;

	/**
	 * Both fields are assigned before super.onCreate because getList, buildList and setHelp
	 * dereference them, and they would fail with a NullPointerException if reached while they are
	 * still unset.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// A missing extra leaves this null, and the first equals call on it in setHeaderTitle
		// would then throw.
		subscreenType = getIntent().getStringExtra("me.fenvoza.simplephone.library.EXTRA_SETTINGS_SUBSCREEN");
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		super.onCreate(savedInstanceState);

		// Read once here; later changes come only through the show-help entry, which updates the
		// field directly.
		showHelp = preferences.getBoolean("show_help", true);

		HeaderView headerView = getHeader();
		// The header colour is resolved from the current theme's dark_blue attribute, so it
		// follows whichever theme is active.
		headerView.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		headerView.setTitleIcon(R.drawable.header_icon_settings);

		headerView.setTitleResource(R.string.settings);

		footer = getFooter();
		// Footer button 2 becomes the help button: a click opens the help screen for this
		// subscreen, and a long click explains the help button itself.
		footer.enableButton(2, false);
		footer.getButton(2).setText(R.string.help);
		footer.updateHelpLongClick(false);
		footer.getButton(2).setOnClickListener(new HelpClickListener(this, subscreenType));
		footer.getButton(2).setOnLongClickListener(
				PhoneStore.createHelpLongClickListener(this, R.string.btn_help_showhelp, showHelp));

		// The title is set only after the default settings title above, so subscreens that
		// setHeaderTitle does not handle keep the generic title.
		setHeaderTitle();
		// The first page is already laid out by super.onCreate, so its buttons get help listeners
		// right away rather than waiting for a page change.
		setHelp();

	}
	
	/**
	 * Refreshes state that can change while another activity is on top: the password toggle after
	 * the password screen returns, and the default-SMS toggle after the system role dialog.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onResume()
	{
		// Only for the "Other" list and only while toggle_application_mode is not 1, because only
		// then does the list start with the password entry that buttons[0] is assumed to be.
		if (subscreenType.equals("Other")
				&& preferences.getInt("toggle_application_mode", -1) != 1) {
			// A stored password counts as set whenever the saved string is non-empty.
			boolean wasPasswordSet = !preferences.getString("me.fenvoza.simplephone.PasswordInputActivity.SavedPassword", "").equals("");

			SettingButton[] buttons = getButtons();
			// The toggle state is pushed onto the first button so it shows the stored value even
			// if the password screen was left without changing it.
			buttons[0].setState(preferences.getBoolean("password_protection_on_off", false));

			ArrayList<ListItem> listTmp = getList();

			if (wasPasswordSet)
			{
				listTmp.add(new Settings.SettingsItem<SettingsSubscreen>(this, 0, getString(R.string.change_password), true) {
					@Override
					public void onSelected(SettingsSubscreen parentActivity, boolean checked) {
						parentActivity.startActivity(new Intent(parentActivity.getApplicationContext(), PasswordInputActivity.class));
					}
				});
			}

			// Worked example: with no saved password and mode 0, buildList gives password,
			// autostart, temperature, analytics and developers mode, which is 5 entries; 5 is more
			// than 4, so the footer shows next and back.
			int sizeAfterPasswordOptions = listTmp.size();
			if (sizeAfterPasswordOptions > 4)
			{
				footer.showLine(0);
				footer.getButton(0).setText(R.string.next);
				footer.getButton(1).setText(R.string.back);
			}
			else
			{
				footer.removeLine(0);
			}
		}
		else if (subscreenType.equals("SMS"))
		{
			// Telephony.Sms.getDefaultSmsPackage exists only from API 19, which is what the
			// TargetApi annotation on this method covers.
			boolean isDefault = getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this));
			// remember the current default app so it can be restored later
			if (!isDefault)
			{
				// Recorded only while another app holds the role, so turning the toggle off later
				// can hand the role back to that app.
				defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);
			}

			SettingButton[] buttons = getButtons();
			// The default-SMS entry is searched for by its label instead of by index, because its
			// position moves: the reply entry before it is left out when the mode is 1, and it may
			// not be on the current page at all.
			for (SettingButton b : buttons)
			{
				if (b.getTextButton().getText().equals(getString(R.string.default_sms_app)))
				{
					b.setState(isDefault);
					break;
				}
			}
		}
		// The base class resumes only after the button states above have been corrected.
		super.onResume();
	}

	/**
	 * Paging shows different entries on the same buttons, so the help listeners must be fitted
	 * again to match the new entries.
	 */
	@Override
	protected void onPageUpdated() {
		setHelp();
	}

	/**
	 * Only four keys set a title; "Sensors", "Sensor" and "Rabbit" keep the generic settings title
	 * from onCreate.
	 */
	private void setHeaderTitle()
	{
		HeaderView headerView = getHeader();
		if (subscreenType.equals("Phone")) {
			headerView.setTitle(getString(R.string.phone).toUpperCase(Locale.getDefault()));
		}
		else if (subscreenType.equals("SMS")) {
			headerView.setTitle(getString(R.string.text_message).toUpperCase(Locale.getDefault()));
		}
		else if (subscreenType.equals("UserInterface")) {
			headerView.setTitle(getString(R.string.user_interface).toUpperCase(Locale.getDefault()));
		}
		else if (subscreenType.equals("Other")) {
			headerView.setTitle(getString(R.string.other).toUpperCase(Locale.getDefault()));
		}
	}

	/**
	 * Works out which page is showing by comparing the first button's label with the titles of
	 * list entries 0, 4 and 8, lowercasing both sides so that display case does not matter. It
	 * then gives each visible button the help text for the entry it shows. Pages with no match get
	 * no new listeners.
	 */
	@Override
	protected void setHelp()
	{
		SettingButton[] buttons = getButtons();
		// For "Phone", help is fitted only on the first page, where the first button's label
		// matches entry 0.
		if (subscreenType.equals("Phone")) {
			if (buttons[0].getTextButton().getText().toString().toLowerCase(Locale.getDefault())
					.equals(getList().get(0).getTitle().toLowerCase(Locale.getDefault())))
			{
				buttons[0].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
						R.string.help_manage_contacts, showHelp));
				buttons[1].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
						R.string.btn_help_only_carers_calls, showHelp));
				buttons[2].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
						R.string.help_call_screen, showHelp));
				buttons[3].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
						R.string.help_show_dialer, showHelp));
			}
		}
		else if (subscreenType.equals("SMS"))
		{
			// The SMS branch checks no page and always fits four help texts to buttons 0 to 3.
			buttons[0].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
					R.string.help_manage_messages, showHelp));
			buttons[1].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
					R.string.help_reply_msg, showHelp));
			buttons[2].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
					R.string.btn_help_only_carers_messages, showHelp));
			buttons[3].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
					R.string.btn_help_default_sms_app, showHelp));
		}
		else if (subscreenType.equals("UserInterface"))
		{
			// Three pages of user-interface entries are told apart here: entries 0, 4 and 8 each
			// start a page.
			if (buttons[0].getTextButton().getText().toString().toLowerCase(Locale.getDefault())
					.equals(getList().get(0).getTitle().toLowerCase(Locale.getDefault())))
			{
				buttons[0].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
						R.string.help_sound_on_touch, showHelp));
				buttons[1].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
						R.string.help_vibrate_on_touch, showHelp));
				buttons[2].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
						R.string.help_speakerphone, showHelp));
				buttons[3].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
						R.string.help_advanced, showHelp));
			}
			else if (getList().size() > 4 && buttons[0].getTextButton().getText().toString().toLowerCase(Locale.getDefault())
					.equals(getList().get(4).getTitle().toLowerCase(Locale.getDefault())))
			{
				buttons[0].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
						R.string.btn_help_show_pictures, showHelp));
				buttons[1].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
						R.string.btn_help_show_network, showHelp));
				buttons[2].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
						R.string.help_advanced_settings, showHelp));
				buttons[3].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
						R.string.btn_help_show_help, showHelp));
			}
			else if (getList().size() > 8 && buttons[0].getTextButton().getText().toString().toLowerCase(Locale.getDefault())
					.equals(getList().get(8).getTitle().toLowerCase(Locale.getDefault())))
			{
				buttons[0].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
						R.string.btn_help_use_big_small_font, showHelp));
				buttons[1].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
						R.string.help_show_keyboard, showHelp));
			}
		}
		else if (subscreenType.equals("Other"))
		{
			// When the mode is 1 the "Other" list has a different layout, handled by the final
			// else with its own four help texts.
			if (preferences.getInt("toggle_application_mode", -1) != 1)
			{
				// With more than four entries the list spans pages, so each page is matched
				// separately; otherwise only the single first page is handled.
				if (getList().size() > 4)
				{
					if (buttons[0].getTextButton().getText().toString().toLowerCase(Locale.getDefault())
							.equals(getList().get(0).getTitle().toLowerCase(Locale.getDefault())))
					{
						buttons[0].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
								R.string.help_password, showHelp));
						buttons[1].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
								R.string.help_autostart, showHelp));
						buttons[2].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
								R.string.help_temperature, showHelp));
						buttons[3].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
								R.string.help_change_password, showHelp));
					}
					else if (getList().size() > 4 && buttons[0].getTextButton().getText().toString().toLowerCase(Locale.getDefault())
							.equals(getList().get(4).getTitle().toLowerCase(Locale.getDefault())))
					{
						buttons[0].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
								R.string.help_allow_google_analytics, showHelp));
						// Inside this branch the mode is already known not to be 1 and the size
						// already known to be above 4, so the help for the kids profile goes to
						// button 1.
						if (preferences.getInt("toggle_application_mode", -1) != 1)
						{
							if (getList().size() < 5)
							{
								buttons[0].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
										R.string.help_btn_profile_kids, showHelp));
							}
							else {
								buttons[1].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
										R.string.help_btn_profile_kids, showHelp));
							}
						}
					}
				}
				else {
					// A list of four or fewer entries fits on one page; only its first three
					// buttons get help here.
					if (buttons[0].getTextButton().getText().toString().toLowerCase(Locale.getDefault())
							.equals(getList().get(0).getTitle().toLowerCase(Locale.getDefault())))
					{
						buttons[0].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
								R.string.help_password, showHelp));
						buttons[1].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
								R.string.help_autostart, showHelp));
						buttons[2].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
								R.string.help_temperature, showHelp));
					}
				}
			}
			else
			{
				// Mode 1 layout: these four help texts belong to the entries buildList creates in
				// its mode-1 branch of "Other".
				buttons[0].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
						R.string.help_incar_autostart, showHelp));
				buttons[1].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
						R.string.help_incar_advanced, showHelp));
				buttons[2].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
						R.string.help_incar_trigger, showHelp));
				buttons[3].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
						R.string.help_incar_magnet_treshold, showHelp));
			}
		}
	}

	/**
	 * Returns a newly built list on each call, so every call also reruns the preference migration
	 * and re-reads all stored states.
	 */
	@Override
	protected ArrayList<ListItem> getList()
	{
		return buildList(subscreenType);
	}

	/**
	 * Assembles the entries for one subscreen in display order. Entries built with 1 carry a
	 * stored boolean state and persist the checked value they receive. Entries built with 0 pass
	 * true and open another screen. Some entries appear only for certain toggle_application_mode
	 * values, package names or API levels, which shifts the positions of later entries.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private ArrayList<ListItem> buildList(String subscreen)
	{
		// The advanced mode may still be stored as a String ("1"/"0"); convert it to a boolean
		try
		{
			// getBoolean throws ClassCastException when the key holds a String, so this call only
			// serves to detect the old string form.
			preferences.getBoolean(getString(R.string.preference_key_settings_advanced_mode), true);
		}
		catch (ClassCastException e)
		{
			// Worked example: a stored "0" is read, the key is removed, and false is written back.
			// Any value other than "1" or "0" leaves the key removed, so later reads fall back to
			// their default of true.
			String old = preferences.getString(getString(R.string.preference_key_settings_advanced_mode), "1");
			Log.e("exception", "it works " + old);
			// The key is removed before the boolean is written so that the String value is gone
			// before a value of a different type is stored under the same key.
			preferences.edit().remove(getString(R.string.preference_key_settings_advanced_mode)).commit();
			if (old.equals("1"))
			{
				preferences.edit().putBoolean(getString(R.string.preference_key_settings_advanced_mode), true).commit();
			}
			else if (old.equals("0"))
			{
				preferences.edit().putBoolean(getString(R.string.preference_key_settings_advanced_mode), false)
						.commit();
			}
		}

		Log.d("SimplePhone", "subscreenType: " + subscreen + " " + getPackageName());
		// Entries are added in display order; setHelp and onResume rely on these positions
		// (entries 0, 4, 8 and the first button).
		ArrayList<ListItem> settings_list = new ArrayList<ListItem>();

		if (subscreen.equals("Phone")) {
			// Opens contact selection with the carers flag set to false.
			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 0, getString(R.string.contacts), true) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					Intent intent = new Intent(SettingsSubscreen.this.getApplicationContext(), ContactSelectionActivity.class);
					intent.putExtra("me.fenvoza.simplephone.library.ACTION_SELECT_CARERS", false);
                    SettingsSubscreen.this.startActivity(intent);
                }
			});
			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 1, getString(R.string.only_calls_from_carers),
					preferences.getBoolean(getString(R.string.preference_key_settings_only_carers_calls), false)) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					activity.preferences
							.edit()
							.putBoolean(getString(R.string.preference_key_settings_only_carers_calls), checked).commit();
				}
			});
			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 1, getString(R.string.default_call_screen),
					preferences.getBoolean(getString(R.string.preference_key_settings_call_screen),
                            getResources().getBoolean(R.bool.preference_default_call_screen))) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					activity.preferences
							.edit()
							.putBoolean(getString(R.string.preference_key_settings_call_screen), checked).commit();
				}
			});
			// With advanced mode off, the dialer entry is left out and its preference is forced to
			// false, so the user cannot turn the dialer on from here until advanced mode is on
			// again.
			if (preferences.getBoolean(getString(R.string.preference_key_settings_advanced_mode), true)) {
				settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 1, getString(R.string.dialer), preferences
						.getBoolean(getString(R.string.preference_key_settings_show_dialer), true)) {
					@Override
					public void onSelected(SettingsSubscreen activity, boolean checked) {
						activity.preferences.edit()
								.putBoolean(getString(R.string.preference_key_settings_show_dialer), checked).commit();
					}
				});
			}
			else {
				preferences.edit().putBoolean(getString(R.string.preference_key_settings_show_dialer), false).commit();
			}
		}
		else if (subscreen.equals("SMS")) {
			boolean defaultSMSApp = false;
			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 0, getString(R.string.predefined), true) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					activity.startActivity(new Intent(SettingsSubscreen.this.getApplicationContext(), PredefinedMessageSelectionActivity.class));
				}
			});

			// The reply entry is left out when the mode is 1, so every later SMS entry moves up
			// one position.
			if (preferences.getInt("toggle_application_mode", -1) != 1)
			{
				settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 1, getString(R.string.reply_on_read_sms),
						preferences.getBoolean(getString(R.string.preference_key_settings_autoreply), false)) {
					@Override
					public void onSelected(SettingsSubscreen activity, boolean checked) {
						activity.preferences
								.edit()
								.putBoolean(getString(R.string.preference_key_settings_autoreply), checked).commit();
					}
				});
			}

			settings_list
					.add(new Settings.SettingsItem<SettingsSubscreen>(this, 1, getString(R.string.only_text_from_carers),
							preferences.getBoolean(getString(R.string.preference_key_settings_only_carers_messages),
									false)) {
						@Override
						public void onSelected(SettingsSubscreen activity, boolean checked) {
							activity.preferences
									.edit()
									.putBoolean(getString(R.string.preference_key_settings_only_carers_messages),
											checked).commit();
						}
					});

			// The default-SMS role API exists only from KitKat, so on older systems the entry is
			// not offered at all.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				defaultSMSApp = getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this));
				settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 1, getString(R.string.default_sms_app),
						defaultSMSApp) {
					@Override
					public void onSelected(SettingsSubscreen activity, boolean checked) {
						// become the default SMS app, or hand the role back to the previous one
						if (!getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(activity)))
						{
							requestDefaultSmsPackage(getPackageName());
						}
						else
						{
							requestDefaultSmsPackage(defaultSmsPackage);
						}
					}
				});
			}

			// The three text and delay entries are added only when the running package name
			// matches exactly; compareTo returning 0 means equal strings.
			if (getApplicationContext().getPackageName().compareTo("me.fenvoza.securityphone") == 0)
			{
				// Opens the editor with a type label and the current stored text; the edited value
				// comes back through onActivityResult under request 1991 and is stored according
				// to the result code.
				settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 0, getString(R.string.on_sms_text), true) {
					@Override
					public void onSelected(SettingsSubscreen activity, boolean checked) {
						Intent intent = new Intent(SettingsSubscreen.this.getApplicationContext(), EnterContactData.class);
						intent.putExtra("com.simplephone.outofarea.typeoftext", getString(R.string.on_sms_text));
						String current_text = preferences.getString(getString(R.string.preference_key_settings_on_sms_text),
								getString(R.string.preference_default_on_sms_text));
						intent.putExtra("com.simplephone.outofarea.text", current_text);
						SettingsSubscreen.this.startActivityForResult(intent, 1991);
					}
				});
				settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 0, getString(R.string.off_sms_text), true) {
					@Override
					public void onSelected(SettingsSubscreen activity, boolean checked) {
						Intent intent = new Intent(SettingsSubscreen.this.getApplicationContext(), EnterContactData.class);
						intent.putExtra("com.simplephone.outofarea.typeoftext", getString(R.string.off_sms_text));
						String current_text = preferences
								.getString(getString(R.string.preference_key_settings_off_sms_text),
										getString(R.string.preference_default_off_sms_text));
						intent.putExtra("com.simplephone.outofarea.text", current_text);
						SettingsSubscreen.this.startActivityForResult(intent, 1991);
					}
				});
				settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 0, getString(R.string.delay_off_sms), true) {
					@Override
					public void onSelected(SettingsSubscreen activity, boolean checked) {
						Intent intent = new Intent(SettingsSubscreen.this.getApplicationContext(), EnterContactData.class);
						intent.putExtra("com.simplephone.outofarea.typeoftext", getString(R.string.delay_off_sms));
						String current_text = preferences.getString(
								getString(R.string.preference_key_settings_delay_off_sms),
								getString(R.string.preference_default_delay_off_sms));
						intent.putExtra("com.simplephone.outofarea.text", current_text);
						SettingsSubscreen.this.startActivityForResult(intent, 1991);
					}
				});
			}
		}
		else if (subscreen.equals("UserInterface")) {
			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 1, getString(R.string.sound_on_touch),
					preferences.getBoolean(getString(R.string.preference_key_settings_sound), true)) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					activity.preferences.edit()
							.putBoolean(getString(R.string.preference_key_settings_sound), checked).commit();
					// Besides saving the choice, PhoneStore applies it straight away, so the
					// change takes effect without a restart.
					PhoneStore.setSoundOnTouch(activity, checked);
				}
			});
			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 1, getString(R.string.vibrate_on_touch),
					preferences.getBoolean(getString(R.string.preference_key_settings_vibrate), true)) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					activity.preferences.edit()
							.putBoolean(getString(R.string.preference_key_settings_vibrate), checked).commit();
					PhoneStore.setVibrateOnTouch(activity, checked);
				}
			});
			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 1, getString(R.string.speakerphone),
					preferences.getBoolean(getString(R.string.preference_key_settings_speakerphone), true)) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					activity.preferences.edit()
						.putBoolean(getString(R.string.preference_key_settings_speakerphone), checked).commit();
				}
			});

			// Left out when the mode is 1, which moves the entries after it and changes which
			// titles sit at indices 4 and 8 for setHelp.
			if (preferences.getInt("toggle_application_mode", -1) != 1)
			{
				settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 1, getString(R.string.advanced),
						preferences.getBoolean(getString(R.string.preference_key_settings_advanced_mode), true)) {
					@Override
					public void onSelected(SettingsSubscreen activity, boolean checked) {
						activity.preferences
								.edit()
								.putBoolean(getString(R.string.preference_key_settings_advanced_mode), checked).commit();
					}
				});
			}

			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 1, getString(R.string.show_pictures),
					preferences.getBoolean(getString(R.string.preference_key_settings_show_contacts_images), true)) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					activity.preferences
							.edit()
							.putBoolean(getString(R.string.preference_key_settings_show_contacts_images), checked)
                            .commit();
				}
			});
			settings_list
					.add(new Settings.SettingsItem<SettingsSubscreen>(this, 1, getString(R.string.show_network_operator),
							preferences.getBoolean(getString(R.string.preference_key_settings_show_network_operator), true)) {
						@Override
						public void onSelected(SettingsSubscreen activity, boolean checked) {
							activity.preferences
									.edit()
									.putBoolean(getString(R.string.preference_key_settings_show_network_operator),
											checked).commit();
						}
					});

			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 1, getString(R.string.advanced_settings),
					preferences.getBoolean(getString(R.string.preference_key_screen_settings_advanced_setts), 
                            getResources().getBoolean(R.bool.preference_default_advanced_setts))) {
						@Override
						public void onSelected(SettingsSubscreen activity, boolean checked) {
							activity.preferences
									.edit()
									.putBoolean(
											getString(R.string.preference_key_screen_settings_advanced_setts),
											checked)
									.commit();
							// After storing the choice, this screen finishes with result 741265,
							// which goes to the activity that started it, and then opens
							// AdvancedSettings.
							activity.setResult(741265);
							activity.finish();
							activity.startActivity(new Intent(activity, AdvancedSettings.class));
						}
					});

			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 1, getString(R.string.show_help),
					preferences.getBoolean(getString(R.string.preference_key_settings_show_help), true)) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					activity.preferences.edit()
							.putBoolean(getString(R.string.preference_key_settings_show_help), checked).commit();
					// The field is changed before setHelp so that the listeners built next carry
					// the new on or off state.
					activity.showHelp = checked;
					SettingsSubscreen.this.setHelp();
				}
			});
			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 1, getString(R.string.use_big_small_font),
					preferences.getBoolean(getString(R.string.preference_key_settings_use_big_small_font),
                            getResources().getBoolean(R.bool.preference_default_use_big_small_font))) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					activity.preferences
							.edit()
							.putBoolean(getString(R.string.preference_key_settings_use_big_small_font), checked)
							.commit();
					// Text sizes are adjusted in the current layout at once, so the font change
					// shows without reopening the screen.
					SimplePhoneActivity.adjustTextSizes(findViewById(R.id.activity_layout_four_button_settings_root));
				}
			});
			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 1, getString(R.string.show_keyboard), preferences
					.getBoolean(getString(R.string.preference_key_settings_show_keyboard),
                            getResources().getBoolean(R.bool.preference_default_show_keyboard))) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					activity.preferences.edit()
							.putBoolean(getString(R.string.preference_key_settings_show_keyboard), checked).commit();
				}
			});
			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 1, getString(R.string.show_launcher_btn_text), preferences
					.getBoolean(getString(R.string.preference_key_settings_show_text_launcher_btns), true)) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					activity.preferences
							.edit()
							.putBoolean(getString(R.string.preference_key_settings_show_text_launcher_btns),
									checked).commit();
					Log.d("SimplePhone", "putting: " + checked);
				}
			});
		}
		else if (subscreen.equals("Other")) {
			if (preferences.getInt("toggle_application_mode", -1) != 1)
			{
				settings_list
						.add(new Settings.SettingsItem<SettingsSubscreen>(this, 1, getString(R.string.password_protection),
								preferences.getBoolean(getString(R.string.preference_key_settings_password), false)) {
							@Override
							public void onSelected(SettingsSubscreen activity, boolean checked) {
								// With a saved password the toggle just stores its state. Without
								// one, checking it opens the password screen to create one and
								// stores nothing here; onResume then shows the stored state.
								// Unchecking stores false only when the mode is 2.
								if (!preferences.getString("me.fenvoza.simplephone.PasswordInputActivity.SavedPassword", "").equals(""))
								{
									activity.preferences
											.edit()
											.putBoolean(getString(R.string.preference_key_settings_password), checked)
											.commit();
								}
								else {
									if (checked) {
										activity.startActivity(new Intent(getApplicationContext(),
												PasswordInputActivity.class));
									}
									else if (!checked
											&& preferences.getInt("toggle_application_mode", -1) == 2) {
										activity.preferences.edit()
												.putBoolean(getString(R.string.preference_key_settings_password), checked)
												.commit();
									}
								}
							}
						});
			}
			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 1, getString(R.string.autostart),
					preferences.getBoolean(getString(R.string.preference_key_settings_autostart), true)) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					activity.preferences.edit()
							.putBoolean(getString(R.string.preference_key_settings_autostart), checked).commit();
				}
			});
			String temperatureUnit = "";
			// true means Celsius; the stored value also serves as the entry's initial checked
			// state.
			boolean useC = preferences.getBoolean(getString(R.string.preference_key_settings_temperature), true);
			if (!useC) {
				temperatureUnit = "\u00B0F";
			}
			else {
				temperatureUnit = "\u00B0C";
			}
			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 1, getString(R.string.temperature) + " " + temperatureUnit,
					useC) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					activity.preferences.edit()
							.putBoolean(getString(R.string.preference_key_settings_temperature), checked).commit();
					if (checked) {
						// Retitles the temperature button at once; it is button 2 when the
						// password entry comes first (mode not 1) and button 1 otherwise.
						SettingsSubscreen.this.getButtons()[preferences.getInt("toggle_application_mode", -1) != 1 ? 2 : 1].setTitle(getString(R.string.temperature).toUpperCase(Locale.getDefault())
								+ "\u00B0C");
					}
					else {
						SettingsSubscreen.this.getButtons()[preferences.getInt("toggle_application_mode", -1) != 1 ? 2 : 1].setTitle(getString(R.string.temperature).toUpperCase(Locale.getDefault())
								+ "\u00B0F");
					}
				}
			});
			if (preferences.getInt("toggle_application_mode", -1) != 1)
			{
				// The change-password entry appears when a password is saved, or always when the
				// mode is 2.
				if (!preferences.getString("me.fenvoza.simplephone.PasswordInputActivity.SavedPassword", "").equals("")
						|| preferences.getInt("toggle_application_mode", -1) == 2) {
					settings_list
							.add(new Settings.SettingsItem<SettingsSubscreen>(this, 0, getString(R.string.change_password), true) {
								@Override
								public void onSelected(SettingsSubscreen activity, boolean checked) {
									activity.startActivity(new Intent(activity.getApplicationContext(), PasswordInputActivity.class));
								}
							});
				}
			}
			else
			{
				// Mode-1 layout: an advanced-setup toggle that stores its own key and then calls
				// enableAdvancedSetup or setSettingsBackToPrevious, both inherited.
				settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 1, getString(R.string.advanced_mode),
						preferences.getBoolean("incar_advanced_setup_on_off", true)) {
					@Override
					public void onSelected(SettingsSubscreen activity, boolean checked) {
						activity.preferences.edit().putBoolean("incar_advanced_setup_on_off", checked).commit();
						if (checked)
						{
							activity.enableAdvancedSetup();
						}
						else {
							activity.setSettingsBackToPrevious();
						}
					}
				});

				settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 0, getString(R.string.trigger), true) {
					@Override
					public void onSelected(SettingsSubscreen activity, boolean checked) {
						activity.startActivity(new Intent(activity.getApplicationContext(), SelectInCarTrigger.class));
					}
				});
			}

			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 1, getString(R.string.allow_google_analytics),
					preferences.getBoolean(getString(R.string.preference_key_settings_allow_google_analytics), true)) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					activity.preferences
							.edit()
							.putBoolean(getString(R.string.preference_key_settings_allow_google_analytics), checked)
							.commit();
					// Turning analytics off also reports this activity as stopped to
					// GoogleAnalytics right away; turning it on only stores the flag.
					if (!checked)
					{
						GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
					}
				}
			});

			if (preferences.getInt("toggle_application_mode", -1) == 2)
			{
				settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 0, getString(R.string.profile_kids), true) {
					@Override
					public void onSelected(SettingsSubscreen activity, boolean checked) {
						activity.startActivity(new Intent(activity.getApplicationContext(), KidsProfileSettings.class));
					}
				});
			}

			// Checking opens password input in input-only mode through an action name built from
			// the package name. The flag is stored only when onActivityResult gets
			// RESULT_DEVELOPERS_MODE. Unchecking does nothing, so a stored true stays.
			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 1, getString(R.string.developers_mode),
					preferences.getBoolean(getString(R.string.preference_key_settings_developers_mode), false)) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					if (checked)
					{
						Intent intent = new Intent(activity.getPackageName() + ".PasswordInputActivity");
						intent.putExtra("me.fenvoza.simplephone.PasswordInputActivity.ACTION_ONLY_INPUT", true);
						intent.putExtra("developers_mode", true);
						activity.startActivityForResult(intent, 147258);
					}
				}
			});
		}
		else if (subscreen.equals("Sensors")) {
			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 1, getString(R.string.sensor_internal),
					preferences.getBoolean(getString(R.string.preference_key_settings_enable_sensor_internal), true)) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					activity.preferences
							.edit()
							.putBoolean(getString(R.string.preference_key_settings_enable_sensor_internal), checked)
							.commit();
					// The sensor service is addressed by an explicit class name under this
					// application's package; unchecking stops it and checking starts it with the
					// extras below.
					if (!checked)
					{
						Intent intent = new Intent();
						intent.setClassName(SettingsSubscreen.this.getApplication().getPackageName(), SettingsSubscreen.this.getApplication().getPackageName()
								+ ".IoToolSensorServiceSPDevice");
						SettingsSubscreen.this.stopService(intent);
					}
					else {
						Intent intent = new Intent();
						intent.setClassName(SettingsSubscreen.this.getApplication().getPackageName(), SettingsSubscreen.this.getApplication().getPackageName()
								+ ".IoToolSensorServiceSPDevice");
						// Only getName() of this File is passed on, which is the last path
						// segment: for a path ending in "/SimplePhone" the extra is "SimplePhone".
						File chosenDir = new File(Environment.getExternalStorageDirectory().toString() + "/SimplePhone");
						intent.putExtra("io.mellevex.iotool.UseServicePreferencesExtra", true);
						intent.putExtra("io.mellevex.iotool.ServiceSetupDB", true);
						intent.putExtra("io.mellevex.iotool.FileDirExtra", chosenDir.getName());
						intent.putExtra("io.mellevex.iotool.ServiceSetupBroadcast", true);
						intent.putExtra("io.mellevex.iotool.AllowAnalytics", true);
						intent.putExtra("io.mellevex.iotool.DataAccelerometerAbsolute@SPDevice", true);
						SettingsSubscreen.this.startService(intent);
					}
				}
			});
			// The threshold editor returns through request 1991; result code 7 makes
			// onActivityResult store the NUMBER extra under the accelerometer threshold key.
			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 0, getString(R.string.sensor_acc_threshold), true) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					Intent intent = new Intent(SettingsSubscreen.this.getApplicationContext(), EnterContactData.class);
					intent.putExtra("com.simplephone.outofarea.typeoftext", getString(R.string.sensor_acc_threshold));
					String current_text = preferences
							.getString(getString(R.string.preference_key_settings_sensor_acc_threshold),
									getString(R.string.preference_default_acc_threshold));
					intent.putExtra("com.simplephone.outofarea.text", current_text);
					SettingsSubscreen.this.startActivityForResult(intent, 1991);
				}
			});
			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 1, getString(R.string.sensor_pers),
					preferences.getBoolean(getString(R.string.preference_key_settings_enable_sensor_pers), false)) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					activity.preferences
							.edit()
							.putBoolean(getString(R.string.preference_key_settings_enable_sensor_pers), checked)
							.commit();
					if (!checked)
					{
						Intent intent = new Intent();
						intent.setClassName(SettingsSubscreen.this.getApplication().getPackageName(), SettingsSubscreen.this.getApplication().getPackageName()
								+ ".IoToolSensorServiceSPActivePERS");
						SettingsSubscreen.this.stopService(intent);
					}
					else {
						Intent intent = new Intent();
						intent.setClassName(SettingsSubscreen.this.getApplication().getPackageName(), SettingsSubscreen.this.getApplication().getPackageName()
								+ ".IoToolSensorServiceSPActivePERS");
						File chosenDir = new File(Environment.getExternalStorageDirectory().toString() + "/SimplePhone");
						intent.putExtra("io.mellevex.iotool.UseServicePreferencesExtra", true);
						intent.putExtra("io.mellevex.iotool.ServiceSetupDB", true);
						intent.putExtra("io.mellevex.iotool.FileDirExtra", chosenDir.getName());
						intent.putExtra("io.mellevex.iotool.ServiceSetupBroadcast", true);
						intent.putExtra("io.mellevex.iotool.AllowAnalytics", true);
						intent.putExtra("io.mellevex.iotool.DataPanic@SPActivePERS", true);
						intent.putExtra("io.mellevex.iotool.DataFallDetected@SPActivePERS", true);
						SettingsSubscreen.this.startService(intent);
					}
				}
			});
			// The MAC input screen is told which address to edit by mac_input_mode; this list uses
			// 6 and 5, and the "Sensor" list uses 0 to 4.
			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 0, getString(R.string.peers_mac), true) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					Intent intent = new Intent(SettingsSubscreen.this.getApplicationContext(), MACInputActivity.class);
					intent.putExtra("mac_input_mode", 6);
					activity.startActivityForResult(intent, 147259);
				}
			});
			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 1, getString(R.string.sensor_miband2),
					preferences.getBoolean(getString(R.string.preference_key_settings_enable_sensor_miband2), false)) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					activity.preferences
							.edit()
							.putBoolean(getString(R.string.preference_key_settings_enable_sensor_miband2), checked)
							.commit();
					if (!checked)
					{
						Intent intent = new Intent();
						intent.setClassName(SettingsSubscreen.this.getApplication().getPackageName(), SettingsSubscreen.this.getApplication().getPackageName()
								+ ".IoToolSensorServiceSPXiaomiMiBand2");
						SettingsSubscreen.this.stopService(intent);
					}
					else {
						Intent intent = new Intent();
						intent.setClassName(SettingsSubscreen.this.getApplication().getPackageName(), SettingsSubscreen.this.getApplication().getPackageName()
								+ ".IoToolSensorServiceSPXiaomiMiBand2");
						File chosenDir = new File(Environment.getExternalStorageDirectory().toString() + "/SimplePhone");
						intent.putExtra("io.mellevex.iotool.UseServicePreferencesExtra", true);
						intent.putExtra("io.mellevex.iotool.ServiceSetupDB", true);
						intent.putExtra("io.mellevex.iotool.FileDirExtra", chosenDir.getName());
						intent.putExtra("io.mellevex.iotool.ServiceSetupBroadcast", true);
						intent.putExtra("io.mellevex.iotool.AllowAnalytics", true);
						intent.putExtra("io.mellevex.iotool.DataHeartRate@SPXiaomiMiBand2", true);
						SettingsSubscreen.this.startService(intent);
					}
				}
			});
			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 0, getString(R.string.miband2_mac), true) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					Intent intent = new Intent(SettingsSubscreen.this.getApplicationContext(), MACInputActivity.class);
					intent.putExtra("mac_input_mode", 5);
					activity.startActivityForResult(intent, 147259);
				}
			});
			settings_list
					.add(new Settings.SettingsItem<SettingsSubscreen>(this, 0, getString(R.string.sensor_hrmin_threshold), true) {
						@Override
						public void onSelected(SettingsSubscreen activity, boolean checked) {
							// Same editor round trip as the other thresholds; onActivityResult
							// stores result code 11 as the minimum and 22 as the maximum.
							Intent intent = new Intent(SettingsSubscreen.this.getApplicationContext(), EnterContactData.class);
							intent.putExtra("com.simplephone.outofarea.typeoftext",
									getString(R.string.sensor_hrmin_threshold));
							String current_text = preferences.getString(
									getString(R.string.preference_key_settings_sensor_hrmin_threshold),
									getString(R.string.preference_default_hrmin_threshold));
							intent.putExtra("com.simplephone.outofarea.text", current_text);
							SettingsSubscreen.this.startActivityForResult(intent, 1991);
						}
					});
			settings_list
					.add(new Settings.SettingsItem<SettingsSubscreen>(this, 0, getString(R.string.sensor_hrmax_threshold), true) {
						@Override
						public void onSelected(SettingsSubscreen activity, boolean checked) {
							Intent intent = new Intent(SettingsSubscreen.this.getApplicationContext(), EnterContactData.class);
							intent.putExtra("com.simplephone.outofarea.typeoftext",
									getString(R.string.sensor_hrmax_threshold));
							String current_text = preferences.getString(
									getString(R.string.preference_key_settings_sensor_hrmax_threshold),
									getString(R.string.preference_default_hrmax_threshold));
							intent.putExtra("com.simplephone.outofarea.text", current_text);
							SettingsSubscreen.this.startActivityForResult(intent, 1991);
						}
					});
		}
		else if (subscreen.equals("Sensor")) {
			// Entries here only open other screens, so this subscreen writes no preferences
			// itself.
			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 0, getString(R.string.sensor_status_screen_header),
					true) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					activity.startActivityForResult(new Intent(SettingsSubscreen.this.getApplicationContext(), SensorsStatusScreen.class),
							147260);
				}
			});
			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 0, getString(R.string.peers_mac), true) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					Intent intent = new Intent(SettingsSubscreen.this.getApplicationContext(), MACInputActivity.class);
					intent.putExtra("mac_input_mode", 0);
					activity.startActivityForResult(intent, 147259);
				}
			});
			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 0, getString(R.string.le_hr_mac), true) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					Intent intent = new Intent(SettingsSubscreen.this.getApplicationContext(), MACInputActivity.class);
					intent.putExtra("mac_input_mode", 1);
					activity.startActivityForResult(intent, 147259);
				}
			});
			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 0, getString(R.string.bh3_mac), true) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					Intent intent = new Intent(SettingsSubscreen.this.getApplicationContext(), MACInputActivity.class);
					intent.putExtra("mac_input_mode", 2);
					activity.startActivityForResult(intent, 147259);
				}
			});
			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 0, getString(R.string.mytech_mac), true) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					Intent intent = new Intent(SettingsSubscreen.this.getApplicationContext(), MACInputActivity.class);
					intent.putExtra("mac_input_mode", 3);
					activity.startActivityForResult(intent, 147259);
				}
			});
			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 0, getString(R.string.glucose_mac), true) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					Intent intent = new Intent(SettingsSubscreen.this.getApplicationContext(), MACInputActivity.class);
					intent.putExtra("mac_input_mode", 4);
					activity.startActivityForResult(intent, 147259);
				}
			});

		}
		else if (subscreen.equals("Rabbit")) {
			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 0, getString(R.string.rabbit_settings_registration),
					true) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					activity.startActivityForResult(new Intent(SettingsSubscreen.this.getApplicationContext(), RabbitRegistrationActivity.class),
							147260);
				}
			});
			settings_list.add(new Settings.SettingsItem<SettingsSubscreen>(this, 1, getString(R.string.rabbit_use),
					preferences.getBoolean(getString(R.string.preference_key_use_rabbit), false)) {
				@Override
				public void onSelected(SettingsSubscreen activity, boolean checked) {
					// Turning the feature on first needs a stored username and password; if either
					// is null or empty, a toast is shown and registration is opened, and the flag
					// is not stored.
					if (checked)
					{
						String username = preferences.getString("me.fenvoza.simplephone.library.rabbit.username", null);
						String password = preferences.getString("me.fenvoza.simplephone.library.rabbit.password", null);
						String result = null;

						if (username != null && !username.equals("") && password != null && !password.equals(""))
						{
							Log.i("RabbitSenseView", "starting else");
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
							nameValuePairs.add(new BasicNameValuePair("username", username));
							nameValuePairs.add(new BasicNameValuePair("password",
									password));
							// log in first; if that fails, try to register the user
							AsyncSslCall auth = new AsyncSslCall("<keystore-password>",
									"iotool_io.crt", "iotool_ioTrustStorePKCS12",
									"https://s1.iotool.io/authenticateUser.php", nameValuePairs, SettingsSubscreen.this.getApplicationContext());
							try
							{
								// Waits on get() for the response before going on; an
								// InterruptedException or ExecutionException leaves result null,
								// which is treated as failure.
								result = (String) auth.execute().get();
								Log.i("RabbitSenseView", "a1:" + result + "|");
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							catch (ExecutionException e)
							{
								e.printStackTrace();
							}

							// The stored session id is reset to -1 on every attempt, before the
							// outcome is known.
							activity.preferences.edit().putInt(getString(R.string.preference_key_sensordata_session_id), -1).commit();
							// Login succeeds when the response is non-null, non-empty and not
							// "FALSE" in any case; only then is the flag stored and success shown.
							if (result != null && !result.equalsIgnoreCase("FALSE") && !result.equals(""))
							{
								// The use preference is stored after a successful login, or
								// below after a successful registration.
								activity.preferences.edit().putBoolean(getString(R.string.preference_key_use_rabbit), checked).commit();
								createCustomToast(
										getString(R.string.rabbit_authentication_successful).toUpperCase(Locale.getDefault()), Toast.LENGTH_LONG);
							}
							else {
								List<NameValuePair> nameValuePairs2 = new ArrayList<NameValuePair>(2);
								nameValuePairs2.add(new BasicNameValuePair("username", username));
								nameValuePairs2.add(new BasicNameValuePair("password", password));
								AsyncSslCall user = new AsyncSslCall("<keystore-password>",
										"iotool_io.crt", "iotool_ioTrustStorePKCS12",
										"https://s1.iotool.io/addUser.php", nameValuePairs, SettingsSubscreen.this.getApplicationContext());
								result = null;
								try
								{
									result = (String) user.execute().get();
									Log.i("RabbitSenseViewRegister", "a:" + result);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
								catch (ExecutionException e)
								{
									e.printStackTrace();
								}
								// Registration needs the same checks as login and also a response
								// that does not contain "error".
								if (result != null && !result.equalsIgnoreCase("FALSE") && !result.equals("")
										&& !result.contains("error"))
								{
									activity.preferences.edit().putBoolean(getString(R.string.preference_key_use_rabbit), checked).commit();
									createCustomToast(
										getString(R.string.rabbit_authentication_successful).toUpperCase(Locale.getDefault()), Toast.LENGTH_LONG);
								}
								else {
									// On failure a toast is shown and this subscreen is closed;
									// the use flag keeps its previous stored value.
									createCustomToast(getString(R.string.rabbit_authentication_failed).toUpperCase(Locale.getDefault()),
											Toast.LENGTH_LONG);
									finish();
								}
							}
							Log.i("RabbitSenseView", "ending else");
						}
						else {
							createCustomToast(getString(R.string.rabbit_uname_pass_nonempty), Toast.LENGTH_LONG);
							activity.startActivityForResult(new Intent(SettingsSubscreen.this.getApplicationContext(), RabbitRegistrationActivity.class),
                                    147260);
                        }
					}
					else {
						// Turning the feature off needs no server call: the flag is stored false
						// and a disconnected toast is shown.
						activity.preferences.edit().putBoolean(getString(R.string.preference_key_use_rabbit), checked).commit();
						createCustomToast(getString(R.string.rabbit_disconnected), Toast.LENGTH_LONG);
					}
				}
			});
		}
		return settings_list;
	}

	/**
	 * Stores values returned by the editor screens started from buildList.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Checked first and for any request code, so a developers-mode result is stored no matter
		// which screen sent it.
		if (resultCode == PasswordInputActivity.RESULT_DEVELOPERS_MODE) {
			preferences.edit().putBoolean(getString(R.string.preference_key_settings_developers_mode), true).commit();
		}
		else if (requestCode == 1991) {
			// Under request 1991 the result code chooses the key. Numeric results come in the
			// NUMBER extra and the two SMS texts in VALUE. Worked example: result 22 with NUMBER
			// "120" stores "120" under the maximum heart-rate threshold key. Result codes not
			// listed here are ignored.
			if (resultCode == 7) {
				Log.i("result", "NUMBER");
				// apply() writes to memory at once and to disk in the background, unlike the
				// commit() calls in buildList, which write before returning.
				preferences.edit().putString(getString(R.string.preference_key_settings_sensor_acc_threshold), data.getStringExtra("NUMBER")).apply();
			}
			else if (resultCode == 11) {
				Log.i("result", "HRMIN");
				preferences.edit().putString(getString(R.string.preference_key_settings_sensor_hrmin_threshold), data.getStringExtra("NUMBER")).apply();
			}
			else if (resultCode == 22) {
				Log.i("result", "HRMAX");
				preferences.edit().putString(getString(R.string.preference_key_settings_sensor_hrmax_threshold), data.getStringExtra("NUMBER")).apply();
			}
			else if (resultCode == 33) {
				Log.i("result", "DELAY_OFF");
				preferences.edit().putString(getString(R.string.preference_key_settings_delay_off_sms), data.getStringExtra("NUMBER")).apply();
			}
			else if (resultCode == 44) {
				Log.i("result", "SMS_ON");
				preferences.edit().putString(getString(R.string.preference_key_settings_on_sms_text), data.getStringExtra("VALUE")).apply();
			}
			else if (resultCode == 55) {
				Log.i("result", "SMS_OFF");
				preferences.edit().putString(getString(R.string.preference_key_settings_off_sms_text), data.getStringExtra("VALUE")).apply();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// the menu key is ignored on this screen
		if (keyCode == KeyEvent.KEYCODE_MENU) return true;

		// Every key other than menu keeps the base class handling.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sends the system's change-default-SMS intent, which asks the user to confirm the named
	 * package as the default SMS app.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void requestDefaultSmsPackage(String newDefaultPackage) {
		Log.d("SimplePhone", "newDefaultPackage: " + newDefaultPackage);
		Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
		if(newDefaultPackage != null) {
			intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, newDefaultPackage);
		} else {
			// With no saved package to hand back to, the fallback package name written here is
			// requested instead.
			intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, "com.android.mms");
		}

		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// back is disabled on this screen
	}

    /**
     * Click handler for the footer help button. It holds the activity only weakly, so the listener
     * kept by the button does not keep a finished activity alive; when the activity is gone, the
     * click does nothing.
     */
    private static class HelpClickListener implements View.OnClickListener {

        /**
         * Copied at construction so the help screen opens for the same subscreen this page was
         * created for.
         */
        private String subscreenType;
        private WeakReference<SettingsSubscreen> activityRef;

        public HelpClickListener(SettingsSubscreen activity, String subscreenType) {
            this.subscreenType = subscreenType;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(View v) {
            SettingsSubscreen activity = activityRef.get();
            if (activity != null) {
                // Haptic feedback is given only when the activity still exists, just before the
                // help screen is opened.
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                Intent i = new Intent(activity, SettingsHelp.class);
                i.putExtra("me.fenvoza.simplephone.library.EXTRA_SETTINGS_SUBSCREEN", subscreenType);
                activity.startActivity(i);
            }
        }
    }
}
