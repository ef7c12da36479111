/*
 * Runs a small step machine over one text field. onCreate reads the intent extras and the saved
 * password, picks the first step and shows its prompt. Each press of footer button 2 calls
 * confirm, which reads the field, moves step between old, new and confirm, and calls showStep to
 * clear the field and change the prompt. The saved password lives in the default shared
 * preferences under PREF_SAVED_PASSWORD, and the empty string there means none is set. The click
 * listener holds the screen only weakly and drops the press once the screen is gone.
 */
package me.fenvoza.library.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;
import me.fenvoza.simplephone.ui.SmsKeyboard;

/**
 * Password screen. Started with EXTRA_ONLY_INPUT it checks the saved password: on a match it opens
 * the Menu (the Menu's results reach SimplePhoneActivity.onActivityResult, which passes the exit on
 * or finishes this screen), or with "developers_mode" it returns 321654. Without the extra it sets
 * or changes the password: the old one first if one is saved, then the new one twice. An empty new
 * password removes the protection.
 */
public class PasswordInputActivity extends SimplePhoneActivity {

	public static final String EXTRA_ONLY_INPUT = "me.fenvoza.simplephone.PasswordInputActivity.ACTION_ONLY_INPUT";
	public static final String PREF_SAVED_PASSWORD = "me.fenvoza.simplephone.PasswordInputActivity.SavedPassword";
	/** result for SettingsSubscreen, which then turns developers mode on */
	public static final int RESULT_DEVELOPERS_MODE = 321654;

	/**
	 * Steps of confirm; step only ever holds one of these three values.
	 */
	private static final int STEP_OLD = 0, STEP_NEW = 1, STEP_CONFIRM = 2;

	private SharedPreferences prefs;
	private boolean onlyInput, developersMode;
	private int step;
	private String savedPassword, newPassword;
	private TextView promptView;
	private EditText textArea;
	private SmsKeyboard keyboard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_single_line_input);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		onlyInput = getIntent().getBooleanExtra(EXTRA_ONLY_INPUT, false);
		developersMode = getIntent().getBooleanExtra("developers_mode", false);
		savedPassword = prefs.getString(PREF_SAVED_PASSWORD, "");
		// Checking mode always starts at STEP_OLD, even with nothing saved, and then the empty
		// input matches the empty saved password. Setup mode skips STEP_OLD only when no password
		// is saved.
		step = (onlyInput || !savedPassword.equals("")) ? STEP_OLD : STEP_NEW;

		HeaderView header = new HeaderView(findViewById(R.id.header_root));
		header.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setTitleIcon(R.drawable.header_icon_settings);
		header.setTitleResource(R.string.password_protection);

		FooterController footer = new FooterController(this);
		footer.removeLine(0);
		footer.getButton(2).setText(R.string.ok);
		footer.getButton(2).setOnClickListener(new ConfirmClickListener(this));

		promptView = (TextView) findViewById(R.id.single_line_text_title);
		textArea = (EditText) findViewById(R.id.single_line_text_area);

		// When the show-keyboard preference is on, the system soft keyboard stays visible and the
		// app's keyboard layout is hidden. Otherwise an SmsKeyboard is attached to the text field
		// with delete disabled.
		if (prefs.getBoolean(getString(R.string.preference_key_settings_show_keyboard), getResources().getBoolean(R.bool.preference_default_show_keyboard))) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			findViewById(R.id.sp_keyboard).setVisibility(View.GONE);
		} else {
			keyboard = new SmsKeyboard(this, R.id.single_line_text_area);
			keyboard.attachToActivity();
			keyboard.setDeleteEnabled(false);
			((SmsKeyboard.ImageKey) keyboard.getKeys()[2][3]).image.setVisibility(View.INVISIBLE);
		}
		// Masks the typed characters whichever keyboard is in use.
		textArea.setTransformationMethod(PasswordTransformationMethod.getInstance());
		showStep();
	}

	private void showStep() {
		// Clearing here means every step change, and every wrong entry, starts from an empty
		// field.
		textArea.setText("");
		promptView.setText(step == STEP_OLD ? R.string.gui_password_enter
				: step == STEP_NEW ? R.string.gui_password_new : R.string.gui_password_confirm);
	}

	/**
	 * One press handles exactly the current step. Example in setup mode with "ab" saved: "ab"
	 * moves to STEP_NEW, "cd" is kept in newPassword, and "cd" again saves it; "ce" instead shows
	 * the mismatch toast and goes back to STEP_NEW.
	 */
	private void confirm() {
		String input = textArea.getText().toString();
		if (step == STEP_OLD) {
			if (!input.equals(savedPassword)) {
				createCustomToast(R.string.gui_password_wrong, Toast.LENGTH_SHORT);
				showStep();
			} else if (developersMode) {
				setResult(RESULT_DEVELOPERS_MODE);
				finish();
			} else if (onlyInput) {
				// The field is cleared before the Menu opens, so the password is not left in it
				// when this screen comes back.
				showStep();
				Intent menu = new Intent(getApplicationContext().getPackageName() + ".Menu");
				menu.putExtra("from_pwd_screen", true);
				menu.putExtra("exit_btn", getIntent().getBooleanExtra("exit_btn", false));
				startActivityForResult(menu, Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				step = STEP_NEW;
				showStep();
			}
		} else if (step == STEP_NEW) {
			newPassword = input;
			step = STEP_CONFIRM;
			showStep();
		} else if (!input.equals(newPassword)) {
			createCustomToast(R.string.gui_password_mismatch, Toast.LENGTH_SHORT);
			step = STEP_NEW;
			showStep();
		} else {
			// An empty new password is stored as the empty string and turns the protection flag
			// off; any other value turns it on.
			prefs.edit().putString(PREF_SAVED_PASSWORD, input)
					.putBoolean("password_protection_on_off", !input.equals("")).commit();
			createCustomToast(R.string.gui_password_saved, Toast.LENGTH_SHORT);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.layout_single_line_root));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindDrawables(findViewById(R.id.layout_single_line_root));
	}

	/** Back closes this screen; the base class would open the password screen again. */
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallows the menu key; every other key goes to the base class.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private static class ConfirmClickListener implements View.OnClickListener {
		private WeakReference<PasswordInputActivity> activityRef;

		public ConfirmClickListener(PasswordInputActivity activity) {
			activityRef = new WeakReference<PasswordInputActivity>(activity);
		}

		@Override
		public void onClick(View v) {
			PasswordInputActivity activity = activityRef.get();
			if (activity != null) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				activity.confirm();
			}
		}
	}
}
