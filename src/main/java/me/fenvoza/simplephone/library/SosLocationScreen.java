/*
 * Runs a countdown screen that, when it expires, sends a help or pick-me-up message with the
 * phone's location to contacts, or opens a dialer with that message prefilled. The intent extras
 * pick the mode: "SOS" shows a full-screen cancelable countdown, and "Location" shows four
 * pageable contact slots whose selection sets the recipient. A single CountDownTimer drives both
 * modes. Its ticks update the text, and in SOS mode also vibrate and beep. Its finish builds the
 * message through LocationMessage, sends it through MessageAPI, sets a numeric result for the
 * caller and closes the activity. Button and contact listeners reach back into the activity's
 * fields through weak references, and the timer does the same.
 */
package me.fenvoza.simplephone.library;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.SimpleListable;
import me.fenvoza.library.gui.ExitScreen;
import me.fenvoza.library.gui.ImageFetc;
import me.fenvoza.library.gui.LocationMessage;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.PhoneStore;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;

/**
 * Activity holding all countdown, contact-paging and sending state. applyMode must run after
 * onCreate has read mode and created the timer, and again on every configuration change, because
 * it rebuilds the whole view tree.
 */
public class SosLocationScreen extends SimplePhoneActivity
{
	/**
	 * Created once in onCreate and reused. Each start() after cancel() runs the full ten seconds
	 * again, so the ten-second duration passed in onCreate sets the real deadline, not
	 * countdownSeconds.
	 */
	private CountDownTimer countDownTimer;
	/**
	 * Seconds shown on screen. Each tick lowers it by one, never below 0. onContactClick and the
	 * Next button set it back to 10 before restarting the timer.
	 */
	private int countdownSeconds = 10;
	private TextView countdownText;
	/**
	 * Contacts shown in the four slots, from PhoneStore.getContacts(ctx, true, true). The list is
	 * reloaded in onCreate and in refreshContacts.
	 */
	private ArrayList<SimpleListable> contacts;
	/**
	 * SOS recipients, from PhoneStore.getContacts(ctx, true, false). It is filled only by
	 * setupSosLayout, and sendSms in SOS mode sends to each entry.
	 */
	private ArrayList<SimpleListable> sosContacts;
	private ImageFetc imageFetcher;
	/**
	 * sosStage 0 selects the simple SOS layout, and any other value selects the contact-slot
	 * layout. sosType comes from the intent (default 1), picks the cause text 1 to 6 during ticks
	 * and is written to the SOS log. The close button sets it to 0.
	 */
	private int	sosStage = 0, sosType = 1;
	private SharedPreferences preferences;
	/**
	 * Set by the Number button. When true, onFinish opens the dialer with the message instead of
	 * sending it.
	 */
	private boolean sendNow = false;
	private String mode;
	/**
	 * phoneNumber is the current recipient in Location mode; it defaults to the first contact and
	 * changes on a contact click or a Next press. message holds the last text built from
	 * LocationMessage.
	 */
	private String phoneNumber, message = "";
	private LocationManager locationManager;

	/**
	 * Four entries each, indexed by slot 0 to 3. They are filled in setupMainLayout by looking up
	 * resource ids by name.
	 */
	private Button[] contactButtons;
	private RelativeLayout[] contactLayouts;
	private ImageView[] contactImages;
	private TextView[] contactLabels;

	/**
	 * pagingEnabled gates whether fillContacts re-enables Next. pageOffset is the list index of
	 * the first visible contact, and it only moves in steps of four.
	 */
	private boolean pagingEnabled = false;
	private int pageOffset = 0;

	private TextView headerText;
	private LinearLayout header;
	private FooterController buttonBar;
	private HeaderView headerBar;
	private Button closeButton;

	private boolean showHelp = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		showHelp = preferences.getBoolean("show_help", true);

		// get the mode to use
		mode = getIntent().getStringExtra(ExitScreen.EXTRA_COUNTDOWN_TEXT);
		// set the sos event type
		sosType = getIntent().getIntExtra("me.fenvoza.simplephone.library.SOSEvent", 1);
		// The timer must exist before applyMode, which starts it.
		countDownTimer = new SosCountDownTimer(SosLocationScreen.this, countdownSeconds * 1000, 1000);
		contacts = loadContacts();

		Log.e("SOS","start SOS screen");

