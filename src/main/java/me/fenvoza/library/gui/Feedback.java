/*
 * Lets the user compose feedback text and send it, with extra options chosen by checkboxes.
 * Tapping the text field opens WriteFeedback with the current text, and onActivityResult copies
 * the edited text back only when that screen replies with the custom OK code. The send button
 * rejects empty or whitespace-only text with a toast; otherwise it acts on the checked boxes and
 * finishes. Help long-click listeners are attached only when the app's package name has the
 * expected prefix, and the screenshot checkbox is set to GONE during creation, so only the mail
 * option is visible.
 */
package me.fenvoza.library.gui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.PhoneStore;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;

public class Feedback extends SimplePhoneActivity {

	private SharedPreferences			defaultPreferences;

	private FooterController			footer;

	private EditText					input;
	private CheckBox					mail, screen;

	/**
	 * Extra key used both to pass the current text to WriteFeedback and to read the edited text
	 * back.
	 */
	public static final String			FEEDBACK_REQUEST_TEXT		= "com.simplephone.fenvoza.feedbackText";
	/** request code for editing the feedback text */
	public static final int				FEEDBACK_REQUEST_TEXT_CODE	= 31193;
	/**
	 * Result code that WriteFeedback must return for its text to be taken; any other result,
	 * including a plain cancel, leaves the field unchanged.
	 */
	public static final int				FEEDBACK_REQUEST_TEXT_OK	= 311931;
	private boolean showHelp = true;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Read once here and passed to every help long-click listener created below.
		showHelp = defaultPreferences.getBoolean("show_help", true);
		
		HeaderView header = new HeaderView(findViewById(R.id.header_root));
		header.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setTitleIcon(R.drawable.header_icon_settings);
		header.setTitleResource(R.string.feedback_long);
		
		footer = new FooterController(this);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			footer.hideLine(0);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			footer.removeLine(0);
		}
		
		footer.getButton(2).setText(R.string.send);
		footer.getButton(2).setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnyellow));
		
		screen = (CheckBox) findViewById(R.id.sendScreen);
		mail = (CheckBox) findViewById(R.id.sendMail);
		input = (EditText) findViewById(R.id.feedbackText);
		
		// One listener serves both the send button and the text field; onClick tells them apart by
		// view id.
		final ClickListener click = new ClickListener(this);
		footer.getButton(2).setOnClickListener(click);
		input.setOnClickListener(click);

		if (getApplicationContext().getPackageName().startsWith("me.fenvoza.simplephone")) {

			footer.getButton(2).setOnLongClickListener(
					PhoneStore.createHelpLongClickListener(this, R.string.btn_help_send_feedback, showHelp));

			screen.setOnLongClickListener(
					PhoneStore.createHelpLongClickListener(this, R.string.btn_help_send_feedback_screen, showHelp));
			mail.setOnLongClickListener(
					PhoneStore.createHelpLongClickListener(this, R.string.btn_help_send_feedback_mail, showHelp));

		} else {
			// Outside the expected package prefix, the help button gets no long-click listener.
			footer.getHelpButton().setOnLongClickListener(null);
		}
		
		// density converts dp to px; at density 2.0, each checkbox gets 2 * 10 + 80 = 100 px more
		// left padding.
		final float scale = getResources().getDisplayMetrics().density;
		// extra left padding in px: 10 dp plus 80 px
		mail.setPadding(mail.getPaddingLeft() + (int) (scale * 10 + 80), mail.getPaddingTop(), mail.getPaddingRight(), mail.getPaddingBottom());
		screen.setPadding(screen.getPaddingLeft() + (int) (scale * 10 + 80), screen.getPaddingTop(), screen.getPaddingRight(), screen.getPaddingBottom());
		
		// Hidden after its padding and listeners are set, so only the mail checkbox shows.
		screen.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.feedback_root));
		
	}


	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == FEEDBACK_REQUEST_TEXT_CODE) {

			if (resultCode == FEEDBACK_REQUEST_TEXT_OK) {
				input.setText(data.getStringExtra(FEEDBACK_REQUEST_TEXT));
			}
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The menu key is consumed without action; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private static class ClickListener implements View.OnClickListener {

		/** reference to the activity */
		private WeakReference<Feedback> feedbackRef;

		/**
		 * Holds the activity weakly, so a listener that outlives it does not keep it in memory;
		 * clicks after it is gone are ignored.
		 */
		public ClickListener(final Feedback activity) {
			feedbackRef = new WeakReference<Feedback>(activity);
		}

		@Override
		public void onClick(final View v) {
			final Feedback activity = feedbackRef.get();

			if (activity != null) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

				if (v.getId() == R.id.footer_btn_2) {
					// Trimmed text must be non-empty; for example, three spaces count as empty and
					// give the no-feedback toast instead of sending.
					if (!activity.input.getText().toString().trim().equals("")) {

						if (activity.screen.isChecked()) {
							final SendScreen send = new SendScreen();
							send.execute("");
						}

						if (activity.mail.isChecked()) {
							final Pattern emailPattern = Patterns.EMAIL_ADDRESS;

							// Scans every device account and keeps the last name that matches the
							// email-address pattern.
							final Account[] accounts = AccountManager.get(v.getContext()).getAccounts();

							String emailAddress = "";
							for (final Account account : accounts) {
								if (emailPattern.matcher(account.name).matches()) {
									emailAddress = account.name;
								}
							}
						}

						// Finishing happens after the checked options are handled, whether or not
						// any box was checked.
						activity.finish();
					} else {
						activity.createCustomToast(R.string.no_feedback, Toast.LENGTH_LONG);
					}
				} else if (v.getId() == R.id.feedbackText) {
					// Opens the editor with the current text; the reply arrives in
					// onActivityResult under FEEDBACK_REQUEST_TEXT_CODE.
					final Intent intent = new Intent(activity, WriteFeedback.class);
					intent.putExtra(FEEDBACK_REQUEST_TEXT, activity.input.getText().toString());
					activity.startActivityForResult(intent, FEEDBACK_REQUEST_TEXT_CODE);
				}
			}
		}
	}
}
