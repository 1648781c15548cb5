/*
 * Stand-in for the ad SDK, which is not rebuilt here: only what the app calls, and no ad is ever
 * served.
 */
package com.facebook.ads;

import android.content.Context;

/** An interstitial that never gets an ad: isAdLoaded() is always false. */
public class InterstitialAd implements Ad {
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
    }

    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }

    public void destroy() {
    }
}
