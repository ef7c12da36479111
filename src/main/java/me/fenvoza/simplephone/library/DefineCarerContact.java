package me.fenvoza.simplephone.library;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.PhoneStore;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;
import me.fenvoza.simplephone.ui.SmsKeyboard;
import me.fenvoza.simplephone.ui.SmsKeyboard.ImageKey;
import me.fenvoza.simplephone.ui.SmsKeyboard.Key;
import me.fenvoza.simplephone.ui.SmsKeyboard.KeyboardDoneListener;
import me.fenvoza.simplephone.ui.SmsKeyboard.KeyboardMode;

public class DefineCarerContact extends SimplePhoneActivity
{

	/**
	 * Copied onto every Contact this screen builds, and chooses the carer or contact titles and
	 * help texts.
	 */
	private boolean carer;
	private SharedPreferences prefs;
	private SmsKeyboard keyboard;
	private FooterController footer;
	private HeaderView header;
	private TextView titleView;
	private EditText inputField;
	private Contact contact;
	private int contactIndex;

	private boolean showHelp = true;

	/**
	 * Compared in onActivityResult to recognise the contact picker's result; any other request
	 * code is ignored there.
	 */
	static final int PICK_CONTACT_REQUEST = 45000; // KEEP THIS LOWER THAN 65535!!!
	/**
	 * Only 0 and 1 are handled; any other value makes toggling and saving skip the input field
	 * entirely.
	 */
	private int inputMode = 0; // 0 = name mode, 1 = number mode

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_single_line_input);

		footer = new FooterController(this);
		header = new HeaderView(findViewById(R.id.header_root));
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		showHelp = prefs.getBoolean("show_help", true);

		//Getting the intent passed by carerListActivity when clicking on the list item
		Intent intent = getIntent();
		// Defaults to 0 when the starting intent carries no index.
		contactIndex = intent.getIntExtra("carerListActivity_index", 0);
		// Set by the carer sub menu; the contact sub menu passes false or nothing.
		carer = intent.getBooleanExtra("me.fenvoza.simplephone.library.ACTION_SELECT_CARERS", false);
		contact = PhoneStore.getContactById(this, contactIndex);

		// With no stored contact for the index, editing starts from a blank one, and delete is
		// disabled because nothing exists yet to remove.
		if (contact == null)
		{
			contact = new Contact("", "");
			contact.setCarer(carer);

			footer.disableButton(2, false); // disable delete button
		}
		else footer.getButton(2).setText(R.string.delete);



		//set title/header props
		header.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setTitleIcon(R.drawable.header_icon_settings);

		//set up footer buttons
		FooterClickListener listener = new FooterClickListener(this);
		footer.getButton(0).setText(R.string.number);
		footer.getButton(1).setText(R.string.save);
		footer.updateHelpLongClick(false);

		//hook up footer buttons
		for (int f = 0; f < footer.getButtons().length; f++)
			footer.getButton(f).setOnClickListener(listener);

		titleView = (TextView) findViewById(R.id.single_line_text_title);
		titleView.setSelected(true);
		inputField = (EditText) findViewById(R.id.single_line_text_area);

		// create and attach keyboard
		keyboard = new SmsKeyboard(this, R.id.single_line_text_area);
		keyboard.attachToActivity();
		keyboard.setDeleteEnabled(false);
		// The keyboard's done key opens the system contact picker instead of finishing input.
		keyboard.setDoneListener(new PickContactListener(this));

		// add listeners (for help messages)
		final Key[][] keys = keyboard.getKeys();
		// The casts assume the bottom row of the keyboard holds the switch key at 1 and image keys
		// for space at 2 and phonebook at 3.
		keys[2][1].button.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_sms_keyboard_switch, showHelp));
		((ImageKey) keys[2][2]).image.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_sms_keyboard_space, showHelp));
		((ImageKey) keys[2][3]).image.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_keyboard_phonebook, showHelp));
		((ImageKey) keys[2][3]).image.setBackgroundDrawable(getResources().getDrawable(SetTheme.getAttributeID(getTheme(), R.attr.btnyellow)));

		// Set title and click listeners depending on whether the activity starts from carer sub menu or contact sub menu
		if (carer)
		{
			header.setTitleResource(R.string.carers);
			titleView.setText(R.string.carer_name);

			footer.getButton(0).setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_number_name_carer, showHelp));
			footer.getButton(1).setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_save_carer, showHelp));
			footer.getButton(2).setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_delete_carer, showHelp));
		}
		else
		{
			header.setTitleResource(R.string.contacts);
			titleView.setText(R.string.contact_name);

			footer.getButton(0).setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_number_name_contact, showHelp));
			footer.getButton(1).setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_save_contact, showHelp));
			footer.getButton(2).setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_delete_contact, showHelp));
		}

		//set the contact values
		inputField.setText(contact.getName());
		//move cursor at last character
		if (inputField.length() > 1) inputField.setSelection(inputField.length());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The keyboard writes its state into the bundle before super persists it.
		outState = keyboard.saveState(outState);
		// The input mode and the field not shown live only here, so they are kept as well.
		outState.putInt("DefineCarerContact.inputMode", inputMode);
		outState.putString("DefineCarerContact.name", contact.getName());
		outState.putString("DefineCarerContact.number", contact.getNumber());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Number mode is switched to first; the field then gets its saved text back from super.
		if (savedInstanceState.getInt("DefineCarerContact.inputMode", 0) == 1) toggleInputMode();
		contact.setName(savedInstanceState.getString("DefineCarerContact.name", contact.getName()));
		contact.setNumber(savedInstanceState.getString("DefineCarerContact.number", contact.getNumber()));
		// Keyboard mode is restored before super restores the view state.
		keyboard.restoreState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, including the return from the contact picker, so sizes and the
		// phonebook icon are applied again.
		adjustTextSizes(findViewById(R.id.layout_single_line_root) );
		Key[][] keys = keyboard.getKeys();
		((ImageKey) keys[2][3]).image.setImageDrawable(getResources().getDrawable(R.drawable.phonebook));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Handle the result from the contact picker
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// result from the contact picker
		if (requestCode == PICK_CONTACT_REQUEST)
		{
			String name = "";
			ArrayList<String> nums = new ArrayList<String>();

			// if we have a valid result
			if (resultCode == RESULT_OK)
			{

				Uri uri = data.getData();
				Cursor cursor = getContentResolver().query(uri, new String[]
				{ Contacts._ID, Contacts.DISPLAY_NAME, }, null, null, null);
				// Only the first row of the picked contact is read; a null or empty cursor leaves
				// the name empty and the numbers list empty.
				if (cursor != null && cursor.moveToFirst())
				{
					// Fetch the name
					name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));

					// Make a query to get phone numbers
					Log.i("name", name);
					// Numbers are matched by the picked contact's id, so another contact sharing
					// that name adds none of its numbers.
					Cursor c = getContentResolver().query(Phone.CONTENT_URI, new String[]
					{ Phone.NUMBER, }, Phone.CONTACT_ID + " = ?", new String[]
					{ cursor.getString(cursor.getColumnIndex(Contacts._ID)) }, null);

					// Fetch numbers
					while (c.moveToNext())
					{
						nums.add(c.getString(c.getColumnIndex(Phone.NUMBER)));
					}

					// Close cursor
					c.close();
				}
				// Close cursor
				cursor.close();

				// If we have more than one number, create a dialog for the user to select the one they want
				if (nums.size() > 1)
				{
					showNumberChoices(name, nums);
				}
				else if (name != null && nums.size() > 0)
				{
					setContactFromPick(name, nums.get(0));
				}
			}

		}
	}

	/**
	 * Replace the contact with the picked name and number and show the current field in the input
	 */
	private void setContactFromPick(String name, String number)
	{
		// The name is upper-cased in the device locale, e.g. "Anna" becomes "ANNA". The picked
		// name and number replace the whole contact, including anything typed into the field not
		// currently shown.
		String contactName = name.toUpperCase(Locale.getDefault());
		contact = new Contact(contactName, number);
		contact.setCarer(carer);

		// Update input field with new name/number
		if (inputMode == 0) inputField.setText(contactName);
		else if (inputMode == 1) inputField.setText(number);

		// The cursor is moved to the end only when the text is longer than one character.
		if (inputField.length() > 1) inputField.setSelection(inputField.length());
	}

	private void showNumberChoices(String name, ArrayList<String> nums)
	{
		// custom dialog
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.number_list);

		TextView header = (TextView) dialog.findViewById(R.id.dialogTitle);
		header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);

		dialog.setCancelable(true);
		ListView list = (ListView) dialog.findViewById(R.id.list);

		// set adapter
		NumberAdapter adapter = new NumberAdapter(getApplicationContext(), R.layout.custom_list, nums);
		list.setAdapter(adapter);

		// The listener gets the same list the adapter displays, so a clicked position maps
		// straight to its number.
		list.setOnItemClickListener(new ItemClickListener(this, dialog, name, nums));

		dialog.show();
	}

	/**
	 * Toggle the relevant input mode between contact name and number
	 */
	private void toggleInputMode()
	{
		// The current field is written into the contact before the other field is shown, so
		// switching never loses an edit.
		if (inputMode == 0)
		{
			/* SWITCH TO NUMBER MODE */
			inputMode = 1;
			footer.getButton(0).setText(R.string.name);

			// Store the name and show the number
			contact.setName(inputField.getText().toString());
			inputField.setText(contact.getNumber());
			// move cursor to end of text
			if (inputField.length() > 1) inputField.setSelection(inputField.length());

			// switch keyboard to num mode
			keyboard.disableMode(KeyboardMode.LETTERS);
			keyboard.setMode(KeyboardMode.NUM_SYMBOLS);

			if (carer) titleView.setText(R.string.carer_num);
			else titleView.setText(R.string.contact_num);
		}
		else if (inputMode == 1)
		{
			/* SWITCH TO NAME MODE */
			inputMode = 0;
			footer.getButton(0).setText(R.string.number);

			// Store the number and show the name
			contact.setNumber(inputField.getText().toString());
			inputField.setText(contact.getName());
			// move cursor to end of text
			if (inputField.length() > 1) inputField.setSelection(inputField.length());

			// switch keyboard to letters mode
			keyboard.enableMode(KeyboardMode.LETTERS);
			keyboard.setMode(KeyboardMode.LETTERS);

			if (carer) titleView.setText(R.string.carer_name);
			else titleView.setText(R.string.contact_name);
		}
	}

	/**
	 * Save button has been clicked, either add new contact to either the Carers list or Contacts list
	 */
	private void saveContact()
	{
		// Store the current input as the name or the number, depending on the input mode
		if (inputMode == 0) contact.setName(inputField.getText().toString());
		else if (inputMode == 1) contact.setNumber(inputField.getText().toString());

		// Both name and number must be non-empty to save; otherwise a warning is shown and the
		// screen stays open.
		if (contact.getName().length() > 0 && contact.getNumber().length() > 0)
		{
			PhoneStore.saveContact(this, contact);
			
			if (contact.isCarer())
				createCustomToast(R.string.carer_added, Toast.LENGTH_LONG);
			else
				createCustomToast(R.string.contact_added, Toast.LENGTH_LONG);
			
			// The activity closes only after a successful save.
			finish();
		}
		else
		{
			createCustomToast(R.string.contact_warning, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Delete button has been hit, delete that contact or carer
	 */
	private void deleteContact()
	{
		// delete the contact
		boolean success = PhoneStore.deleteContact(getApplicationContext(), contact);

		// When deletion fails, nothing is shown and the screen stays open.
		if (success)
		{
			// update toaster
			if (contact.isCarer()) createCustomToast(R.string.carer_deleted, Toast.LENGTH_LONG);
			else createCustomToast(R.string.contact_deleted, Toast.LENGTH_LONG);
			
			// leave activity
			finish();
		}
	}

	/**
	 * Footer click listener
	 */
	private static class FooterClickListener implements View.OnClickListener
	{
		/**
		 * Held weakly so the listener does not keep a finished activity alive; clicks are ignored
		 * once it has been collected.
		 */
		private WeakReference<DefineCarerContact> contactRef;

		public FooterClickListener(DefineCarerContact contact)
		{
			contactRef = new WeakReference<DefineCarerContact>(contact);
		}

		@Override
		public void onClick(View v)
		{
			DefineCarerContact ref = contactRef.get();
			if (ref == null) return;

			// add haptic feedback
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

			// if phone name/number toggle clicked
			if (v.getId() == R.id.footer_btn_0)
			{
				ref.toggleInputMode();
			}
			// if save button clicked
			else if (v.getId() == R.id.footer_btn_1)
			{
				ref.saveContact();
			}
			// if delete button clicked
			else if (v.getId() == R.id.footer_btn_2)
			{
				ref.deleteContact();
			}
		}
	}

	/**
	 * Keyboard done button listener, opens the contact picker
	 */
	private static class PickContactListener implements KeyboardDoneListener
	{
		/**
		 * Held weakly like the footer listener; a collected activity makes the done key do
		 * nothing.
		 */
		private WeakReference<DefineCarerContact> contactRef;

		public PickContactListener(DefineCarerContact contact)
		{
			contactRef = new WeakReference<DefineCarerContact>(contact);
		}

		@Override
		public void onDoneClick()
		{
			DefineCarerContact ref = contactRef.get();
			if (ref == null) return;

			Intent pickIntent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
			ref.startActivityForResult(pickIntent, PICK_CONTACT_REQUEST);
		}
	}

	/**
	 * list item click listener
	 */
	private static class ItemClickListener implements AdapterView.OnItemClickListener
	{
		private WeakReference<DefineCarerContact> contactRef;
		private Dialog dialog;
		private ArrayList<String> numbers;
		private String name;

		public ItemClickListener(DefineCarerContact contact, Dialog d, String name, ArrayList<String> nums)
		{
			contactRef = new WeakReference<DefineCarerContact>(contact);
			this.dialog = d;
			this.numbers = nums;
			this.name = name;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
		{
			DefineCarerContact ref = contactRef.get();
			if (ref == null) return;

			// The dialog is dismissed only after the chosen number has been applied.
			ref.setContactFromPick(name, numbers.get(pos));
			dialog.dismiss();
		}
	}

	/**
	 * Number Adapter
	 */
	private static class NumberAdapter extends ArrayAdapter<String>
	{
		private Context context;
		private int layoutId;
		private List<String> items;

		public NumberAdapter(Context context, int textViewResourceId, List<String> objects)
		{
			// Built with the application context, which is also the context used to inflate rows.
			super(context, textViewResourceId, objects);
			this.context = context;
			this.layoutId = textViewResourceId;
			this.items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			// A recycled row is reused and only a new row is inflated.
			if (convertView == null)
			{
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(layoutId, null);
			}

			// The row layout's root view must be a TextView.
			TextView t = (TextView) v;
			if (items.get(position) != null)
			{
				t.setTextColor(Color.WHITE);
				t.setText(items.get(position));
				t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
			}

			return v;
		}
	}

}
