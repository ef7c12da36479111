/*
 * Lets the user edit the launcher's button list four entries at a time. The list is loaded through
 * PhoneStore with a fixed call entry put in front and an add-app entry put at the end. It is drawn
 * page by page into four colored slots and saved back through PhoneStore after each edit. Tapping
 * a slot selects it, or opens AppSelectionActivity for the last entry, and the footer pages
 * forward, reopens selection for the chosen entry, or deletes it. An applications entry is kept at
 * the same slot position across pages by padding the list with EMPTY placeholders, and it is
 * stripped and reinserted whenever entries shift.
 */
package me.fenvoza.simplephone.library;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.library.core.LauncherAppData;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.PhoneStore;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;

public class LauncherAppEditor extends SimplePhoneActivity {
	/**
	 * Working list: after loading, index 0 holds the call entry and the last index holds the
	 * add-app entry, with EMPTY placeholders and copies of the applications entry possibly in
	 * between.
	 */
	private ArrayList<LauncherAppData> apps;
	private SharedPreferences prefs;
	/**
	 * List index of the first entry on the shown page; it only moves in steps of 4 or back to 0,
	 * so it stays a multiple of the slot count.
	 */
	private int pageOffset = 0;
	/**
	 * Absolute list index of the highlighted entry, or -1 when nothing is selected.
	 */
	private int selectedIndex = -1;
	private boolean showHelp = true;
	private HeaderView header;
	private FooterController footer;
	/**
	 * Slot views and their outlines are parallel arrays indexed by slot position 0 to 3.
	 */
	private LauncherButton[] slots;
	private RelativeLayout[] slotOutlines;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_launcher_editor);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		showHelp = prefs.getBoolean("show_help", true);

		header = new HeaderView(findViewById(R.id.header_root));
		header.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setTitleIcon(R.drawable.header_icon_warning);
		header.setTitle(getString(R.string.edit_launcher).toUpperCase(Locale.getDefault()));

		footer = new FooterController(this);
		footer.updateHelpLongClick(false);

		footer.getButton(0).setText(R.string.next);
		footer.getButton(0).setOnClickListener(new FooterClickListener(this));
		footer.getButton(0).setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_next_app, showHelp));

		footer.getButton(1).setText(R.string.modify);
		footer.getButton(1).setOnClickListener(new FooterClickListener(this));
		footer.getButton(1).setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_modify_app, showHelp));

		footer.getButton(2).setText(R.string.delete);
		footer.getButton(2).setOnClickListener(new FooterClickListener(this));
		footer.getButton(2).setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_delete_app, showHelp));

		// Slot views are looked up by resource names built with the index 0 to 3 appended, so the
		// layout must define all four id sets for every slot.
		slots = new LauncherButton[4];
		slotOutlines = new RelativeLayout[4];
		for (int index = 0; index < slots.length; index++) {
			Button btn;
			TextView tv;
			ImageView iv;
			btn = (Button) findViewById(getResources().getIdentifier("layout_launcher_editor_button_" + index, "id", getPackageName()));
			btn.setSelected(true);
			iv = (ImageView) findViewById(getResources().getIdentifier("layout_launcher_editor_button_" + index + "_iv", "id", getPackageName()));
			tv = (TextView) findViewById(getResources().getIdentifier("layout_launcher_button_" + index + "_tv", "id", getPackageName()));
			slots[index] = new LauncherButton(btn, iv, tv);
			RelativeLayout rl = (RelativeLayout) findViewById(getResources().getIdentifier("layout_launcher_editor_button_" + index + "_outline", "id", getPackageName()));
			slotOutlines[index] = rl;
			slots[index].setLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_change_or_add_app, showHelp));
		}

		// Loading must come after the slots exist and before showPage, which reads both.
		loadLauncherApps();

		// Restored values replace the defaults only when a saved state exists; a missing page
		// offset reads as 0.
		if (savedInstanceState != null) {
			selectedIndex = savedInstanceState.getInt("currentlySelectedIndex", -1);
			pageOffset = savedInstanceState.getInt("currentPageOffset");
		}

		showPage(pageOffset);
	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.layout_four_button_editor_main_root));
		// Strips and rebuilds the applications entry's placeholders before drawing; -1 % 4 stays
		// -1, which never matches a found index, so nothing is dropped here.
		refreshApplicationSlot(-1);// force-update the apps overview page
		showPage(pageOffset);
	}

	/**
	 * Removes every placeholder and applications copy, then reinserts the applications entry at
	 * the index of its first copy through insertAppAtSlot. When that index equals ignoredIndex % 4
	 * the entry is left out; onActivityResult passes the index of a freshly inserted app here.
	 */
	private void refreshApplicationSlot(int ignoredIndex) {
		// check if Applications overview is active
		LauncherAppData app = findApplicationsEntry();
		int appIndex = (app != null) ? apps.indexOf(app) : -1;
		if (appIndex == ignoredIndex % 4)
			appIndex = -1;
		removePlaceholders();
		if (appIndex > -1) {
			// move app to apps overview position
			insertAppAtSlot(appIndex, app);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("currentPageOffset", pageOffset);
		outState.putInt("currentlySelectedIndex", selectedIndex);
		// always call superclass' save
		super.onSaveInstanceState(outState);
	}

	/**
	 * Handles AppSelectionActivity's reply (request 100, result 101). A replacement removes the
	 * old entry first. An applications entry goes through insertAppAtSlot at slot position index %
	 * 4; for example, index 6 gives slot 2. Any other entry is inserted at index, clamped to size
	 * - 1 when past the end.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100 && resultCode == 101) {
			int index = data.getIntExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX", -1);
			if (!data.getBooleanExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_APP_DELETION", false)) {
				LauncherAppData app = (LauncherAppData) data.getParcelableExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_SELECTED_APP");
				if (data.getBooleanExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_APP_REPLACEMENT", false)) {
					apps.remove(index);
				}
				removePlaceholders();
				if (app.intentAction.equals("Launcher2.applications")) {
					int appIndex = index % 4;
					insertAppAtSlot(appIndex, app);
				} else {
					if (index > apps.size())
						index = apps.size() - 1;
					apps.add(index, app);
					refreshApplicationSlot(index);
				}
			}
			// Only the first entry whose package has the sense-view prefix is checked; a peers
			// beacon entry removes the SOS entry, and with no such entry a broadcast asks those
			// services to stop.
			boolean hasSenseView = false;
			for (LauncherAppData appData : apps) {
				if (appData.packageName.startsWith("si.mobili.senseview.")) {
					if (appData.packageName.startsWith("si.mobili.senseview.serviceblebeacons")
							&& getResources().getString(appData.btnTitle).equalsIgnoreCase("peers")) {
						removeSosButton();
					}
					hasSenseView = true;
					break;
				}
			}
			if (!hasSenseView) {
				Log.w("LauncherAppEditor", "Stopping senseView services");
				Intent intentToStopApp = new Intent("si.mobili.senseview.ConnectServiceCommand");
				intentToStopApp.putExtra("si.mobili.senseview.ConnectServiceCommandType", "si.mobili.senseview.CommandStopServices");
				sendBroadcast(intentToStopApp);
			}
			PhoneStore.saveLauncherApps(this, apps);
			showPage(pageOffset);
		}
	}

	/**
	 * Removes the first entry whose title resource reads SOS, ignoring case, and shows a toast;
	 * entries with title resource 0 are skipped before the lookup. The break right after removal
	 * is needed, since continuing the for-each loop over a changed list throws
	 * ConcurrentModificationException.
	 */
	private void removeSosButton() {
		int i = 0;
		for (LauncherAppData appData : apps) {
			if (appData.btnTitle != 0 && getResources().getString(appData.btnTitle).equalsIgnoreCase("SOS")) {
				apps.remove(i);
				createCustomToast(getResources().getString(R.string.peers_replaces_sos_message), Toast.LENGTH_LONG);
				break;
			}
			i++;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The count includes the call, add-app and any placeholder entries, so three saved apps
		// already give size 5 and set the flag; commit writes synchronously.
		if (apps.size() > 4) {
			prefs.edit().putBoolean("toggle_install_external_apps", true).commit();
		} else {
			prefs.edit().putBoolean("toggle_install_external_apps", false).commit();
		}
	}

	private void loadLauncherApps() {
		apps = PhoneStore.getSavedLauncherApps(this);
		// The call entry goes at index 0 and add-app at the end; removePlaceholders skips index 0
		// and selectSlot treats the last index as add-app, both relying on this placement.
		apps.add(0, new LauncherAppData(R.string.call, "", R.drawable.call_launcher, R.string.btn_help_call, "Launcher2.call", getPackageName()));
		apps.add(new LauncherAppData(R.string.add_app, "", 0, 0, "Launcher2.add_app", getPackageName()));
	}

	/**
	 * Also disables Modify and Delete; showPage or selectSlot enable them again when a selection
	 * exists.
	 */
	private void resetSlotBackgrounds() {
		footer.disableButton(1, false);
		footer.disableButton(2, false);
		for (RelativeLayout rl : slotOutlines) {
			rl.setBackgroundResource(0);
		}
	}

	/**
	 * Maps slot position 0 to 3 to green, yellow, blue and red theme attributes; any other value
	 * falls back to the placeholder background.
	 */
	public int getButtonBackground(int index) {
		if (index == 0)
			return SetTheme.getAttributeID(getTheme(), R.attr.btngreen);
		else if (index == 1)
			return SetTheme.getAttributeID(getTheme(), R.attr.btnyellow);
		else if (index == 2)
			return SetTheme.getAttributeID(getTheme(), R.attr.btnblue);
		else if (index == 3)
			return SetTheme.getAttributeID(getTheme(), R.attr.btnred);
		return SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder);
	}

	/**
	 * Draws the four entries starting at pageOffset; the parameter shadows the field. Next is
	 * enabled when entries remain after this page and disabled on the first page when none do. On
	 * a later last page it keeps its state, and showNextPage then wraps to 0.
	 */
	private void showPage(int pageOffset) {
		if ((slots.length + pageOffset) < apps.size()) {
			footer.enableButton(0, false);
			footer.getButton(0).setText(R.string.next);
		} else if (pageOffset < slots.length) {
			footer.disableButton(0, false);
		}
		resetSlotBackgrounds();

		int index = pageOffset;
		for (; index < slots.length + pageOffset; index++) {
			if (index >= apps.size())
				break;

			// apps.get(pageOffset + btnIndex) is the same entry as apps.get(index) because
			// pageOffset is a multiple of 4.
			int btnIndex = index % slots.length;
			if (!apps.get(pageOffset + btnIndex).intentAction.equals("EMPTY")) {
				if (apps.get(pageOffset + btnIndex).intentAction.startsWith("Launcher2.outer_approved_app")) {
					// An outer approved app carries extra data after a colon; the part at position
					// 1 is passed with the title to findAppIcon.
					String[] actionParts = apps.get(pageOffset + btnIndex).intentAction.split(":");
					Drawable icon = ApprovedApplicationsActivity.findAppIcon(apps.get(pageOffset + btnIndex).titleString, actionParts[1], getPackageManager(),
							getApplicationContext());
					slots[btnIndex].showAppItem(apps.get(pageOffset + btnIndex), getButtonBackground(btnIndex), icon);
				} else {
					slots[btnIndex].bindAppData(apps.get(pageOffset + btnIndex), getButtonBackground(btnIndex));
				}
				// The listener keeps the absolute list index, not the slot position.
				slots[btnIndex].setClickListener(new SlotClickListener(this, index));
			} else {
				slots[btnIndex].resetButton();
			}
			if (index == selectedIndex) {
				slotOutlines[btnIndex].setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnblue));
				footer.enableButton(1, false);
				footer.enableButton(2, false);
			}
			// The last list entry is the add-app entry, and its icon is cleared.
			if (index + 1 == apps.size()) {
				slots[btnIndex].getIcon().setImageDrawable(null);
			}
		}

		// When the list ends mid-page, slots past the end are blanked: size 6 at offset 4 stops
		// with index 6, val is 2, so slots 2 and 3 are reset.
		if (index == apps.size()) {
			int val = index % slots.length;
			if (val != 0) {
				for (int i = 0; i < slots.length - val; i++) {
					slots[i + val].resetButton();
				}
			}
		}
		// Every render ends with no selection; clearSelection removes the outline and disables
		// Modify and Delete.
		if (selectedIndex != -1)
			clearSelection();
	}

	/**
	 * Sends the index to AppSelectionActivity under request code 100, flagging replacement for any
	 * entry other than add-app; the call entry cannot be edited and only gets a toast.
	 */
	private void startAppSelection(int index) {
		LauncherAppData app = apps.get(index);
		if (app.intentAction.equals("Launcher2.add_app")) {
			Intent i = new Intent(this, AppSelectionActivity.class);
			i.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX", index);
			startActivityForResult(i, 100);
		} else if (app.intentAction.equals("Launcher2.call")) {
			createCustomToast(R.string.cannot_edit_call_txt_btns, Toast.LENGTH_SHORT);
		} else {
			Intent i = new Intent(this, AppSelectionActivity.class);
			i.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_LAUNCHER_INDEX", index);
			i.putExtra("me.fenvoza.simplephone.library.AppSelectionActivity.EXTRA_APP_REPLACEMENT", true);
			startActivityForResult(i, 100);
		}
	}

	/**
	 * The last entry (add-app) opens selection at once; any other entry moves the blue outline
	 * from the previous selection and enables Modify and Delete. Tapping the already selected
	 * entry changes nothing.
	 */
	private void selectSlot(int index) {
		if (index == apps.size() - 1) {
			startAppSelection(index);
		} else if (index != selectedIndex) {
			if (selectedIndex != -1)
				slotOutlines[selectedIndex % slots.length].setBackgroundResource(0);
			selectedIndex = index;
			slotOutlines[index % slots.length].setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnblue));
			footer.enableButton(1, false);
			footer.enableButton(2, false);
		}
	}

	/**
	 * Expects selectedIndex to be non-negative; its caller checks this first.
	 */
	private void clearSelection() {
		slotOutlines[selectedIndex % slots.length].setBackgroundResource(0);
		selectedIndex = -1;
		footer.disableButton(1, false);
		footer.disableButton(2, false);
	}

	/**
	 * Returns the first applications entry or null; later copies are ignored.
	 */
	private LauncherAppData findApplicationsEntry() {
		for (LauncherAppData app : apps) {
			if (app.intentAction.equals("Launcher2.applications")) {
				return app;
			}
		}
		return null;
	}

	/**
	 * Drops every EMPTY placeholder and every applications entry, walking from the end down to
	 * index 1, so the call entry at index 0 is never touched. Removal uses List.remove(Object),
	 * which matches by equals.
	 */
	private void removePlaceholders() {
		for (int i = apps.size() - 1; i > 0; i--) {
			LauncherAppData appItem = apps.get(i);
			if (appItem.intentAction.equals("EMPTY"))
				apps.remove(appItem);
			else if (appItem.intentAction.equals("Launcher2.applications")) {
				apps.remove(appItem);
			}
		}
	}

	/**
	 * Inserts app at index and again every 4 positions up to newsize = listSize / 4 * index +
	 * listSize, padding with EMPTY entries before the last entry when a position lies past the
	 * end. For example, listSize 6 and index 1 give newsize 7: the app goes to 1 and 5, then 9
	 * exceeds 7 and the loop stops.
	 */
	private void insertAppAtSlot(int index, LauncherAppData app) {
		int newsize, listSize;
		listSize = apps.size();
		newsize = listSize / 4 * index + listSize;
		LauncherAppData empty = new LauncherAppData(0, "", 0, 0, "EMPTY", "");
		if (apps.size() > 4) {
			apps.add(index, app);
			while (index < newsize) {
				index += 4;
				if (index > listSize && index < newsize) {
					Log.e("apps", "tmpindex " + index + " newsize " + newsize + " listSize " + listSize + " " + apps.size());
					for (int val = apps.size() - 1; val < (index); val++) {
						apps.add(val, empty);
					}
				}

				if (index <= newsize) {
					if (index <= apps.size()) {
						apps.add(index, app);
					}
				}

			}
		} else if (apps.size() <= 4) {

			Log.e("apps", "tmpindex " + index + " newsize " + newsize + " listSize " + listSize + " " + apps.size());

			// Short-list case: listSize 3 and index 3 give newsize 3, so one EMPTY goes in at 2,
			// the app at 3, and add-app moves to 4 on the next page.
			if (index >= listSize && index <= newsize) {
				for (int val = apps.size() - 1; val < (index); val++) {
					apps.add(val, empty);
				}
			}

			if (index <= newsize) {
				apps.add(index, app);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed so nothing else reacts to it on this screen.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Holds the activity weakly so the listener never keeps it from being collected; clicks are
	 * ignored once it is gone.
	 */
	private static class FooterClickListener implements View.OnClickListener {
		private WeakReference<LauncherAppEditor> editorRef;

		public FooterClickListener(LauncherAppEditor editor) {
			editorRef = new WeakReference<LauncherAppEditor>(editor);
		}

		@Override
		public void onClick(View v) {
			LauncherAppEditor editor = editorRef.get();
			if (editor != null) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				int id = v.getId();
				// The three footer buttons share one listener type and are told apart by view id.
				if (id == R.id.footer_btn_0) {
					showNextPage(editor);
				} else if (id == R.id.footer_btn_1) {
					editor.startAppSelection(editor.selectedIndex);
				} else if (id == R.id.footer_btn_2) {
					removeSelectedApp(editor);
				}
			}
		}

		/**
		 * Index 0 (call) and -1 (no selection) are refused with a toast. The applications entry's
		 * index is taken before removal, and it is not reinserted if the removed entry was that
		 * entry. A selection that now lands on the last (add-app) index moves back by one. The
		 * list is then rebuilt, drawn and saved.
		 */
		private void removeSelectedApp(LauncherAppEditor editor) {
			if (editor.selectedIndex > 0) {
				// check if Applications overview is active
				LauncherAppData app = editor.findApplicationsEntry();
				int appIndex = (app != null) ? editor.apps.indexOf(app) : -1;
				int pos = editor.selectedIndex;
				editor.apps.remove(editor.selectedIndex);
				if (pos == appIndex)
					appIndex = -1;
				if (editor.selectedIndex == editor.apps.size() - 1)
					editor.selectedIndex--;
				editor.removePlaceholders();
				if (appIndex > -1 && appIndex != pos % 4) {
					editor.insertAppAtSlot(appIndex, app);
				}
				editor.showPage(editor.pageOffset);
				PhoneStore.saveLauncherApps(editor, editor.apps);
			} else {
				editor.createCustomToast(R.string.cannot_edit_call_txt_btns, Toast.LENGTH_SHORT);
			}
		}

		/**
		 * Advances by 4 while entries remain past the current page, otherwise wraps to 0; with 9
		 * entries the offsets go 0, 4, 8, 0.
		 */
		private void showNextPage(LauncherAppEditor editor) {
			for (LauncherButton button : editor.slots)
				button.resetButton();
			if (editor.pageOffset + editor.slots.length < editor.apps.size()) {
				editor.pageOffset += editor.slots.length;
				editor.showPage(editor.pageOffset);
			} else {
				editor.pageOffset = 0;
				editor.showPage(editor.pageOffset);
			}
		}
	}

	/**
	 * position is the absolute list index captured when the page was drawn.
	 */
	private static class SlotClickListener implements View.OnClickListener {
		private int position = -1;
		private WeakReference<LauncherAppEditor> editorRef;

		public SlotClickListener(LauncherAppEditor editor, int position) {
			editorRef = new WeakReference<LauncherAppEditor>(editor);
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			LauncherAppEditor editor = editorRef.get();
			if (editor != null) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				editor.selectSlot(position);
			}
		}
	}

}
