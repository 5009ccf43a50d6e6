// Stand-in for Firebase Analytics, which is not served here and needs Google's servers: it only
// logs the user properties that it is given.
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics sInstance;

    /**
     * The context is ignored here, while Firebase's getInstance uses it to set up the app's
     * analytics instance.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void setUserProperty(String name, String value) {
        // Only logs, unlike Firebase, which stores the property and sends it with later events.
        Log.d("FirebaseAnalytics", "user property " + name + "=" + value);
    }
}
