package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK's AdListener. No ad ever loads here, so onAdClosed is never called.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }
}
