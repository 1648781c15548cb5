/*
 * Exercises the ad singleton without calling earlyInterstitialLoad. An anonymous interstitial
 * subclass is put into the private field by reflection; it records the last listener it was given,
 * counts show calls and notes destroy. The checks are that showOnExit shows a loaded ad and
 * finishes the activity only on dismissal, and that a later showInterstitial replaces that
 * listener, so the next dismissal leaves the second activity running.
 */
package de.zennorel.apps.factory.smsreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FacebookAdTest {
    /**
     * The listener passed most recently to setAdListener, so dismissal can be fired by hand.
     */
    private InterstitialAdListener listener;
    private int shown;
    private boolean destroyed;

    @Test
    public void aLoadedInterstitialIsShownAndOnlyShowOnExitFinishesOnDismissal() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialAd loaded = new InterstitialAd(activity, "test") {
            @Override
            public void setAdListener(InterstitialAdListener adListener) {
                listener = adListener;
            }

            @Override
            public boolean isAdLoaded() {
                // Always reporting a loaded ad sends both show methods down their show branch.
                return true;
            }

            @Override
            public boolean show() {
                shown++;
                return true;
            }

            @Override
            public void destroy() {
                destroyed = true;
            }
        };
        FacebookAd ads = FacebookAd.getInstance();
        ReflectionHelpers.setField(ads, "interstitialFacebookAd", loaded);
        ads.showOnExit(activity);
        assertEquals(1, shown);
        assertFalse(activity.isFinishing());
        listener.onInterstitialDismissed(loaded);
        assertTrue(activity.isFinishing());

        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        ads.showOnExit(other);
        ads.showInterstitial();
        listener.onInterstitialDismissed(loaded);
        // Three shows in all: one for each showOnExit call and one for showInterstitial.
        assertEquals(3, shown);
        assertFalse(other.isFinishing());

        ads.releaseResources();
        // releaseResources reaches destroy on the same injected ad.
        assertTrue(destroyed);
    }
}
