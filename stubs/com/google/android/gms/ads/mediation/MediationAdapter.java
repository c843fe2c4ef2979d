package com.google.android.gms.ads.mediation;

/**
 * Stand-in for the Google Mobile Ads mediation adapter type; no member of it is called.
 */
public interface MediationAdapter {
}
