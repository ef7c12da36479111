package me.fenvoza.library.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.fenvoza.library.core.WhitelistContact;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.library.EnterContactData;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;

/**
 * Edits the whitelist entry at the contactIndex extra that ManageCarersScreen sends; an index past
 * the stored entries (its add-new entry) appends a new one. Name and number are typed through
 * EnterContactData. No result is returned: ManageCarersScreen reloads the list on resume.
 */
public class DefineContactActivity extends SimplePhoneActivity {

	private ArrayList<WhitelistContact> list;
	private int contactIndex;
	private TextView nameView, numberView;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.define_contact_layout);
		// A whitelist entry has neither picture nor carer flag, so those rows of the layout are hidden.
		((View) findViewById(R.id.selectIcon).getParent()).setVisibility(View.GONE);
		((View) findViewById(R.id.btn_isCarer).getParent()).setVisibility(View.GONE);

		HeaderView header = new HeaderView(findViewById(R.id.header_root));
		header.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setTitleIcon(R.drawable.header_icon_contact);
		header.setTitleResource(R.string.contacts);

		list = ManageCarersScreen.loadWhitelist(getApplicationContext());
		contactIndex = getIntent().getIntExtra("contactIndex", list.size());

		ClickListener listener = new ClickListener(this);
		FooterController footer = new FooterController(this);
		footer.disableButton(0, true);
		footer.getButton(1).setText(R.string.save);
		footer.getButton(2).setText(R.string.delete);
		footer.getButton(1).setOnClickListener(listener);
		footer.getButton(2).setOnClickListener(listener);
		footer.updateHelpLongClick(false);

		nameView = (TextView) findViewById(R.id.wc_et_name);
		numberView = (TextView) findViewById(R.id.wc_et_number);
		nameView.setOnClickListener(listener);
		numberView.setOnClickListener(listener);

		// The add-new entry has nothing to show or delete yet.
		if (contactIndex < list.size()) {
			nameView.setText(list.get(contactIndex).getName());
			numberView.setText(list.get(contactIndex).getNumber());
		} else footer.disableButton(2, false);
	}

	@Override protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.define_contact_root));
	}

	/**
	 * EnterContactData answers request 1991 with result code 6 and NAME, or 7 and NUMBER.
	 */
	private void editField(TextView field, int typeOfText) {
		Intent editText = new Intent(getApplicationContext(), EnterContactData.class);
		editText.putExtra("com.simplephone.outofarea.typeoftext", getString(typeOfText));
		editText.putExtra("com.simplephone.outofarea.text", field.getText().toString());
		startActivityForResult(editText, 1991);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != 1991) return;
		if (resultCode == 6) nameView.setText(data.getStringExtra("NAME"));
		else if (resultCode == 7) numberView.setText(data.getStringExtra("NUMBER"));
	}

	/**
	 * Both name and number must be non-empty; an edited entry keeps its query count, a new one
	 * starts at 0.
	 */
	private void saveEntry() {
		String name = nameView.getText().toString();
		String number = numberView.getText().toString();
		if (name.length() == 0 || number.length() == 0) {
			createCustomToast(R.string.contact_warning, Toast.LENGTH_LONG);
			return;
		}
		if (contactIndex < list.size()) list.set(contactIndex, new WhitelistContact(name, number, list.get(contactIndex).getQueriesLeft(), getApplicationContext()));
		else list.add(new WhitelistContact(name, number, 0, getApplicationContext()));
		storeList();
		createCustomToast(R.string.contact_added, Toast.LENGTH_LONG);
		finish();
	}

	private void deleteEntry() {
		list.remove(contactIndex);
		storeList();
		createCustomToast(R.string.contact_deleted, Toast.LENGTH_LONG);
		finish();
	}

	/**
	 * Writes the list back from index 0, so later entries move up after a delete. Reading stops at
	 * the first gap, so the slot after the last entry is cleared.
	 */
	private void storeList() {
		String key = getPackageName() + "whitelistContact_";
		SharedPreferences.Editor e = getSharedPreferences(getPackageName() + ".Prefs.WhitelistContacts", MODE_PRIVATE).edit();
		for (int i = 0; i < list.size(); i++) e.putString(key + i, list.get(i).toString());
		e.remove(key + list.size()).commit();
	}

	private static class ClickListener implements View.OnClickListener {
		private WeakReference<DefineContactActivity> screenRef;

		public ClickListener(DefineContactActivity screen) {
			screenRef = new WeakReference<DefineContactActivity>(screen);
		}

		@Override public void onClick(View v) {
			DefineContactActivity screen = screenRef.get();
			if (screen == null) return;
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (v.getId() == R.id.wc_et_name) screen.editField(screen.nameView, R.string.name);
			else if (v.getId() == R.id.wc_et_number) screen.editField(screen.numberView, R.string.phone_num);
			else if (v.getId() == R.id.footer_btn_1) screen.saveEntry();
			else if (v.getId() == R.id.footer_btn_2) screen.deleteEntry();
		}
	}
}
