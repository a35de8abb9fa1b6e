package com.bravetec.fruitlinks;

import android.util.Log;

import com.google.android.gms.ads.d_2;

class AdRequestRunnable implements Runnable {
    final GameActivity activity;

    AdRequestRunnable(GameActivity g) {
        super();
        activity = g;
    }

    /**
     * Builds a fresh ad request and starts loading the interstitial; run it where the ad library
     * expects, usually the UI thread.
     */
    public void run() {
        Log.e("load ad request", "load ad request");
        activity.adRequest = new d_2().b("YOUR_TEST_DEVICE_ID").a();
        activity.interstitialAd.a(activity.adRequest);
    }
}
