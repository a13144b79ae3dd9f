package com.google.android.gms.ads;

/**
 * Plain stand-in for the Google Mobile Ads SDK's AdRequest (com.google.android.gms.ads, served by
 * no registry): a request that asks for nothing.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
