// Stand-in for Google Mobile Ads (not the real library): nothing is fetched; a load shows a placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** A full-screen ad: a load is ready at once; showing it opens and closes it straight away. */
public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;
    /** Counted over all interstitials: the app makes a new one after each show. */
    private static int showCount;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (adListener != null) adListener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public static int getShowCount() {
        return showCount;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        showCount++;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdOpened();
                    adListener.onAdClosed();
                }
            }
        });
    }
}
