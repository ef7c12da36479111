/*
 * Runs a full-screen dialer that builds a phone number from a twelve-key pad and then places a
 * call or sends an SMS, depending on whether the launching intent carries the "AdvancedSmsText"
 * extra. onCreate picks the header and call-button look from that extra and the screen-mode extra,
 * restores the number, and wires static listener classes that reach the activity through weak
 * references. Key presses go through appendKey and insertText into the non-focusable number field
 * at its cursor. The proximity listener is registered in onResume and removed in onPause. Leaving
 * by the back button saves the number to preferences; onCreate reads it back on a fresh start.
 */
package me.fenvoza.simplephone.library;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.PhoneStore;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AdvancedDialerActivity extends SimplePhoneActivity {

	private EditText numberField;
	/**
	 * Index i holds the view with id "btn_dial_" + i; appendKey turns indexes 0 to 9 into digits,
	 * 10 into "*" and 11 into "#".
	 */
	private Button[] keypadButtons;
	private ImageButton callButton, deleteButton, backButton;
	private SensorManager sensorManager;
	private Sensor proximitySensor;
	private SensorEventListener sensorListener;
	private HeaderView header;
	/**
	 * prefs holds the saved number and outgoing-call values; smsPrefs holds the recipient values
	 * handed back in the "SMS" screen mode.
	 */
	private SharedPreferences prefs, smsPrefs;
	/**
	 * Overwritten in onCreate by the intent's "IsSOSScreen" extra, which may be null, so every use
	 * checks for null or compares with the literal first.
	 */
	private String screenMode = "";
	private boolean showHelp = true;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialer);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		header = new HeaderView(findViewById(R.id.header_root));
		header.getTitleView().setTextSize(30);
		smsPrefs = getSharedPreferences("prefs.text.msgs.simple", MODE_PRIVATE);

		// Passed to each help long-click listener built at the end of onCreate.
		showHelp = prefs.getBoolean("show_help", true);

		screenMode = getIntent().getStringExtra(
				"me.fenvoza.simplephone.library.IsSOSScreen");

		backButton = (ImageButton) findViewById(R.id.imageBtnBack);
		numberField = (EditText) findViewById(R.id.et_dial_number);
		callButton = (ImageButton) findViewById(R.id.btn_dial_call);
		deleteButton = (ImageButton) findViewById(R.id.btn_dial_delete);
		// Set the button and header colors if we are sending and SMS instead of calling
		if (getIntent().hasExtra(
				"me.fenvoza.simplephone.library.AdvancedSmsText")) {
			callButton
					.setImageResource(R.drawable.btn_sms_sender_send);
			callButton
					.setBackgroundResource(SetTheme.getAttributeID(getTheme(),
							R.attr.btnyellow));
			// A null mode gets the same header as "SMS"; a non-null mode other than "SOS",
			// "LOCATE" or "SMS" leaves the header as the layout defines it.
			if (screenMode != null) {
				if (screenMode.equals("SOS")) {
					setHeader(
							R.color.sc_dark_red,
							R.string.sos,
							R.drawable.header_icon_warning);
				} else if (screenMode.equals("LOCATE")) {
					setHeader(SetTheme.getAttributeID(getTheme(),
							R.attr.dark_blue),
							R.string.locate,
							R.drawable.header_icon_warning);
				} else if (screenMode.equals("SMS")) {
					setHeader(SetTheme.getAttributeID(getTheme(),
							R.attr.sc_dark_yellow),
							R.string.number,
							R.drawable.header_icon_text);
				}
			} else {
				setHeader(
						SetTheme.getAttributeID(getTheme(),
								R.attr.sc_dark_yellow),
						R.string.number,
						R.drawable.header_icon_text);
			}
		} else {
			callButton
					.setImageResource(R.drawable.btn_advanced_caller_call);
			callButton
					.setBackgroundResource(SetTheme.getAttributeID(getTheme(),
							R.attr.btngreen));
			setHeader(
					SetTheme.getAttributeID(getTheme(),
							R.attr.sc_light_green),
					R.string.call,
					R.drawable.header_icon_call);
		}
		// Disable keypad
		numberField.setFocusable(false);
		// With focus disabled, the field cannot be typed into and takes text only through
		// insertText and deleteLastChar.
		numberField.setFocusableInTouchMode(false);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			numberField.setRawInputType(InputType.TYPE_CLASS_TEXT);
			// Selectable text keeps a movable cursor, whose position insertText and deleteLastChar
			// read.
			numberField.setTextIsSelectable(true);
		}

		// A retained object exists only when the activity is recreated, and it is cast to the
		// number string; otherwise the number saved by saveNumber is used, or the field starts
		// empty.
		if (getLastNonConfigurationInstance() == null) {
			if (prefs
					.contains("sms_sender_persistent_phone_num")) {
				// Use the phone from the last time we closed SMS sender
				numberField
						.setText(prefs
								.getString(
										"sms_sender_persistent_phone_num",
										""));
			} else {
				// Start from empty number
				numberField.setText("");
			}
		} else
			numberField.setText((String) getLastNonConfigurationInstance()); // Re-initialize to the number we had before refresh

		keypadButtons = new Button[12];

		for (int i = 0; i < keypadButtons.length; ++i) {
			// Ids are resolved by name at runtime, so the layout must define btn_dial_0 through
			// btn_dial_11, or findViewById returns null and the listener call fails.
			int buttonID = getResources().getIdentifier("btn_dial_" + i, "id",
					getApplicationContext().getPackageName());
			keypadButtons[i] = (Button) findViewById(buttonID);
			keypadButtons[i].setOnClickListener(new DigitClickListener(this, i)); // Add direct listener to the buttons with the correct id
			// Only the "0" key gets a long press, which inserts "+" at the cursor.
			if (i == 0)
				keypadButtons[i].setOnLongClickListener(new PlusLongClickListener(this));
		}

		callButton = (ImageButton) findViewById(R.id.btn_dial_call);
		if (getIntent().hasExtra("me.fenvoza.simplephone.library.AdvancedSmsText"))
			callButton.setOnClickListener(new SendSmsClickListener(this, getIntent()
					.getStringExtra(
							"me.fenvoza.simplephone.library.AdvancedSmsText")));
		else
			callButton.setOnClickListener(new CallClickListener(this));

		// ControlClickListener uses 0 for back and 1 for delete.
		backButton.setOnClickListener(new ControlClickListener(this, 0));

		deleteButton = (ImageButton) findViewById(R.id.btn_dial_delete);
		deleteButton.setOnClickListener(new ControlClickListener(this, 1));

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// Only created here; it is attached in onResume when the device reports a proximity
		// sensor.
		sensorListener = new ProximityCallListener(this);

		// Move the cursor to the end
		numberField.setSelection(numberField.getText().length());

		deleteButton.setOnLongClickListener(new ClearLongClickListener(this));

		backButton.setOnLongClickListener(PhoneStore.createHelpLongClickListener(
				this, R.string.btn_help_back, showHelp));

		if (getIntent().hasExtra("me.fenvoza.simplephone.library.AdvancedSmsText"))
			callButton.setOnLongClickListener(PhoneStore.createHelpLongClickListener(
					this, R.string.btn_help_send_msg_this_num,
					showHelp));
		else
			callButton.setOnLongClickListener(PhoneStore.createHelpLongClickListener(
					this, R.string.btn_help_call_this_num, showHelp));

	}

	private static class PlusLongClickListener implements View.OnLongClickListener {
		/**
		 * A weak reference keeps the listener from holding the activity alive; once the activity
		 * is collected, onLongClick returns false and leaves the press unconsumed.
		 */
		private WeakReference<AdvancedDialerActivity> activityRef;

		public PlusLongClickListener(AdvancedDialerActivity activity) {
			this.activityRef = new WeakReference<AdvancedDialerActivity>(activity);
		}

		@Override
		public boolean onLongClick(View view) {
			AdvancedDialerActivity activity = this.activityRef.get();
			if (activity != null) {
				activity.insertText("+");
				return true;
			}
			return false;
		}
	}

	private static class ClearLongClickListener implements View.OnLongClickListener {
		private WeakReference<AdvancedDialerActivity> activityRef;

		public ClearLongClickListener(AdvancedDialerActivity activity) {
			this.activityRef = new WeakReference<AdvancedDialerActivity>(activity);
		}

		@Override
		public boolean onLongClick(View view) {
			// Clear the whole number
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			AdvancedDialerActivity activity = this.activityRef.get();
			if (activity != null) {
				activity.numberField.setText("");
				return true;
			}
			return false;
		}
	}

	/**
	 * Uses commit, so the value is written before finish returns control; an empty field removes
	 * the key, and the next fresh onCreate then starts blank.
	 */
	private void saveNumber() {
		if (numberField.length() > 0)
			prefs.edit()
					.putString("sms_sender_persistent_phone_num",
							numberField.getText().toString()).commit();
		else
			prefs.edit().remove("sms_sender_persistent_phone_num").commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("resume", "destroy");
		// The root view of activity_dialer is passed to the inherited unbindDrawables after
		// super.onDestroy.
		unbindDrawables(findViewById(R.id.activity_dialer_root));
	}

	@Override
	protected void onPause() {
		Log.i("resume", "pause");

		// Checks the same feature as onResume, so unregistering matches the earlier registration.
		if (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_SENSOR_PROXIMITY))
			sensorManager.unregisterListener(sensorListener);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("resume", "resume");
		if (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_SENSOR_PROXIMITY))
			sensorManager.registerListener(sensorListener, proximitySensor,
					SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Calls when the sensor reports a distance of exactly 0, in call mode only and with a
	 * non-empty number; every such event starts a new call intent.
	 */
	private static class ProximityCallListener implements SensorEventListener {

		private WeakReference<AdvancedDialerActivity> activityRef;

		public ProximityCallListener(AdvancedDialerActivity activity) {
			this.activityRef = new WeakReference<AdvancedDialerActivity>(activity);
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			AdvancedDialerActivity activity = this.activityRef.get();
			if (activity != null) {
				float distance = event.values[0];
				// Holding the phone to the ear places the call
				if (!activity.getIntent().hasExtra(
						"me.fenvoza.simplephone.library.AdvancedSmsText")
						&& distance == 0
						&& activity.numberField.getText().toString().length() > 0) {

					Intent call = new Intent(Intent.ACTION_CALL);
					call.setData(Uri.parse("tel:"
							+ Uri.encode(activity.numberField.getText().toString(), "+")));
					activity.startActivity(call);

				}

			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

	}

	private static class ControlClickListener implements View.OnClickListener {
		private int buttonId = -1;
		private WeakReference<AdvancedDialerActivity> activityRef;

		public ControlClickListener(AdvancedDialerActivity activity,
				int buttonViewId) {
			this.activityRef = new WeakReference<AdvancedDialerActivity>(activity);
			this.buttonId = buttonViewId;
		}

		@Override
		public void onClick(View view) {
			// 0 is the back button, 1 the delete button
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			AdvancedDialerActivity activity = this.activityRef.get();
			if (activity != null) {
				// Back sets 250 for "SOS" and 450 for "LOCATE" and no result for other modes,
				// unlike the 150 and 350 set after a successful send, so the caller can tell
				// cancel from send.
				if (this.buttonId == 0) {
					if (activity.screenMode != null) {
						if (activity.screenMode.equals("SOS"))
							activity.setResult(250);
						else if (activity.screenMode.equals("LOCATE"))
							activity.setResult(450);
					}
					activity.saveNumber();
					activity.finish();
				} else {
					if (this.buttonId == 1) {
						activity.deleteLastChar();
					}
				}
			}
		}
	}

	/**
	 * For example, which_btn 7 gives "7" and 11 gives "#".
	 */
	public void appendKey(int which_btn) {
		String num = which_btn + "";
		if (which_btn == 10)
			num = "*";
		else if (which_btn == 11)
			num = "#";

		insertText(num);
	}

	/**
	 * Inserts at the selection start and moves the cursor forward one place, which matches every
	 * caller, since each passes a single character; text "123" with the cursor at 1 plus "4" gives
	 * "1423" with the cursor at 2.
	 */
	public void insertText(String text) {
		int startSelection, endSelection;
		startSelection = numberField.getSelectionStart(); // Get cursor position

		String startString, endString;
		startString = numberField.getText().toString()
				.substring(0, startSelection);
		endString = numberField
				.getText()
				.toString()
				.substring(startSelection,
						numberField.getText().toString().length());

		numberField.setText(startString + text + endString);
		// A selected range is not replaced; the text is inserted before it.
		numberField.setSelection(startSelection + 1);
	}

	public void deleteLastChar() {
		// Delete the character before the cursor
		if (numberField.getText().toString().length() > 0) {
			// Removes the character left of the cursor: "12345" with the cursor at 3 becomes
			// "1245" with the cursor at 2; at position 0 nothing changes.
			int currentPosition = numberField
					.getSelectionStart();
			if (currentPosition > 0) {
				numberField.setText(
						numberField.getText().toString()
								.substring(0, currentPosition - 1)
								+ numberField.getText().toString()
										.substring(
												currentPosition,
												numberField.getText().toString()
														.length()));
				numberField.setSelection(currentPosition - 1);
			}
		}
	}

	private static class CallClickListener implements View.OnClickListener {
		private WeakReference<AdvancedDialerActivity> activityRef;

		public CallClickListener(AdvancedDialerActivity activity) {
			this.activityRef = new WeakReference<AdvancedDialerActivity>(activity);
		}

		@Override
		public void onClick(View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			AdvancedDialerActivity activity = this.activityRef.get();
			if (activity != null) {
				// An empty number does nothing, so no call intent is sent with a bare "tel:".
				if (activity.numberField.getText().toString().length() > 0) {
					Intent call = new Intent(Intent.ACTION_CALL);
					call.setData(Uri.parse("tel:"
							+ Uri.encode(activity.numberField.getText().toString(), "+")));
					// The formatted number is stored before the call starts. The tel: URI itself
					// uses the field text, with "#" encoded so it is not read as a fragment.
					String formatted = PhoneNumberUtils.formatNumber(activity.numberField
							.getText().toString());
					// Uses commit, so the value is stored before the call activity starts and can
					// read it.
					activity.prefs
							.edit()
							.putString(
									"custom_caller_outgoing_phone_num",
									formatted).commit();

					activity.startActivity(call);
				}
			}
		}
	}

	private static class SendSmsClickListener implements View.OnClickListener {
		/**
		 * The text taken from the intent's "AdvancedSmsText" extra; it is sent only when the mode
		 * is not "SMS".
		 */
		private String message;
		private WeakReference<AdvancedDialerActivity> activityRef;

		public SendSmsClickListener(AdvancedDialerActivity activity, String msg) {
			this.message = msg;
			this.activityRef = new WeakReference<AdvancedDialerActivity>(activity);
		}

		@Override
		public void onClick(View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			AdvancedDialerActivity activity = this.activityRef.get();
			if (activity != null) {
				// A null mode also takes this branch because the literal is compared with the
				// field.
				if (!"SMS".equals(activity.screenMode)) {
					Log.v("FenvoZa", "msg: " + this.message);
					// A null or empty message or an empty number sends nothing and leaves the
					// screen open.
					if (this.message != null
							&& !this.message.equals("")
							&& activity.numberField.getText().toString() != null
							&& !activity.numberField.getText().toString().equals("")) {
						// Send text message, in parts when it is longer than one SMS
						new MessageAPI(activity.getApplicationContext()).send(this.message,
								activity.numberField.getText().toString(), MessageAPI.Transport.SMS);

						// 150 marks a sent "SOS" message and 350 a sent "LOCATE" one; other modes
						// set no result.
						if (activity.screenMode != null) {
							if (activity.screenMode.equals("SOS"))
								activity.setResult(150);
							else if (activity.screenMode.equals("LOCATE"))
								activity.setResult(350);
						}

						// Cleanup SMS persistent values
						activity.prefs
								.edit()
								.remove("sms_sender_persistent_text_msg")
								.remove("sms_sender_persistent_phone_num")
								.commit();

						activity.goHomeMethod();
					}
				} else {
					// In "SMS" mode nothing is sent: the number is written to smsPrefs for the
					// receiver of "get.recipient.dialer.data", and the name is cleared so it
					// cannot pair with the new number.
					activity.smsPrefs.edit().putString("recepient_name", "")
							.commit();
					activity.smsPrefs.edit().putString("recepient_number", "")
							.commit();

					if (!activity.numberField.getText().toString().equals(""))
						activity.smsPrefs
								.edit()
								.putString("recepient_number",
										activity.numberField.getText().toString())
								.commit();
					else
						activity.smsPrefs.edit().putString("recepient_number", "")
								.commit();

					// The values are committed before the broadcast, so the receiver reads the new
					// number.
					activity.sendBroadcast(new Intent("get.recipient.dialer.data"));
					activity.finish();
				}
			}
		}

	}

	/**
	 * bkgColorId must be a color resource id; callers pass either an R.color id directly or the id
	 * that SetTheme.getAttributeID resolves from a theme attribute.
	 */
	private void setHeader(int bkgColorId, int titleStringId, int iconId) {
		header.setBackground(getResources().getColor(bkgColorId));
		header.setTitleResource(titleStringId);
		header.setTitleIcon(iconId);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the menu key, so no menu opens; all other keys go to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU)
			return true;
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private static class DigitClickListener implements View.OnClickListener {
		/**
		 * Keypad index from 0 to 11, passed unchanged to appendKey.
		 */
		private int digit;
		private WeakReference<AdvancedDialerActivity> activityRef;

		public DigitClickListener(AdvancedDialerActivity activity, int which_btn) {
			this.digit = which_btn;
			this.activityRef = new WeakReference<AdvancedDialerActivity>(activity);
		}

		@Override
		public void onClick(View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			AdvancedDialerActivity activity = this.activityRef.get();
			if (activity != null) {
				activity.appendKey(this.digit);
			}
		}

	}

}
