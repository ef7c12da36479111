/*
 * Shows the last stored heart-rate reading in the header title and reads it again when footer
 * button 0 is pressed. The other two footer buttons are disabled and the header buttons hidden.
 * Everything is built in onResume, so returning to the screen refreshes the reading. titleView is
 * the state that onResume shares with the click listener.
 */
package me.fenvoza.library.gui;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.data.SenseDatabase;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;

/**
 * Heart-rate twin of SenseViewGraphPeers and SenseViewGraphMyTech. The BLE heart-rate sensor keeps
 * only its last reading (SenseDatabase.readLastHeartRate), so the header shows that value and the
 * "now" button reads it again.
 */
public class SenseViewGraphHR extends SimplePhoneActivity {

	private TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_senseview_graph);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Footer and header are rebuilt on every resume, so the listener and the disabled buttons
		// are set again each time.
		FooterController footer = new FooterController(this);
		footer.updateHelpLongClick(true);
		Button nowBtn = footer.getButton(0);
		nowBtn.setText(getString(R.string.string_now));
		nowBtn.setOnClickListener(new NowClickListener(this));
		footer.disableButton(1, true);
		footer.disableButton(2, true);

		HeaderView headerView = new HeaderView(findViewById(R.id.header_root));
		headerView.setBackground(getResources().getColor(R.color.sc_light_blue));
		for (ImageButton targetibs : headerView.getButtons())
			targetibs.setVisibility(View.GONE);
		titleView = headerView.getTitleView();
		showHeartRate();

		// same sizes as the twins: 30 dip with the big font, else 22
		float newSize = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("use_big_small_font", true) ? 30f : 22f;
		nowBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newSize);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newSize);
	}

	private void showHeartRate() {
		// The label is followed directly by the value; no separator is added here.
		titleView.setText(getString(R.string.le_hr_lable) + SenseDatabase.readLastHeartRate());
	}

	private static class NowClickListener implements View.OnClickListener {
		private WeakReference<SenseViewGraphHR> actRef;

		public NowClickListener(SenseViewGraphHR activity) {
			actRef = new WeakReference<SenseViewGraphHR>(activity);
		}

		@Override
		public void onClick(View v) {
			// Does nothing once the screen has been collected.
			if (actRef.get() != null)
				actRef.get().showHeartRate();
		}
	}
}
