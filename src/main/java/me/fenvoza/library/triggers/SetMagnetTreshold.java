/*
 * Edits the in-car magnet threshold as a text preference while showing the live field strength.
 * onResume registers for the default magnetic-field sensor and onPause unregisters, so readings
 * arrive only while the screen is in front. Each reading rewrites the title view, which serves as
 * the readout rather than as a prompt. Footer button 2 saves the trimmed text under
 * PREF_MAGNET_TRESHOLD and closes the screen. A long press on it goes to PhoneStore's help
 * listener, which receives the show_help preference.
 */
package me.fenvoza.library.triggers;

import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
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

import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.PhoneStore;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;
import me.fenvoza.simplephone.ui.SmsKeyboard;

/**
 * Sets the magnetic field (microtesla) at which InCarTriggerService starts in-car mode. The field
 * measured now is shown above the input, so the user can read it with the phone in its holder.
 */
public class SetMagnetTreshold extends SimplePhoneActivity implements SensorEventListener {

	private SharedPreferences prefs;
	private EditText textArea;
	private TextView fieldView;
	private SmsKeyboard keyboard;
	private SensorManager sensorManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_single_line_input);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		HeaderView header = new HeaderView(findViewById(R.id.header_root));
		header.setBackground(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
		header.setTitleIcon(R.drawable.header_icon_settings);
		header.setTitleResource(R.string.prefs_choose_incar_trigger_magnet);

		FooterController footer = new FooterController(this);
		footer.removeLine(0);
		footer.getButton(2).setText(R.string.save);
		footer.getButton(2).setOnClickListener(new SaveClickListener(this));
		footer.getButton(2).setOnLongClickListener(PhoneStore.createHelpLongClickListener(this,
				R.string.help_incar_magnet_treshold, prefs.getBoolean("show_help", true)));

		fieldView = (TextView) findViewById(R.id.single_line_text_title);
		textArea = (EditText) findViewById(R.id.single_line_text_area);
		// Starts from the stored value, or from the default "200" that InCarTriggerService also
		// falls back to.
		textArea.append(prefs.getString(TriggerConstants.PREF_MAGNET_TRESHOLD, TriggerConstants.DEFAULT_MAGNET_TRESHOLD));

		if (prefs.getBoolean(getString(R.string.preference_key_settings_show_keyboard), getResources().getBoolean(R.bool.preference_default_show_keyboard))) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			((LinearLayout) findViewById(R.id.sp_keyboard)).setVisibility(View.GONE);
			// With the system keyboard the field takes digits only, so no decimal point can be
			// typed there.
			textArea.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
		} else {
			// numeric keys only, as EnterContactData does for thresholds
			keyboard = new SmsKeyboard(this, R.id.single_line_text_area);
			keyboard.attachToActivity();
			keyboard.setDeleteEnabled(false);
			// Number and symbol layout, with three of its keys hidden below.
			keyboard.setMode(SmsKeyboard.KeyboardMode.NUM_SYMBOLS);
			keyboard.getKeys()[2][0].button.setVisibility(View.INVISIBLE);
			((SmsKeyboard.ImageKey) keyboard.getKeys()[2][2]).image.setVisibility(View.INVISIBLE);
			((SmsKeyboard.ImageKey) keyboard.getKeys()[2][3]).image.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.layout_single_line_root));
		Sensor magnet = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// Phones without a magnetometer get no listener, and the title keeps its layout text.
		if (magnet != null)
			sensorManager.registerListener(this, magnet, SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering on pause stops sensor updates while another screen is in front; onResume
		// registers again.
		sensorManager.unregisterListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindDrawables(findViewById(R.id.layout_single_line_root));
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// Shows the magnitude sqrt(x²+y²+z²) rounded to whole microtesla, the same quantity
		// InCarTriggerService compares with the threshold. For x=30, y=40, z=0 it shows "50 µT".
		fieldView.setText(Math.round(Math.sqrt(x * x + y * y + z * z)) + " \u00B5T");
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallows the menu key; other keys go to the base class.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private static class SaveClickListener implements View.OnClickListener {
		private WeakReference<SetMagnetTreshold> activityRef;

		public SaveClickListener(SetMagnetTreshold activity) {
			activityRef = new WeakReference<SetMagnetTreshold>(activity);
		}

		@Override
		public void onClick(View v) {
			SetMagnetTreshold activity = activityRef.get();
			if (activity == null)
				return;
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			// Stored as trimmed text. InCarTriggerService parses it on each reading and uses the
			// default when it is not a number.
			activity.prefs.edit().putString(TriggerConstants.PREF_MAGNET_TRESHOLD,
					activity.textArea.getText().toString().trim()).commit();
			activity.finish();
		}
	}
}
