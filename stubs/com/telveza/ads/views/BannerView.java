/*
 * Stand-in for the ad network SDK's banner (see SDKManager here): there is no ad network, so every
 * load is answered with onAdLoadFailed, posted to the listener set by then, and nothing is shown.
 */
package com.telveza.ads.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.Map;

public class BannerView extends FrameLayout {

    public interface Listener {
        void onAdLoaded();

        void onAdLoadFailed();
    }

    private Listener listener;

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(Map<String, String> params) {
        post(() -> {
            if (listener != null) {
                listener.onAdLoadFailed();
            }
        });
    }

    /** Nothing loads, so there is nothing to move off the main thread. */
    public void setLoadingOnBackground(boolean onBackground) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void destroy() {
        listener = null;
    }
}
