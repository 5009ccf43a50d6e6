/*
 * Runs the main, non-incognito browser screen: it logs app opens, prompts the user to make the app
 * the default browser, and configures a rating prompt. onCreate reads the launch action into
 * fromSetDefaultPush. onResume then records first-open or app-open analytics, calls checkDefault,
 * and, when launched from the set-default notification, goes straight to setDefault. checkDefault
 * and setDefault share a "setting default" flag through DefaultBrowser: setDefault raises it
 * before opening the tutorial, and the next checkDefault reads it to report success or failure,
 * then clears it.
 */
package com.veldaren.fastpagebrowser.activity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.facebook.appevents.AppEventsLogger;
import com.veldaren.fastpagebrowser.R;
import com.veldaren.fastpagebrowser.utils.DefaultBrowser;
import com.veldaren.fastpagebrowser.utils.Utils;
import com.veldaren.fastpagebrowser.view.BottomDialog;
import com.tune.ma.application.TuneActivity;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class MainActivity extends BrowserActivity {

    /**
     * Fetched again on every updateCookiePreference call.
     */
    CookieManager mCookieManager;
    /**
     * Non-null while the bottom prompt is on screen; checkDefault tests this so that repeated
     * resumes do not stack prompts.
     */
    private BottomDialog defaultDialog;
    /**
     * Set in onCreate when the activity was started by the notification built in
     * showDefaultDialog, and cleared at the end of onResume after setDefault runs.
     */
    private boolean fromSetDefaultPush = false;

    @Override
    public void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            TuneActivity.onStart(this);
        }
    }

    /**
     * Runs on every resume. When the app is not the default, it shows the prompt unless one is
     * already showing. When the app is the default and a setting attempt was in progress, it
     * reports success. The analytics user property is updated on every path.
     */
    private void checkDefault() {
        Log.d(MainActivity.class.getSimpleName(), "Check if app is Default");
        Utils.trackEvent("default_check", getApplicationContext(), true);
        DefaultBrowser.setTutorialShown(this, false);
        if (!DefaultBrowser.isDefaultBrowser((BrowserApp) getApplication())) {
            DefaultBrowser.setCurrentDefault(getApplicationContext(), false);
            mFirebaseAnalytics.setUserProperty("browser_default", String.valueOf(false));
            Log.d(MainActivity.class.getSimpleName(), "Check: App is not default");
            // Both prompt buttons reset defaultDialog to null, so the prompt can appear again on a
            // later resume.
            if (defaultDialog == null) {
                // The flag is still raised from a setDefault call that opened the tutorial, yet
                // the app is not default, so that attempt is reported as failed before the prompt
                // is offered again.
                if (DefaultBrowser.isSettingDefault(this)) {
                    Utils.trackEvent("default_tutorial_fail", getApplicationContext(), true);
                    DefaultBrowser.setSettingDefault(this, false);
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.default_tutorial_fail)
                            .setMessage(R.string.set_default_fail)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    showDefaultDialog();
                                }
                            })
                            .show();
                } else {
                    showDefaultDialog();
                }
                // The suffix follows shouldShowTutorial, so the event name matches the branch that
                // setDefault would take.
                Utils.trackEvent("default_dialog_shown" + (shouldShowTutorial() ? "_tutorial" : ""), getApplicationContext(), true);

            }
        } else if (DefaultBrowser.isSettingDefault(this)) {
            mFirebaseAnalytics.setUserProperty("browser_default", String.valueOf(true));
            Utils.trackEvent("default_tutorial_success", getApplicationContext(), true);
            DefaultBrowser.setSettingDefault(this, false);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.default_tutorial_success)
                    .setMessage(R.string.set_default_success)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            mFirebaseAnalytics.setUserProperty("browser_default", String.valueOf(true));
        }
    }

    /**
     * Posts the set-default notification at most once overall, and never when this launch came
     * from that notification. After that it always builds the bottom prompt.
     */
    private void showDefaultDialog() {
        if (!fromSetDefaultPush && !DefaultBrowser.hasShownPushed(getApplicationContext())) {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.notification)
                            .setContentTitle(getString(R.string.set_default_push_title))
                            .setContentText(getString(R.string.set_default_push_subtitle))
                            .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
                            .setAutoCancel(true)
                            .setColor(getApplicationContext().getResources().getColor(R.color.colorPrimary));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mBuilder.setPriority(Notification.PRIORITY_HIGH);
            }

            // Tapping the notification clears the task and relaunches this activity with the
            // SET_DEFAULT action; onCreate detects that action and restores justInstalled from the
            // extra.
            Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
            resultIntent.setAction("com.veldaren.fastpagebrowser.action.SET_DEFAULT");
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            resultIntent.putExtra("from_push", true);
            resultIntent.putExtra("just_installed", justInstalled);

            // FLAG_UPDATE_CURRENT makes a later posting with the same request code replace the
            // extras of any pending intent that already exists.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            getApplicationContext(),
                            132,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Reusing the same notification id replaces any earlier set-default notification
            // instead of adding a second one.
            mNotifyMgr.notify(111, mBuilder.build());
            DefaultBrowser.setPushShown(getApplicationContext(), true);

            Utils.trackEvent("default_push_shown" + (shouldShowTutorial() ? "_tutorial" : ""), getApplicationContext(), true);
        }
        defaultDialog = new BottomDialog.Builder(this)
            .setMessage(R.string.set_default_browser_message)
            .setPositiveButton(R.string.set_as_default_browser, new BottomDialog.BottomDialogClickListener() {
                @Override
                public void onClick(View view, BottomDialog dialog) {
                    Utils.trackEvent("default_dialog_set", getApplicationContext(), true);
                    dialog.dismiss();
                    defaultDialog = null;
                    setDefault("bottom_dialog");
                }
            })
            .setNegativeButton(R.string.cancel, new BottomDialog.BottomDialogClickListener() {
                @Override
                public void onClick(View view, BottomDialog dialog) {
                    Utils.trackEvent("default_dialog_cancel", getApplicationContext(), true);
                    dialog.dismiss();
                    defaultDialog = null;
                }
            })
            .show(R.layout.dialog_set_default);
    }

    /**
     * On versions above KitKat, a fresh install opens a plain VIEW intent, and any other case
     * raises the setting flag and opens the tutorial with request code 100. On KitKat and below,
     * makePrefered is called instead. Any source other than "push", including null, is logged as
     * "dialog".
     */
    private void setDefault(String source) {
        DefaultBrowser.setLastDefaultAttemptSource(getApplicationContext(), source);

        Utils.trackEvent("default_opened", getApplicationContext(), source != null && source.equals("push") ? "push" : "dialog", true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            if (justInstalled) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"));
                startActivity(intent);
            } else {
                DefaultBrowser.setSettingDefault(this, true);
                startActivityForResult(new Intent(this, DefaultTutorialActivity.class), 100);
            }
        } else {
            DefaultBrowser.makePrefered(this);
        }
    }

    /**
     * Mirrors the branch in setDefault: true only when the tutorial activity would be launched.
     */
    private boolean shouldShowTutorial() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && !justInstalled;
    }

    @Override
    public void onResume() {
        // Analytics are skipped when the activity comes back from an activity result or was
        // relaunched by the set-default notification.
        if (!this.fromSetDefaultPush && !this.receivedActivityResult) {
            this.justInstalled = false;
            String TAG = "debug";
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            String retrievedUUID = prefs.getString("key_uuid", null);
            // "first_open" defaults to true, so a missing preference counts as the first launch;
            // it is committed as false immediately, so this block runs once per install.
            if (prefs.getBoolean("first_open", true)) {
                prefs.edit().putBoolean("first_open", false).commit();
                this.justInstalled = true;
                Log.d(TAG, "NO UUID");
                // generate uuid
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                int year = cal.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, hence the +1. With %02d, month 3 and day 7 format
                // as "0307" after the year, giving an 8-digit user class.
                int month = cal.get(Calendar.MONTH) + 1;
                int day = cal.get(Calendar.DAY_OF_MONTH);
                String userClass = String.format(Locale.US, "%d%02d%02d", year, month, day);
                UUID uuid = UUID.randomUUID();
                String uuidString = uuid.toString().replaceAll("-", "");
                Log.d(TAG, uuidString);
                // save uuid
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("key_uuid", uuidString);
                editor.putString("key_userclass", userClass);
                editor.commit();
                Utils.trackEvent("first_open", getActivity().getApplicationContext());
            } else {
                Log.d(TAG, retrievedUUID);
                Map<String, String> customMap = new HashMap<>();
                customMap.put("tabs_opened", String.valueOf(getTabCount()));
                // The first matching flag wins: push, then link or new intent, then a fresh create
                // gives "start", and anything else gives "resume".
                String source = (openedFromPush ? "from_push" :
                        (openedFromLink || mIsNewIntent ? "link" :
                                (justCreated ? "start" : "resume")));
                Utils.trackEvent("app_open", getActivity().getApplicationContext(), source, customMap, false);
            }
        }

        // Reset before super.onResume so that only the resume right after an activity result is
        // excluded from tracking.
        this.receivedActivityResult = false;
        super.onResume();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            TuneActivity.onResume(this);
        }

        Log.d("debug", "resuming app");
        // Must run before the push handling below. With fromSetDefaultPush still true,
        // showDefaultDialog skips the notification, and the prompt it opens is dismissed just
        // below.
        checkDefault();

        // Arrival from the notification goes straight into the set-default flow. The flags are
        // then cleared so that later resumes behave normally.
        if (fromSetDefaultPush) {
            setDefault("push");
            fromSetDefaultPush = false;
            justInstalled = false;
            if (defaultDialog != null) {
                defaultDialog.dismiss();
                defaultDialog = null;
            }
        }
    }

    @Override
    public void onStop() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            TuneActivity.onStop(this);
        }
        super.onStop();
        Utils.trackEvent("app_stop", getActivity().getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();

            // A launch intent without an action returns here, before the rating prompt is
            // configured or shown.
            if (action == null) {
                return;
            }

            fromSetDefaultPush = action.equals("com.veldaren.fastpagebrowser.action.SET_DEFAULT");

            if (fromSetDefaultPush) {
                this.justInstalled = intent.getBooleanExtra("just_installed", false);
            }
        }

        // The rating dialog becomes eligible from the install day onward after 3 launches. "Later"
        // postpones it by the remind interval of 2.
        AppRate.with(this)
                .setInstallDays(0) // 0 means install day.
                .setLaunchTimes(3)
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener() { // callback listener.
                    @Override
                    public void onClickButton(int which) {
                        Log.d(MainActivity.class.getName(), Integer.toString(which));
                        // A button code outside the three cases leaves the bare "rate_tapped_"
                        // prefix as the event name.
                        String event = "rate_tapped_";
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                event += "negative";
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                event += "later";
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                event += "positive";
                                break;
                        }
                        Utils.trackEvent(event, getApplicationContext(), true);
                    }
                })
                .monitor();

        // Show a dialog if meets conditions
        AppRate.showRateDialogIfMeetsConditions(this);

    }

    @Override
    public void updateCookiePreference() {
        mCookieManager = CookieManager.getInstance();
        // Before Lollipop, CookieSyncManager must be created before CookieManager is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }
        mCookieManager.setAcceptCookie(com.veldaren.fastpagebrowser.preference.PreferenceManager.getInstance().getCookiesEnabled());
        super.updateCookiePreference();
        AppEventsLogger.activateApp(this);
    }

    @Override
    public synchronized void initializeTabs() {
        restoreOrNewTab();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tab_switcher, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is handled before the superclass sees it.
        handleNewIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Open tabs are saved on every pause, so they can be restored by restoreOrNewTab in
        // initializeTabs.
        saveOpenTabs();
    }

    @Override
    public void updateHistory(String title, String url) {
        super.updateHistory(title, url);
        addItemToHistory(title, url);
    }

    @Override
    public boolean isIncognito() {
        return false;
    }

    @Override
    public void closeActivity() {
        closeDrawers();
        // The task is sent to the background rather than finished, so its tabs stay in memory.
        moveTaskToBack(true);
    }

}
