/*
 * Shows and edits a child profile (name, picture, age, gender) stored in the default
 * SharedPreferences. The stored values are read into fields before the base class onCreate runs,
 * and onResume reads them again and rewrites the row titles. Name and age are edited in
 * EnterContactData, and onActivityResult saves the returned text and updates the row. The picture
 * comes back through a "pic" preference, which loadPicture moves to the saved key. Gender is
 * committed as soon as the row is toggled. Button indices 0 to 3 are used as name, picture, age
 * and gender, the order in which getList adds the rows.
 */
package me.fenvoza.simplephone.library;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.simplephone.R;
import me.fenvoza.library.gui.ImageFetc;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.ListItem;
import me.fenvoza.simplephone.ui.PhoneStore;
import me.fenvoza.simplephone.ui.SettingsPageActivity;

public class KidsProfileSettings extends SettingsPageActivity {

	/**
	 * Shared by every step here; the anonymous rows reach it through place.pref.
	 */
	private SharedPreferences pref;

	private String kidsName;
	private String kidsAge;
	private boolean kidsFemale = false;
	private String genderName;
	private String savedPicture;
	private boolean showHelp;
	/**
	 * Picture value picked up from the "pic" key; empty means no new picture was handed over.
	 */
	private String pendingPicture = "";

	private FooterController footer;
	private ImageFetc imageFetcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		showHelp = pref.getBoolean("show_help", true);

		kidsName = pref.getString(getString(R.string.preference_key_settings_kids_name), "");
		// Falls back to "0" when no age has been stored yet.
		kidsAge = pref.getString(getString(R.string.preference_key_settings_kids_age), "0");
		kidsFemale = pref.getBoolean(getString(R.string.preference_key_settings_kids_gender), false);
		// An empty value means no picture has been saved, and loadPicture then clears the row
		// icon.
		savedPicture = pref.getString("preference_key_settings_kids_picture", "");
		if(kidsFemale)
			genderName = getString(R.string.female);
		else
			genderName = getString(R.string.male);

		super.onCreate(savedInstanceState);

		HeaderView header = getHeader();
		header.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setTitleIcon(R.drawable.header_icon_settings);
		header.setTitle(getString(R.string.profile_kids).toUpperCase(Locale.getDefault()));

		footer = getFooter();
		footer.removeLine(0);
		footer.disableButton(2, true);

