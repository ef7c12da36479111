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

public class SenseViewGraphMyTech extends SimplePhoneActivity {
	@SuppressWarnings("unused")
	private static final String TAG = "BrineTra_SenseViewGraph";

	private FooterController footer;

	private ChangeTimeSpanListener changeTimeSpanListener;
	private ChangeSensorListener changeSensorListener;

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000.
	 */
	private static final long MILLIS_DAY = 86400000L;

	private enum TimeSpan {
		DAY, WEEK, MONTH;
	}

	/**
	 * Sensors cycle SYS -> DIA -> HRA -> SYS through next(). The names and lables arrays are
	 * indexed by ordinal(), so a new constant needs an entry at the same position in both arrays.
	 * Without it, getName/getLabel throw ArrayIndexOutOfBoundsException.
	 */
	private enum Sensor {
		SYS, DIA, HRA {
			// The last sensor wraps around to the first one
			@Override
			public Sensor next() {
				return values()[0];
			}
		};
		final String[] names = { "MYTSYS", "MYTDIA", "MYTHRA" };
		final String[] lables = { "Mytech systolic blood pressure","Mytech diastolic blood pressure",
				"Mytech heart rate"};

		public Sensor next() {
			// ordinal() + 1 is only valid for constants before the last one. HRA overrides next()
			// to wrap to the first constant, so a constant added after HRA must take over that
			// override.
			return values()[ordinal() + 1];
		}

		public String getName() {
			return names[ordinal()];
		}

		public String getLabel() {
			return lables[ordinal()];
		}
	}

	/**
	 * The onCreate method, called when the class is created. Sets up the
	 * listeners of the time span and the sensor and the initial graph.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create view (found in XML folder)
		setContentView(R.layout.activity_senseview_graph);
		try {
			// Initiate listeners for swapping day/week and different sensor
			// readings
			changeTimeSpanListener = new ChangeTimeSpanListener(this, TimeSpan.DAY, Sensor.SYS);
			// Both listeners start from the same DAY/SYS pair. Each keeps its own copy of the
			// other's field, kept in step through updateCurrSen/updateCurrTime, so these initial
			// values must agree with each other and with setupGraph below.
			changeSensorListener = new ChangeSensorListener(this, TimeSpan.DAY, Sensor.SYS);

			// Set up the graph for the day
			setupGraph(TimeSpan.DAY, Sensor.SYS);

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
		private WeakReference<SenseViewGraphMyTech> actRef;
		private TimeSpan currTime;
		private Sensor currSen;

		public ChangeTimeSpanListener(final SenseViewGraphMyTech activity, final TimeSpan currTime, Sensor currSen) {
			this.actRef = new WeakReference<SenseViewGraphMyTech>(activity);

			this.currTime = currTime;
			this.currSen = currSen;
		}

		public void updateCurrSen(Sensor currSen) {
			this.currSen = currSen;
		}

		/**
		 * Function call to change the current view. Day view changes to week
		 * view, week view to month view and month view to day view.
		 */
		@Override
		public void onClick(View v) {
			TimeSpan nextTime = TimeSpan.DAY;
			// The label names the span a further click would switch to, not the one now shown.
			// After DAY -> WEEK the button reads "month", and after MONTH -> DAY it reads "week"
			// again.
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
					// Unreachable with the three current constants. It only fires if a TimeSpan is
					// added without a case here.
					throw new InvalidParameterException("Wrong value of selectedTime in ChangeTimeSpanListener");
			}
			currTime = nextTime;

			// Update the other listener and the footer button label
			actRef.get().changeSensorListener.updateCurrTime(nextTime);
			// Button 1 is the same footer button that onResume wires to this listener. The footer
			// is recreated on every resume, so it is read through the activity at click time.
			actRef.get().footer.getButton(1).setText(labelString);

