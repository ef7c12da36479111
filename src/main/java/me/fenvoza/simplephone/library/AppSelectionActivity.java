/*
 * Shows a paged list of launcher targets and returns the one the user picks to the caller with
 * result code 101. loadApps builds the list from built-in entries plus apps that PhoneStore reads
 * from XML, and onPageUpdated paints one page of icon buttons from it. Picking an AppItem does one
 * of three things: it returns the item directly, opens the store page for a package that is not
 * installed, or starts a contact or approved-app picker. onActivityResult turns the picker's reply
 * into the same kind of result. The launcher index and replacement flag from the starting intent
 * are copied into each result when set.
 */
package me.fenvoza.simplephone.library;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.library.core.LauncherAppData;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.ListItem;
import me.fenvoza.simplephone.ui.PhoneStore;
import me.fenvoza.simplephone.ui.SettingsPageActivity;

public class AppSelectionActivity extends SettingsPageActivity {

	/**
	 * Rebuilt on each getList call; a button's entry is found by adding its page position to
	 * getListIndex.
	 */
	private ArrayList<ListItem>	appList;
	private SharedPreferences	prefs;
	private boolean				showHelp;

	/**
	 * -1 means the caller passed no index, and the extra is then left out of the result.
	 */
	private int					launcherIndex	= -1;
	/**
	 * Added to a result only when true.
	 */
	private boolean				replaceApp		= false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Read once here; the help long-click listeners receive this value when created and do not
		// see later changes.
		showHelp = prefs.getBoolean("show_help", true);

		HeaderView header = getHeader();
		header.setTitleResource(R.string.select_app);
		header.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setTitleIcon(R.drawable.header_icon_settings);

		FooterController footer = getFooter();
		footer.updateHelpLongClick(false);
		// The help button closes the screen without setting a result, so the caller receives
		// RESULT_CANCELED.
		footer.getHelpButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		launcherIndex = getIntent().getIntExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX", -1);
		replaceApp = getIntent().getBooleanExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_APP_REPLACEMENT", false);