		imageFetcher = new ImageFetc(getApplicationContext(), 210);
		imageFetcher.setImageFadeIn(false);

	}

	@Override
	protected ArrayList<ListItem> getList() {
		ArrayList<ListItem> list = new ArrayList<ListItem>();
		// Name row: opens EnterContactData with the current name, and the edited name comes back
		// to onActivityResult with result code 99.
		list.add(new Settings.SettingsItem<KidsProfileSettings>(this, 0, getString(R.string.name) + ": "
				+ kidsName, true) {

			@Override
			public void onSelected(KidsProfileSettings place, boolean isChecked) {
				Intent intent = new Intent(getApplicationContext(), EnterContactData.class);
				intent.putExtra("com.simplephone.outofarea.typeoftext", "kids_name");
				intent.putExtra("com.simplephone.outofarea.text", place.kidsName);
				// Name and age use the same request code, so onActivityResult tells them apart by
				// result code only.
				KidsProfileSettings.this.startActivityForResult(intent, 58546);
			}
		});
		list.add(new Settings.SettingsItem<KidsProfileSettings>(this, 1,
				getString(R.string.picture), pref.getBoolean(
						getString(R.string.preference_key_settings_kids_picture), true)) {
			@Override
			public void onSelected(KidsProfileSettings place, boolean isChecked) {
				// Started without a result; the chosen picture is read back by loadPicture in the
				// next onResume.
				startActivity(new Intent(place, SelectIconActivity.class));
			}

		});
		list.add(new Settings.SettingsItem<KidsProfileSettings>(this, 0, getString(R.string.age) + ": "
				+ kidsAge, true) {
			@Override
			public void onSelected(KidsProfileSettings place, boolean isChecked) {
				Intent intent = new Intent(getApplicationContext(), EnterContactData.class);
				intent.putExtra("com.simplephone.outofarea.typeoftext", getString(R.string.age));
				intent.putExtra("com.simplephone.outofarea.text", place.kidsAge);
				KidsProfileSettings.this.startActivityForResult(intent, 58546);
			}
		});
		list.add(new Settings.SettingsItem<KidsProfileSettings>(this, 1, getString(R.string.gender) + ": "
				+ genderName, pref.getBoolean(getString(R.string.preference_key_settings_kids_gender), false)) {
			@Override
			public void onSelected(KidsProfileSettings place, boolean isChecked) {
				// Checked means female; the flag is committed at once and only button 3's title
				// changes here, while genderName is refreshed in the next onResume.
				place.pref.edit()
						.putBoolean(getString(R.string.preference_key_settings_kids_gender), isChecked).commit();
				if(isChecked)
					getButtons()[3].setTitle(getString(R.string.gender) + ": " + getString(R.string.female));
				else
					getButtons()[3].setTitle(getString(R.string.gender) + ": " + getString(R.string.male));

			}
		});

		return list;
	}

	// Result code 99 carries the entered name, 77 the entered age
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == 99) {
			// Stored in upper case under the default locale, e.g. "anna" is saved and shown as
			// "ANNA".
			String name = data.getStringExtra("KIDS_NAME").toUpperCase(Locale.getDefault());
			getButtons()[0].setTitle(getString(R.string.name) + ": " + name);
			pref.edit().putString(getString(R.string.preference_key_settings_kids_name), name).commit();
		}
		else if(resultCode == 77) {
			String age = data.getStringExtra("AGE");
			getButtons()[2].setTitle(getString(R.string.age) + ": " + age);
			pref.edit().putString(getString(R.string.preference_key_settings_kids_age), age).commit();
		}
	}

	@Override
	protected void setHelp() {
		// Long-click help for each row, in the same index order as getList; showHelp is read only
		// once, in onCreate.
		SettingButton[] buttons = getButtons();
		buttons[0].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
				R.string.help_kids_name, showHelp));
		buttons[1].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
				R.string.help_kids_picture, showHelp));
		buttons[2].setLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_age,
				showHelp));
		buttons[3].setLongClickListener(PhoneStore.createHelpLongClickListener(this,
				R.string.help_gender, showHelp));
	}

	private void loadPicture() {
		// A non-empty "pic" value is saved as the picture and shown; otherwise the saved picture
		// is shown, and if that is empty too the icon is cleared.
		pendingPicture = pref.getString("pic", "");
		if(!pendingPicture.equals("")) {
			pref.edit().putString("preference_key_settings_kids_picture", pendingPicture).commit();
			savedPicture = pendingPicture;
			imageFetcher.loadImage(pendingPicture, getButtons()[1].getIconButton());
			// Clearing the handoff key stops the same picture from being applied again on a later
			// resume.
			pref.edit().putString("pic", "").commit();
		}
		else if(!savedPicture.equals(""))
			imageFetcher.loadImage(savedPicture, getButtons()[1].getIconButton());
		else
			getButtons()[1].getIconButton().setImageDrawable(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the first one after onCreate, so a picture left under
		// "pic" by the chooser is shown on return.
		loadPicture();
		// Read again so the titles show values committed while the page was hidden, e.g. by
		// onActivityResult or the gender row.
		kidsName = pref.getString(getString(R.string.preference_key_settings_kids_name), "");
		kidsAge = pref.getString(getString(R.string.preference_key_settings_kids_age), "0");
		kidsFemale = pref.getBoolean(getString(R.string.preference_key_settings_kids_gender), false);

		getButtons()[0].setTitle(getString(R.string.name) + ": " + kidsName);
		getButtons()[2].setTitle(getString(R.string.age) + ": " + kidsAge);
		if(kidsFemale)
			genderName = getString(R.string.female);
		else
			genderName = getString(R.string.male);

		getButtons()[3].setTitle(getString(R.string.gender) + ": " + genderName);
	}

	@Override
	protected void onPageUpdated() {
		super.onPageUpdated();
		SettingButton[] buttons = getButtons();
		ImageButton pictureButton = buttons[1].getIconButton();
		// Locks the picture row and gives its icon 10 px of padding on the left and right and 5 px
		// on the top and bottom.
		buttons[1].setLocked(true);
		pictureButton.setPadding(10, 5, 10, 5);
	}

}
