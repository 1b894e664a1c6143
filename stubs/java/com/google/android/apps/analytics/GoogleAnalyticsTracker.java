/*
 * Stand-in for Google Analytics for Android (an analytics service, not rebuilt here): it keeps
 * and logs the page views and events it is given and sends nothing.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

    private static final String TAG = "GoogleAnalyticsTracker";
    private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

    public final List<String> pageViews = new ArrayList<String>();
    public final List<String> events = new ArrayList<String>();

    public static GoogleAnalyticsTracker getInstance() {
        return instance;
    }

    public void start(String accountId, int dispatchPeriod, Context context) {
    }

    public void stop() {
    }

    public void setDryRun(boolean dryRun) {
    }

    public void setDebug(boolean debug) {
    }

    public boolean setCustomVar(int index, String name, String value, int scope) {
        return true;
    }

    public synchronized void trackPageView(String page) {
        pageViews.add(page);
        Log.d(TAG, "page view " + page);
    }

    public synchronized void trackEvent(String category, String action, String label, int value) {
        events.add(category);
        Log.d(TAG, "event " + category + " " + action + " " + label + " " + value);
    }
}
