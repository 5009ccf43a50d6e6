// Stand-in for Tune's lifecycle hooks, which are not served here: they only log the activity.
package com.tune.ma.application;

import android.app.Activity;
import android.util.Log;

public class TuneActivity {

    /**
     * Each hook here only writes a debug line, while Tune's hooks feed the activity's lifecycle
     * into its session tracking.
     */
    public static void onStart(Activity activity) {
        Log.d("TuneActivity", "onStart " + activity.getLocalClassName());
    }

    public static void onResume(Activity activity) {
        Log.d("TuneActivity", "onResume " + activity.getLocalClassName());
    }

    public static void onStop(Activity activity) {
        Log.d("TuneActivity", "onStop " + activity.getLocalClassName());
    }
}
