// Stand-in for Firebase Analytics (not served here): events are written to android.util.Log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    /** The context is not needed: events only go to the log. */
    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /** For the Kotlin extension Firebase.analytics, which has no context to give. */
    public static FirebaseAnalytics getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("deprecation") // Bundle.get is the one getter for any type
    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder("Logging event: ").append(name).append(" {");
        if (params != null) {
            String separator = "";
            for (String key : params.keySet()) {
                text.append(separator).append(key).append('=').append(params.get(key));
                separator = ", ";
            }
        }
        Log.i("FirebaseAnalytics", text.append('}').toString());
    }
}
