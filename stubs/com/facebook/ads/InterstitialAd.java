// Stand-in for the Audience Network SDK's InterstitialAd: loads an empty ad that never shows.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd implements Ad {

    private final String placementId;
    private InterstitialAdListener listener;
    private boolean destroyed;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        Log.d("InterstitialAd", "loadAd " + placementId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && !destroyed) {
                    listener.onAdLoaded(InterstitialAd.this);
                }
            }
        });
    }

    /** The empty ad has nothing to show, so nothing is displayed. */
    public boolean show() {
        return false;
    }

    public void destroy() {
        destroyed = true;
    }
}
