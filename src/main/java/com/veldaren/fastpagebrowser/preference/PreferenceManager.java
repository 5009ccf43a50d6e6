package com.veldaren.fastpagebrowser.preference;

import com.veldaren.fastpagebrowser.activity.BrowserApp;

/**
 * The browser's own settings, kept in the app's default shared preferences.
 */
public class PreferenceManager {

    private static final String COOKIES = "cookies";

    private static PreferenceManager sInstance;

    private PreferenceManager() {}

    public static synchronized PreferenceManager getInstance() {
        if (sInstance == null) {
            sInstance = new PreferenceManager();
        }
        return sInstance;
    }

    public boolean getCookiesEnabled() {
        // Read each time through the app's context, so a changed setting applies at once.
        return android.preference.PreferenceManager
                .getDefaultSharedPreferences(BrowserApp.getAppContext())
                .getBoolean(COOKIES, true);
    }
}