		applyMode();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Cancelled first because applyMode rebuilds the views and starts the timer again from its
		// full duration.
		countDownTimer.cancel();
		applyMode();
		// && binds tighter than ||, so this reads as (SOS at a later stage) or Location, the two
		// cases that show the contact slots.
		if (mode.equals("SOS") && sosStage == 1 || mode.equals("Location"))
		{
			refreshContacts();
			// The dialer-visibility setting decides whether the Number footer button can be
			// pressed.
			if (!preferences.getBoolean(getString(R.string.preference_key_settings_show_dialer), true))
				buttonBar.disableButton(1, false);
			else buttonBar.enableButton(1, false);
		}
		adjustTextSizes(findViewById(R.id.main_cont));
	}
	private void applyMode()
	{
		Log.d("SOS", "SET MODE");
		if (mode.equals("Location"))
		{
			setupMainLayout();
			header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
			// Only portrait replaces the header title, and landscape keeps the text from the
			// layout. The icon is set in both orientations.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				headerText.setText(getString(R.string.locate));
			headerText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.header_icon_locate, 0, 0, 0);
			setupTimerView();
		}
		else if (mode.equals("SOS"))
		{
			// Stage 0 shows only the close button and countdown text. phoneNumber is still taken
			// from the first contact, even though SOS sending uses sosContacts.
			if (sosStage == 0)
			{
				setupSosLayout();
				// With no contact stored, phoneNumber stays unset, as in setupTimerView.
				if (contacts.size() > 0) phoneNumber = ((Contact) contacts.get(0)).getNumber();
				countDownTimer.start();
			}
			else
			{
				setupMainLayout();
				header.setBackgroundColor(getResources().getColor(R.color.sc_dark_red));
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
					headerText.setText(getString(R.string.sos));
				setupTimerView();
			}
		}
	}

	/**
	 * Maps a slot to a themed button background. For example, 0 gives green, 1 yellow, 2 blue and
	 * 3 red, and any other index gives the placeholder.
	 */
	public int getButtonBackground(int index)
	{
		if (index == 0)
		{
			Log.e("index", "" + index + SetTheme.getAttributeID(getTheme(), R.attr.btngreen));
			return SetTheme.getAttributeID(getTheme(), R.attr.btngreen);
		}
		else if (index == 1) return SetTheme.getAttributeID(getTheme(), R.attr.btnyellow);
		else if (index == 2) return SetTheme.getAttributeID(getTheme(), R.attr.btnblue);
		else if (index == 3) return SetTheme.getAttributeID(getTheme(), R.attr.btnred);
		else return SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder);
	}
	/**
	 * Inflates the contact-slot layout and rebinds every view field. It must run before
	 * fillContacts, setupTimerView or initContactLayouts, which all use the views it looks up.
	 */
	private void setupMainLayout()
	{
		setContentView(R.layout.activity_layout_sos_location_screen);
		imageFetcher = new ImageFetc(getApplicationContext(), 210);
		imageFetcher.setImageFadeIn(false);

		buttonBar = new FooterController(this);
		// Footer slot 0 is hidden. Slot 1 is Number, which opens the dialer with the message, and
		// slot 2 is Next, which pages the contacts.
		buttonBar.getButton(0).setVisibility(View.INVISIBLE);
		buttonBar.getButton(1).setText(R.string.number);
		buttonBar.getButton(1).setOnClickListener(new ButtonClickListener(this, 1));
		buttonBar.getButton(1).setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_sos_locate_num_man, showHelp));
		buttonBar.getButton(2).setText(R.string.next);
		buttonBar.getButton(2).setOnClickListener(new ButtonClickListener(this, 2));
		buttonBar.getButton(2).setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_manage_contact_next, showHelp));

		buttonBar.updateHelpLongClick(false);

		// 250 for SOS and 450 for Location are the same codes the close button and
		// onActivityResult use for a canceled screen.
		if(mode.equals("SOS")) buttonBar.setResultOnFinish(true, 250);
		else if(mode.equals("Location")) buttonBar.setResultOnFinish(true, 450);

		header = (LinearLayout)findViewById(R.id.sos_header);
		headerText = (TextView)findViewById(R.id.iconText);
		countdownText = (TextView)findViewById(R.id.cntdwn);

		contactButtons = new Button[4];
		contactImages = new ImageView[4];
		contactLabels = new TextView[4];
		// Button ids are numbered from 1 while image and label ids start at 0. For example, slot 0
		// binds contact1, contact_0_iv and contact_0_tv.
		for (int i = 0; i < contactButtons.length; i+=1)
		{
			contactButtons[i]    = (Button)findViewById(getResources().getIdentifier("contact" + (i+1),       "id", getPackageName()));
			contactImages[i]     = (ImageView)findViewById(getResources().getIdentifier("contact_" + i + "_iv", "id", getPackageName()));
			contactLabels[i]   = (TextView)findViewById(getResources().getIdentifier("contact_" + i + "_tv","id", getPackageName()));
		}
		for (Button button : contactButtons)
			button.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_sos_locate_contact, showHelp));
	}
	private void setupTimerView()
	{
		// Makes the first contact the default recipient and highlights its layout ll_con1 before
		// the countdown starts.
		if (contacts.size() > 0) phoneNumber = ((Contact) contacts.get(0)).getNumber();
		if (mode.equals("SOS"))
		{
			// show the first item red with timer
			initContactLayouts();
			((RelativeLayout) findViewById(R.id.ll_con1)).setBackgroundResource(R.drawable.btn_red);
			countDownTimer.start();
		}
		else
		{
			// show the first item blue with timer
			initContactLayouts();
			((RelativeLayout) findViewById(R.id.ll_con1)).setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnblue));
			countDownTimer.start();
		}
	}

	//setup the screen layout for first stage of sos
	private void setupSosLayout()
	{
		// Inflates the stage-0 SOS layout. Here countdownText points at sos_text, so the timer's
		// ticks write into this view.
		setContentView(R.layout.activity_layout_sossimple);
		headerBar = new HeaderView(findViewById(R.id.header_root));
		headerBar.setBackground(getResources().getColor(R.color.sc_dark_red));
		headerBar.setTitleResource(R.string.sos);
		headerBar.setTitleIcon(R.drawable.header_icon_sos);

		closeButton = (Button)findViewById(R.id.btn_sos_close);
		closeButton.setBackgroundResource(R.drawable.btn_red);
		closeButton.setOnClickListener(new ButtonClickListener(this, R.id.btn_sos_close));
		closeButton.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_cancel_sos, showHelp));

		countdownText = (TextView) findViewById(R.id.sos_text);
		sosContacts = new ArrayList<>();
		sosContacts.addAll(PhoneStore.getContacts(getApplicationContext(), true, false));
	}
	private void initContactLayouts()
	{
		// Paints all four contact layouts light blue. Callers then color one of them, so only the
		// selected slot stays highlighted.
		contactLayouts = new RelativeLayout[4];
		for (int i = 0; i < contactLayouts.length; i+=1)
		{
			contactLayouts[i] = (RelativeLayout)findViewById(getResources().getIdentifier("ll_con" + (i+1), "id", getPackageName()));
			contactLayouts[i].setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.light_blue));
		}
	}
	private void sendSms(String sms)
	{
		Log.e("SOS","send SMS " + sms + ".");
		boolean useRabbit = preferences.getBoolean(getString(R.string.preference_key_use_rabbit), false);

		if (mode.equals("Location"))
		{
			if (phoneNumber != null && phoneNumber.length() > 0 && !(sms == null || sms.length() <= 0))
			{
				String number = phoneNumber;
				String rabbitId = "";
				MessageAPI.Transport transport = MessageAPI.Transport.SMS;

				if(useRabbit) {
					transport = MessageAPI.Transport.MSG;
					Contact contact = PhoneStore.findContact(getApplicationContext(), phoneNumber);

					rabbitId = preferences.getString("me.fenvoza.simplephone.library.rabbit.username", null);
					String id = contact.getRabbitID();
					// The rabbit id replaces the phone number both as the send target and inside
					// the wrapped text.
					number = id;
					sms = "@message " + sms + "|" + rabbitId + "|" + number + "|" + "0";
				}

				if(useRabbit)
				{
					MessageAPI api = new MessageAPI(null, getApplicationContext(), null, getString(R.string.rabbit_server_address), rabbitId);
					api.send(sms, number, transport);
				}
				else
				{
					MessageAPI api = new MessageAPI(getApplicationContext());
					api.send(sms, number, transport);
				}

			}
		}
		else if (mode.equals("SOS"))
		{
			Log.e("SOS","SMS is SOS");
			if (sosContacts != null && sosContacts.size() > 0 && !(sms == null || sms.length() <= 0))
			{
				for (int i = 0; i < sosContacts.size(); i+=1)
				{
					String number = ((Contact) sosContacts.get(i)).getNumber();
					String text = sms;
					MessageAPI.Transport transport = MessageAPI.Transport.SMS;
					String rabbitId = "";

					// A fresh text copy is made per recipient, so wrapping for one contact never
					// nests inside the next one's text.
					if(useRabbit)
					{
						transport = MessageAPI.Transport.MSG;
						Contact contact = PhoneStore.findContact(getApplicationContext(), number);

						rabbitId = preferences.getString("me.fenvoza.simplephone.library.rabbit.username", null);
						String id = contact.getRabbitID();
						number = id;
						text = "@message " + sms + "|" + rabbitId + "|" + number + "|" + "0";
					}

					if(useRabbit)
					{
                        // Each SOS recipient gets its own MessageAPI instance, which is
                        // unregistered right after sending.
                        MessageAPI api = new MessageAPI(null, getApplicationContext(), null, getString(R.string.rabbit_server_address), rabbitId, false);
                        api.send(text, number, transport);

                        Log.e("SOS", "kill consumer SOS");
                        api.unregister();
                        Log.e("SOS", "killed consumer SOS");
                    }
					else
					{
						Log.e("SOS", "sending SMS " + text + " " + number + " " + transport);
						// A log row is written once per SMS recipient, so three SOS contacts give
						// three rows with the same sosType.
						logSos();
						MessageAPI api = new MessageAPI(getApplicationContext());
						api.send(text, number, transport);
					}
				}
			}
		}
	}
	/**
	 * Appends a row (timestamp in ms, sosType) to SOSLog.sqlite in an app-named folder on external
	 * storage, creating the folder when it is missing.
	 */
	private void logSos()
	{
		Log.e("SOS","LOG SOS to DB");
		Calendar calendar = new GregorianCalendar();
		File sdCard = new File(Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.app_name));
		sdCard.mkdirs();

		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(sdCard.toString() + "/SOSLog.sqlite"), null);
		db.execSQL("CREATE TABLE IF NOT EXISTS sos (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, sosType INTEGER);");
		// The timestamp is the current time in milliseconds, and the id column fills itself
		// through AUTOINCREMENT.
		db.execSQL("INSERT INTO sos VALUES(NULL," + calendar.getTimeInMillis() + "," + sosType + ");");
		db.close();
	}
	/**
	 * index is the absolute position in contacts. The slot layout is index % 4 + 1, so index 5
	 * highlights ll_con2. The highlight color follows the mode, and the countdown restarts from 10
	 * for the newly chosen recipient.
	 */
	protected void onContactClick(View v, int index)
	{
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		phoneNumber = ((Contact) contacts.get(index)).getNumber();
		initContactLayouts();
		RelativeLayout rel = (RelativeLayout) findViewById(getResources().getIdentifier("ll_con" + ((index % 4) + 1), "id", getPackageName()));
		if (mode.equals("SOS")) rel.setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnred));
		else rel.setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnblue));
		countDownTimer.cancel();
		countdownSeconds = 10;
		countDownTimer.start();
	}
	/**
	 * Returns a new list each call, so callers replace the field rather than share the old list.
	 */
	protected ArrayList<SimpleListable> loadContacts()
	{
		ArrayList<SimpleListable> contacts = new ArrayList<>();
		contacts.addAll(PhoneStore.getContacts(getApplicationContext(), true, true));
		return contacts;
	}
	/**
	 * Fills the four slots with contacts[start .. start+3] and clears any slots past the end of
	 * the list. start is expected to be a multiple of four, which pageOffset keeps. That way index
	 * + start equals i below.
	 */
	private void fillContacts(int start)
	{
		Log.d("SOS", "list fill " + contacts.size());
		Log.d("SOS", "main buttons " + contactButtons.length);

		// Next is enabled only when more contacts follow this page and paging is on. It is
		// disabled only on the first page when the list fits. For example, with 6 contacts, start
		// 0 enables Next (0+4 < 6), and start 4 leaves the button as it was.
		if (start + contactButtons.length < contacts.size())
		{
			if (pagingEnabled)
			{
				buttonBar.enableButton(2, false);
				buttonBar.getButton(2).setText(R.string.next);
			}
		}
		else if (start < contactButtons.length) buttonBar.disableButton(2, false);


		int i = start;
		for (; i < start + contactButtons.length && i < contacts.size(); i+=1)
		{
			// Slot number, from 0 to 3. i stays the absolute list position handed to the click
			// listener.
			final int index = i % contactButtons.length;
			resetContact(index);
			contactButtons[index].setClickable(true);
			contactButtons[index].setBackgroundResource(getButtonBackground(index));
			contactButtons[index].setText(contacts.get(index + start).list());
			contactButtons[index].setOnClickListener(new ContactClickListener(SosLocationScreen.this, i));

			if (preferences.getBoolean(getString(R.string.preference_key_settings_show_contacts_images), true))
			{
				Contact contact = (Contact)contacts.get(start + index);

				RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				contactImages[index].setScaleType(ScaleType.FIT_XY);
				iconParams.setMargins(10, 8, 8, 10);
				iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				boolean hasPic = loadContactPhoto(contactImages[index], contact.getPicPath(), contact.getContactID());
				contactImages[index].setLayoutParams(iconParams);
				// With no photo, the slot shows a generic icon and puts the name on the button
				// itself.
				if (!hasPic) showFallbackContact(contactButtons[index], contactImages[index], contactLabels[index], contacts.get(index + start).list(), index, R.drawable.sms_launcher);
				else
				{
					Log.i("PIC", contacts.get(start + index).list() + " " + hasPic);
					// show the name in the label below the photo
					contactLabels[index].setText(contacts.get(start + index).list());
					contactLabels[index].setVisibility(View.VISIBLE);
					contactLabels[index].setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
					layoutLabel(contactLabels[index], contactImages[index]);
					contactLabels[index].setSelected(true);
					contactLabels[index].setEllipsize(TruncateAt.MARQUEE);
					contactLabels[index].setMarqueeRepeatLimit(-1);
					contactLabels[index].setHorizontallyScrolling(true);
					contactLabels[index].setSingleLine();

					// Make the image visible and update the layout
					contactImages[index].setVisibility(View.VISIBLE);
					contactButtons[index].setText("");
					contactButtons[index].setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder));

				}
			}
			else if (preferences.getBoolean("show_carers_photo", false) == false && (index + start) != (contacts.size() - 1)) contactImages[index].setImageResource(R.drawable.sms_launcher);

		}
		// On the last page, the slots after the final contact are blanked. For example, 6 contacts
		// with start 4 end at i = 6, so index 2 and slots 2 and 3 are reset. A full last page
		// gives index 0 and resets nothing.
		if (i == contacts.size())
		{
			// clear the buttons left over on the last page
			int index = i % contactButtons.length;
			if (index != 0) for (int j = 0; j < contactButtons.length - index; j+=1) resetContact(j + index);
		}
	}
	/**
	 * Shows imageId centered at a fixed size with the name scrolling along the bottom of the
	 * button. The background is repainted only for slots other than 0, so slot 0 keeps what
	 * fillContacts set.
	 */
	private void showFallbackContact(Button button, ImageView imageView, TextView textView, String label, int index, int imageId)
	{
		// No photo, so we show the given image instead
		button.setEnabled(true);
		imageView.setImageResource(imageId);
		imageView.setVisibility(View.VISIBLE);

		sizeButtonImage(button, imageView);

		// Hide the label and show the name on the button
		textView.setVisibility(View.GONE);
		button.setText(label);
		button.setSelected(true);
		button.setEllipsize(TruncateAt.MARQUEE);
		button.setMarqueeRepeatLimit(-1);
		button.setHorizontallyScrolling(true);
		button.setSingleLine();
		button.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		if (index != 0) button.setBackgroundResource(getButtonBackground(index));
	}
	private void sizeButtonImage(Button button, ImageView imageView)
	{
		Display display = ((Activity)button.getContext()).getWindowManager().getDefaultDisplay();
		// The image side is 20% of the display width in portrait and of the height in landscape.
		// For example, a 1080-pixel-wide portrait screen gives a 216-pixel square.
		int imageSize = button.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? (int)(display.getWidth() * 0.2f) : (int)(display.getHeight() * 0.2f);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.width = imageSize;
		params.height = imageSize;
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		imageView.setLayoutParams(params);
	}
	private void layoutLabel(TextView textView, ImageView imageView)
	{
		// The label spans the slot width and is pinned to the bottom with a 10-pixel bottom margin
		// in either orientation.
		RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		labelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			labelParams.setMargins(5, 0, 5, 10);
			iconParams.setMargins(15, 5, 15, 5);
		}
		else
		{
			labelParams.setMargins(5, 0, 5, 10);
			iconParams.setMargins(10, 15, 10, 20);
		}
		textView.setLayoutParams(labelParams);
	}
	/**
	 * Blanks one slot: no text, the placeholder background, no clicks, a hidden label and a
	 * hidden, empty image.
	 */
	private void resetContact(int index)
	{
		contactButtons[index].setText("");
		contactButtons[index].setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder));
		contactButtons[index].setClickable(false);

		contactLabels[index].setVisibility(View.GONE);

		contactImages[index].setImageResource(0);
		contactImages[index].setImageDrawable(null);
		contactImages[index].setVisibility(View.GONE);
	}
	/**
	 * Tries the local file at path first. If path is blank or the file is missing, it tries the
	 * contacts provider photo for contactId. An id of 0 shows a default icon instead. It returns
	 * true only when a load was handed to imageFetcher, and callers use false to switch to the
	 * fallback layout.
	 */
	private boolean loadContactPhoto(ImageView imageView, String path, long contactId)
	{
		File file = new File(path);
		// A blank path and a non-existent file are treated the same.
		if (path.trim().equals("") || !file.exists())
		{
			// Not found locally, check Android's database then, if have contactId. Otherwise just add regular image
			if (contactId != 0)
			{
				imageView.setVisibility(View.VISIBLE);
				Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
				InputStream inputStream = Contacts.openContactPhotoInputStream(getContentResolver(), contactUri);
				// A contact with no stored photo yields a null stream, which is treated as "no
				// picture".
				if (inputStream == null) return false;
				imageFetcher.loadImage(inputStream, imageView);
				return true;
			}
			else
			{
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageResource(R.drawable.call_launcher);
				return false;
			}
		}
		else
		{
			// Use the image file found on the device
			imageView.setVisibility(View.VISIBLE);
			try
			{
				// Load failures that throw are caught and reported as no picture.
				imageFetcher.loadImage(path, imageView);
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
	}
	/**
	 * Reloads the contacts and redraws the current page, so edits made elsewhere show when
	 * returning to this screen.
	 */
	protected void refreshContacts()
	{
		Log.d("SOS", "refresh list");
		contacts = loadContacts();
		Log.d("SOS", "list size" + contacts.size());
		fillContacts(pageOffset);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 150 and 350 are the dialer requests from SOS and Location. A 250 or 450 from the dialer
		// is passed on to this screen's caller. This screen closes after the dialer returns,
		// whatever its result.
		if (requestCode == 150)
		{
			if (resultCode == 250) setResult(250);
			finish();
		}
		else if (requestCode == 350)
		{
			if (resultCode == 450) setResult(450);
			finish();
		}
	}
	@Override
	protected void onResume()
	{
		super.onResume();

		adjustTextSizes(findViewById(R.id.main_cont));
		// Same condition as in onConfigurationChanged: only the slot layout has contacts to
		// refresh and a Number button to toggle.
		if (mode.equals("SOS") && sosStage == 1 || mode.equals("Location"))
		{
			refreshContacts();
			if (!preferences.getBoolean(getString(R.string.preference_key_settings_show_dialer), true))
				buttonBar.disableButton(1, false);
			else buttonBar.enableButton(1, false);
		}
	}
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancels the timer so its onFinish cannot send or open anything after the activity is
		// gone.
		try { countDownTimer.cancel(); }
		catch (Exception e) { e.printStackTrace(); }

		SimplePhoneActivity.unbindDrawables(findViewById(R.id.main_cont));
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Disable the menu button
		if (keyCode == KeyEvent.KEYCODE_MENU) return true;
		return super.onKeyDown(keyCode, event);
	}
	///////////////////////////////////////////////////////////////////////////////

	Runnable offSmsRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Log.d("MessageAPI", "Send OFF SMS");
			sendSms(preferences.getString(getString(R.string.preference_key_settings_off_sms_text), getString(R.string.preference_default_off_sms_text)));
		}
	};


	/**
	 * Passed to LocationMessage when building the location text. Its callbacks only log.
	 */
	private LocationListener locationListener = new LocationListener()
	{
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			// nothing to do here
		}

		@Override
		public void onProviderEnabled(String provider)
		{
			// nothing to do here
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			// nothing to do here
		}

		@Override
		public void onLocationChanged(Location location)
		{
			Log.e("lokacija","posiljanje lokacije");
		}

	};

	/**
	 * Handles Number (1), Next (2) and the SOS close button, whose view id is used as its
	 * position. A weak reference lets the activity be collected while listeners remain attached.
	 */
	private static class ButtonClickListener implements View.OnClickListener
	{
		private WeakReference<SosLocationScreen> screenRef;
		private int position;

		public ButtonClickListener(SosLocationScreen screen, int p)
		{
			screenRef = new WeakReference<>(screen);
			position = p;
		}

		@Override
		public void onClick(View v)
		{
			SosLocationScreen screen = screenRef.get();
			if (screen == null) return;

			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (position == 1)
			{
					// Recorded before cancel, so the timer is stopped and the dialer path is taken
					// right away instead of waiting for onFinish.
					screen.sendNow = true;

					screen.countDownTimer.cancel();
					screen.locationManager = (LocationManager) screen.getSystemService(
							Context.LOCATION_SERVICE);
					LocationMessage loc = new LocationMessage(
							screen.locationListener, screen.mode, screen.locationManager,
							screen.getApplicationContext());
					screen.message = "";
					String tempSosMsg = "";
					if (screen.mode.equals("SOS"))
					{
						tempSosMsg =
								screen.getString(R.string.predefined_sms_have_problem)
										+ "\n\n";
					}
					else
					{
						tempSosMsg = screen.getString(R.string.please_pick_me_up) + "\n\n";
					}
				boolean unknownLocation = false;
					screen.message = loc.getLocationMessage();
					// A message equal to "Unknown" is replaced by the mode's header plus the
					// localized unknown-location text. A known location is used as
					// LocationMessage built it, with its own header.
					if (screen.message.equals("Unknown"))
					{
						screen.message =
								tempSosMsg + screen.getString(R.string.unknown_location);
						unknownLocation = true;

					}

					Intent intent = new Intent(screen.getApplicationContext(), AdvancedDialerActivity.class);
					intent.putExtra("me.fenvoza.simplephone.library.AdvancedSmsText", screen.message);

				// SOS opens the dialer even when the location is unknown. Location mode with an
				// unknown location only shows a toast and stays on this screen.
				if (screen.mode.equals("SOS"))
				{
					intent.putExtra("me.fenvoza.simplephone.library.IsSOSScreen", "SOS");
					screen.startActivityForResult(intent, 150);
				}
				else
				{
					if (unknownLocation)
					{
						screen.createCustomToast(screen.getString(R.string.no_location), Toast.LENGTH_LONG);
					}
					else
					{
						intent.putExtra("me.fenvoza.simplephone.library.IsSOSScreen", "LOCATE");
						screen.startActivityForResult(intent, 350);

					}
				}
			}
			else if (position == 2)
			{
				// stop the countdown timer
				screen.countDownTimer.cancel();

				// reset the countdown timer
				screen.countdownSeconds = 10;

				// Get the next 4 contacts
				if (screen.pageOffset + screen.contactButtons.length < screen.contacts.size())
				{
					screen.pageOffset += screen.contactButtons.length;
					screen.fillContacts(screen.pageOffset);
					Log.i("num", screen.pageOffset +" "+ ((Contact) screen.contacts.get(screen.pageOffset)).getNumber());
					screen.phoneNumber = ((Contact) screen.contacts.get(screen.pageOffset)).getNumber();
				}
				else
				{
					screen.pageOffset = 0;
					screen.fillContacts(screen.pageOffset);
					Log.i("num", screen.pageOffset +" "+ ((Contact) screen.contacts.get(screen.pageOffset)).getNumber());
					screen.phoneNumber = ((Contact) screen.contacts.get(screen.pageOffset)).getNumber();
				}

				// Start the timer again
				screen.countDownTimer.start();
			}
			else if (position == R.id.btn_sos_close)
			{
				// cancel the countdown timer
				screen.countDownTimer.cancel();

				// Canceling an SOS writes a log row with sosType 0 and returns 250. Canceling
				// Location returns 450.
				if (screen.mode.equals("SOS"))
				{
					screen.sosType = 0;
					screen.logSos();
					screen.setResult(250);
				}
				else screen.setResult(450);
				screen.finish();
			}
		}
	}
	/**
	 * Forwards a click to onContactClick with the absolute list position fixed when fillContacts
	 * bound the slot.
	 */
	private static class ContactClickListener implements View.OnClickListener
	{
		private WeakReference<SosLocationScreen> screenRef;
		private int position = -1;

		public ContactClickListener(SosLocationScreen screen, int p)
		{
			screenRef = new WeakReference<>(screen);
			position = p;
		}

		@Override
		public void onClick(View v)
		{
			SosLocationScreen screen = screenRef.get();
			if (screen == null) return;
			screen.onContactClick(v, position);
		}
	}
	/**
	 * Drives the countdown display and, at the end, the send or dialer step. It holds the activity
	 * weakly, so callbacks that arrive after collection do nothing.
	 */
	private static class SosCountDownTimer extends CountDownTimer
	{
		private WeakReference<SosLocationScreen> screenRef;

		public SosCountDownTimer(SosLocationScreen screen, long millisInFuture,	long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
			screenRef = new WeakReference<>(screen);
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
			SosLocationScreen screen = screenRef.get();
			if (screen == null) return;

			// The counter floors at 0, so a late extra tick cannot show a negative count.
			if (screen.countdownSeconds > 0)
			{
				Log.i("SOSLocationScreen", "onTick - reducing millis");
				screen.countdownSeconds -= 1; 	// one tick per second
			}
			// In SOS mode every tick vibrates for 1 s and plays a 0.5 s tone. VibrationEffect
			// needs API 26.
			if (screen.mode.equals("SOS"))
			{
				Vibrator v = (Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { v.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE)); }
				else v.vibrate(1000);

				// A new tone generator is created on every SOS tick, at maximum volume on the
				// music stream.
				ToneGenerator dtmfGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
				dtmfGenerator.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, 500);

				if (screen.sosStage == 0)
				{
					String countdownStr = screen.getString(R.string.sos_cause_text);

					// Types outside 1 to 6 add nothing, so only the base cause text is shown.
					switch (screen.sosType)
					{
						case 1: countdownStr += " " + screen.getString(R.string.sos_cause_1); break;
						case 2: countdownStr += " " + screen.getString(R.string.sos_cause_2); break;
						case 3: countdownStr += " " + screen.getString(R.string.sos_cause_3); break;
						case 4: countdownStr += " " + screen.getString(R.string.sos_cause_4); break;
						case 5: countdownStr += " " + screen.getString(R.string.sos_cause_5); break;
						case 6: countdownStr += " " + screen.getString(R.string.sos_cause_6); break;
					}
					// For example, with 7 seconds left and type 2, it shows the "send in" text, 7,
					// the seconds word, a period and a new line, then the cause text.
					screen.countdownText.setText(screen.getString(R.string.send_sos_in) + " " + screen.countdownSeconds + " " + screen.getString(R.string.seconds) + ".\n" + countdownStr);
				}
				else
					screen.countdownText.setText(screen.getString(R.string.sos_loc_screen_nr) + " " + screen.countdownSeconds + "s");
			}
			else
			{
				screen.countdownText.setText(screen.getString(R.string.sos_loc_screen_nr) + " " + screen.countdownSeconds + "s");
			}
		}
		@Override
		public void onFinish()
		{
			SosLocationScreen screen = screenRef.get();
			if (screen == null) return;

			// Builds the location message now that the countdown is over, for both the automatic
			// path and the dialer path.
			screen.locationManager = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
			LocationMessage loc = new LocationMessage(screen.locationListener, screen.mode, screen.locationManager, screen.getApplicationContext());
			screen.message = "";
			String tempSosMsg = "";
			if (screen.mode.equals("SOS")) {
				// When the app's package name matches the one checked here, the SOS header comes
				// from the on-SMS text preference instead of the built-in problem text.
				if (screen.getApplicationContext().getPackageName().compareTo("me.fenvoza.securityphone") == 0) {
					// Для версии SecurityPhone на экран передаем настройку SOS
					tempSosMsg = screen.preferences.getString(screen.getString(R.string.preference_key_settings_on_sms_text), screen.getString(R.string.preference_default_on_sms_text));
				}
				else tempSosMsg = screen.getString(R.string.predefined_sms_have_problem) + "\n\n";
			} else tempSosMsg = screen.getString(R.string.please_pick_me_up) + "\n\n";
			Log.i("SOSLocationScreen", "sending message:" + tempSosMsg);
			if (screen.mode.equals("SOS"))
			{
				if (screen.sosStage == 0)
					screen.countdownText.setText(screen.getString(R.string.send_sos_in) + " 0 " + screen.getString(R.string.seconds));
				else
					screen.countdownText.setText(screen.getString(R.string.sos_loc_screen_nr) + " 0s");
			}
			else
				screen.countdownText.setText(screen.getString(R.string.sos_loc_screen_nr) + " 0s");

			// For that same package in SOS mode, the preference text is the whole message and the
			// location lookup result is not used.
			if (screen.getApplicationContext().getPackageName().compareTo("me.fenvoza.securityphone") == 0 && screen.mode.equals("SOS"))
			{
				// Для версии SecurityPhone подменяем сообщение на сообщение из настройки SOS
				screen.message = tempSosMsg;
			} else screen.message = loc.getLocationMessage();

			// Automatic path, since Number was never pressed. In SOS mode it sends, then returns
			// 750 if LocationMessage asks to search again, else 150. In Location mode it returns
			// 850 if a new search is needed, 550 if the location is unknown, and otherwise it
			// sends and returns 350.
			if (screen.sendNow == false)
			{
				Log.i("SOSLocationScreen", "1");
				boolean unknownLocation = false;
				if (screen.message.equals("Unknown")) {
					unknownLocation = true;
					screen.message =
							tempSosMsg + screen.getString(R.string.unknown_location);
				}
				if (screen.mode.equals("SOS"))
				{
					Log.i("SOSLocationScreen", "2");
					screen.sendSms(screen.message); // ОТПРАВКА SMS

					if (loc.searchAgain())
					{
						// Stores the current recipient so the caller can retry the location send
						// with the same number.
						screen.preferences.edit().putString(".sosLocationPhoneNum", screen.phoneNumber).commit();
						screen.setResult(750);
					}
					else screen.setResult(150);
				}
				else
				{
					if (loc.searchAgain())
					{
						screen.preferences.edit().putString(".sosLocationPhoneNum", screen.phoneNumber).commit();
						screen.setResult(850);
					}
					else
					{
						if (unknownLocation)
						{
							screen.setResult(550);
						}
						else
						{
							screen.sendSms(screen.message); // ОТПРАВКА SMS
							screen.setResult(350);
						}
					}
				}
			}
			else
			{
				// Number was pressed, so the message goes to the dialer for manual sending
				// instead. Its result comes back through onActivityResult.
				Intent intent = new Intent(screen.getApplicationContext(), AdvancedDialerActivity.class);
				intent.putExtra("me.fenvoza.simplephone.library.AdvancedSmsText", screen.message);
				if (screen.mode.equals("SOS")) intent.putExtra("me.fenvoza.simplephone.library.IsSOSScreen", "SOS");
				else intent.putExtra("me.fenvoza.simplephone.library.IsSOSScreen", "LOCATE");

				if (screen.mode.equals("SOS")) screen.startActivityForResult(intent, 150);
				else screen.startActivityForResult(intent, 350);

			}
			Log.e("SOS","finish SOS screen");

			// The delay is read as a string preference, parsed as milliseconds and posted to a new
			// Handler. The runnable still runs after finish() below, using this activity's
			// preferences and mode.
			if (screen.getApplicationContext().getPackageName().compareTo("me.fenvoza.securityphone") == 0 && screen.mode.equals("SOS"))
			{	// Для версии SecurityPhone добавялем отправку OFF SMS
				(new Handler()).postDelayed(screen.offSmsRunnable, Long.parseLong(screen.preferences.getString(screen.getString(R.string.preference_key_settings_delay_off_sms), screen.getString(R.string.preference_default_delay_off_sms))));
			}

			// Closes the screen in every branch. After a dialer launch, onActivityResult may still
			// pass that result on.
			screen.finish();
		}
	}
}
