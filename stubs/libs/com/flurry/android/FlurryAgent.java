// Stand-in for the Flurry Analytics SDK's FlurryAgent (com.flurry.android; no registry serves it):
// sends nothing; writes each call it gets to the Android log under the tag "FlurryAgent".
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "onStartSession(" + context.getClass().getName() + ", " + apiKey + ")");
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "onEndSession(" + context.getClass().getName() + ")");
    }

    public static void setLogEnabled(boolean enabled) {
        Log.i(TAG, "setLogEnabled(" + enabled + ")");
    }

    public static void setLogEvents(boolean enabled) {
        Log.i(TAG, "setLogEvents(" + enabled + ")");
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, "logEvent(" + eventId + ")");
    }
}
