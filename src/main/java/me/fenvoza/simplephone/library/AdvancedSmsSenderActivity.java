/*
 * Lets the user compose a text message and keeps it as a stored draft. onCreate restores any saved
 * draft and then, based on a show-keyboard setting, sets up one of two input modes: the system
 * soft keyboard with a footer OK button, or a custom SmsKeyboard. In both modes, finishing calls
 * saveMessageText, sends the "get.message.text" broadcast and closes the screen. Text sizes are
 * adjusted again on resume and after keyboard layout changes, and the input field is tagged so
 * that adjustment skips it.
 */
package me.fenvoza.simplephone.library;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;
import me.fenvoza.simplephone.ui.SmsKeyboard;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AdvancedSmsSenderActivity extends SimplePhoneActivity {

	private EditText						messageInput;
	private HeaderView						header;
	/**
	 * Created only in custom-keyboard mode; in soft-keyboard mode it stays null, which
	 * onSaveInstanceState checks.
	 */
	private SmsKeyboard						keypad;
	private SharedPreferences				defaultPrefs;
	/**
	 * Private preference file holding the draft under "text_message_advanced"; saveMessageText
	 * writes it and onCreate reads it back.
	 */
	private SharedPreferences				messagePrefs;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//set layout
		setContentView(R.layout.activity_sms_sender);

		//get EditText
		messageInput = (EditText) findViewById(R.id.et_sms_input_text);

		//init header styling
		header = new HeaderView(findViewById(R.id.header_root));
		header.setTitleResource(R.string.compose);
		header.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.sc_dark_yellow)));
		header.setTitleIcon(R.drawable.header_icon_text);

		//load prefs, get user settings
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		messagePrefs = getSharedPreferences("prefs.text.msgs.simple", MODE_PRIVATE);
		// The key is absent after a save with empty text, so in that case the field keeps its
		// layout default.
		if (messagePrefs.contains("text_message_advanced")) {
			messageInput.setText(messagePrefs.getString("text_message_advanced", ""));
		}

		// Falls back to a resource default when the user never set the option; true picks the
		// system keyboard and hides the custom one.
		if (defaultPrefs.getBoolean(getString(R.string.preference_key_settings_show_keyboard), getResources().getBoolean(R.bool.preference_default_show_keyboard))) {
			//show soft keyboard
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

			//hide keyboard
			((LinearLayout) findViewById(R.id.sp_keyboard)).setVisibility(View.GONE);

			//init footer
			((LinearLayout) findViewById(R.id.footer)).setVisibility(View.VISIBLE);
			FooterController footer = new FooterController(this);

			//set done button
			footer.removeLine(0);
			Button action = footer.getButton(2);
			action.setText(R.string.ok);
			action.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Saving comes first; commit is synchronous, so the draft is already stored
					// when the broadcast is sent.
					saveMessageText();

					Intent intent = new Intent();
					intent.setAction("get.message.text");
					sendBroadcast(intent);
					finish();
				}

			});
		} else {
			//init keyboard
			keypad = new SmsKeyboard(this, R.id.et_sms_input_text);
			keypad.attachToActivity();

			//init keyboard settings
			keypad.setDeleteEnabled(true);
			keypad.setPredefVisible(true);
			keypad.setKeyTextSize(30);

			//restore any instance
			keypad.restoreState(savedInstanceState);

			//style the keyboard
			SmsKeyboard.Key[][] keys = keypad.getKeys();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) { //String.isEmpty() needs api 9
				// With empty text, the key at row 2, column 4 shows the back image; otherwise it
				// keeps the keyboard's own image.
				if (messageInput.getText().toString().isEmpty()) ((SmsKeyboard.ImageKey) keys[2][4]).image.setImageDrawable(getResources().getDrawable(R.drawable.btn_sms_sender_back));
			} else {
				if (messageInput.getText().toString().equals("")) ((SmsKeyboard.ImageKey) keys[2][4]).image.setImageDrawable(getResources().getDrawable(R.drawable.btn_sms_sender_back));
			}
			((SmsKeyboard.ImageKey) keys[2][3]).image.setBackgroundDrawable(getResources().getDrawable(SetTheme.getAttributeID(getTheme(), R.attr.btngreen)));
			((SmsKeyboard.ImageKey) keys[2][3]).image.setImageDrawable(getResources().getDrawable(R.drawable.check_yes));

			keypad.setLayoutListener(new SmsKeyboard.LayoutChangeListener() {

				@Override
				public void onNextLayout() {
					// Runs after each keyboard layout change, so the new layout is sized like the
					// rest of the screen.
					adjustTextSizes(findViewById(R.id.sms_sender_root), R.id.textsizes_exclude);
				}

			});

			keypad.setDoneListener(new SmsKeyboard.KeyboardDoneListener() {

				@Override
				public void onDoneClick() {
					saveMessageText();

					Intent intent = new Intent();
					intent.setAction("get.message.text");
					sendBroadcast(intent);
					finish();
				}

			});
		}

		//move cursor to the end and exclude the EditText from text size adjustment
		messageInput.setSelection(messageInput.getText().length());
		// The tag is set here in onCreate, before onResume first calls adjustTextSizes, so the
		// input is excluded from the very first pass.
		messageInput.setTag(R.id.textsizes_exclude, new Object());
	}

	/**
	 * Non-empty text is stored; empty text removes the key, so the next launch starts blank.
	 */
	private void saveMessageText() {
		if (messageInput.length() > 0) {
			messagePrefs.edit().putString("text_message_advanced", messageInput.getText().toString()).commit();
		} else {
			messagePrefs.edit().remove("text_message_advanced").commit();
		}
	}

	/**
	 * Releases the drawables of the layout.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindDrawables(findViewById(R.id.sms_sender_root));
	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.sms_sender_root), R.id.textsizes_exclude);
	}

	/**
	 * The back key does not close the composer, so it is left through the OK or done handler,
	 * which saves the draft.
	 */
	@Override
	public void onBackPressed() {
		//back key is ignored
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// In soft-keyboard mode keypad is null and the bundle reaches the superclass unchanged;
		// otherwise the keyboard adds its state first.
		super.onSaveInstanceState(keypad != null ? keypad.saveState(outState) : outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU: //hide menus
				// Consuming the menu key stops the options menu from opening.
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
