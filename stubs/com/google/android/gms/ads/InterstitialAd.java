// Stand-in for the ad SDK's InterstitialAd, which is not served here: loadAd marks it loaded (b()),
// and showing it (i()) closes it at once through the listener's f().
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
    public boolean b() {
        return loaded;
    }

    /** Shows the ad; it is used up and closes at once. */
    public void i() {
        loaded = false;
        listener.f();
    }
}