		footer.disableButton(2, false);
		footer.getButton(0).setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_next_app, showHelp));
		footer.getButton(1).setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_back_app, showHelp));

		setHelp();
	}

	@Override
	protected void onPageUpdated() {
		super.onPageUpdated();

		SettingButton[] buttons = getButtons();

		// Each button is locked first. The loop stops at the first button past the list end, so
		// the remaining buttons on the last page get no new icon. Example: list index 4, four
		// buttons and seven entries paint buttons 0 to 2 and stop at 3.
		for (int i = 0; i < buttons.length; i++) {
			ImageButton button = buttons[i].getIconButton();
			buttons[i].setLocked(true);

			if (getListIndex() + i >= appList.size()) break;

			button.setImageResource(((AppItem) appList.get(getListIndex() + i)).appData.drawableResId);
			button.setBackgroundResource(getButtonBackground(i));
			button.setPadding(15, 10, 15, 10);
		}
	}

	/**
	 * Page positions 0 to 3 get the four colour attributes resolved from the current theme; any
	 * other position gets the placeholder.
	 */
	public int getButtonBackground(int index) {
		if (index == 0) {
			return SetTheme.getAttributeID(getTheme(), R.attr.btngreen); //green
		} else if (index == 1) {
			return SetTheme.getAttributeID(getTheme(), R.attr.btnyellow); //yellow
		} else if (index == 2) {
			return SetTheme.getAttributeID(getTheme(), R.attr.btnblue); //blue
		} else if (index == 3) {
			return SetTheme.getAttributeID(getTheme(), R.attr.btnred); //red
		} else {
			return SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder);
		}
	}

	@Override
	protected ArrayList<ListItem> getList() {
		// Reloads on each call, so the list follows the XML as it currently stands.
		loadApps();
		return appList;
	}

	private void loadApps() {

		ArrayList<LauncherAppData> loadedApps = PhoneStore.loadLauncherAppsFromXml(this);

		appList = new ArrayList<ListItem>(loadedApps.size());

		for (LauncherAppData app : loadedApps) {
			Log.d("APPS", app.packageName);
			appList.add(new AppItem(this, app));
		}

		// Built-ins go to positions 0 to 4, ahead of the loaded apps, and the two app-list entries
		// are appended at the end. All of them carry this app's own package name, so text, locate,
		// SOS and empty always pass the installed check in execute and are returned directly.
		String packageName = getPackageName();
		appList.add(0, new AppItem(this, new LauncherAppData(R.string.call, "", R.drawable.call_launcher, R.string.btn_help_call_contact, "Launcher2.selectedCall", packageName)));
		appList.add(1, new AppItem(this, new LauncherAppData(R.string.text, "", R.drawable.sms_launcher, R.string.btn_help_sms, "Launcher2.text", packageName)));
		appList.add(2, new AppItem(this, new LauncherAppData(R.string.locate, "", R.drawable.locate_launcher, R.string.btn_help_locate, "Launcher2.locate", packageName)));
		appList.add(3, new AppItem(this, new LauncherAppData(R.string.sos, "", R.drawable.sos_launcher, R.string.btn_help_sos, "Launcher2.sos", packageName)));
		appList.add(4, new AppItem(this, new LauncherAppData(R.string.empty, "", R.drawable.empty_app, R.string.help_no_help_available, "Launcher2.none", packageName)));
		// With no index passed, -1 % 4 is -1, so the entry is added; indices 0, 4 and 8 leave it
		// out.
		if (launcherIndex % 4 != 0) { // the apps entry is not offered for indices that are multiples of 4
			appList.add(new AppItem(this, new LauncherAppData(R.string.apps, "", R.drawable.launcher_app_icon_apps, R.string.btn_help_apps, "Launcher2.applications", packageName)));
		}
		appList.add(new AppItem(this, new LauncherAppData(R.string.more_apps, "", R.drawable.launcher_app_icon_apps, R.string.btn_help_approved_app, "Launcher2.outer_approved_app", packageName)));

	}

	@Override
	protected void setHelp() {
		SettingButton[] buttons = getButtons();

		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_select_app, showHelp));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both pickers started from AppItem.execute use request code 123456, and the result code
		// tells them apart: 123456 for a contact, 654321 for an approved app. Any other result
		// code leaves this screen open.
		if (requestCode == 123456) //got contact or approved app
		{
			if (resultCode == 123456) {
				// contactData must contain a colon; the part before it becomes the entry title and
				// the part after it is appended to the call action. For example, "label:value"
				// gives title "label" and action "Launcher2.selectedCall:value".
				String[] phoneNumberData = data.getStringExtra("contactData").split(":");
				LauncherAppData selectedApp = new LauncherAppData(0, phoneNumberData[0], R.drawable.call_launcher, R.string.btn_help_call_this_num, "Launcher2.selectedCall:" + phoneNumberData[1], getPackageName());

				Intent resultData = new Intent();
				resultData.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_SELECTED_APP", selectedApp);

				if (launcherIndex != -1) {
					resultData.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX", launcherIndex);
				}

				if (replaceApp) {
					resultData.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_APP_REPLACEMENT", replaceApp);
				}

				setResult(101, resultData);
				finish();
			} else if (resultCode == 654321) {
				// Same colon split: the first part is the title, and the second is appended after
				// "Launcher2.outer_approved_app:"; the icon resource is 0.
				String[] passedAppData = data.getStringExtra("appData").split(":");
				Log.v("app data", passedAppData[0] + " " + passedAppData[1]);

				LauncherAppData selectedApp = new LauncherAppData(0, passedAppData[0], 0, R.string.btn_help_approved_app, "Launcher2.outer_approved_app:" + passedAppData[1], getPackageName());

				Intent resultData = new Intent();
				resultData.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_SELECTED_APP", selectedApp);

				if (launcherIndex != -1) {
					resultData.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX", launcherIndex);
				}

				if (replaceApp) {
					resultData.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_APP_REPLACEMENT", replaceApp);
				}

				// Only this branch marks the result with EXTRA_SELECTED_CALL_APP.
				resultData.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_SELECTED_CALL_APP", true);
				setResult(101, resultData);
				finish();
			}
		}
	}

	/**
	 * List entry wrapping one LauncherAppData, titled with its text resource in upper case for the
	 * default locale. The activity is held only weakly, and execute does nothing once it has been
	 * collected.
	 */
	private static class AppItem extends ListItem {

		private LauncherAppData				appData;
		private WeakReference<AppSelectionActivity>	activityRef;

		public AppItem(AppSelectionActivity activity, LauncherAppData appData) {
			super(1, activity.getString(appData.btnTitle).toUpperCase(Locale.getDefault()), true);
			this.appData = appData;
			this.activityRef = new WeakReference<AppSelectionActivity>(activity);
		}

		@Override
		public void execute(boolean state) {
			AppSelectionActivity activity = activityRef.get();
			if (activity == null) return;

			// These three actions get special handling; every other action is decided by whether
			// its package is installed.
			if (appData.intentAction.equals("Launcher2.selectedCall") || appData.intentAction.equals("Launcher2.applications") || appData.intentAction.equals("Launcher2.outer_approved_app")) {

				if (appData.intentAction.equals("Launcher2.selectedCall")) //if this is going in the call slot
				{
					Intent getContact = new Intent(activity, AdvancedCarerViewActivity.class);
					getContact.putExtra("me.fenvoza.simplephone.library.IsFromCallApp", true);
					getContact.putExtra("me.fenvoza.simplephone.library.IsFromPhoneBtn", false);
					// The reply comes back through onActivityResult with request code 123456.
					activity.startActivityForResult(getContact, 123456);
				} else if (appData.intentAction.equals("Launcher2.outer_approved_app")) //if this is going in the outer approved apps slot
				{
					Intent getApp = new Intent(activity, ApprovedApplicationsActivity.class);
					activity.startActivityForResult(getApp, 123456);
				} else if (appData.intentAction.equals("Launcher2.applications")) {
					// The apps entry needs no picker and is returned as is.
					Intent resultData = new Intent();
					resultData.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_SELECTED_APP", appData);

					if (activity.launcherIndex != -1) {
						resultData.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX", activity.launcherIndex);
					}

					if (activity.replaceApp) {
						resultData.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_APP_REPLACEMENT", activity.replaceApp);
					}

					activity.setResult(101, resultData);
					activity.finish();

				}
			} else {
				// Apps loaded from XML are returned only when their package is installed, apart
				// from the weather case below.
				boolean exists = PhoneStore.isPackageInstalled(activity, appData.packageName);
				if (exists) {
					Intent resultData = new Intent();
					resultData.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_SELECTED_APP", appData);
					if (activity.launcherIndex != -1) {
						resultData.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX", activity.launcherIndex);
					}
					if (activity.replaceApp) {
						resultData.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_APP_REPLACEMENT", activity.replaceApp);
					}
					activity.setResult(101, resultData);
					activity.finish();
				} else if (appData.intentAction.equals("me.fenvoza.weather.START")) { //the weather app is accepted even when not installed
					Intent resultData = new Intent();
					resultData.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_SELECTED_APP", appData);
					if (activity.launcherIndex != -1) {
						resultData.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX", activity.launcherIndex);
					}
					if (activity.replaceApp) {
						resultData.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_APP_REPLACEMENT", activity.replaceApp);
					}
					activity.setResult(101, resultData);
					activity.finish();
				} else {
					// Opens the store listing for the missing package through the market scheme;
					// this screen stays open and no result is set.
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appData.packageName)));
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU: //hide menus
				// Consuming the menu key stops the options menu from opening.
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
