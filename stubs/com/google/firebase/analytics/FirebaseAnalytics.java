// Stand-in for the Firebase Analytics SDK: events are written to the Android log, not sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Event names are not validated here, whereas the Firebase SDK drops events whose names break
     * its naming rules.
     */
    @SuppressWarnings("deprecation")
    public void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        if (params != null) {
            sb.append(" {");
            boolean first = true;
            for (String key : params.keySet()) {
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                sb.append(key).append('=').append(params.get(key));
            }
            sb.append('}');
        }
        Log.i(TAG, sb.toString());
    }
}
