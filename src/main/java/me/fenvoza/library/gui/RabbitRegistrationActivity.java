/*
 * Runs a two-phase form on one text field. onCreate fills the field with the stored user name. The
 * first press of footer button 2 keeps the trimmed text as username and refills the field, masked,
 * with the stored password. The second press writes both preferences together and finishes with
 * RESULT_OK. The username field doubles as the phase flag, and reopening the screen edits the
 * previous values rather than starting blank.
 */
package me.fenvoza.library.gui;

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

import java.lang.ref.WeakReference;

import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;
import me.fenvoza.simplephone.ui.SmsKeyboard;

/**
 * Enters the RabbitMQ / iotool user name, then the password, and stores both in the default
 * preferences, where SettingsSubscreen logs in with them when "use rabbit" is ticked.
 */
public class RabbitRegistrationActivity extends SimplePhoneActivity {

	public static final String PREF_USERNAME = "me.fenvoza.simplephone.library.rabbit.username";
	public static final String PREF_PASSWORD = "me.fenvoza.simplephone.library.rabbit.password";

	private SharedPreferences prefs;
	private FooterController footer;
	private TextView promptView;
	private EditText textArea;
	private SmsKeyboard keyboard;
	/** null while the user name is entered */
	private String username;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_single_line_input);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		HeaderView header = new HeaderView(findViewById(R.id.header_root));
		header.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setTitleIcon(R.drawable.header_icon_settings);
		header.setTitleResource(R.string.rabbit_settings_registration);

		footer = new FooterController(this);
		footer.removeLine(0);
		footer.getButton(2).setText(R.string.next);
		footer.getButton(2).setOnClickListener(new ConfirmClickListener(this));

		promptView = findViewById(R.id.single_line_text_title);
		promptView.setText(R.string.gui_rabbit_username);
		textArea = findViewById(R.id.single_line_text_area);
		// Prefilled with the last saved user name, or empty on first use.
		textArea.append(prefs.getString(PREF_USERNAME, ""));

		if (prefs.getBoolean(getString(R.string.preference_key_settings_show_keyboard), getResources().getBoolean(R.bool.preference_default_show_keyboard))) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			findViewById(R.id.sp_keyboard).setVisibility(View.GONE);
		} else {
			keyboard = new SmsKeyboard(this, R.id.single_line_text_area);
			keyboard.attachToActivity();
			keyboard.setDeleteEnabled(false);
			((SmsKeyboard.ImageKey) keyboard.getKeys()[2][3]).image.setVisibility(View.INVISIBLE);
		}
	}

	private void confirm() {
		if (username == null) {
			// Only the user name is trimmed; the password is stored exactly as typed. An empty
			// name still becomes non-null, so it also moves on to the password phase.
			username = textArea.getText().toString().trim();
			promptView.setText(R.string.gui_password_enter);
			// The mask is set only for the password phase, so the user name stays readable.
			textArea.setTransformationMethod(PasswordTransformationMethod.getInstance());
			// Cleared first so the stored password replaces the user name instead of following it.
			textArea.setText("");
			textArea.append(prefs.getString(PREF_PASSWORD, ""));
			footer.getButton(2).setText(R.string.save);
		} else {
			// Both keys go through one editor commit, so they are stored together.
			prefs.edit().putString(PREF_USERNAME, username)
					.putString(PREF_PASSWORD, textArea.getText().toString()).commit();
			// RESULT_OK tells the caller that new credentials were stored.
			setResult(RESULT_OK);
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private static class ConfirmClickListener implements View.OnClickListener {
		private WeakReference<RabbitRegistrationActivity> activityRef;

		public ConfirmClickListener(RabbitRegistrationActivity activity) {
			activityRef = new WeakReference<RabbitRegistrationActivity>(activity);
		}

		@Override
		public void onClick(View v) {
			RabbitRegistrationActivity activity = activityRef.get();
			if (activity != null) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				activity.confirm();
			}
		}
	}
}
