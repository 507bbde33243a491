// Stand-in for Google Mobile Ads (not the real library): nothing is fetched; a load shows a placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A banner: each load shows a placeholder in place of an ad and then tells the listener it loaded. */
public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private int loadCount;
    private boolean paused;

    public AdView(Context context) {
        super(context);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public int getLoadCount() {
        return loadCount;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * In this stub the request is ignored and every load succeeds through onAdLoaded on the main
     * looper; the real AdView fetches an ad and may report onAdFailedToLoad instead.
     */
    public void loadAd(AdRequest request) {
        loadCount++;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getChildCount() == 0) {
                    TextView placeholder = new TextView(getContext());
                    placeholder.setText("Ad");
                    placeholder.setTextColor(Color.BLACK);
                    placeholder.setBackgroundColor(Color.rgb(255, 220, 120));
                    placeholder.setGravity(Gravity.CENTER);
                    float density = getResources().getDisplayMetrics().density;
                    int w = adSize == null || adSize.getWidth() < 0 ? LayoutParams.MATCH_PARENT : (int) (adSize.getWidth() * density);
                    int h = adSize == null || adSize.getHeight() < 0 ? (int) (50 * density) : (int) (adSize.getHeight() * density);
                    addView(placeholder, new LayoutParams(w, h));
                }
                if (adListener != null) adListener.onAdLoaded();
            }
        });
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
