/*
 * Shows the activity's interstitial ad, but only once it exists and has finished loading;
 * otherwise does nothing.
 */
package com.bravetec.fruitlinks;

class AdShowRunnable implements Runnable {
    final GameActivity activity;

    AdShowRunnable(GameActivity activity) {
        super();
        this.activity = activity;
    }

    public void run() {
        if (activity.interstitialAd != null && activity.interstitialAd.isLoaded()) {
            activity.interstitialAd.show();
        }
    }
}
