/*
 * Runs the app once and reports what a user would meet. It optionally makes another browser the
 * default, then starts MainActivity and prints the title and each tab's URL. It also prints any
 * open dialog's texts, posted notifications, intents the activity started and tracked event URLs.
 * It then opens the tab drawer and draws the window, with any dialog overlaid, into a PNG.
 */
package com.veldaren.fastpagebrowser;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.veldaren.fastpagebrowser.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;

/**
 * The start: Android hosts the app, here Robolectric. Runs MainActivity as the launcher does, or
 * with a VIEW intent for -Durl, through create, start and resume, prints what the screen holds and
 * writes the window, tab drawer open, to target/start.png. -DotherBrowser=true makes another
 * browser the default, as on a new user's phone. Only the README's command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = Launch.app();
        String url = System.getProperty("url");
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        // It must run before the start so the browser check on resume sees the other default.
        if (Boolean.getBoolean("otherBrowser")) {
            Launch.otherBrowserDefault();
        }
        MainActivity activity = Launch.start(url == null ? Launch.launcher() : Launch.link(url)).get();

        System.out.println("== screen: " + activity.getTitle());
        ListView tabs = (ListView) activity.findViewById(R.id.tab_list);
        for (int i = 0; i < tabs.getCount(); i++) {
            WebView tab = (WebView) tabs.getItemAtPosition(i);
            // Marks the tab by identity against the content frame's child, so only the tab object
            // actually attached there is flagged.
            System.out.println("tab " + i + ": " + tab.getUrl() + (tab == Launch.shownTab(activity) ? " (shown)" : ""));
        }
        // The latest dialog may already have been dismissed, which is why every use also checks
        // isShowing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView());
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification: " + n.extras.get(Notification.EXTRA_TITLE) + " / "
                    + n.extras.get(Notification.EXTRA_TEXT));
        }
        // getNextStartedActivity removes each intent it returns, so this loop drains the queue and
        // a second pass would print nothing.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("trackevent")) {
            System.out.println("tracked: " + item.msg);
        }

        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        // Opening without animation still needs a looper pass so the drawer is laid out before the
        // draw.
        shadowOf(getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the window must have been laid out by
        // now.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // Moves the origin so the dialog is drawn at the bottom of the window. With an 800 px
            // window and a 300 px dialog, drawing starts at y 500.
            canvas.translate(0, decor.getHeight() - dialogView.getHeight());
            dialogView.draw(canvas);
        }
        // FileOutputStream does not create directories, so this fails with FileNotFoundException
        // unless target exists.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: target/start.png");
    }

    // Prints the texts and buttons that a dialog's views hold, in order.
    private static void print(View view) {
        // Walks the view tree depth-first, so texts print in child order. Only leaf TextViews that
        // are visible and non-empty are printed. Button is a TextView, which is why it is told
        // apart inside this branch and shown in brackets.
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        } else if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + (view instanceof Button ? "[" + ((TextView) view).getText() + "]"
                    : ((TextView) view).getText()));
        }
    }
}
