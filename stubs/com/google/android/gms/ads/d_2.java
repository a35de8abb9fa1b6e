// Stand-in for the ad service's request builder, under the name the game calls it by: no network.
package com.google.android.gms.ads;

public class d_2 {
    /** Names a test device; the stand-in shows no real ads to any device. */
    public d_2 b(String deviceId) {
        return this;
    }

    /** Builds the request. */
    public AdRequest a() {
        return new AdRequest();
    }
}
