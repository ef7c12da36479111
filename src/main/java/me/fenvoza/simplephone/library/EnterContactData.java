/*
 * Shows a single-line input screen for one contact or settings value and returns what the user
 * typed to the calling activity. onCreate reads the value type, the starting text and an optional
 * confirm label from the launching Intent. It then uses the type to pick the header title and to
 * set up either the Android soft keyboard or the in-app SmsKeyboard, depending on a shared
 * preference. A static click listener on footer button 2 reads the text back, picks an extra key
 * and result code from the same type, sets the result and finishes. When the SmsKeyboard is in
 * use, it also carries its own state through save and restore.
 */
package me.fenvoza.simplephone.library;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;

import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.PhoneStore;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;
import me.fenvoza.simplephone.ui.SmsKeyboard;

/**
 * EnterContactData
 * 
 * Used to enter Contact Details. The click listener is static and only holds a
 * weak reference to the activity so that no memory leaks will occur.
 */

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class EnterContactData extends SimplePhoneActivity {

    private HeaderView header;
    private FooterController footer;

    /**
     * Holds the type string from the Intent; every title, input mode, keyboard layout and result
     * code in this class is chosen by comparing it with localized string resources or the literal
     * "kids_name".
     */
    private String inputType;
    private String initialText;
    private String confirmText;
    private TextView textArea;

    private TextView titleView;
    private SharedPreferences prefs;

    /**
     * Stays null when the Android keyboard is chosen, which is why the save and restore callbacks
     * check it.
     */
    private SmsKeyboard keyboard;
    private boolean showHelp = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_layout_single_line_input);
	prefs = PreferenceManager.getDefaultSharedPreferences(this);
	// This flag is passed to each help long-click listener created below, so it governs whether
	// those help texts are offered.
	showHelp = prefs.getBoolean("show_help", true);

	// The caller must pass the exact text of the matching string resource as the type, for example
	// getString(R.string.name), because every check below uses equals against getString in the
	// current locale.
	this.inputType = getIntent().getStringExtra(
		"com.simplephone.outofarea.typeoftext");
	this.initialText = getIntent().getStringExtra(
		"com.simplephone.outofarea.text");
	// Optional: when the caller omits this extra it stays null and the confirm button falls back
	// to the Save label.
	this.confirmText = getIntent().getStringExtra("com.simplephone.outofarea.confirmtext");

	footer = new FooterController(this);
	header = new HeaderView(findViewById(R.id.header_root));
	header.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));

	/* Set Header Values */
	header.setTitleIcon(R.drawable.header_icon_settings);

	// set header title based on different input types
	if (inputType.equals(getString(R.string.name))) {
	    header.setTitleResource(R.string.name);
	} else if (inputType.equals(getString(R.string.phone_num))) {
	    header.setTitleResource(R.string.phone_num);
	} else if (inputType.equals(getString(R.string.carer_username))) {
	    header.setTitleResource(R.string.carer_username);
	} else if (inputType.equals(getString(R.string.sensor_acc_threshold))) {
	    header.setTitleResource(R.string.sensor_acc_threshold);
	} else if (inputType.equals(getString(R.string.sensor_hrmin_threshold))) {
	    header.setTitleResource(R.string.sensor_hrmin_threshold);
	} else if (inputType.equals(getString(R.string.sensor_hrmax_threshold))) {
	    header.setTitleResource(R.string.sensor_hrmax_threshold);
	} else if (inputType.equals(getString(R.string.delay_off_sms))) {
	    header.setTitleResource(R.string.delay_off_sms);
	} else if (inputType.equals(getString(R.string.on_sms_text))) {
	    header.setTitleResource(R.string.on_sms_text);
	} else if (inputType.equals(getString(R.string.off_sms_text))) {
	    header.setTitleResource(R.string.off_sms_text);
	} else {
	    // Any type not listed above, including "kids_name" and age, gets an empty title.
	    header.setTitle("");
	}

	ContactDataClickListener listener = new ContactDataClickListener(this);

	if (confirmText != null) {
	    footer.getButton(2).setText(confirmText); // Set Confirm Button to
						      // the given text
	} else {
	    footer.getButton(2).setText(R.string.save); // Set Confirm Button to Save
	}
	footer.getButton(2).setOnClickListener(listener);
	// Only button 2 is wired to the listener, so the confirm button is the single way to return a
	// value.
	footer.removeLine(0);

	/* Set Text Views */
	titleView = (TextView) findViewById(R.id.single_line_text_title);
	// The header already shows the title, so the layout's own title line is hidden.
	titleView.setVisibility(View.GONE);

	textArea = (EditText) findViewById(R.id.single_line_text_area);

	// The starting value is shown in the field so the user edits it rather than retyping it.
	textArea.append(initialText);

	// Check to see whether we'll use the Android Keyboard or Touchbox
	// Keyboard
	if (prefs.getBoolean(getString(R.string.preference_key_settings_show_keyboard), getResources().getBoolean(R.bool.preference_default_show_keyboard))) {
	    // Use Android Keyboard
	    getWindow().setSoftInputMode(
		    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	    ((LinearLayout) findViewById(R.id.sp_keyboard))
		    .setVisibility(View.GONE);// Hide the Touchbox Keyboard

	    // set input type of EditText and different input types
	    if (inputType.equals(getString(R.string.phone_num))) {
		// Phone numbers get the dialer-style keypad.
		textArea
			.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
	    } else if (inputType.equals(getString(R.string.name))
		    || inputType.equals("kids_name")
		    || inputType.equals(getString(R.string.off_sms_text))
		    || inputType.equals(getString(R.string.on_sms_text))) {
		// Capital letters are requested for names and SMS texts; names are also uppercased when
		// they are returned.
		textArea
			.setInputType(android.text.InputType.TYPE_CLASS_TEXT
				| android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
	    } else if (inputType.equals(getString(R.string.age))) {
		// Age and the numeric settings below all use the number keypad; any other type leaves the
		// field's input type unchanged.
		textArea
			.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
	    } else if (inputType.equals(getString(R.string.sensor_acc_threshold))) {
		textArea
			.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
	    } else if (inputType.equals(getString(R.string.sensor_hrmin_threshold))) {
		textArea
			.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
	    } else if (inputType.equals(getString(R.string.sensor_hrmax_threshold))) {
		textArea
			.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
	    } else if (inputType.equals(getString(R.string.delay_off_sms))) {
		textArea
			.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
	    } 

	} else {
	    // Use TouchBox Keyboard
	    // Use Custom SMS Keyboard View
	    this.keyboard = new SmsKeyboard(this, R.id.single_line_text_area);
	    // From here on the SmsKeyboard is in use, and delete is turned off on it for this screen.
	    this.keyboard.attachToActivity();

	    // set input type of SMSKeyboard
	    keyboard.setDeleteEnabled(false);

	    // Text types keep the letter layout: key [2][2] gets the space help text on long press and
	    // key [2][3] is hidden.
	    if (inputType.equals(getString(R.string.name))
		    || inputType.equals("kids_name")
		    || inputType.equals(getString(R.string.off_sms_text))
		    || inputType.equals(getString(R.string.on_sms_text))) {
		((SmsKeyboard.ImageKey) this.keyboard.getKeys()[2][2]).image
			.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_sms_keyboard_space, showHelp));
		((SmsKeyboard.ImageKey) this.keyboard.getKeys()[2][3]).image
			.setVisibility(View.INVISIBLE);
	    } else if (inputType.equals(getString(R.string.phone_num))
		    || inputType.equals(getString(R.string.age))
		    || inputType.equals(getString(R.string.sensor_acc_threshold))
		    || inputType.equals(getString(R.string.sensor_hrmin_threshold))
		    || inputType.equals(getString(R.string.sensor_hrmax_threshold))
		    || inputType.equals(getString(R.string.delay_off_sms))) {
		// Numeric types start in number mode and hide keys [2][0], [2][2] and [2][3], leaving
		// [2][1] with the switch help text.
		this.keyboard
			.setMode(SmsKeyboard.KeyboardMode.NUM_SYMBOLS);
		this.keyboard.getKeys()[2][0].button
			.setVisibility(View.INVISIBLE);
		((SmsKeyboard.ImageKey) this.keyboard.getKeys()[2][2]).image
			.setVisibility(View.INVISIBLE);
		((SmsKeyboard.ImageKey) this.keyboard.getKeys()[2][3]).image
			.setVisibility(View.INVISIBLE);
		this.keyboard.getKeys()[2][1].button
			.setOnLongClickListener(PhoneStore.createHelpLongClickListener(this, R.string.btn_help_sms_keyboard_switch, showHelp));
	    }
	}

    }

    @Override
    protected void onResume() {
	super.onResume();

	// Runs on every resume so text sizes are applied to the whole single-line layout each time the
	// screen returns.
	adjustTextSizes(findViewById(R.id.layout_single_line_root));
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	// Releases the drawables under the root layout when the activity is destroyed.
	unbindDrawables(findViewById(R.id.layout_single_line_root));

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	// The SmsKeyboard restores its state first, and only when it exists.
	if (this.keyboard != null) {
	    this.keyboard.restoreState(savedInstanceState);
	}
	super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
	// With an SmsKeyboard its saveState result is passed to the base class; without one the
	// incoming bundle goes through unchanged.
	Bundle result = (this.keyboard != null) ? this.keyboard
		.saveState(icicle) : icicle;
	super.onSaveInstanceState(result);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Returning true consumes the Menu key so the base class never handles it.
	if (keyCode == KeyEvent.KEYCODE_MENU) {
	    return true;
	}

	return super.onKeyDown(keyCode, event);
    }

    /**
     * ContactDataClickListener
     * 
     * Listener which returns the text in textArea as the activity result when
     * the confirm button is pressed
     * 
     * location- footer_btn_2
     */
    private static class ContactDataClickListener implements
	    View.OnClickListener {

	/**
	 * Only a weak reference is held, so the listener does not keep a destroyed activity alive.
	 */
	private WeakReference<EnterContactData> activityRef;

	public ContactDataClickListener(EnterContactData activity) {
	    activityRef = new WeakReference<EnterContactData>(activity);
	}

	@Override
	public void onClick(View v) {
	    // If the activity has been collected, the click does nothing.
	    if (activityRef.get() == null) {
		return;
	    }

	    Intent returnIntent;
	    EnterContactData activity = activityRef.get();

	    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

	    returnIntent = new Intent();

	    // Only the confirm button is handled; clicks from any other view do nothing.
	    if (v.getId() == R.id.footer_btn_2) {

		// Each type maps to an extra key and result code: name gives NAME/6, carer username
		// USERNAME/8, phone number NUMBER/7, age AGE/77, kids_name KIDS_NAME/99, min and max heart
		// rate NUMBER/11 and NUMBER/22, delay NUMBER/33, on and off SMS text VALUE/44 and
		// VALUE/55.
		if (activity.inputType.equals(activity
			.getString(R.string.name))) {
		    // Names are uppercased with the default locale, so "anna" is returned as "ANNA"; the
		    // other types return the text as typed.
		    returnIntent.putExtra("NAME", activity.textArea.getText()
			    .toString().toUpperCase(Locale.getDefault()));
		    activity.setResult(6, returnIntent);
		} else if (activity.inputType.equals(activity
			.getString(R.string.carer_username))) {
		    returnIntent.putExtra("USERNAME", activity.textArea.getText()
			    .toString());
		    activity.setResult(8, returnIntent);
		} else if (activity.inputType.equals(activity
			.getString(R.string.phone_num))) {
		    returnIntent.putExtra("NUMBER", activity.textArea.getText()
			    .toString());
		    activity.setResult(7, returnIntent);
		} else if (activity.inputType.equals(activity
			.getString(R.string.sensor_acc_threshold))) {
		    // The acceleration threshold uses the same NUMBER key and result code 7 as a phone
		    // number, so both reach the caller in the same form.
		    returnIntent.putExtra("NUMBER", activity.textArea.getText()
                            .toString());
                    activity.setResult(7, returnIntent);
                } else if (activity.inputType.equals(activity
		    .getString(R.string.age))) {
		returnIntent.putExtra("AGE", activity.textArea.getText()
			.toString());
		activity.setResult(77, returnIntent);
	        } else if (activity.inputType.equals("kids_name")) {
		    returnIntent.putExtra("KIDS_NAME", activity.textArea.getText()
			    .toString());
		    activity.setResult(99, returnIntent);
		} else if (activity.inputType.equals(activity
			.getString(R.string.sensor_hrmin_threshold))) {
		    returnIntent.putExtra("NUMBER", activity.textArea.getText()
			    .toString());
		    activity.setResult(11, returnIntent);
		} else if (activity.inputType.equals(activity
			.getString(R.string.sensor_hrmax_threshold))) {
		    returnIntent.putExtra("NUMBER", activity.textArea.getText()
			    .toString());
		    activity.setResult(22, returnIntent);
		} else if (activity.inputType.equals(activity
			.getString(R.string.delay_off_sms))) {
		    returnIntent.putExtra("NUMBER", activity.textArea.getText()
			    .toString());
		    activity.setResult(33, returnIntent);
		} else if (activity.inputType.equals(activity
			.getString(R.string.on_sms_text))) {
		    returnIntent.putExtra("VALUE", activity.textArea.getText()
			    .toString());
		    activity.setResult(44, returnIntent);
		} else if (activity.inputType.equals(activity
			.getString(R.string.off_sms_text))) {
		    returnIntent.putExtra("VALUE", activity.textArea.getText()
			    .toString());
		    activity.setResult(55, returnIntent);
		}

		// The screen closes even when no type matched; in that case setResult was never called, so
		// Android reports RESULT_CANCELED with no data.
		activity.finish();
	    }
	}

    }// End ContactDataClickListener

}// End Class
