// Stand-in for the ad SDK's InterstitialAd, which is not served here: loadAd marks it loaded, and
// show closes it at once through the listener's onAdClosed().
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    /** Whether an ad is loaded and can be shown. */
    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the ad; it is used up and closes at once. */
    public void show() {
        loaded = false;
        // Throws NullPointerException when no listener was set, which the SDK does not require.
        listener.onAdClosed();
    }
}
