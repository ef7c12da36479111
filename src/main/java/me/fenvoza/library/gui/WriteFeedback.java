/*
 * Lets the user edit a feedback text and hands it back. onCreate puts the text passed in the
 * intent into the field. The show-keyboard preference decides whether the user types with the
 * system keyboard or the attached SmsKeyboard. The OK listener packs the field's whole text into a
 * result intent and finishes. The screen keeps no state besides the input field, and leaving by
 * Back sets no result here.
 */
package me.fenvoza.library.gui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.lang.ref.WeakReference;

import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;
import me.fenvoza.simplephone.ui.SmsKeyboard;

/**
 * Edits the feedback text given by Feedback. Footer button 2 returns it under
 * Feedback.FEEDBACK_REQUEST_TEXT with the result Feedback.FEEDBACK_REQUEST_TEXT_OK.
 */
public class WriteFeedback extends SimplePhoneActivity {

	private EditText input;
	private SmsKeyboard keyboard;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_docs);

		HeaderView header = new HeaderView(findViewById(R.id.header_root));
		header.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setTitleIcon(R.drawable.header_icon_settings);
		header.setTitleResource(R.string.feedback_long);

		FooterController footer = new FooterController(this);
		footer.removeLine(0);
		footer.getButton(2).setText(R.string.ok);
		footer.getButton(2).setOnClickListener(new OkClickListener(this));

		input = (EditText) findViewById(R.id.et_email_input_text);
		// A missing extra leaves the field empty.
		String text = getIntent().getStringExtra(Feedback.FEEDBACK_REQUEST_TEXT);
		if (text != null)
			input.append(text);

		// The preference picks either the system soft keyboard, kept visible, or the app's
		// SmsKeyboard; only one is shown.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.preference_key_settings_show_keyboard), getResources().getBoolean(R.bool.preference_default_show_keyboard))) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			findViewById(R.id.sp_keyboard).setVisibility(View.GONE);
		} else {
			keyboard = new SmsKeyboard(this, R.id.et_email_input_text);
			keyboard.attachToActivity();
			keyboard.setDeleteEnabled(false);
			((SmsKeyboard.ImageKey) keyboard.getKeys()[2][3]).image.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.get_docs_root));
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Swallows the menu key; other keys go to the base class.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private static class OkClickListener implements View.OnClickListener {
		private WeakReference<WriteFeedback> activityRef;

		public OkClickListener(final WriteFeedback activity) {
			activityRef = new WeakReference<WriteFeedback>(activity);
		}

		@Override
		public void onClick(final View v) {
			final WriteFeedback activity = activityRef.get();
			if (activity != null) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				final Intent data = new Intent();
				// The text is returned as typed: untrimmed and possibly empty.
				data.putExtra(Feedback.FEEDBACK_REQUEST_TEXT, activity.input.getText().toString());
				// The result code is Feedback's own constant, not RESULT_OK.
				activity.setResult(Feedback.FEEDBACK_REQUEST_TEXT_OK, data);
				activity.finish();
			}
		}
	}
}
