package com.veldaren.fastpagebrowser;

import static android.os.Looper.getMainLooper;
import static com.veldaren.fastpagebrowser.Launch.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.veldaren.fastpagebrowser.activity.BrowserActivity;
import com.veldaren.fastpagebrowser.activity.MainActivity;
import com.veldaren.fastpagebrowser.database.HistoryDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import hotchemi.android.rate.AppRate;

/**
 * The browser screen's jobs, through MainActivity as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    @Test
    public void launchOpensOneTabOnTheHomePage() {
        MainActivity activity = start(launcher()).get();
        assertEquals(1, activity.getTabCount());
        assertEquals(BrowserActivity.HOMEPAGE, shownTab(activity).getUrl());
    }

    @Test
    public void cookiePreferenceReachesCookieManager() {
        MainActivity activity = start(launcher()).get();
        assertTrue(CookieManager.getInstance().acceptCookie());

        prefs().edit().putBoolean("cookies", false).commit();
        activity.updateCookiePreference();
        assertFalse(CookieManager.getInstance().acceptCookie());
    }

    @Test
    public void linksAtLaunchAndWhileRunningOpenNewTabsTrackedAsLink() {
        notFirstOpen();
        ActivityController<MainActivity> controller = start(link("https://example.org/a"));
        MainActivity activity = controller.get();
        assertEquals(2, activity.getTabCount());
        assertEquals("https://example.org/a", shownTab(activity).getUrl());

        controller.pause().newIntent(link("https://example.org/b")).resume();
        assertEquals(3, activity.getTabCount());
        assertEquals("https://example.org/b", shownTab(activity).getUrl());
        assertEquals(2, tracked("app_open").size());
        for (String url : tracked("app_open")) {
            assertTrue(url, url.contains("&eventsource=link"));
        }
    }

    @Test
    public void tabsSavedOnPauseComeBackAtTheNextStart() {
        start(link("https://example.org/a")).pause();
        MainActivity restored = start(launcher()).get();
        ListView tabs = (ListView) restored.findViewById(R.id.tab_list);
        assertEquals(2, tabs.getCount());
        assertEquals(BrowserActivity.HOMEPAGE, ((WebView) tabs.getItemAtPosition(0)).getUrl());
        assertEquals("https://example.org/a", ((WebView) tabs.getItemAtPosition(1)).getUrl());
    }

    @Test
    public void tabSwitcherShowsTheTappedTabAndOpensNewOnes() {
        MainActivity activity = start(link("https://example.org/a")).get();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        ListView tabs = (ListView) activity.findViewById(R.id.tab_list);
        tabs.performItemClick(null, 0, 0);
        assertEquals(BrowserActivity.HOMEPAGE, shownTab(activity).getUrl());
        assertDrawersClose(drawer);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.new_tab));
        assertEquals(3, activity.getTabCount());
        assertSame(tabs.getItemAtPosition(2), shownTab(activity));
    }

    @Test
    public void finishedPageIsStoredOnceInHistory() {
        MainActivity activity = start(launcher()).get();
        WebView tab = shownTab(activity);
        shadowOf(tab).getWebViewClient().onPageFinished(tab, BrowserActivity.HOMEPAGE);
        // The second visit, now with a title, updates the row.
        activity.updateHistory("Home", BrowserActivity.HOMEPAGE);
        Cursor rows = new HistoryDatabase(activity).getReadableDatabase()
                .rawQuery("SELECT url, title, time FROM history", null);
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals(BrowserActivity.HOMEPAGE, rows.getString(0));
        assertEquals("Home", rows.getString(1));
        assertTrue(rows.getLong(2) > 0);
        rows.close();
    }

    @Test
    public void backClosesTheDrawerThenGoesBackThenMovesTheTaskBack() {
        MainActivity activity = start(launcher()).get();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        activity.onBackPressed();
        assertDrawersClose(drawer);
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        shadowOf(shownTab(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(shownTab(activity)).getGoBackInvocations());

        shadowOf(shownTab(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void firstResumeStoresTheUserThenResumesTrackAppOpen() {
        ActivityController<MainActivity> controller = start(launcher());
        assertTrue(prefs().getString("key_uuid", "").matches("[0-9a-f]{32}"));
        assertTrue(prefs().getString("key_userclass", "").matches("[0-9]{8}"));
        assertEquals(1, tracked("first_open").size());
        assertTrue(tracked("app_open").isEmpty());

        controller.pause().resume();
        start(launcher());
        assertEquals(2, tracked("app_open").size());
        assertTrue(tracked("app_open").get(0).contains("&eventsource=resume&tabs_opened=1"));
        assertTrue(tracked("app_open").get(1).contains("&eventsource=start&tabs_opened=1"));
    }

    @Test
    public void resumeAfterAnActivityResultIsNotCountedAndStopIsTracked() {
        notFirstOpen();
        ActivityController<MainActivity> controller = start(launcher());
        controller.pause();
        shadowOf(controller.get()).callOnActivityResult(100, Activity.RESULT_CANCELED, null);
        controller.resume();
        assertEquals(1, tracked("app_open").size());
        controller.pause().resume();
        assertEquals(2, tracked("app_open").size());

        controller.pause().stop();
        assertEquals(1, tracked("app_stop").size());
    }

    @Test
    public void downloadFromATabIsEnqueuedWithTheDownloadManager() {
        MainActivity activity = start(launcher()).get();
        shadowOf(shownTab(activity)).getDownloadListener().onDownloadStart("https://example.org/files/get?id=7",
                "TestAgent", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals("https://example.org/files/get?id=7", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/report.pdf"));
        assertTrue(shadowOf(request).getRequestHeaders().toString().contains("User-Agent TestAgent"));
    }

    @Test
    public void rateDialogOnTheThirdLaunchAndItsButtonsAreTracked() throws Exception {
        // AppRate's singleton outlives the test's application; a launch sets it up anew.
        java.lang.reflect.Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        start(launcher());
        start(launcher());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        MainActivity activity = start(launcher()).get();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        String[] events = {"rate_tapped_positive", "rate_tapped_later", "rate_tapped_negative"};
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
        for (int i = 0; i < events.length; i++) {
            if (i > 0) {
                AppRate.with(activity).showRateDialog(activity);
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(buttons[i]).performClick();
            shadowOf(getMainLooper()).idle();
            assertEquals(events[i], 1, tracked(events[i]).size());
        }
    }

    // closeDrawers animates through computeScroll, which runs only when the screen is drawn.
    private static void assertDrawersClose(DrawerLayout drawer) {
        View tabs = drawer.findViewById(R.id.tab_list);
        for (int i = 0; i < 100 && (drawer.isDrawerOpen(tabs) || drawer.isDrawerVisible(tabs)); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerVisible(tabs));
    }
}
