// Stand-in for Google Mobile Ads' LoadAdError: what every load reports here, as no ad fills.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(String message) {
        super(message);
    }
}
