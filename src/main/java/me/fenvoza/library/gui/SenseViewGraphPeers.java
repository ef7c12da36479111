package me.fenvoza.library.gui;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;

import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;

public class SenseViewGraphPeers extends SimplePhoneActivity {
	@SuppressWarnings("unused")
	private static final String TAG = "BrineTra_SenseViewGraph";

	private FooterController footer;

	/**
	 * Only the time span can change here. Button 2 has no listener and is disabled in onResume.
	 */
	private ChangeTimeSpanListener changeTimeSpanListener;

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000.
	 */
	private static final long MILLIS_DAY = 86400000L;

	private enum TimeSpan {
		DAY, WEEK, MONTH;
	}

	/**
	 * The onCreate method, called when the class is created. Sets up the
	 * listener of the time span and the initial graph.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create view (found in XML folder)
		setContentView(R.layout.activity_senseview_graph);
		try {
			// Initiate listener for swapping the time span
			changeTimeSpanListener = new ChangeTimeSpanListener(this, TimeSpan.DAY);

			// Set up the graph for the day
			setupGraph(TimeSpan.DAY);

		} catch (InvalidParameterException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Listener able to change the time span of the view. The view cycles
	 * between the last day, the last week and the last month.
	 */
	private class ChangeTimeSpanListener implements View.OnClickListener {
		/**
		 * A weak reference, so the listener on the footer button does not by itself keep the
		 * activity reachable.
		 */
		private WeakReference<SenseViewGraphPeers> actRef;
		private TimeSpan currTime;

		public ChangeTimeSpanListener(final SenseViewGraphPeers activity, final TimeSpan currTime) {
			this.actRef = new WeakReference<SenseViewGraphPeers>(activity);

			this.currTime = currTime;
		}

		/**
		 * Function call to change the current view. Day view changes to week
		 * view, week view to month view and month view to day view.
		 */
		@Override
		public void onClick(View v) {
			TimeSpan nextTime = TimeSpan.DAY;
			// The label names the span a further click would switch to. After DAY -> WEEK the
			// button reads "month", and after MONTH -> DAY it reads "week" again.
			String labelString = actRef.get().getResources().getString(R.string.string_week);
			switch (currTime) {
				case DAY: {
					nextTime = TimeSpan.WEEK;
					labelString = actRef.get().getResources().getString(R.string.string_month);
					break;
				}
				case WEEK: {
					nextTime = TimeSpan.MONTH;
					labelString = actRef.get().getResources().getString(R.string.string_day);
					break;
				}
				case MONTH: {
					nextTime = TimeSpan.DAY;
					labelString = actRef.get().getResources().getString(R.string.string_week);
					break;
				}
				default:
					// Unreachable with the three current constants. Thrown from here, unlike in
					// onCreate, it is not caught and propagates out of the click.
					throw new InvalidParameterException("Wrong value of selectedTime in ChangeTimeSpanListener");
			}
			currTime = nextTime;

			// Update the footer button label
			actRef.get().footer.getButton(1).setText(labelString);

			// setupGraph also rewrites the stored graph name, so the preference always follows the
			// span just chosen.
			actRef.get().setupGraph(nextTime);
		}
	}

	/**
	 * Stores the graph name of the given time span in the shared preferences.
	 */
	private void setupGraph(TimeSpan timeSpan) {
		// Clearing old views
		clearSenseViewSynchronizer();
		// Each span maps to one fixed graph name. setupGraph runs from onCreate as well, so the
		// DAY name is stored before any click.
		String graphString;
		switch (timeSpan) {
			case DAY: {
				graphString = "BCNAPRDS";
				break;
			}
			case WEEK: {
				graphString = "BCNAPRWS";
				break;
			}
			case MONTH: {
				graphString = "BCNAPRMS";
				break;
			}
			default:
				// Only reachable if a TimeSpan is added without a case here. In that case nothing
				// is written to the preferences.
				throw new InvalidParameterException("Wrong value of selectedTime");
		}

		// Insert into shared preferences
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(getString(R.string.preference_key_current_activepers_graph), graphString);
		// commit() writes synchronously, so the value is stored before the method returns.
		editor.commit();
	}

	/**
	 * This function updates view. Contains currently help function so its user
	 * has possibility to hold that button longer than normal.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Setting footer buttons view
		footer = new FooterController(this);
		footer.updateHelpLongClick(true);
		Button dayBtn = footer.getButton(0);
		Button weekBtn = footer.getButton(1);
		Button changeBtn = footer.getButton(2);
		dayBtn.setText(getString(R.string.string_now));
		weekBtn.setOnClickListener(changeTimeSpanListener);
		// The label names the span the next click picks, which the listener keeps across a pause
		weekBtn.setText(getString(changeTimeSpanListener.currTime == TimeSpan.DAY ? R.string.string_week
				: changeTimeSpanListener.currTime == TimeSpan.WEEK ? R.string.string_month : R.string.string_day));
		// Button 2 keeps a fixed label and is disabled instead of being wired to a listener.
		changeBtn.setText("Live");
		footer.disableButton(2, true);

		// Set top label and icon
		HeaderView headerView = new HeaderView(findViewById(R.id.header_root));
		headerView.setBackground(getResources().getColor(R.color.sc_light_blue));
		ImageButton[] ibList = headerView.getButtons();
		for (ImageButton targetibs : ibList)
			targetibs.setVisibility(View.GONE);
		TextView titleView = headerView.getTitleView();
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			titleView.setText("Peers Steps");
			titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.launcher_app_icon_peers_steps2, 0, 0, 0);
		} else
			titleView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.launcher_app_icon_peers_steps2, 0, 0);

		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// Change font size to extra large if enabled
		if (mPrefs.getBoolean("use_big_small_font", true)) {
			float newSize = 22f;
			dayBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newSize + 8);
			weekBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newSize + 8);
			changeBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newSize + 8);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newSize + 8);
		} else {
			float newSize = 22f;
			dayBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newSize);
			weekBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newSize);
			changeBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newSize);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newSize);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		clearSenseViewSynchronizer();
	}

	private void clearSenseViewSynchronizer() {
	}
}
