package com.google.android.gms.ads;

/**
 * Plain stand-in for the Google Mobile Ads SDK's AdListener (com.google.android.gms.ads, served
 * by no registry). The stand-in loads no ad, so nothing calls it.
 */
public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
