/*
 * Lists the stored contacts as photo buttons, followed by an "add new" entry. From here the user
 * can open a contact for editing, search by name, add a contact, or import every contact with a
 * phone number from the system contacts provider. A search goes through EnterContactData: its
 * result sets searchName, which the next fetchItems call uses once and then clears. The import
 * runs in an AsyncTask that walks provider rows grouped by contact id, inserts unknown contacts
 * into PhoneStore and refreshes the list. A receiver, registered only while the activity is
 * resumed, refreshes the list when a carer's state is changed by text message.
 */
package me.fenvoza.simplephone.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.SimpleListable;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.ContactPageActivity;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.PhoneStore;

/**
 * Activity which allows the user to select a contact.
 */
public class ContactSelectionActivity extends ContactPageActivity {
  /**
   * Created in onCreate and registered in onResume. It holds the activity only weakly, so it
   * cannot keep a destroyed activity alive.
   */
  private ContactsChangedReceiver contactsReceiver;
  /**
   * Pairs each register with exactly one unregister across onResume and onPause. Unregistering a
   * receiver that is not registered throws.
   */
  private boolean receiverRegistered;

  private SharedPreferences prefs;
  /**
   * Read once in onCreate and passed to every help long-click listener built here.
   */
  private boolean showHelp = true;
  /**
   * Forwarded to DefineContactActivity when a listed contact is clicked.
   */
  private boolean fromCarerMenu = false;

  private FooterController footer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    fromCarerMenu = getIntent().getBooleanExtra("carerListactivity_menu", false);

    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    showHelp = prefs.getBoolean("show_help", true);

    HeaderView header = getHeader();
    header.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
    header.setTitleIcon(R.drawable.header_icon_settings);
    // Both header buttons are configured below for this mode. fetchItems switches to mode 0 when
    // fewer than nine contacts are listed.
    header.setButtonMode(2);
    header.getButtons()[0].setImageDrawable(getResources().getDrawable(R.drawable.search));
    header.getButtons()[1].setImageDrawable(getResources().getDrawable(R.drawable.person_add));
    header.getButtons()[0].setBackgroundResource(R.drawable.btn_blue);
    header.getButtons()[1].setBackgroundResource(R.drawable.btn_red);
    header.getButtons()[0].setOnClickListener(searchListener);
    header.getButtons()[1].setOnClickListener(addContactListener);

    header.getButtons()[0].setPadding(10, 10, 10, 10);
    header.getButtons()[1].setPadding(10, 10, 10, 10);

    footer = getFooter();
    // Every footer button starts disabled. Only buttons 0 and 2 are re-enabled below.
    for (int i = 0; i < footer.getButtons().length; i++) {
      footer.disableButton(i, true);
    }
    footer.updateHelpLongClick(false);
    setNextEnabled(true);

