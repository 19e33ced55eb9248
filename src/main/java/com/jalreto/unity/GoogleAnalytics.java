/*
 * Static helpers around the shared GoogleAnalyticsTracker instance. start() opens a session under
 * the fixed account id, and trackAndDispatch() records one page view and dispatches it at once.
 */
package com.jalreto.unity;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class GoogleAnalytics {

	private final static String ANALYTICS_ACCOUNT_ID = "YOUR_ANALYTICS_ACCOUNT_ID";

	public static void start(Context context)
	{
		GoogleAnalyticsTracker.getInstance().startNewSession(ANALYTICS_ACCOUNT_ID, context);
	}

	public static void trackAndDispatch(String page, Context context)
	{
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		tracker.trackPageView(page);
		tracker.dispatch();
	}
}
