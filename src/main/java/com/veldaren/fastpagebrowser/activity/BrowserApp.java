package com.veldaren.fastpagebrowser.activity;

import android.app.Application;
import android.content.Context;

public class BrowserApp extends Application {

    private static BrowserApp sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    /**
     * Lets classes that are handed no Context, such as preference.PreferenceManager, reach one.
     */
    public static Context getAppContext() {
        return sInstance;
    }
}
