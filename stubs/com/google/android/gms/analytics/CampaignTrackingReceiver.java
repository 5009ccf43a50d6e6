// Stand-in for Google Analytics' campaign receiver, which needs Play services and a vendor app id:
// it only logs the broadcast that it is handed.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only logs the action and referrer, unlike the Google Analytics receiver, which parses
        // the referrer into campaign data for later hits.
        Log.d("CampaignTracking", "received " + intent.getAction() + " referrer=" + intent.getStringExtra("referrer"));
    }
}
