/*
 * Checks whether this app's package is the system's default handler for web links, and steers the
 * user toward making it the default. Detection resolves an ACTION_VIEW https intent with
 * MATCH_DEFAULT_ONLY and compares the resolved package with the app's own package name.
 * hasDefaultChanged compares that live result against the boolean last saved through
 * setCurrentDefault. makePrefered sends the user to a system settings screen when a default
 * resolves, and otherwise fires a bare browsable intent. The other methods read and write flags in
 * the default SharedPreferences.
 */
package com.veldaren.fastpagebrowser.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.veldaren.fastpagebrowser.activity.BrowserApp;
import com.veldaren.fastpagebrowser.activity.FakeActivity;

public class DefaultBrowser {
    public static boolean isDefaultBrowser(BrowserApp app) {
        String packageName;
        boolean isDefault;

        ResolveInfo resolveInfo = DefaultBrowser.getDefaultResolveInfo(app);
        // A null resolution counts as not being the default.
        if(resolveInfo != null) {
            packageName = resolveInfo.activityInfo.packageName;
            Log.d(Utils.class.getSimpleName(), "Default is package: " + packageName);
            // Only an exact match with this hard-coded package name counts as default.
            isDefault = "com.veldaren.fastpagebrowser".equals(packageName);
        } else {
            isDefault = false;
        }

        return isDefault;
    }

    //returns true if default has changed, like from non-default to default
    public static boolean hasDefaultChanged(BrowserApp app) {
        boolean currentDefault = isDefaultBrowser(app);
        // The stored value is false when never saved, so on a first run where the app is already
        // default, true != false returns true.
        return getCurrentDefault(app) != currentDefault;
    }

    public static void setLastDefaultAttemptSource(Context context, String lastSource) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes in the background and reports nothing, unlike the commit-based setters
        // below.
        pref.edit().putString("last_default_attempt_src", lastSource).apply();
    }

    public static String getLastDefaultAttemptSource(Context context) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "not_found" when no source has ever been saved.
        return pref.getString("last_default_attempt_src", "not_found");
    }

    static ResolveInfo getDefaultResolveInfo(Application app) {

        // Any https address serves as the probe, because only the handler chosen for the scheme is
        // checked.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"));
        // MATCH_DEFAULT_ONLY limits matches to activities in CATEGORY_DEFAULT; the result may be
        // null.
        return app.getPackageManager().resolveActivity(
                browserIntent,
                PackageManager.MATCH_DEFAULT_ONLY
        );
    }


    public static void makePrefered(final Activity activity)
    {
        ResolveInfo def = getDefaultResolveInfo(activity.getApplication());

        //If there is a default, send the user to clear it first.
        if (def != null)
        {
            showClearDefaultsDialog(activity);
        }
        else
        {
            openDefault(activity);
        }
    }

    public static boolean isSettingDefault(Context ctx) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sp.getBoolean("is_setting_default", false);
    }

    public static boolean setSettingDefault(Context ctx, boolean isSetting) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // commit writes synchronously and returns whether the write succeeded.
        return sp.edit().putBoolean("is_setting_default", isSetting).commit();
    }

    public static boolean setCurrentDefault(Context ctx, boolean isDefault) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sp.edit().putBoolean("default_browser", isDefault).commit();
    }

    public static boolean getCurrentDefault(Context ctx) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sp.getBoolean("default_browser", false);
    }

    private static void showClearDefaultsDialog(final Activity app) {
        // Below Lollipop, no settings screen is tried; the component toggle below is used
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setDefLauncher(app);
        } else {
            // open settings
            Intent intent;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // Before N, this opens the general application settings list; from N on, the
                // dedicated default-apps screen opens instead.
                intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
            } else {
                intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
            }

            //if the settings screen can't be opened, fall back to the chooser
            try {
                // clear this task
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                app.startActivity(intent);
            } catch (Exception e) {
                // Reached when, for example, the device has no activity for the settings action.
                e.printStackTrace();
                setDefLauncher(app);
            }
        }
    }

    private static void setDefLauncher(Activity activity) {
        final PackageManager pm = activity.getPackageManager();
        ComponentName cn = new ComponentName(activity, FakeActivity.class);

        // FakeActivity is enabled only around the openDefault call; DONT_KILL_APP keeps this
        // process alive through both state changes.
        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        DefaultBrowser.openDefault(activity);
        // This runs as soon as startActivity returns, not after the user has picked anything.
        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    private static void openDefault(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // CATEGORY_BROWSABLE limits matches to activities that accept links.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // A scheme with no host still resolves to web handlers.
        intent.setData(Uri.parse("https://"));
        activity.startActivity(intent);
    }

    public static boolean hasShownPushed(Context ctx) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sp.getBoolean("default_push_shown", false);
    }

    public static void setPushShown(Context ctx, boolean shown) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The boolean result of commit is ignored here.
        sp.edit().putBoolean("default_push_shown", shown).commit();
    }

    public static boolean hasTutorialShown(Context ctx) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sp.getBoolean("tutorial_shown", false);
    }

    public static void setTutorialShown(Context ctx, boolean shown) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Same write pattern as setPushShown, under the tutorial key.
        sp.edit().putBoolean("tutorial_shown", shown).commit();
    }
}
