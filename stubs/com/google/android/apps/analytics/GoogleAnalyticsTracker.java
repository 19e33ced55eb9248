// Stand-in for the analytics tracker library (not served): keeps the tracked page views; dispatch() logs them under "Analytics" and clears them.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private final List<String> pageViews = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, Context context) {
		Log.i("Analytics", "startNewSession " + accountId);
	}

	public void trackPageView(String page) {
		pageViews.add(page);
	}

	public boolean dispatch() {
		Log.i("Analytics", "dispatch " + pageViews);
		pageViews.clear();
		return true;
	}
}
