/*
 * Lists the device's launcher apps four per page on four text-and-icon buttons and hands the
 * chosen app back to the calling activity. onCreate builds the header and footer, creates the four
 * AppButtonHolder slots, restores pageStart and fills appList through loadLauncherApps. onResume
 * then calls showPage, which binds AppEntry items and their icons to the slots and sets the footer
 * navigation state. Next and Back in ButtonClickListener move pageStart by four and redraw. A
 * press on an app slot runs AppEntry.execute, which puts "label:packageName" into the result
 * Intent and finishes.
 */
package me.fenvoza.simplephone.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.ListItem;
import me.fenvoza.simplephone.ui.PhoneStore;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;

public class ApprovedApplicationsActivity extends SimplePhoneActivity {

	/**
	 * Index in appList of the first app on the current page. It starts at 0 and only moves in
	 * steps of four, so it stays a multiple of four. It is saved under "listIndex" across
	 * recreation.
	 */
	private int pageStart = 0;
	private ArrayList<ListItem> appList;
	/**
	 * One holder per on-screen slot; its length of 4 is the page size used by all of the paging
	 * arithmetic.
	 */
	private AppButtonHolder[] buttonHolders;

	private FooterController footerButtons;
	private HeaderView headerView;
	/**
	 * Read from the "show_help" preference and passed to the footer long-press help listeners.
	 */
	private boolean showHelp = true;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_layout_four_button_settings);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		showHelp = prefs.getBoolean("show_help", true);

		headerView = new HeaderView(findViewById(R.id.header_root));
		headerView.setTitleResource(R.string.more_apps);
		headerView.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));

		headerView.setTitleIcon(R.drawable.header_icon_settings);

		footerButtons = new FooterController(this);
		footerButtons.updateHelpLongClick(false);
		footerButtons.disableButton(2, false);
		ButtonClickListener clickListener = new ButtonClickListener(this);
		// One shared listener serves every footer button and tells them apart by view id.
		for (int i = 0; i < footerButtons.getButtons().length; i++) {
			footerButtons.getButton(i).setOnClickListener(clickListener);
		}

		buttonHolders = new AppButtonHolder[4];

		for (int i = 0; i < buttonHolders.length; i++) {
			// Slot views are found by composed resource names, so slot i needs ids named
			// layout_four_button_settings_i and layout_four_button_settings_i_ib in this layout.
			Button btn = (Button) findViewById(getResources().getIdentifier("layout_four_button_settings_" + i, "id", getPackageName()));
			btn.setSelected(true);
			ImageButton btnImage = (ImageButton) findViewById(getResources().getIdentifier("layout_four_button_settings_" + i + "_ib", "id", getPackageName()));
			// Each holder registers itself as the click listener of both its views, so a press on
			// either the text or the icon runs the bound item.
			buttonHolders[i] = new AppButtonHolder(true, btn, btnImage, this);
		}

		// Restores the page that was shown before recreation; onResume draws it.
		if (savedInstanceState != null) {
			pageStart = savedInstanceState.getInt("listIndex");
		}

		// Must run before the size check below, which reads appList.
		loadAppList();

		// add more button input if there are lots of applications in app list
		if (appList.size() > buttonHolders.length) {
			footerButtons.showLine(0);
			footerButtons.getButton(0).setText(R.string.next);
			footerButtons.getButton(1).setText(R.string.back);
		} else {
			// With four apps or fewer, everything fits on one page, so the Next/Back line is
			// removed.
			footerButtons.removeLine(0);
		}

		footerButtons.getButton(0).setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_next_setts, showHelp));
		footerButtons.getButton(1).setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_back_setts, showHelp));
		footerButtons.getButton(2).setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_help_setts, showHelp));
	}

	@Override
	public void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.activity_layout_four_button_settings_root));
		// Redraws on every resume, so the restored page, or the one left by navigation, is shown
		// again.
		showPage(pageStart);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("listIndex", pageStart);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Shows one page of apps on the four buttons. Page changes on button press.
	 *
	 */
	public void showPage(int pageStart) {
		// disable navigation for now
		footerButtons.enableButton(0, false);
		footerButtons.enableButton(1, false);
		// listIndex is declared outside the loop so it keeps its final value, which the hiding
		// step below uses to see where the list ended.
		int listIndex;
		// display apps on buttons
		for (listIndex = pageStart; (listIndex < buttonHolders.length + pageStart) && (listIndex < appList.size()); listIndex++) {
			// Because pageStart is a multiple of four, listIndex % 4 equals listIndex - pageStart.
			// For example, with pageStart 8, list index 9 goes to slot 1.
			int buttonIndex = listIndex % buttonHolders.length;

			// Callers always pass the field pageStart, so this parameter and this.pageStart name
			// the same page.
			ListItem li = appList.get(buttonIndex + pageStart);
			// bindItem makes the slot visible again, so slots hidden on a short page reappear when
			// a fuller page is shown.
			buttonHolders[buttonIndex].bindItem(li);
			ImageButton image = buttonHolders[buttonIndex].getImageButton();

			if (this.pageStart + buttonIndex < appList.size()) {
				// Every appList element is built as an AppEntry in loadAppList, which this cast
				// relies on.
				AppEntry appEntry = (AppEntry) appList.get(this.pageStart + buttonIndex);
				// findAppIcon reruns the launcher query and returns the icon whose label (ignoring
				// case) and package both match, or null.
				Drawable appicon = findAppIcon(appEntry.appInfo.label, appEntry.appInfo.packageName, this.getPackageManager(), getApplicationContext());
				image.setImageDrawable(appicon);
				// The colour depends only on the slot, so each slot keeps the same theme colour on
				// every page.
				image.setBackgroundResource(getButtonBackground(buttonIndex));
				// Padding is in pixels: 15 left and right, 10 top and bottom.
				image.setPadding(15, 10, 15, 10);
			}
		}

		// hide any remaining buttons
		if (listIndex == appList.size()) {
			// Only a short last page leaves a non-zero remainder. With 10 apps and pageStart 8,
			// slots 0 and 1 are filled and 10 % 4 = 2, so slots 2 and 3 are hidden. A full last
			// page gives 0 and hides nothing.
			int buttonIndex = listIndex % buttonHolders.length;
			if (buttonIndex != 0) {
				for (int i = 0; i < (buttonHolders.length - buttonIndex); i++) {
					// INVISIBLE keeps the slot's space, so the filled slots do not shift.
					buttonHolders[i + buttonIndex].setVisibility(View.INVISIBLE);
				}
			}
		}

		// enable navigation buttons appropriately
		if (this.pageStart < buttonHolders.length) {
			// disable back button
			footerButtons.disableButton(1, false);
		} else if (this.pageStart >= appList.size() - buttonHolders.length) {
			// disable forward button
			footerButtons.disableButton(0, false);
		}
	}

	/**
	 * builds button background from highligh colour of current theme
	 *
	 * @param index
	 *            value between 0-3 for each of the four buttons
	 */
	public int getButtonBackground(int index) {
		// Returns the resource id that the theme attribute resolves to, which showPage passes to
		// setBackgroundResource.
		if (index == 0) {
			return SetTheme.getAttributeID(getTheme(), R.attr.btngreen);
		} else if (index == 1) {
			return SetTheme.getAttributeID(getTheme(), R.attr.btnyellow);
		} else if (index == 2) {
			return SetTheme.getAttributeID(getTheme(), R.attr.btnblue);
		} else if (index == 3) {
			return SetTheme.getAttributeID(getTheme(), R.attr.btnred);
		} else {
			return SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder);
		}
	}

	/**
	 * Load a list of the installed apps into the app list.
	 * <p>
	 * The list is generated from the applications on the device which correspond to the 'android.intent.action.MAIN' and 'android.intent.category.LAUNCHER' intent query.
	 *
	 */
	private void loadAppList() {
		// Rebuilt from the package manager on each call, in the order the query returns, with no
		// sorting here.
		ArrayList<AppInfo> headerList = loadLauncherApps(getPackageManager(), getApplicationContext());
		appList = new ArrayList<ListItem>(headerList.size());

		for (AppInfo info : headerList) {
			ListItem appEntry = new AppEntry(this, info);
			appList.add(appEntry);
		}
	}

	public static ArrayList<AppInfo> loadLauncherApps(PackageManager packageManager, Context context) {

		ArrayList<AppInfo> headerList = new ArrayList<AppInfo>();

		// MAIN plus LAUNCHER matches each activity shown in the launcher, so an app with two such
		// activities gives two entries with the same package name.
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(mainIntent, PackageManager.GET_META_DATA);
		for (ResolveInfo info : resolveInfoList) {
			AppInfo appEntry = new AppInfo();
			// Labels are upper-cased with the default locale; findAppIcon lower-cases both sides
			// before comparing, so the case change does not block a match.
			appEntry.label = info.loadLabel(packageManager).toString().toUpperCase(Locale.getDefault());
			appEntry.packageName = info.activityInfo.packageName;
			appEntry.icon = info.loadIcon(packageManager);
			// Leaves out this app's own launcher entry, so it cannot offer itself.
			if (!appEntry.packageName.equals(context.getPackageName())) {
				headerList.add(appEntry);
			}
		}

		return headerList;
	}

	public static Drawable findAppIcon(String label, String packageName, PackageManager packageManager, Context context) {

		Drawable iconDrawable = null;

		// The full query runs again on each call; showPage makes one call per filled slot.
		ArrayList<AppInfo> headerList = loadLauncherApps(packageManager, context);

		Iterator<AppInfo> iter = headerList.iterator();

		while (iter.hasNext()) {
			AppInfo ai = iter.next();
			// The loop has no break, so when several entries match, the last one's icon is kept;
			// with no match the result stays null.
			if (ai.label.toLowerCase(Locale.getDefault()).equals(label.toLowerCase(Locale.getDefault())) && ai.packageName.equals(packageName)) {
				iconDrawable = ai.icon;
			}
		}

		return iconDrawable;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallows the menu key so it does nothing on this screen; every other key goes to the
		// base class.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Represents an installed app. The name and package name are the key details via toString.
	 *
	 */
	static class AppInfo {

		public Drawable icon;
		public String label = "";
		public String packageName = "";
		public String category = "";
		public int sortOrder = 0;

		@Override
		public String toString() {
			// This "label:packageName" text is what AppEntry.execute returns under "appData".
			return label + ":" + packageName;
		}
	}

	/**
	 * A handler which takes care of behaviour when any of the traverse navigation buttons are pressed
	 */
	private static class ButtonClickListener implements View.OnClickListener {

		/**
		 * Held weakly so the listener does not keep a destroyed activity alive; clicks after that
		 * are ignored.
		 */
		private WeakReference<ApprovedApplicationsActivity> activityRef;

		public ButtonClickListener(ApprovedApplicationsActivity context) {
			activityRef = new WeakReference<ApprovedApplicationsActivity>(context);
		}

		@Override
		public void onClick(View v) {
			ApprovedApplicationsActivity activity = activityRef.get();
			if (activity != null) {
				//trigger haptic feedback
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// move forwards
				if (v.getId() == R.id.footer_btn_0) {
					// Moves forward only if the next page would hold at least one app. With 10
					// apps, pageStart 4 moves to 8 because 8 < 10, but 8 stays put because 12 is
					// not below 10.
					if (activity.pageStart + activity.buttonHolders.length < activity.appList.size()) {
						activity.pageStart += activity.buttonHolders.length;

						activity.showPage(activity.pageStart);
					}

				}
				// move backwards
				else if (v.getId() == R.id.footer_btn_1) {
					// Moves back only while a full page lies before the current one, so pageStart
					// never drops below 0.
					if (activity.pageStart - activity.buttonHolders.length >= 0) {
						activity.pageStart -= activity.buttonHolders.length;
						activity.showPage(activity.pageStart);
					}
				}
			}
		}
	}

	/**
	 * Pairs one slot's text button and icon button with the ListItem bound to it, and runs that
	 * item when either is pressed.
	 */
	public static class AppButtonHolder implements View.OnClickListener {
		private Button textButton;
		private ImageButton imageButton;
		/**
		 * In help mode the icon is GONE and setVisibility leaves it alone.
		 */
		private boolean helpMode = false;
		private boolean showHelp = false;
		private ListItem item;

		/**
		 * showHelp is handed to ListItem.execute on every press; this activity builds every holder
		 * with true.
		 */
		public AppButtonHolder(boolean showHelp, Button textButton, ImageButton imageButton, ApprovedApplicationsActivity context) {
			this.textButton = textButton;
			this.imageButton = imageButton;
			this.showHelp = showHelp;
			setClickListener(this);
		}

		public void bindItem(ListItem item) {
			this.item = item;
			textButton.setText(this.item.getTitle().toUpperCase(Locale.getDefault()));
			// Type 1 shows the icon; any other type switches to help mode and hides it.
			// setHelpMode then writes the matching type back to the item.
			if (this.item.getType() == 1) {
				setHelpMode(false);
			} else {
				setHelpMode(true);
			}
			setVisibility(View.VISIBLE);
		}

		public void setVisibility(int visibility) {
			textButton.setVisibility(visibility);
			// Skipping the icon in help mode keeps it GONE, so a later VISIBLE or INVISIBLE cannot
			// bring it back.
			if (!helpMode) {
				imageButton.setVisibility(visibility);
			}

		}

		public void setHelpMode(boolean helpMode) {
			//remove image in help mode
			this.helpMode = helpMode;
			// The icon is only changed when its state disagrees with the mode, so repeating a call
			// changes nothing.
			if (helpMode && imageButton.getVisibility() == View.VISIBLE) {
				imageButton.setVisibility(View.GONE);
			} else if (!helpMode && (imageButton.getVisibility() == View.INVISIBLE || imageButton.getVisibility() == View.GONE)) {
				imageButton.setVisibility(View.VISIBLE);
			}
			// Keeps the item's type in step with the mode (help 0, normal 1), which is the value
			// bindItem tests.
			if (item != null) {
				if (helpMode) {
					item.setType(0);
				} else {
					item.setType(1);
				}
			}
		}

		public void setClickListener(View.OnClickListener listener) {
			textButton.setOnClickListener(listener);
			imageButton.setOnClickListener(listener);
		}

		public ImageButton getImageButton() {
			return imageButton;
		}

		@Override
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			// A press before any bindItem has no item and gives only the haptic feedback.
			if (item != null) {
				item.execute(showHelp);
			}
		}

	}

	/**
	 * Represents an installed app and performs apps behaviour when it's button is pressed
	 *
	 */
	private static class AppEntry extends ListItem {

		private AppInfo appInfo;
		private WeakReference<ApprovedApplicationsActivity> activityRef;

		public AppEntry(ApprovedApplicationsActivity activity, AppInfo appInfo) {
			// Type 1 makes bindItem show the icon; the title is the label upper-cased with the
			// default locale.
			super(1, appInfo.label.toUpperCase(Locale.getDefault()), true);
			this.appInfo = appInfo;
			activityRef = new WeakReference<ApprovedApplicationsActivity>(activity);
		}

		@Override
		public void execute(boolean showHelp) {
			ApprovedApplicationsActivity activity = activityRef.get();
			if (activity != null) {
				Intent data = new Intent();
				data.putExtra("appData", appInfo.toString());
				// The calling activity receives result code 654321 together with the "appData"
				// extra once this activity finishes.
				activity.setResult(654321, data);
				// Activity finishes
				activity.finish();
			}
		}

	}
}
