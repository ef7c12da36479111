/*
 * Form for typing text that is sent by email through a chooser when the yellow send button is
 * pressed. A preference, whose default comes from a boolean resource, picks the input method. One
 * choice forces the system soft keyboard visible and hides the app's own keyboard view; the other
 * attaches the app's SmsKeyboard to the text field. The send handler builds an ACTION_SEND intent
 * whose subject carries the package name and whose body is the field text. It shows a toast if no
 * app can take the intent, and it finishes the screen either way.
 */
package me.fenvoza.library.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.PhoneStore;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;
import me.fenvoza.simplephone.ui.SmsKeyboard;

public class GetDocsActivity extends SimplePhoneActivity {

	private SharedPreferences			defaultPreferences;

	private FooterController			footer;

	private EditText					editEmail;
	private SmsKeyboard keyboard;
	
	private boolean showHelp = true;
	

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_get_docs);
		defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		showHelp = defaultPreferences.getBoolean("show_help", true);
		
		HeaderView header = new HeaderView(findViewById(R.id.header_root));
		header.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setTitleIcon(R.drawable.header_icon_settings);
		header.setTitleResource(R.string.get_docs);
		
		footer = new FooterController(this);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			footer.hideLine(0);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			footer.removeLine(0);
		}
		
		footer.getButton(2).setText(R.string.send);
		footer.getButton(2).setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnyellow));
		
		final ClickListener click = new ClickListener(this);
		footer.getButton(2).setOnClickListener(click);

		// The help long-click is attached only when the package name has the expected prefix;
		// otherwise the help button's long-click listener is cleared.
		if (getApplicationContext().getPackageName().startsWith("me.fenvoza.simplephone")) {
			footer.getButton(2).setOnLongClickListener(
					PhoneStore.createHelpLongClickListener(this, R.string.btn_help_getdocs_sendemail, showHelp));
		} else {
			footer.getHelpButton().setOnLongClickListener(null);
		}
		
		editEmail = (EditText) findViewById(R.id.et_email_input_text);
		
		// When the preference is true, the system keyboard is used and the built-in keyboard view
		// is removed from the layout, so only one keyboard shows.
		if(defaultPreferences.getBoolean("me.fenvoza.simplephonelibrary.show_keyboard", getResources().getBoolean(R.bool.preference_default_show_keyboard))){
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			findViewById(R.id.sp_keyboard).setVisibility(View.GONE);
		} else {
			// Built-in keyboard bound to the email field; its state is restored from the saved
			// bundle, and then the image of the key at row 2, column 3 is hidden.
			keyboard = new SmsKeyboard(this, R.id.et_email_input_text);
			keyboard.attachToActivity();
			keyboard.setDeleteEnabled(false);
			keyboard.restoreState(savedInstanceState);
			((SmsKeyboard.ImageKey) keyboard.getKeys()[2][3]).image.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.get_docs_root));
		
	}

	private static class ClickListener implements View.OnClickListener {

		/** reference to the activity */
		private WeakReference<GetDocsActivity> activityRef;

		/**
		 * The weak reference lets the activity be collected while the listener lives; a click
		 * after that is ignored.
		 */
		public ClickListener(final GetDocsActivity activity) {
			activityRef = new WeakReference<GetDocsActivity>(activity);
		}

		@Override
		public void onClick(final View v) {
			final GetDocsActivity activity = activityRef.get();

			if (activity != null) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

				if (v.getId() == R.id.footer_btn_2) {
					final Intent emailIntent = new Intent(Intent.ACTION_SEND);

					// The message/rfc822 type narrows the chooser toward apps that handle email.
					emailIntent.setType("message/rfc822");
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "GET DOCS " + activity.getPackageName());

					emailIntent.putExtra(Intent.EXTRA_TEXT, activity.editEmail.getText().toString());
					try {
						// createChooser lets the user pick the mail app; if none is found, the
						// toast is shown instead.
						activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
					} catch (ActivityNotFoundException e) {
						activity.createCustomToast(R.string.no_email_app, Toast.LENGTH_SHORT);
					}
					
					// Runs after both success and failure, so the screen closes even when no mail
					// app is found.
					activity.finish();
					
				} 
			}
		}
	}

}
