// Stand-in for Google Analytics (com.google.android.gms.analytics), a service that is not rebuilt here:
// it hands out trackers that send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static final GoogleAnalytics instance = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) {
		return instance;
	}

	/**
	 * The config resource is ignored; the library reads tracker settings from it.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}

	public void setLocalDispatchPeriod(int seconds) {
	}
}