    header.setTitle(getString(R.string.contacts).toUpperCase(Locale.getDefault()));
    footer.enableButton(0, true);
    footer.getButton(0).setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_next_contact, showHelp));
    footer.enableButton(2, true);
    footer.getButton(2).setText(R.string.import_all);
    footer.getButton(2).setOnClickListener(importAllListener);
    footer.getButton(2).setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_import_all, showHelp));

    setShowPhotos(true);

    contactsReceiver = new ContactsChangedReceiver(this);
  }

  View.OnClickListener addContactListener = new View.OnClickListener() {
    public void onClick(View v) {
      Intent i = new Intent(getApplicationContext(), DefineContactActivity.class);
      // -1 goes in the extra where a click on a listed contact passes that contact's id.
      i.putExtra("carerListActivity_index", -1);
      startActivity(i);
    }
  };

  View.OnClickListener searchListener = new View.OnClickListener() {
    public void onClick(View v) {
      Intent i = new Intent(getApplicationContext(), EnterContactData.class);
      i.putExtra("com.simplephone.outofarea.typeoftext", getString(R.string.name));
      i.putExtra("com.simplephone.outofarea.text", "");
      i.putExtra("com.simplephone.outofarea.confirmtext", getString(R.string.search));
      // The request code 1991 is matched in onActivityResult, where the name arrives in the NAME
      // extra.
      startActivityForResult(i, 1991);
    }
  };

  /**
   * Imports every contact with a phone number that is not stored yet.
   */
  private void importPhoneContacts() {
    String[] projection = new String[] {
      ContactsContract.Data.CONTACT_ID,
      ContactsContract.Data.LOOKUP_KEY,
      ContactsContract.Data.DISPLAY_NAME,
      ContactsContract.Data.MIMETYPE,
      ContactsContract.CommonDataKinds.Phone.NUMBER
    };
    // Only phone-type rows are queried, so a contact yields one row per phone number.
    String[] profileFilters = new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE };
    String filter = mimetypeSelection(profileFilters.length);
    // Sorting by contact id keeps each contact's rows adjacent, which the grouping loop below
    // depends on.
    String sort = ContactsContract.Data.CONTACT_ID + " ASC";

    Cursor data = getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, filter, profileFilters, sort);
    // On an empty result the cursor is already after the last row, so the loop is skipped.
    // targetProfileId then stays -1 and nothing is inserted.
    data.moveToFirst();

    // Tracking variables
    String currentProfileName = "";
    String currentProfileNumber = "";
    String currentProfileUriPath = "";
    long currentId = -1;
    long targetProfileId = -1;

    while (!data.isAfterLast()) {
      long dataId = data.getLong(data.getColumnIndex(projection[0]));

      // A new contact begins: store the previous one if it is not known yet
      if (dataId != currentId && currentId != -1) {
        // A contact whose provider id is already stored is skipped, so running the import again
        // adds no duplicates.
        if (!PhoneStore.hasContactWithId(this, targetProfileId)) {
          Contact tempContact = new Contact(-1, targetProfileId, currentProfileName.toUpperCase(Locale.getDefault()), currentProfileNumber, false, false, currentProfileUriPath, "");
          PhoneStore.insertContact(this, tempContact);
        }
        currentProfileName = "";
        currentProfileNumber = "";
        currentProfileUriPath = "";
        targetProfileId = -1;
      }

      // Build ID if it's the first time here
      if (targetProfileId == -1) {
        // Runs once per contact. The photo path is the contact's lookup URI with display_photo
        // appended.
        currentProfileUriPath = Uri.withAppendedPath(ContactsContract.Contacts.getLookupUri(dataId, data.getString(data.getColumnIndex(projection[1]))), "display_photo").getPath();
        targetProfileId = dataId;
      }

      // Get the name if empty
      if (currentProfileName.compareTo("") == 0) {
        currentProfileName = data.getString(data.getColumnIndex(projection[2]));
      }

      // Keep the first phone number of the contact
      if (!data.isNull(data.getColumnIndex(projection[4]))) {
        String tempValue = data.getString(data.getColumnIndex(projection[4]));

        String mimetype = data.getString(data.getColumnIndex(projection[3]));
        // Only the first phone-type number is kept. Later numbers of the same contact are ignored.
        if (mimetype.equals("vnd.android.cursor.item/phone_v2") && currentProfileNumber.compareTo("") == 0) {
          currentProfileNumber = tempValue;
        }
      }
      data.moveToNext();
      // The id is recorded after moving on, so the next row is compared against the contact just
      // read.
      currentId = dataId;
    }
    data.close();

    // Finally, store the last contact
    if (targetProfileId != -1) {
      if(!PhoneStore.hasContactWithId(this, targetProfileId)){
        Contact tempContact = new Contact(-1, targetProfileId, currentProfileName, currentProfileNumber, false, false, currentProfileUriPath, "");
        PhoneStore.insertContact(this, tempContact);
      }
    }
  }

  /**
   * Builds a selection matching any of the given number of mimetypes.
   */
  private static String mimetypeSelection(int length) {
    // For length 2 this yields "mimetype=? OR mimetype=?". For length 1, as used here, it yields
    // "mimetype=?". For 0 it returns an empty string.
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < length; i++) {
      sb.append("mimetype");
      if (i < length - 1) {
        sb.append("=? OR ");
      } else {
        sb.append("=?");
      }
    }
    return sb.toString();
  }


  @Override
  protected void setupPage() {
    // Gives each list button the same help long-click listener.
    Button[] buttons = getButtons();
    for (int i = 0; i < buttons.length; i++) {
      buttons[i].setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.help_change_or_add_contact, showHelp));
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (!receiverRegistered) {
      receiverRegistered = true;
      this.registerReceiver(this.contactsReceiver, new IntentFilter("me.fenvoza.simplephone.library.MESSAGE_PROCESSED_CARER"));
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (receiverRegistered) {
      receiverRegistered = false;
      unregisterReceiver(contactsReceiver);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    contactsReceiver = null;
  }

  private String searchName = "";

  @Override
  protected ArrayList<SimpleListable> fetchItems() {
    ArrayList<SimpleListable> contacts = new ArrayList<SimpleListable>();
    // An empty searchName lists all contacts. Otherwise only the search matches are listed, and
    // the header mode is left unchanged.
    if (searchName.compareTo("") == 0) {
      HeaderView header = getHeader();
      contacts.addAll(PhoneStore.getContacts(this, true, true));
      // With eight or fewer contacts the header uses mode 0. From nine on it uses mode 2.
      if(contacts.size() < 9){
        header.setButtonMode(0);
      }else{
        header.setButtonMode(2);
      }
    } else {
      contacts.addAll(PhoneStore.searchContacts(this, true, true, searchName));
    }
    // The "add new" entry is appended last in both branches, so it appears even when a search
    // finds nothing.
    contacts.add(new Contact(getString(R.string.add_new), ""));
    // Cleared after one use, so the next refresh shows all contacts again.
    searchName = "";
    return contacts;
  }

  @Override
  protected void onButtonClick(View v, final int index) {
    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    if (getItems().size() > 0) {
      /* Start the contact definition activity */
      Intent intent = new Intent(getApplicationContext(), DefineContactActivity.class);
      // The clicked item's id is passed on, together with whether the list was opened from the
      // carer menu.
      intent.putExtra("carerListActivity_index", ((Contact) getItems().get(index)).getID());
      intent.putExtra("carerListactivity_menu", fromCarerMenu);
      startActivity(intent);
    }
  }

  /**
   * Static, with a weak reference to the activity. If the activity has been collected, a broadcast
   * is ignored.
   */
  public static class ContactsChangedReceiver extends BroadcastReceiver {
    private WeakReference<ContactSelectionActivity> activityRef;

    public ContactsChangedReceiver(ContactSelectionActivity activity) {
      activityRef = new WeakReference<ContactSelectionActivity>(activity);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      ContactSelectionActivity activity = activityRef.get();
      if (activity != null) {
        activity.refresh();
      }
    }
  }

  View.OnClickListener importAllListener = new View.OnClickListener() {
    public void onClick(View v) {
      // The task runs in the background, so the toast appears at once, before the import finishes.
      importAllContacts();
      createCustomToast(R.string.please_wait, Toast.LENGTH_LONG);
    }
  };

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Returning true swallows the menu key.
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * The import runs in doInBackground, off the UI thread. onPostExecute runs on the UI thread to
   * refresh the list and show a toast. The returned item count is not displayed.
   */
  private class ImportContactsTask extends AsyncTask<Integer, ArrayList<String>, Integer> {
    private WeakReference<ContactSelectionActivity> activityRef;

    public ImportContactsTask(ContactSelectionActivity activity) {
      activityRef = new WeakReference<ContactSelectionActivity>(activity);
    }

    @Override
    protected Integer doInBackground(Integer... params) {
      importPhoneContacts();
      ContactSelectionActivity activity = activityRef.get();
      if (activity != null) {
        return activity.getItems().size();
      }
      return null;
    }

    @Override
    protected void onPostExecute(Integer numSucceededContacts) {
      super.onPostExecute(numSucceededContacts);
      refresh();
      createCustomToast(R.string.contacts_added, Toast.LENGTH_LONG);
    }
  }

  private void importAllContacts() {
    final ImportContactsTask contactsTask = new ImportContactsTask(this);
    contactsTask.execute();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a result code of 6 from the search request sets the search name. The list then reflects
    // it on its next fetch.
    if (requestCode == 1991 && resultCode == 6) {
      searchName = data.getStringExtra("NAME");
    }
  }
}
