// Stand-in for the ad service's full-screen interstitial: loads at once, with no network, and shows nothing.
package com.google.android.gms.ads;

public class InterstitialAd {
    private boolean loaded;

    /** Loads an ad for the request. */
    public void a(AdRequest request) {
        loaded = request != null;
    }

    /** Whether an ad is loaded and not yet shown. */
    public boolean a() {
        return loaded;
    }

    /** Shows the loaded ad, which uses it up. */
    public void b() {
        loaded = false;
    }
}
