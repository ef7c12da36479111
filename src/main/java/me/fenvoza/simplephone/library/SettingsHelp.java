/*
 * Shows help text for one of five settings sections and lets the user step through them with the
 * footer's Next button. onCreate reads the starting section name from the launching intent, sets
 * the header title and section index from it, then fills the scrollable text according to the
 * application mode stored in preferences. Each Next press advances sectionIndex, maps it back to a
 * section name, retitles the header and rebuilds the text, so the index and currentSection must
 * stay in step. Mode 1 selects the in-car texts, modes 0 and 2 the normal ones, and any other
 * value leaves the text as the layout has it.
 */
package me.fenvoza.simplephone.library;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;

import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;

public class SettingsHelp extends SimplePhoneActivity {

	private ScrollView						scrollView;
	private HeaderView						header;
	private FooterController				footer;
	private TextView						helpText;

	/**
	 * Position of the shown section in the fixed cycle Settings (0), Phone (1), SMS (2),
	 * UserInterface (3), Other (4); set by updateHeaderTitle and advanced by nextSection.
	 */
	private int								sectionIndex	= 0;
	/**
	 * Section name that picks both the header title and the help text; it starts as the intent
	 * extra and is afterwards derived from sectionIndex.
	 */
	private String							currentSection;

	private SharedPreferences				prefs;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_layout_blue_bg);
		// The extra must be present: the title and text methods call equals on currentSection
		// directly, so a missing extra makes that call throw a NullPointerException. An unknown
		// name matches no branch, leaving sectionIndex at 0 and the plain help title.
		currentSection = getIntent().getStringExtra("me.fenvoza.simplephone.library.EXTRA_SETTINGS_SUBSCREEN");

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Initialize the header
		header = new HeaderView(findViewById(R.id.header_root));
		header.setTitleIcon(R.drawable.header_icon_settings);
		header.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setTitleResource(R.string.help);
		// Also sets sectionIndex from the starting section, so the first Next press continues from
		// where the screen opened; e.g. starting at "SMS" gives index 2, and Next then shows
		// UserInterface.
		updateHeaderTitle(currentSection, helpText);

		// Initialize the scroll view and the text to be scrolled
		this.scrollView = (ScrollView) findViewById(R.id.scroll);
		this.helpText = (TextView) findViewById(R.id.helpText);

		// Initialize the footer
		footer = new FooterController(this);
		// In portrait the footer's first line is hidden, in landscape it is removed; only button 2
		// is wired here, and it becomes the Next button.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			footer.hideLine(0);
		} else {
			footer.removeLine(0);
		}

		// Assign button listeners
		final HelpButtonListener btnListener = new HelpButtonListener(this);
		footer.getButton(2).setText(R.string.next);
		footer.getButton(2).setOnClickListener(btnListener);
		footer.updateHelpLongClick(false);

		// Assign the appropriate help text
		if (prefs.getInt("toggle_application_mode", -1) == 0) {
			showNormalHelp(currentSection, helpText);
		} else if (prefs.getInt("toggle_application_mode", -1) == 1) {
			showInCarHelp(currentSection, helpText);
		} else if (prefs.getInt("toggle_application_mode", -1) == 2) {
			showNormalHelp(currentSection, helpText);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Adjust dynamic text sizes
		adjustTextSizes(this.findViewById(R.id.activity_layout_blue_bg_root));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SimplePhoneActivity.unbindDrawables(findViewById(R.id.activity_layout_blue_bg_root));
	}

	/**
	 * Builds the normal-mode text for a section by joining upper-cased string resources and sets
	 * it on helpText; within this class it is only called when the mode is 0 or 2. The "Settings"
	 * branch tests currentSection instead of section, and both hold the same value at each call
	 * here.
	 */
	private void showNormalHelp(final String section, final TextView helpText) {

		// Initialize the main help text

		if (currentSection.equals("Settings")) {
			final StringBuilder builder = new StringBuilder(getString(R.string.help_phone).toUpperCase(Locale.getDefault()));
			builder.append(getString(R.string.help_sms).toUpperCase(Locale.getDefault()));
			builder.append(getString(R.string.help_user_interface).toUpperCase(Locale.getDefault()));
			builder.append(getString(R.string.help_other).toUpperCase(Locale.getDefault()));
			helpText.setText(builder);
		} else if (section.equals("Phone")) {
			final StringBuilder builder = new StringBuilder(""); // To
			// initialize
			// it
			if (prefs.getInt("toggle_application_mode", -1) != 1) {
				builder.append(getString(R.string.help_manage_carers).toUpperCase(Locale.getDefault()));
			}
			builder.append(getString(R.string.help_manage_contacts).toUpperCase(Locale.getDefault()));
			builder.append(getString(R.string.help_call_screen).toUpperCase(Locale.getDefault()));
			// The dialer paragraph appears unless advanced mode is stored as false; an unset
			// preference counts as enabled.
			if (prefs.getBoolean(getString(R.string.preference_key_settings_advanced_mode), true)) {
				builder.append(getString(R.string.help_show_dialer).toUpperCase(Locale.getDefault()));
			}
			helpText.setText(builder);
		} else if (section.equals("SMS")) {
			final StringBuilder builder = new StringBuilder(getString(R.string.help_manage_messages).toUpperCase(Locale.getDefault()));
			builder.append(getString(R.string.help_reply_msg).toUpperCase(Locale.getDefault()));
			helpText.setText(builder);
		} else if (section.equals("UserInterface")) {
			final StringBuilder builder = new StringBuilder(""); // To
			// initialize
			// it
			builder.append(getString(R.string.help_sound_on_touch).toUpperCase(Locale.getDefault()));
			builder.append(getString(R.string.help_vibrate_on_touch).toUpperCase(Locale.getDefault()));
			builder.append(getString(R.string.help_speakerphone).toUpperCase(Locale.getDefault()));
			if (prefs.getInt("toggle_application_mode", -1) != 1) {
				builder.append(getString(R.string.help_advanced).toUpperCase(Locale.getDefault()));
			}
			helpText.setText(builder);
		} else if (section.equals("Other")) {
			final StringBuilder builder = new StringBuilder(""); // To
			// initialize
			// it
			if (prefs.getInt("toggle_application_mode", -1) == 0) {
				builder.append(getString(R.string.help_password).toUpperCase(Locale.getDefault()));
			}

			builder.append(getString(R.string.help_autostart).toUpperCase(Locale.getDefault()));

			// Reached here only with mode 0 or 2, so the change-password paragraph is the one
			// appended.
			if (prefs.getInt("toggle_application_mode", -1) == 1) {
				builder.append(getString(R.string.help_incar_advanced).toUpperCase(Locale.getDefault()));
				builder.append(getString(R.string.help_incar_trigger).toUpperCase(Locale.getDefault()));
			} else {
				builder.append(getString(R.string.help_change_password).toUpperCase(Locale.getDefault()));
			}
			helpText.setText(builder);
		}

	}

	/**
	 * In-car counterpart of showNormalHelp with the same section names and Settings overview; the
	 * Phone and Other sections use the in-car strings, and no branch checks further preferences.
	 */
	private void showInCarHelp(final String section, final TextView helpText) {
		// Initialize the main help text

		if (currentSection.equals("Settings")) {
			final StringBuilder builder = new StringBuilder(getString(R.string.help_phone).toUpperCase(Locale.getDefault()));
			builder.append(getString(R.string.help_sms).toUpperCase(Locale.getDefault()));
			builder.append(getString(R.string.help_user_interface).toUpperCase(Locale.getDefault()));
			builder.append(getString(R.string.help_other).toUpperCase(Locale.getDefault()));
			helpText.setText(builder);
		} else if (section.equals("Phone")) {
			final StringBuilder builder = new StringBuilder(""); // To
			// initialize
			// it
			builder.append(getString(R.string.help_incar_manage_contacts).toUpperCase(Locale.getDefault()));
			builder.append(getString(R.string.help_incar_call_screen).toUpperCase(Locale.getDefault()));
			builder.append(getString(R.string.help_incar_show_dialer).toUpperCase(Locale.getDefault()));

			helpText.setText(builder);
		} else if (section.equals("SMS")) {
			final StringBuilder builder = new StringBuilder(""); // To
			// initialize
			// it
			builder.append(getString(R.string.help_manage_messages).toUpperCase(Locale.getDefault()));
			builder.append(getString(R.string.help_reply_msg).toUpperCase(Locale.getDefault()));
			helpText.setText(builder); // Set the help text here
		} else if (section.equals("UserInterface")) {
			final StringBuilder builder = new StringBuilder(""); // To
			// initialize
			// it
			builder.append(getString(R.string.help_sound_on_touch).toUpperCase(Locale.getDefault()));
			builder.append(getString(R.string.help_vibrate_on_touch).toUpperCase(Locale.getDefault()));
			builder.append(getString(R.string.help_speakerphone).toUpperCase(Locale.getDefault()));

			helpText.setText(builder); // Set the help text here
		} else if (section.equals("Other")) {
			final StringBuilder builder = new StringBuilder(""); // To
			// initialize
			// it
			builder.append(getString(R.string.help_incar_autostart).toUpperCase(Locale.getDefault()));
			builder.append(getString(R.string.help_incar_advanced).toUpperCase(Locale.getDefault()));
			builder.append(getString(R.string.help_incar_trigger).toUpperCase(Locale.getDefault()));

			helpText.setText(builder); // Set the help text here
		}
	}

	/**
	 * Maps a section name to its index and titles the header as the help string plus the
	 * upper-cased section name, e.g. "Phone" gives index 1. A name outside the five leaves both
	 * index and title unchanged.
	 */
	private void updateHeaderTitle(final String section, final TextView helpText) {
		if (currentSection.equals("Settings")) {
			sectionIndex = 0;
			header.setTitle(getString(R.string.help) + " " + getString(R.string.settings).toUpperCase(Locale.getDefault()));
		} else if (section.equals("Phone")) {
			sectionIndex = 1;
			header.setTitle(getString(R.string.help) + " " + getString(R.string.phone).toUpperCase(Locale.getDefault()));
		} else if (section.equals("SMS")) {
			sectionIndex = 2;
			header.setTitle(getString(R.string.help) + " " + getString(R.string.text).toUpperCase(Locale.getDefault()));
		} else if (section.equals("UserInterface")) {
			sectionIndex = 3;
			header.setTitle(getString(R.string.help) + " " + getString(R.string.help_ui).toUpperCase(Locale.getDefault()));
		} else if (section.equals("Other")) {
			sectionIndex = 4;
			header.setTitle(getString(R.string.help) + " " + getString(R.string.other).toUpperCase(Locale.getDefault()));
		}
	}

	/**
	 * Reverses updateHeaderTitle's mapping, turning sectionIndex back into a name, then calls
	 * updateHeaderTitle, which stores the same index again.
	 */
	private void refreshSection() {

		if (sectionIndex == 0) {
			currentSection = "Settings";
		} else if (sectionIndex == 1) {
			currentSection = "Phone";
		} else if (sectionIndex == 2) {
			currentSection = "SMS";
		} else if (sectionIndex == 3) {
			currentSection = "UserInterface";
		} else if (sectionIndex == 4) {
			currentSection = "Other";
		}
		updateHeaderTitle(currentSection, helpText);
	}

	/**
	 * Steps through the five sections and wraps from Other (4) back to Settings (0); the text is
	 * then rebuilt by the same mode rule as in onCreate.
	 */
	private void nextSection() {
		if (sectionIndex == 4) {
			sectionIndex = 0;
		} else {
			sectionIndex++;
		}
		refreshSection();

		// Assign the appropriate help text
		if (prefs.getInt("toggle_application_mode", -1) == 0) {
			showNormalHelp(currentSection, helpText);
		} else if (prefs.getInt("toggle_application_mode", -1) == 1) {
			showInCarHelp(currentSection, helpText);
		} else if (prefs.getInt("toggle_application_mode", -1) == 2) {
			showNormalHelp(currentSection, helpText);
		}

		// Reset the user view to the start of the help
		scrollView.scrollTo(0, 0);
	}

	/**
	 * Purpose: Disables the menu button on this screen
	 * 
	 * @return: true when the key has been consumed
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent e) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Menu button pressed
			return true; // We do nothing
		}

		// Anything else goes through the normal flow
		return super.onKeyDown(keyCode, e);
	}

	/**
	 * Private class to handle button listeners Purpose: Facilitates listening
	 * to button presses
	 */
	private static class HelpButtonListener implements View.OnClickListener {

		/**
		 * Weak, so the click handler keeps no activity alive; once the reference is cleared a
		 * click does nothing.
		 */
		private WeakReference<SettingsHelp>	helpRef;

		public HelpButtonListener(final SettingsHelp help) {
			this.helpRef = new WeakReference<SettingsHelp>(help);
		}

		@Override
		public void onClick(final View view) {
			final SettingsHelp help = this.helpRef.get();
			if (help != null) {
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

				// If the next button has been pressed...
				if (view.getId() == R.id.footer_btn_2) {
					help.nextSection();
				}
			}
		}
	}
}
