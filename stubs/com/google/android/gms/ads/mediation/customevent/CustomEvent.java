package com.google.android.gms.ads.mediation.customevent;

/**
 * Stand-in for the Google Mobile Ads custom event type; no member of it is called.
 */
public interface CustomEvent {
}
