package de.zennorel.apps.factory.smsreader;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

/**
 * Lazily created, unsynchronized singleton holding one shared interstitial. earlyInterstitialLoad
 * must run before showOnExit or showInterstitial, because both call setAdListener on the field
 * first.
 */
public class FacebookAd {
    private InterstitialAd interstitialFacebookAd;
    public static FacebookAd instance;

    private FacebookAd() {}

    public static FacebookAd getInstance() {
        if (instance == null) {
            instance = new FacebookAd();
        }
        return instance;
    }

    /**
     * Always ends by finishing mActivity: at once when no ad is loaded or show() throws, otherwise
     * on dismissal or load error.
     */
    public void showOnExit(final Activity mActivity) {

        interstitialFacebookAd.setAdListener(new InterstitialAdListener() {

            @Override
            public void onError(Ad ad, AdError adError) {
                mActivity.finish();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (interstitialFacebookAd != null) {//check if is null!
                    interstitialFacebookAd.loadAd();//load ad again for next opening!
                }
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad arg0) {
                mActivity.finish();
            }

            @Override
            public void onInterstitialDisplayed(Ad arg0) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

        });
        try {
            if (interstitialFacebookAd != null && interstitialFacebookAd.isAdLoaded()) {
                interstitialFacebookAd.show();//show ad
            } else {
                mActivity.finish();
            }
        } catch (Exception e) {
            mActivity.finish();
        }
    }


    /**
     * Shows a loaded ad without finishing anything. It replaces any listener set by showOnExit, so
     * a later dismissal no longer finishes that activity.
     */
    public void showInterstitial() {

        interstitialFacebookAd.setAdListener(new InterstitialAdListener() {

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad arg0) {

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

        });
        try {
            if (interstitialFacebookAd != null && interstitialFacebookAd.isAdLoaded()) {
                interstitialFacebookAd.show();
            } else {
                Log.d("FB", "Ad not loaded yet!");
            }
        } catch (Exception e) {
        }
    }


    public void earlyInterstitialLoad(Context context){
         // Each call replaces the held ad with a new one and starts loading it for later use.
         interstitialFacebookAd = new InterstitialAd(context, "YOUR_PLACEMENT_ID");
            interstitialFacebookAd.loadAd();// load facebook interstitial ad for next opening!
        }

    public void releaseResources(){
        if(interstitialFacebookAd!=null){
            interstitialFacebookAd.destroy();
        }
    }
}
