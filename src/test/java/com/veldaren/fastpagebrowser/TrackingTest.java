/*
 * Checks the event URLs Utils builds and the install-referrer broadcast that fills the pubid
 * parameter, reading them back from ShadowLog and the default preferences. The referrer test
 * depends on step order: the stored pbid from the second broadcast must survive the third, and
 * clearing the log before the third lets the receiver's single entry be counted.
 */
package com.veldaren.fastpagebrowser;

import static android.os.Looper.getMainLooper;
import static com.veldaren.fastpagebrowser.Launch.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.veldaren.fastpagebrowser.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

/**
 * The event URLs that Utils builds, and the install referrer that sets the publisher in them.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @Test
    public void trackEventBuildsItsUrl() {
        // The query value is form-encoded, so "a b&c" becomes a+b%26c, as the endsWith check below
        // expects.
        Utils.trackEvent("evt", app(), "src", Collections.singletonMap("query", "a b&c"), false);
        // With no stored user yet, one is made and kept.
        String uuid = prefs().getString("key_uuid", "");
        assertTrue(uuid.matches("[0-9a-f]{32}"));
        String url = tracked("evt").get(0);
        // pubid is empty because no referrer has stored a pbid yet.
        assertTrue(url, url.startsWith("https://events.tracking.example/app/browser/event?uuid=" + uuid
                + "&userclass=" + prefs().getString("key_userclass", "") + "&pubid=&productid=10000&event=evt&"));
        assertTrue(url, url.endsWith("&eventsource=src&query=a+b%26c"));
        assertFalse(url, url.contains("currentbrowser") || url.contains("fbtoken"));

        // This app is the default here: the first browser check reports that change once.
        Utils.trackEvent("checked", app(), true);
        Utils.trackEvent("checked", app(), true);
        String checked = tracked("checked").get(0);
        assertTrue(checked, checked.contains("uuid=" + uuid + "&"));
        assertTrue(checked, checked.contains("&currentbrowser=FastPage+Browser&fbtoken="));
        // Two checks give exactly one app_set_default, so a repeated check with no change must not
        // report again.
        assertEquals(1, tracked("app_set_default").size());
        assertTrue(tracked("app_set_default").get(0).contains("&eventsource=not_found_os"));
    }

    @Test
    public void trackSearchBuildsItsUrl() {
        Utils.trackSearch("cats & dogs", "voice", app());
        String url = null;
        // trackSearch logs under "debug", not "trackevent", and the last matching line is kept.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("debug")) {
            if (item.msg.contains("&event=Search&")) {
                url = item.msg;
            }
        }
        assertTrue(url, url.startsWith("https://events.tracking.example/"));
        assertTrue(url, url.contains("&productid=10000&userclass=") && url.contains("&searchTerm=cats+%26+dogs&"));
        assertTrue(url, url.endsWith("&searchType=voice"));
    }

    @Test
    public void installReferrerStoresThePublisherId() {
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app().getPackageName());
        // Decoded this is utm_source=ads with no pbid, so nothing is stored.
        app().sendBroadcast(new Intent(referrer).putExtra("referrer", "utm_source%3Dads"));
        shadowOf(getMainLooper()).idle();
        assertFalse(prefs().contains("pbid"));

        // Decoded this is a=1&pbid=42&b=2, so pbid is read from between other parameters.
        app().sendBroadcast(new Intent(referrer).putExtra("referrer", "a%3D1%26pbid%3D42%26b%3D2"));
        shadowOf(getMainLooper()).idle();
        assertEquals("42", prefs().getString("pbid", null));
        Utils.trackEvent("later", app());
        assertTrue(tracked("later").get(0).contains("&pubid=42&"));

        // A referrer that doesn't decode keeps the stored publisher and still reaches the campaign receiver.
        ShadowLog.clear();
        // "%2" is a cut-off escape, so decoding fails and the earlier 42 must stay.
        app().sendBroadcast(new Intent(referrer).putExtra("referrer", "pbid%3D7%2"));
        shadowOf(getMainLooper()).idle();
        assertEquals("42", prefs().getString("pbid", null));
        assertEquals(1, ShadowLog.getLogsForTag("CampaignTracking").size());
    }
}
