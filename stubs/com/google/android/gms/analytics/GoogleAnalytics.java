// Stand-in for Google Play services Analytics (an analytics service, not rebuilt): does nothing and sends nothing.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
	private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) {
		return INSTANCE;
	}

	public void reportActivityStop(Activity activity) {
	}
}
