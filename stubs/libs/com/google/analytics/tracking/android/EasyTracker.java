// Stand-in for Google Analytics for Android v2's EasyTracker (com.google.analytics.tracking.android;
// no registry serves it): sends nothing; writes each call it gets to the Android log under the tag "GAv2".
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {

    private static EasyTracker instance;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance() {
        if (instance == null) instance = new EasyTracker();
        return instance;
    }

    public void setContext(Context context) {
        Log.i(GoogleAnalytics.TAG, "EasyTracker.setContext(" + context.getClass().getName() + ")");
    }

    public void activityStart(Activity activity) {
        Log.i(GoogleAnalytics.TAG, "EasyTracker.activityStart(" + activity.getClass().getName() + ")");
    }

    public void activityStop(Activity activity) {
        Log.i(GoogleAnalytics.TAG, "EasyTracker.activityStop(" + activity.getClass().getName() + ")");
    }
}
