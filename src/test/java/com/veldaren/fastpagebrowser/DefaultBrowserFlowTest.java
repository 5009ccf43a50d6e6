package com.veldaren.fastpagebrowser;

import static android.os.Looper.getMainLooper;
import static com.veldaren.fastpagebrowser.Launch.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.veldaren.fastpagebrowser.activity.DefaultTutorialActivity;
import com.veldaren.fastpagebrowser.activity.MainActivity;
import com.veldaren.fastpagebrowser.utils.DefaultBrowser;
import com.veldaren.fastpagebrowser.view.BottomDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The set-as-default jobs, on a phone where another browser is the default.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultBrowserFlowTest {

    private NotificationManager notifications;

    @Before
    public void otherBrowser() {
        otherBrowserDefault();
        notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void resumeShowsTheBottomDialogAndPostsThePushOnce() {
        ActivityController<MainActivity> controller = start(launcher());
        assertTrue(bottomDialog().isShowing());
        assertNotNull(shadowOf(notifications).getNotification(111));

        click(R.id.dialog_negative);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        notifications.cancelAll();
        controller.pause().resume();
        assertTrue(bottomDialog().isShowing());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void setAsDefaultOnAFreshInstallOpensTheBareHttpsChooser() {
        MainActivity activity = start(launcher()).get();
        click(R.id.dialog_positive);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chooser.getAction());
        assertEquals("https://", chooser.getDataString());
        assertFalse(DefaultBrowser.isSettingDefault(activity));
    }

    @Test
    public void stillNotDefaultAfterTheTutorialShowsTheFailureDialogThenTheBottomDialog() {
        notFirstOpen();
        ActivityController<MainActivity> controller = start(launcher());
        ShadowActivity.IntentForResult tutorial = setAsDefault(controller);

        comeBack(controller, tutorial);
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.default_tutorial_fail), shadowOf(failure).getTitle().toString());
        failure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(bottomDialog().isShowing());
    }

    @Test
    public void defaultAfterTheTutorialShowsSuccessAndTracksItWithTheTutorialSuffix() {
        notFirstOpen();
        ActivityController<MainActivity> controller = start(launcher());
        ShadowActivity.IntentForResult tutorial = setAsDefault(controller);

        DefaultTutorialActivity tutorialActivity =
                Robolectric.buildActivity(DefaultTutorialActivity.class, tutorial.intent).setup().get();
        tutorialActivity.findViewById(R.id.tutorial_button).performClick();
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS,
                shadowOf(tutorialActivity).getNextStartedActivity().getAction());
        assertTrue(tutorialActivity.isFinishing());

        shadowOf(app().getPackageManager()).removeResolveInfosForIntent(WEB, "org.other.browser");
        comeBack(controller, tutorial);
        AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.default_tutorial_success), shadowOf(success).getTitle().toString());
        assertEquals(1, tracked("app_set_default").size());
        assertTrue(tracked("app_set_default").get(0).contains("&eventsource=bottom_dialog_tutorial"));
    }

    @Test
    public void setDefaultPushStartsTheTutorialWithoutANewPush() {
        notFirstOpen();
        start(launcher());
        Intent push = shadowOf(shadowOf(notifications).getNotification(111).contentIntent).getSavedIntent();
        assertEquals("com.veldaren.fastpagebrowser.action.SET_DEFAULT", push.getAction());
        notifications.cancelAll();
        ShadowLog.clear();
        ActivityController<MainActivity> controller = start(push);
        MainActivity activity = controller.get();
        ShadowActivity.IntentForResult tutorial = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DefaultTutorialActivity.class.getName(), tutorial.intent.getComponent().getClassName());
        assertFalse(bottomDialog().isShowing());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(tracked("app_open").isEmpty());

        // Back from that tutorial, still not default: the failure dialog shows.
        comeBack(controller, tutorial);
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.default_tutorial_fail), shadowOf(failure).getTitle().toString());
    }

    // The bottom dialog's button, after the first start: the tutorial, for result 100.
    private static ShadowActivity.IntentForResult setAsDefault(ActivityController<MainActivity> controller) {
        click(R.id.dialog_positive);
        ShadowActivity.IntentForResult tutorial = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(DefaultTutorialActivity.class.getName(), tutorial.intent.getComponent().getClassName());
        assertEquals(100, tutorial.requestCode);
        assertTrue(DefaultBrowser.isSettingDefault(app()));
        return tutorial;
    }

    // Back from the tutorial, as the system does it: pause, the result, resume.
    private static void comeBack(ActivityController<MainActivity> controller, ShadowActivity.IntentForResult tutorial) {
        controller.pause();
        shadowOf(controller.get()).receiveResult(tutorial.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        shadowOf(getMainLooper()).idle();
    }

    private static BottomDialog bottomDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BottomDialog);
        return (BottomDialog) dialog;
    }

    private static void click(int button) {
        bottomDialog().findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
    }
}
