/*
 * Stand-in for the ad SDK, which is not rebuilt here: only what the app calls, and no ad is ever
 * served.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/** An empty banner: it loads nothing and shows nothing. */
public class AdView extends View implements Ad {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {
    }

    public void destroy() {
    }
}
