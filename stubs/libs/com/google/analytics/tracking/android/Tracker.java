// Stand-in for Google Analytics for Android v2's Tracker (com.google.analytics.tracking.android; no
// registry serves it): sends nothing; writes each call it gets to the Android log under the tag "GAv2".
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Log.i(GoogleAnalytics.TAG, "Tracker(" + trackingId + ").sendEvent(" + category + ", " + action
                + ", " + label + ", " + value + ")");
    }
}
