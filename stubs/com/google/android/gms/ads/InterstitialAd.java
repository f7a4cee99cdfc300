package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd (full-screen ad): no ad is ever served,
 * so a load never completes, isLoaded() stays false and show() has nothing to show.
 */
public class InterstitialAd {

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
