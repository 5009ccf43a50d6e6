// Stand-in for Facebook's app events logger, which needs a vendor app id and Facebook's servers: it
// only logs the activation.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    public static void activateApp(Context context) {
        // Only writes a debug line, unlike Facebook's SDK, which records an app activation event.
        Log.d("AppEventsLogger", "activateApp " + context.getPackageName());
    }
}