			// currSen is the sensor last pushed by ChangeSensorListener.updateCurrSen, so the new
			// span is drawn for the sensor currently selected.
			actRef.get().setupGraph(nextTime, currSen);
		}
	}

	/**
	 * Listener that steps to the next sensor on each click. It mirrors the current time span so
	 * the redrawn graph keeps the chosen span.
	 */
	private class ChangeSensorListener implements View.OnClickListener {
		private WeakReference<SenseViewGraphMyTech> actRef;
		private TimeSpan currTime;
		private Sensor currSen;

		public ChangeSensorListener(final SenseViewGraphMyTech activity, final TimeSpan currTime, Sensor sensor) {
			this.actRef = new WeakReference<SenseViewGraphMyTech>(activity);

			this.currTime = currTime;
			this.currSen = sensor;
		}

		public Sensor getCurrSensor() {
			return currSen;
		}

		public void updateCurrTime(TimeSpan currTime) {
			this.currTime = currTime;
		}

		/**
		 * Function call to switch to the next sensor and store its name in
		 * the shared preferences.
		 */
		@Override
		public void onClick(View v) {
			Sensor newSensor = currSen.next();
			String labelString = newSensor.getLabel();
			currSen = newSensor;

			// Update the other listener and the footer button label
			actRef.get().changeTimeSpanListener.updateCurrSen(newSensor);
			actRef.get().footer.getButton(2).setText(labelString);
			actRef.get().setupGraph(currTime, newSensor);

			// The name is stored only on a click, so the initial SYS selection from onCreate is
			// never written here. commit() writes synchronously.
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString(getString(R.string.preference_key_current_mytech_graph), newSensor.getName());
			editor.commit();
		}
	}

	/**
	 * Clears the current graph and checks the time span; throws for an
	 * unknown one.
	 */
	private void setupGraph(TimeSpan timeSpan, Sensor sensor) {
		// Clearing old views
		clearSenseViewSynchronizer();
		String graphString = sensor.getName();
		switch (timeSpan) {
			case DAY: {
				break;
			}
			case WEEK: {
				break;
			}
			case MONTH: {
				break;
			}
			default:
				throw new InvalidParameterException("Wrong value of selectedTime");
		}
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
		// The listeners were created once in onCreate and are reattached to the new footer
		// buttons. Their span and sensor state therefore survives pause/resume.
		footer.updateHelpLongClick(true);
		Button dayBtn = footer.getButton(0);
		Button weekBtn = footer.getButton(1);
		Button changeBtn = footer.getButton(2);
		dayBtn.setText(getString(R.string.string_now));
		weekBtn.setOnClickListener(changeTimeSpanListener);
		// The label names the span the next click picks, which the listener keeps across a pause
		weekBtn.setText(getString(changeTimeSpanListener.currTime == TimeSpan.DAY ? R.string.string_week
				: changeTimeSpanListener.currTime == TimeSpan.WEEK ? R.string.string_month : R.string.string_day));
		changeBtn.setOnClickListener(changeSensorListener);
		// The button shows the label of the sensor after the current one, e.g. "Mytech diastolic
		// blood pressure" while SYS is selected.
		changeBtn.setText(changeSensorListener.getCurrSensor().next().getLabel());

		// Set top label and icon
		HeaderView headerView = new HeaderView(findViewById(R.id.header_root));
		headerView.setBackground(getResources().getColor(R.color.sc_light_blue));
		ImageButton[] ibList = headerView.getButtons();
		for (ImageButton targetibs : ibList)
			targetibs.setVisibility(View.GONE);
		TextView titleView = headerView.getTitleView();
		// In portrait the icon sits left of the title and the title text is set. In landscape the
		// icon goes above and the title text is left as it was.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			titleView.setText("Peers Steps");
			titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.launcher_app_icon_peers_steps2, 0, 0, 0);
		} else
			titleView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.launcher_app_icon_peers_steps2, 0, 0);

		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// Change font size to extra large if enabled
		if (mPrefs.getBoolean("use_big_small_font", true)) {
			// The preference defaults to true when unset, so 30 dip (22 + 8) is the default size
			// and 22 dip applies only when it is switched off.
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
