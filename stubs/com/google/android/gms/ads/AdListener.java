// Stand-in for the ad SDK's AdListener, which is not served here: f() is called when an ad closes.
package com.google.android.gms.ads;

public class AdListener {
    public void f() {
    }
}
