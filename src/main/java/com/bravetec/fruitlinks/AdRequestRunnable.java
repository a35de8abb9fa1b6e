/*
 * Builds an ad request tagged with a test device id, keeps it on the activity, and starts loading
 * the activity's interstitial ad with it.
 */
package com.bravetec.fruitlinks;

import android.util.Log;

import com.google.android.gms.ads.AdRequest;

class AdRequestRunnable implements Runnable {
    final GameActivity activity;

    AdRequestRunnable(GameActivity activity) {
        super();
        this.activity = activity;
    }

    public void run() {
        Log.e("load ad request", "load ad request");
        activity.adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        activity.interstitialAd.loadAd(activity.adRequest);
    }
}
