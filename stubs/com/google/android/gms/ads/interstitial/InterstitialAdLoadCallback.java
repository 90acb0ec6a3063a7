package com.google.android.gms.ads.interstitial;

/**
 * Stand-in for the ad service's load callback, which can't be had here.
 */
public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }
}
