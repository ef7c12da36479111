/*
 * Lets the user create or edit one saved contact: its name, number, carer flag, picture and an
 * optional username field shown when the rabbit preference is on. onCreate loads the contact from
 * PhoneStore by the index passed in the intent and fills the fields, and each field is edited in
 * EnterContactData, with the text coming back through onActivityResult. The header button opens
 * the system contact picker, whose result fills the fields directly or through a number-choice
 * dialog when the picked contact has several numbers. The footer buttons save, delete, call or
 * leave, and the save, delete and leave paths reset the shared "pic" preference that loadPicture
 * reads on each create and resume. The listeners hold the activity through weak references and do
 * nothing once it has been collected.
 */
package me.fenvoza.simplephone.library;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.gui.ImageFetc;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.PhoneStore;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;

/**
 * This activity is responsible for adding contacts to the custom contacts.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DefineContactActivity extends SimplePhoneActivity {

  /**
   * Static, so it is shared by every instance of this activity and is reassigned in each onCreate.
   */
  private static ImageView userIconView;

  /**
   * Path of the picture chosen in this session; set from the "pic" preference or the contact, and
   * sent to saveContact, falling back to savedPicPath when empty.
   */
  private static String picPath = "";
  /**
   * The picture path the contact had when the screen opened, used on save when no new picture was
   * chosen.
   */
  private static String savedPicPath = "";

  public static final String contactImagesDir = Environment.getExternalStorageDirectory() + "/contact_images";

  private SharedPreferences prefs;
  private SharedPreferences.Editor prefsEditor;

  // Layout Elements
  private FooterController footerBar;
  /**
   * The name, number and username fields are display-only here; clicking one opens
   * EnterContactData and the new text comes back through onActivityResult.
   */
  private TextView nameView, numberView, rabbitNameView;
  private Contact contact;
  private Button saveButton;
  private Button deleteButton;
  private Button callButton;
  private Button carerButton;
  private ImageButton carerCheck;
  private Button selectIconButton;

  // other variables
  private boolean originalCarer;
  private boolean isCarer;
  private int contactIndex;
  private ImageFetc imageFetcher;
  private HeaderView header;

  private boolean useRabbit = false;

  private InputStream photoStream = null;

  /**
   * Phone-contacts row id; 0 means none, which stops loadPicture from querying a contact photo.
   */
  private long contactId = 0;

  /**
   * Count from PhoneStore taken once in onCreate; the carer toggle refuses to turn on when it
   * equals 4.
   */
  private int carerCount = 0;
  private boolean showHelp = true;

  private boolean fromMenu = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.define_contact_layout);

    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    prefsEditor = prefs.edit();
    showHelp = prefs.getBoolean("show_help", true);
    // get values passed from previous activity
    contactIndex = getIntent().getIntExtra("carerListActivity_index", 0);
    // The extra key uses a lowercase "activity", unlike the index key above; callers must send
    // exactly this spelling or the default false is used.
    fromMenu = getIntent().getBooleanExtra("carerListactivity_menu", false);

    // Images are loaded at size 210 with no fade, so a picture replaced on resume appears at once.
    imageFetcher = new ImageFetc(getApplicationContext(), 210);
    imageFetcher.setImageFadeIn(false);

    header = new HeaderView(findViewById(R.id.header_root));
    header.setBackground(getResources().getColor(R.color.sc_dark_blue));
    header.setTitleIcon(R.drawable.header_icon_settings);
    header.setTitle(getString(R.string.contacts).toUpperCase(Locale.getDefault()));
    header.setButtonMode(1);
    header.getButtons()[0].setImageDrawable(getResources().getDrawable(R.drawable.person_add));
    header.getButtons()[0].setBackgroundResource(R.drawable.btn_blue);
    header.getButtons()[0].setOnClickListener(pickContactListener);
    header.getButtons()[0].setPadding(10, 10, 10, 10);
    // Long-pressing a button shows its help text; showHelp is read once here, so a changed
    // preference takes effect only when the screen is reopened.
    header.getButtons()[0].setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_keyboard_phonebook, showHelp));

    footerBar = new FooterController(this);
    footerBar.getButton(0).setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_call_contact, showHelp));
    footerBar.getButton(1).setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_save_contact, showHelp));
    footerBar.getButton(2).setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_delete_contact, showHelp));
    callButton = footerBar.getButton(0);
    callButton.setText(R.string.call);
    saveButton = footerBar.getButton(1);
    saveButton.setText(R.string.save);
    deleteButton = footerBar.getButton(2);
    deleteButton.setText(R.string.delete);
    // All three footer buttons share FooterButtonListener, which branches on the clicked view id.
    footerBar.updateHelpLongClick(false);

    //click listeners for buttons
    FooterButtonListener footerButtonListener = new FooterButtonListener(this);
    saveButton.setOnClickListener(footerButtonListener);
    deleteButton.setOnClickListener(footerButtonListener);
    callButton.setOnClickListener(footerButtonListener);
    footerBar.getHelpButton().setOnClickListener(footerButtonListener);
    
    selectIconButton = (Button) findViewById(R.id.selectIcon);

    nameView = (TextView) findViewById(R.id.wc_et_name);

    numberView = (TextView) findViewById(R.id.wc_et_number);

    carerButton = (Button) findViewById(R.id.btn_isCarer);
    carerCheck = (ImageButton) findViewById(R.id.check_isCarer);

    rabbitNameView = (TextView) findViewById(R.id.editTextRabbitName);

    // When the rabbit preference is on, the username field replaces the carer button; the carer
    // tick box stays visible either way.
    useRabbit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(
        getString(R.string.preference_key_use_rabbit), false);

    if (useRabbit) {
      carerButton.setVisibility(View.GONE);
      rabbitNameView.setVisibility(View.VISIBLE);
    }

    View.OnClickListener onClickListener = new FieldClickListener(this);
    carerButton.setOnClickListener(onClickListener);
    nameView.setOnClickListener(onClickListener);
    numberView.setOnClickListener(onClickListener);

    selectIconButton.setOnClickListener(onClickListener);
    userIconView = (ImageView) findViewById(R.id.userIcon);

    carerCheck.setOnClickListener(onClickListener);
    rabbitNameView.setOnClickListener(onClickListener);

    // address the contact to display
    contact = PhoneStore.getContactById(getApplicationContext(), contactIndex);

    // No stored contact at this index means a new contact is being defined, so an empty one is
    // edited and footer button 2 (delete) is changed through disableButton.
    if (contact == null) {
      contact = new Contact("", "");
      footerBar.disableButton(2, false);
    }
    // The call button (footer button 0) is changed through disableButton unless the screen was
    // opened from the menu.
    if (fromMenu == false) {
      footerBar.disableButton(0, true);
    }

    Log.v("contact opened", contact.toString());

    carerCount = PhoneStore.countContacts(getApplicationContext(), true, false);
    originalCarer = contact.isCarer();
    // set tick box depending on whether it's a carer or not
    updateCarerCheck(originalCarer);
    isCarer = originalCarer;

    savedPicPath = contact.getPicPath();
    contactId = contact.getContactID();

    // loadPicture runs before refreshFields, so a picture path stored on the contact is drawn last
    // and replaces the "pic" preference picture or the contact photo.
    loadPicture();
    refreshFields();
  }

  /**
   * Draws the tick box green with a tick for true and red with a cross for false, and returns the
   * value it was given. Only the parameter is assigned, so the isCarer field is left as it was.
   */
  private boolean updateCarerCheck(boolean isCarer) {
    if (isCarer) {
      carerCheck.setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btngreen));
      carerCheck.setImageResource(R.drawable.check_yes);
      return isCarer = true;
    } else {
      carerCheck.setBackgroundResource(R.drawable.btn_red);
      carerCheck.setImageResource(R.drawable.check_no);
      return isCarer = false;
    }
  }

  /**
   * The "pic" preference takes priority; with it empty, the photo of the linked phone contact is
   * decoded instead, and with neither the current image is left alone. It runs on every resume, so
   * a picture chosen in another screen appears on return.
   */
  private void loadPicture() {
    picPath = prefs.getString("pic", "");
    if (!picPath.equals("")) {
      showPicture(userIconView, picPath);
    } else if (contactId != 0) {
      photoStream = PhoneStore.getContactPhotoStream(contactId, getApplicationContext());
      Bitmap selectedPhoto = BitmapFactory.decodeStream(photoStream);
      userIconView.setImageBitmap(selectedPhoto);
    }
  }

  private void showPicture(ImageView iview, String picturePath) {
    imageFetcher.loadImage(picturePath, iview);
  }

  /**
   * Sends the field's label and current text to EnterContactData under request code 1991; the
   * result code then says which field the returned text belongs to.
   */
  private void editField(TextView textView, int typeOfText) {
    Intent editText = new Intent(getApplicationContext(), EnterContactData.class);
    editText.putExtra("com.simplephone.outofarea.typeoftext", getString(typeOfText));
    editText.putExtra("com.simplephone.outofarea.text", textView.getText().toString());
    startActivityForResult(editText, 1991);
  }

  /**
   * Replaces the edited contact with a new one holding the upper-cased name, for example "Ann Lee"
   * becomes "ANN LEE", plus the number and the current carer choice. Without a photo stream the
   * default phonebook image is shown.
   */
  private void setPickedContact(String name, String number, InputStream photoStream) {
    name = name.toUpperCase(Locale.getDefault());
    contact = new Contact(name, number);
    contact.setCarer(isCarer);
    nameView.setText(name);
    numberView.setText(number);
    if (photoStream != null) {
      Bitmap selectedPhoto = BitmapFactory.decodeStream(photoStream);
      userIconView.setImageBitmap(selectedPhoto);
    } else {
      userIconView.setImageResource(R.drawable.phonebook);
    }
    updateCarerCheck(isCarer);
  }

  /**
   * This sets the contact's values to the ones specified the fields and saves it to PhoneStore.
   */
  private void saveContact(String contactName, String contactNumber, String contactPicPath, String rabbitID) {
    // Every field value overwrites the contact, including contactId, which may have come from the
    // contact picker.
    contact.setName(contactName);
    contact.setNumber(contactNumber);
    contact.setPicPath(contactPicPath);
    contact.setContactID(contactId);
    // Overwritten by the next setCarer call, so the saved carer flag is always the edited isCarer
    // value.
    contact.setCarer(originalCarer);
    contact.setRabbitID(rabbitID);
    Log.i("picpath", picPath + " " + contact.getPicPath());
    contact.setCarer(isCarer);
    // Both name and number must be non-empty; otherwise a warning toast is shown, nothing is
    // stored and the screen stays open for more editing.
    if (contact.getName().length() > 0 && contact.getNumber().length() > 0) {
      PhoneStore.saveContact(getApplicationContext(), contact);
      if (contact.isCarer()) {
        createCustomToast(R.string.carer_added, Toast.LENGTH_LONG);
      } else {
        createCustomToast(R.string.contact_added, Toast.LENGTH_LONG);
      }
      // Clears the chosen picture so the next opening of this screen does not show it for a
      // different contact.
      prefsEditor.putString("pic", "").commit();
      prefsEditor.putInt("picOrient", -1).commit();
      finish();
    } else {
      createCustomToast(R.string.contact_warning, Toast.LENGTH_LONG);
    }
  }

  /**
   * Removes the contact from the saved contacts.
   */
  private void deleteContact() {
    // The success toast and finish happen only when PhoneStore reports a deletion; a failed delete
    // leaves this method without feedback.
    boolean deleted = PhoneStore.deleteContact(getApplicationContext(), contact);
    if (deleted) {
      if (contact.isCarer()) {
        createCustomToast(R.string.carer_deleted, Toast.LENGTH_LONG);
      } else {
        createCustomToast(R.string.contact_deleted, Toast.LENGTH_LONG);
      }
      finish();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    String contactName = "";
    String contactNumber = "";

    switch (requestCode) {
    case 1991:
      // EnterContactData answers with result code 6 for the name, 7 for the number and 8 for the
      // username, each text under its own extra key; any other code changes nothing.
      if (resultCode == 6) {
        Log.i("result", "NAME");
        nameView.setText(data.getStringExtra("NAME"));
      } else if (resultCode == 7) {
        Log.i("result", "NUMBER");
        numberView.setText(data.getStringExtra("NUMBER"));
      } else if (resultCode == 8) {
        Log.i("result", "USERNAME");
        rabbitNameView.setText(data.getStringExtra("USERNAME"));
      }

      break;
    // The contact picker returns a contact URI; its id and display name are read, then every phone
    // number of that id.
    case 45000:
      if (resultCode == RESULT_OK) {
        // Get all phone numbers associated with contact.
        ArrayList<String> contactNumbers = new ArrayList<String>();

        Uri contactData = data.getData();
        Cursor cursor = getContentResolver().query(contactData, new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
        if (cursor != null) {
          if (cursor.moveToFirst()) {
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            // Stored in the field, so a later save links the contact to this phone-contact id.
            contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            photoStream = PhoneStore.getContactPhotoStream(contactId, getApplicationContext());

            // Only the picked contact's own numbers, even when another contact has the same name.
            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { String.valueOf(contactId) }, null);

            while (phones.moveToNext()) {
              contactNumbers.add(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
            }

            phones.close();
          }
          cursor.close();
        }

        // With two or more numbers the user chooses one in a dialog; with one it is used directly;
        // with none the contact is taken with an empty number, which saveContact will refuse until
        // a number is entered.
        if (contactNumbers.size() > 1) {
          showNumberPicker(contactName, contactNumbers);
        } else if (contactName != null) {
          contactNumber = "";
          if (contactNumbers.size() > 0)
            contactNumber = contactNumbers.get(0);
          // Both branches pass the same value, since photoStream is either a stream or null.
          if (photoStream != null) {
            setPickedContact(contactName, contactNumber, photoStream);
          } else {
            setPickedContact(contactName, contactNumber, null);
          }
        }
      }
      
    }
  }

  /**
   * Sets all the fields to the contact's original values, these could have changed whilst editing
   */
  private void refreshFields() {
    // Fills the fields from the contact loaded in onCreate. An empty username or picture path
    // leaves the field or image as it is, so the username field keeps its default text.
    if (contact != null) {
      nameView.setText(contact.getName());
      numberView.setText(contact.getNumber());
      if (!contact.getRabbitID().equals("")) {
        rabbitNameView.setText(contact.getRabbitID());
      }
      if (!contact.getPicPath().equals("")) {
        picPath = contact.getPicPath();
        showPicture(userIconView, picPath);
      }
    }
  }

  /**
   * Shows a cancelable dialog listing the numbers; tapping a row picks that number and closes the
   * dialog, while cancelling leaves the fields untouched.
   */
  private void showNumberPicker(String contactName, ArrayList<String> numbers) {
    Dialog numberPickerDialog = new Dialog(this);
    numberPickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    numberPickerDialog.setContentView(R.layout.number_list);
    TextView dialogTitle = (TextView) numberPickerDialog.findViewById(R.id.dialogTitle);
    dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f);
    numberPickerDialog.setCancelable(true);
    ListView l = (ListView) numberPickerDialog.findViewById(R.id.list);
    l.setAdapter(new NumberListAdapter(getApplicationContext(), R.layout.custom_list, numbers));
    l.setOnItemClickListener(new NumberItemClickListener(this, numberPickerDialog, contactName, numbers));
    numberPickerDialog.show();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Text sizes are adjusted on every resume, and the picture is reloaded because the "pic"
    // preference may have been set while another screen was in front.
    adjustTextSizes(findViewById(R.id.define_contact_root));
    loadPicture();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      // the menu key is consumed without any action
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Request code 45000 routes the picker result to the contact-picker branch of onActivityResult.
   */
  View.OnClickListener pickContactListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
      startActivityForResult(pickContactIntent, 45000);
    }
  };

  /**
   * Shows each number in white at 30 dip. The row layout must have a TextView as its root, since
   * every row is cast to TextView.
   */
  private static class NumberListAdapter extends ArrayAdapter<String> {

    private List<String> items;
    private int layoutResourceId;
    private Context context;

    public NumberListAdapter(Context context, int i, List<String> items) {
      super(context, i, items);
      this.context = context;
      this.layoutResourceId = i;
      this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View row = convertView;

      // A recycled row is reused and only its text and style are reset; a new one is inflated only
      // when there is nothing to reuse.
      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        row = inflater.inflate(layoutResourceId, null);
      }
      TextView item = (TextView) row;
      String number = items.get(position);
      if (number != null) {
        item.setTextColor(Color.WHITE);

        item.setText(number);
        item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f);
      }

      return row;
    }
  }

  private static class NumberItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * Weak references in these listeners keep a dialog or view from holding the activity alive;
     * after collection, clicks are ignored.
     */
    private WeakReference<DefineContactActivity> activity;
    private Dialog contactDialog;
    private ArrayList<String> contactNumbers;
    private String contactName;

    public NumberItemClickListener(DefineContactActivity activity, Dialog dialog, String contactName, ArrayList<String> contactNumbers) {
      this.activity = new WeakReference<DefineContactActivity>(activity);
      contactDialog = dialog;
      this.contactNumbers = contactNumbers;
      this.contactName = contactName;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      DefineContactActivity activityReference = activity.get();
      if (activityReference == null)
        return;
      // The number at the clicked position in the list given to the adapter; the photo is not
      // carried over, so the default image is shown.
      activityReference.setPickedContact(contactName, contactNumbers.get(position), null);
      contactDialog.dismiss();
    }
  }

  private static class FieldClickListener implements View.OnClickListener {

    private WeakReference<DefineContactActivity> activity;

    public FieldClickListener(DefineContactActivity activity) {
      this.activity = new WeakReference<DefineContactActivity>(activity);
    }

    /**
     * All the editable fields in the Define Contact Activity make use of this listener when they are clicked on.
     */
    @Override
    public void onClick(View v) {
      DefineContactActivity activityReference = activity.get();
      if (activityReference == null)
        return;
      // Picture selection opens SelectIconActivity with request code 230913; the text fields open
      // the editor with their own label.
      if (v.getId() == R.id.selectIcon) {
        Intent selectIconIntent = new Intent(activityReference, SelectIconActivity.class);
        activityReference.startActivityForResult(selectIconIntent, 230913);
      } else if (v.getId() == R.id.editTextRabbitName) {
        activityReference.editField(activityReference.rabbitNameView, R.string.carer_username);
      } else if (v.getId() == R.id.wc_et_name) {
        activityReference.editField(activityReference.nameView, R.string.name);
      } else if (v.getId() == R.id.wc_et_number) {
        activityReference.editField(activityReference.numberView, R.string.phone_num);
      } else if (v.getId() == R.id.btn_isCarer) {
        // if button is clicked, change carer status
        if (activityReference.isCarer == true) {
          activityReference.isCarer = false;
        } else if (activityReference.carerCount == 4) {
          activityReference.createCustomToast(R.string.enough_carers, Toast.LENGTH_LONG);
        } else {
          activityReference.isCarer = true;
        }

        activityReference.updateCarerCheck(activityReference.isCarer);
      } else if (v.getId() == R.id.check_isCarer) {
        if (activityReference.isCarer == true) {
          activityReference.isCarer = false;
        } else if (activityReference.carerCount == 4) {
          activityReference.createCustomToast(R.string.enough_carers, Toast.LENGTH_LONG);
        } else {
          activityReference.isCarer = true;
        }

        activityReference.updateCarerCheck(activityReference.isCarer);

      }
    }

  }

  private static class FooterButtonListener implements View.OnClickListener {

    private WeakReference<DefineContactActivity> activity;

    public FooterButtonListener(DefineContactActivity activity) {
      this.activity = new WeakReference<DefineContactActivity>(activity);
    }

    @Override
    public void onClick(View v) {
      DefineContactActivity activityReference = activity.get();
      if (activityReference == null)
        return;
      // Save: the session picture is used, falling back to the contact's original one. The
      // username field's hint text counts as empty, so an untouched field saves no username.
      if (v.getId() == R.id.footer_btn_1) {
        // The fields values will overwrite the contacts values
        if (picPath.equals("")) {
          picPath = savedPicPath;
        }
        String rabbitName = activityReference.rabbitNameView.getText().toString();
        if (rabbitName.equals(activityReference.getString(R.string.rabbit_enter_carer_username))) {
          rabbitName = "";
        }
        activityReference.saveContact(activityReference.nameView.getText().toString(), activityReference.numberView.getText().toString(), picPath, rabbitName);

      } else if (v.getId() == R.id.footer_btn_2) {
        // Delete: the picture preference is cleared first, and the screen then closes whether or
        // not deleteContact removed anything.
        activityReference.prefsEditor.putString("pic", "").commit();
        activityReference.prefsEditor.putInt("picOrient", -1).commit();
        activityReference.deleteContact();
        activityReference.finish();
      } else if (v.getId() == R.id.footer_btn_0) {
        // Uri.encode with "+" allowed keeps a leading plus sign as it is and escapes other
        // reserved characters, for example "#" becomes "%23", so the dial URI carries the number
        // as typed.
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + Uri.encode(activityReference.numberView.getText().toString(), "+")));

        // The formatted number is stored in preferences before the call starts, so code reading
        // "custom_caller_outgoing_phone_num" during the call sees this number.
        String formattedNumber = PhoneNumberUtils.formatNumber(activityReference.numberView.getText().toString());
        activityReference.prefs.edit().putString("custom_caller_outgoing_phone_num", formattedNumber).commit();
        activityReference.startActivity(callIntent);
      } else if (v.getId() == R.id.footer_btn_3) {
        // Leaving without saving still clears the picture preference, so the chosen picture is
        // dropped.
        activityReference.prefsEditor.putString("pic", "").commit();
        activityReference.prefsEditor.putInt("picOrient", -1).commit();
        activityReference.finish();
      }
    }
  }
}
