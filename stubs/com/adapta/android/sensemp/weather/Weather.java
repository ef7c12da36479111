// Stand-in for an outside weather library whose server can't be had: it keeps the location it is given and shows,
// in the layout or launcher tile it was given, the last weather data stored in the default preferences under
// SSPWeatherLastData. It fetches nothing.
package com.adapta.android.sensemp.weather;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Weather {
	private final Context context;
	private final ViewGroup container;
	private TextView view;
	private double latitude;
	private double longitude;

	public Weather(LinearLayout weatherLayout, Context context) {
		this(context, weatherLayout);
	}

	public Weather(Context context, RelativeLayout weatherItem) {
		this(context, (ViewGroup) weatherItem);
	}

	private Weather(Context context, ViewGroup container) {
		this.context = context;
		this.container = container;
		showLastData();
	}

	public void setLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/** With no weather server, shows the last stored data again. */
	public void retrieveCurrentWeather() {
		showLastData();
	}

	/** Removes what this shows. */
	public void clearWeather() {
		if (view != null) {
			container.removeView(view);
			view = null;
		}
	}

	private void showLastData() {
		String data = PreferenceManager.getDefaultSharedPreferences(context).getString("SSPWeatherLastData", "");
		if (data.equals("")) {
			return;
		}
		if (view == null) {
			view = new TextView(context);
			view.setGravity(Gravity.CENTER);
			container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		view.setText(data);
	}
}
