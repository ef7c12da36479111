/*
 * Shows a list of setting items four at a time, each on a SettingButton that pairs a text button
 * with a check icon button, and pages through the list with the footer's Next and Back buttons.
 * Subclasses supply the list through getList, which is fetched again on every resume, and refresh
 * their help in setHelp after each footer tap. listIndex is the absolute index of the first item
 * shown and survives recreation. A tap on a setting toggles its state unless locked, then runs the
 * item's action with the current state.
 */
package me.fenvoza.simplephone.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;


@SuppressWarnings("rawtypes")
public abstract class SettingsPageActivity extends SimplePhoneActivity {
	
	private HeaderView header;
	private FooterController footer;
	
	protected SettingButton[] mainButtons;
	
	private SharedPreferences defaultPreferences;
	private boolean showHelp = true;
	
	/**
	 * Moves in steps of mainButtons.length from 0, so slot index plus listIndex addresses the
	 * shown item.
	 */
	public int listIndex = 0;
	/**
	 * Static, so it holds whichever list an instance last fetched in onCreate or onResume, and the
	 * footer listener reads this shared copy.
	 */
	public static ArrayList<ListItem> list;
	
	protected abstract ArrayList<ListItem> getList();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_four_button_settings);
		
		defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		showHelp = defaultPreferences.getBoolean("show_help", true);
		
		header = new HeaderView(findViewById(R.id.header_root));

		footer = new FooterController(this);
		footer.updateHelpLongClick(false);
		FooterClickListener footerClickListener = new FooterClickListener(this);
		for (int i = 0; i < footer.getButtons().length; i++) {
			footer.getButton(i).setOnClickListener(footerClickListener);
		}

		mainButtons = new SettingButton[4];
		for (int i = 0; i < mainButtons.length; i++) {
			// Ids are looked up by name, so the layout needs each numbered text button and its _ib
			// icon button.
			Button b = (Button) findViewById(getResources().getIdentifier("layout_four_button_settings_" + i, "id", getPackageName()));
			b.setSelected(true);
			ImageButton iv = (ImageButton) findViewById(getResources().getIdentifier("layout_four_button_settings_" + i + "_ib", "id", getPackageName()));
			mainButtons[i] = new SettingButton(true, b, iv, this);
		}
		
		Log.d("SimplePhone", "savedInstanceState null?: " + (savedInstanceState == null));
		if(savedInstanceState != null){
			listIndex = savedInstanceState.getInt("listIndex");
		}
		
		list = getList();
		// More than four items need paging, so the footer line with Next and Back is shown;
		// otherwise it is removed to give the list more room.
		if (list.size() > mainButtons.length) {//show footer buttons
			footer.showLine(0);
			footer.getButton(0).setText(R.string.next);
			footer.getButton(1).setText(R.string.back);
		} else {//remove footer free up space for list
			footer.removeLine(0);
		}
		
		// Long presses on the three footer buttons show help strings, and showHelp from the
		// show_help preference is passed to each listener.
		footer.getButton(0).setOnLongClickListener(HelpListeners.createHelpLongClickListener(this, R.string.btn_help_next_setts, showHelp));
		footer.getButton(1).setOnLongClickListener(HelpListeners.createHelpLongClickListener(this, R.string.btn_help_back_setts, showHelp));
		footer.getButton(2).setOnLongClickListener(HelpListeners.createHelpLongClickListener(this, R.string.btn_help_help_setts, showHelp));
		
		setHelp();
	}
	
	protected int getListIndex()
	{
		return listIndex;
	}
	protected ArrayList<ListItem> getListInstance()
	{
		return list;
	}
	protected HeaderView getHeader()
	{
		return header;
	}
	protected FooterController getFooter()
	{
		return footer;
	}
	protected SettingButton[] getButtons()
	{
		return mainButtons;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.activity_layout_four_button_settings_root));
		// Fetched again so changes made elsewhere show when the page returns.
		list = getList();
        fillPage(listIndex);
	}
	
	@Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
		Log.d("SimplePhone", "callin' onSaveInstanceState");
		savedInstanceState.putInt("listIndex", listIndex);
		
        super.onSaveInstanceState(savedInstanceState);
    }
	
	/**
	 * Both footer buttons are enabled first and at most one is disabled by position below; that
	 * check reads listIndex, so offset is expected to equal it.
	 */
	public void fillPage(int offset) {
		footer.enableButton(0, false);
		footer.enableButton(1, false);
		
		int i;
		for (i = offset; i < offset + mainButtons.length && i < list.size(); i++) {
			int index = i % mainButtons.length;
			// index + offset equals i because offset is a multiple of four.
			ListItem item = list.get(index + offset);
			if (mainButtons[index].enabled) {
				mainButtons[index].setVisibility(View.VISIBLE);
			} else {
				mainButtons[index].setVisibility(View.INVISIBLE);
			}
			mainButtons[index].setItem(item);
		}
		// Six items at offset 4 end with i 6 and index 2, so slots 2 and 3 are hidden.
		if (i == list.size()) {//at the end, and need to blank out remainder of page
			int index = i % mainButtons.length;
			if (index != 0) {
				for (int j = 0; j < mainButtons.length - index; j++) {
					mainButtons[j + index].setVisibility(View.INVISIBLE);
				}
			}
		}
		// Back is disabled on the first page, otherwise Next on the last; with 10 items listIndex
		// 0 disables Back, 4 leaves both and 8 disables Next. On a single page Next stays enabled,
		// but the listener only advances while more items follow.
		if (listIndex < mainButtons.length ) {
			// At the start
			footer.disableButton(1, false);
		}
		else if(listIndex >= list.size() - mainButtons.length)
		{
			// At the end
			footer.disableButton(0, false);
		}
		
		onPageUpdated();
	}
	
	/**
	 * Empty hook run after every fillPage so subclasses can adjust the page.
	 */
	protected void onPageUpdated() {}
	
	/**
	 * One listener serves all footer buttons and tells them apart by view id: footer_btn_0 goes
	 * forward and footer_btn_1 back, each only within the list's bounds; any footer tap, including
	 * other buttons, ends with setHelp.
	 */
	private static class FooterClickListener implements View.OnClickListener {

		private WeakReference<SettingsPageActivity> pageRef;
		
		public FooterClickListener(SettingsPageActivity page) {
			pageRef = new WeakReference<SettingsPageActivity>(page);
		}
		
		@Override
		public void onClick(View v) {
			final SettingsPageActivity page = pageRef.get();
			if (page != null) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				if (v.getId() == R.id.footer_btn_0) {
					Log.e("SimplePhone", "soffset+mainlength: " + (page.listIndex + page.mainButtons.length) + ", list.size(): " + list.size());
					if ((page.listIndex + page.mainButtons.length) < list.size()) {
						page.listIndex += page.mainButtons.length;
						page.fillPage(page.listIndex);
					}
				} else if (v.getId() == R.id.footer_btn_1) {
					Log.e("SimplePhone", "soffset-mainlength: " + (page.listIndex - page.mainButtons.length) + ", list.size(): " + list.size());
					if ((page.listIndex - page.mainButtons.length) >= 0) {
						page.listIndex -= page.mainButtons.length;
						page.fillPage(page.listIndex);
					}
				}
				page.setHelp();
			}
		}
		
	}
	
	protected abstract void setHelp();
	

	/**
	 * Binds a ListItem to a text button and an icon button and listens to clicks on both. typeFlag
	 * true hides the icon button; state is drawn on the icon as a green check or red cross and
	 * written back to the item.
	 */
	public static class SettingButton implements View.OnClickListener {
		
		private WeakReference<SettingsPageActivity> pageRef;
			
		private Button textButton;
		private ImageButton iconButton;
		
		private boolean typeFlag = false;
		private boolean state = false;
		private boolean enabled = true;
		private boolean locked = false;
		
		private ListItem item;
		
		public SettingButton(boolean initialState, Button tButton, ImageButton iButton, SettingsPageActivity page) {
			pageRef = new WeakReference<SettingsPageActivity>(page);
			
			textButton = tButton;
			iconButton = iButton;
			
			state = initialState;
			
			// Runs before any item is set, so only the icon changes, and pageRef must still hold
			// the page for the theme lookup.
			setState(state);
			setClickListener(this);
		}
		
		public void setItem(ListItem item) {
			this.item = item;
			refreshView();
		}
		
		public void setLocked(boolean locked) {
			this.locked = locked;
		}
		
		/**
		 * item must be set; type 1 shows the icon button and any other type hides it, then the
		 * item's state is drawn.
		 */
		private void refreshView() {
			textButton.setText(item.getTitle().toUpperCase(Locale.getDefault()));
			if (item.getType() == 1) {
				setType(false);
			} else {
				setType(true);
			}
			setState(item.getState());
		}
		
		/**
		 * With typeFlag set the icon button stays hidden whatever visibility the text button gets.
		 */
		public void setVisibility(int visibility) {
			textButton.setVisibility(visibility);
			if (!typeFlag) {
				iconButton.setVisibility(visibility);
			}
		}
		
		public void setType(boolean type) {
			typeFlag = type;
			if (typeFlag && iconButton.getVisibility() == View.VISIBLE) {
				iconButton.setVisibility(View.GONE);
			} else if (!typeFlag && (iconButton.getVisibility() == View.INVISIBLE ||iconButton.getVisibility() == View.GONE) ) {
				iconButton.setVisibility(View.VISIBLE);					
			}
			// Writes the flag back to the item as type 0 or 1, the same mapping refreshView reads.
			if (item != null) {
				if (type) {
					item.setType(0);
				} else {
					item.setType(1);
				}
			}
		}
		
		public void setClickListener(View.OnClickListener listener) {
			textButton.setOnClickListener(listener);
			iconButton.setOnClickListener(listener);
		}
		
		public void setLongClickListener(View.OnLongClickListener listener) {
			textButton.setOnLongClickListener(listener);
			iconButton.setOnLongClickListener(listener);
		}
		
		
		public void setState(boolean state) {
			this.state = state;
			// A disabled icon button keeps its look, but the state is still stored and passed to
			// the item.
			if (iconButton.isEnabled()) {
				if (this.state) {
					iconButton.setBackgroundResource(SetTheme.getAttributeID(pageRef.get().getTheme(), R.attr.btngreen));
					iconButton.setImageResource(R.drawable.check_yes);
				} else {
					iconButton.setBackgroundResource(R.drawable.btn_red);
					iconButton.setImageResource(R.drawable.check_no);
				}
			}
			if (item != null) {
				item.setState(state);
			}
		}
		
		public void toggle() {
			setState(!state);
		}
		
		public void setTitle(CharSequence title) {
			textButton.setText(title);
			// The item gets the upper-cased title while the button shows it as given; item must be
			// set.
			item.setTitle(title.toString().toUpperCase(Locale.getDefault()));
		}
		
		public Button getTextButton() {
			return textButton;
		}
		
		public ImageButton getIconButton() {
			return iconButton;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			// When locked the state does not change, yet the item's action still runs with the
			// current state.
			if (!locked) {
				toggle();
			}
			if (item != null) {
				item.execute(state);
			}			
		}
		
		
	}
	
		
}
