/*
 * Supplies the fixtures the tests share: intents aimed at MainActivity, a Robolectric launch that
 * runs the activity up to resumed, and readers for the default SharedPreferences and the ShadowLog
 * entries that tracking writes. Everything goes through Robolectric's one Application, so
 * preferences, package-manager entries and logs set up here are what MainActivity sees. Setup
 * helpers such as notFirstOpen and otherBrowserDefault must run before start, because start
 * already runs resume.
 */
package com.veldaren.fastpagebrowser;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.veldaren.fastpagebrowser.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts MainActivity as the launcher, a link or another browser's phone does, and reads what the
 * app tracked.
 */
final class Launch {

    // The intent that DefaultBrowser resolves to find the default browser.
    static final Intent WEB = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"));

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), MainActivity.class);
    }

    static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app(), MainActivity.class);
    }

    /**
     * setup() drives create, start, postCreate, resume and visible. Idling the main looper then
     * runs work the activity posted during those steps, so its effects are visible once this
     * returns.
     */
    static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    // An earlier start has happened, so a resume tracks app_open rather than first_open.
    static void notFirstOpen() {
        prefs().edit().putBoolean("first_open", false).commit();
    }

    // Another browser answers web links in place of this app.
    static void otherBrowserDefault() {
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "org.other.browser";
        other.activityInfo.name = "org.other.browser.Main";
        other.nonLocalizedLabel = "Other Browser";
        // The shadow package manager gives this entry only for intents that match WEB, so the app
        // must query with an equal intent to find the other browser.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(WEB, other);
    }

    static WebView shownTab(MainActivity activity) {
        // Casts the frame's first child, so this assumes the shown tab is always a WebView at
        // index 0. An empty frame gives null.
        return (WebView) ((FrameLayout) activity.findViewById(R.id.content_frame)).getChildAt(0);
    }

    // The event URLs that Utils.trackEvent logged for this event.
    static List<String> tracked(String event) {
        List<String> urls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("trackevent")) {
            // Both ampersands are required, so "checked" doesn't match an event such as
            // "checked_x", and an event that is the URL's last parameter is never found.
            if (item.msg.contains("&event=" + event + "&")) {
                urls.add(item.msg);
            }
        }
        return urls;
    }
}
