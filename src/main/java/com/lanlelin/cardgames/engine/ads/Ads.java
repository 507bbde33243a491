/*
 * Manages one interstitial ad at a time. isClosed gates loadInterstitialAd, so a new ad is created
 * and requested only when no other load or display is pending; a failed load, a close or a show
 * resets it. showInterstitialAd records whether closing the ad should start the next load. The
 * pause flag is only stored and returned; the ad logic here never reads it.
 */
package com.lanlelin.cardgames.engine.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class Ads {

    private InterstitialAd mInterstitialAd;
    private boolean isClosed = true;
    private boolean pause = false;
    private boolean isLoadAfterShow = false;
    public void loadInterstitialAd(final String uid, final Context ctx){

        // While isClosed is false, further calls do nothing, so repeated calls during a pending
        // load don't stack requests.
        if (isClosed){
            isClosed = false;
            // Create the InterstitialAd and set the adUnitId.
            mInterstitialAd = new InterstitialAd(ctx);

            mInterstitialAd.setAdUnitId(uid);

            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    isClosed = true;
                }

                @Override
                public void onAdClosed() {
                    isClosed = true;
                    // This reads the field at close time, so it follows the flag given by the most
                    // recent showInterstitialAd call.
                    if (isLoadAfterShow){
                        loadInterstitialAd(uid,ctx);
                    }
                }
            });

            mInterstitialAd.loadAd(adRequestBuilder.build());
        }

    }

    public void onPause(){
        pause = true;
    }
    public void onResume(){
        pause = false;
    }
    public boolean isPaused(){
        return pause;
    }

    /**
     * Does nothing until an ad has loaded. Because isClosed is set true right away, a
     * loadInterstitialAd call made before the shown ad closes already starts a new ad.
     */
    public void showInterstitialAd(boolean isLoadAfterShow) {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            //restart interstitial
            isClosed = true;
            this.isLoadAfterShow = isLoadAfterShow;


        }
    }

    public void showInterstitialAd(){
        showInterstitialAd(false);
    }
}
