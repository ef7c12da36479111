/*
 * Lets the user switch this app's role as default home screen on and off. Lock fires a generic
 * home intent and Unlock clears this package's preferred-activity settings. Each resume asks
 * PhoneStore.isDefaultHomeApp, so only the action that applies is enabled.
 */
package me.fenvoza.simplephone.library;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Locale;

import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.PhoneStore;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;

public class LockscreenActivity extends SimplePhoneActivity {
	private HeaderView header;
	private TextView helpText;
	private FooterController footer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_layout_lock_unlock_screen);

		header = new HeaderView(findViewById(R.id.header_root));
		header.setTitleIcon(R.drawable.header_icon_settings);
		header.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setTitleResource(R.string.lock_unlock);

		footer = new FooterController(this);
		footer.getButton(0).setText(R.string.lock);
		footer.getButton(1).setText(R.string.unlock);
		// The third footer button has no role here and gets no listener.
		footer.disableButton(2, false);

		footer.getButton(0).setOnClickListener(new ButtonClickListener(this));
		footer.getButton(1).setOnClickListener(new ButtonClickListener(this));

		helpText = (TextView) findViewById(R.id.tv_lockscreen_help_text);
		helpText.setText(helpText.getText().toString().toUpperCase(Locale.getDefault()));

	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.ll_lockscreen_root));
		Log.d("SimplePhone", "LockscreenActivity onResume");

		// Checked again on each resume, since the default home can change while this screen is not
		// shown.
		if (PhoneStore.isDefaultHomeApp(getApplicationContext())) {
			footer.disableButton(0, false);
			footer.enableButton(1, false);
		} else {
			footer.enableButton(0, false);
			footer.disableButton(1, false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * The weak reference never keeps the activity alive, and clicks after it is collected are
	 * ignored.
	 */
	private static class ButtonClickListener implements View.OnClickListener {
		private WeakReference<LockscreenActivity> activityRef;

		public ButtonClickListener(LockscreenActivity activity) {
			activityRef = new WeakReference<LockscreenActivity>(activity);
		}

		@Override
		public void onClick(View v) {
			LockscreenActivity activity = activityRef.get();
			if (activity != null) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				if (v.getId() == R.id.footer_btn_0) {
					// Without an explicit component, the system resolves which home activity
					// handles this intent.
					Intent startMain = new Intent();
					startMain.setAction(Intent.ACTION_MAIN);
					startMain.addCategory(Intent.CATEGORY_HOME);
					activity.startActivity(startMain);
				} else if (v.getId() == R.id.footer_btn_1) {
					// clearPackagePreferredActivities removes this package's preferred-activity
					// defaults, including a default-home choice; the buttons are swapped right
					// away rather than on the next resume.
					activity.getPackageManager().clearPackagePreferredActivities(activity.getPackageName());
					activity.createCustomToast(R.string.lockscreen_toast_unlocked, Toast.LENGTH_SHORT);
					activity.footer.enableButton(0, false);
					activity.footer.disableButton(1, false);
				}
			}
		}
	}

}
