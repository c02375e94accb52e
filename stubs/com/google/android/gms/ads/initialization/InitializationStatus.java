// Stand-in for the ad SDK's InitializationStatus, which is not served here: it holds nothing.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
