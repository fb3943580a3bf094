// Stand-in for Google Analytics for Android v2's GoogleAnalytics (com.google.analytics.tracking.android;
// no registry serves it): sends nothing; writes each call it gets to the Android log under the tag "GAv2".
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

    static final String TAG = "GAv2";

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        Log.i(TAG, "GoogleAnalytics.getInstance(" + context.getClass().getName() + ")");
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker getTracker(String trackingId) {
        Log.i(TAG, "GoogleAnalytics.getTracker(" + trackingId + ")");
        return new Tracker(trackingId);
    }
}
