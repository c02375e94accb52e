// Stand-in for the ad SDK's AdSize, which is not served here: only the banner size the app uses.
package com.google.android.gms.ads;

public class AdSize {
    /** The standard 320x50 dp banner. */
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
