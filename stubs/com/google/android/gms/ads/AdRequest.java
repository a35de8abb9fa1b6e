// Stand-in for the ad service's request, as d_2 builds it: it carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
}
