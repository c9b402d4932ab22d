// Stand-in for the SafeDK logger (not served here): writes messages to logcat under the tag "SafeDK".
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void d(String... messages) {
        Log.d("SafeDK", String.join(" ", messages));
    }
}
