/*
 * Handles install-referrer broadcasts by pulling a "pbid" value out of the decoded referrer and
 * storing it in default shared preferences. Every broadcast, matching or not, is then handed to
 * CampaignTrackingReceiver.
 */
package com.veldaren.fastpagebrowser.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.veldaren.fastpagebrowser.utils.Utils;

import java.net.URLDecoder;

public class TrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.trackEvent("tracking_receiver_fired", context);
        Log.d(TrackingReceiver.class.getName(), "Tracking: Intent received");
        String referrer = intent.getStringExtra("referrer");
        String action = intent.getAction();
        // A null or empty referrer, or any other action, skips the extraction but still reaches
        // the forwarding below.
        if ("com.android.vending.INSTALL_REFERRER".equals(action) && !TextUtils.isEmpty(referrer)) {
            Utils.trackEvent("tracking_receiver_referrer_found", context);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // This decode overload uses the platform default charset. A stray or incomplete percent
            // escape leaves nothing decoded, so the broadcast is still passed on below.
            String decoded;
            try {
                decoded = URLDecoder.decode(referrer);
            } catch (IllegalArgumentException e) {
                decoded = null;
            }

            if (decoded != null) {
                String pbid;
                // The last occurrence wins. For "a=1&pbid=x&pbid=abc&b=2", the value taken after
                // the 5 characters of "pbid=" is "abc&b=2", and it is cut at "&" to "abc".
                int pbidIndex = decoded.lastIndexOf("pbid=");
                if (pbidIndex >= 0) {
                    pbid = decoded.substring(pbidIndex + 5);
                    int ampIndex = pbid.indexOf("&");
                    if (ampIndex >= 0) {
                        pbid = pbid.substring(0, ampIndex);
                    }
                    Log.e(TrackingReceiver.class.getName(), "Tracking: pbid: " + pbid);
                    // A referrer that ends in "pbid=" stores an empty string and overwrites any
                    // earlier value.
                    prefs.edit().putString("pbid", pbid).apply();
                    Utils.trackEvent("pubid_set", context, "tracking_receiver", true);
                } else {
                    Log.e(TrackingReceiver.class.getName(), "Tracking: No pbid found on Campaign Referral");
                }
            }
        }
        // Runs on every path, so campaign attribution gets the original, undecoded intent.
        new CampaignTrackingReceiver().onReceive(context, intent);
    }

}
