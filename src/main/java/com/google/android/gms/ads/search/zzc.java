/*
 * Collects request settings through chained calls. The three adapter and extras setters pass their
 * arguments straight to the held helper object, zzd stores a query string, and each one returns
 * this so the calls can be chained. The two static accessors hand the stored query and the helper
 * back to the code that reads them.
 */
package com.google.android.gms.ads.search;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdapter;
import com.google.android.gms.ads.mediation.NetworkExtras;
import com.google.android.gms.ads.mediation.customevent.CustomEvent;

import k5.zv;

public final class zzc {
  public final zv a = new zv();
  /**
   * Stays null until zzd is called, and the static accessor returns it unchanged.
   */
  public String b;

  public final zzc zzc(Class<? extends CustomEvent> customEventAdapterClass, Bundle extras) {
    a.p(customEventAdapterClass, extras);
    return this;
  }

  public final zzc zzb(Class<? extends MediationAdapter> adapterClass, Bundle extras) {
    a.o(adapterClass, extras);
    return this;
  }

  public final zzc zza(NetworkExtras networkExtras) {
    a.n(networkExtras);
    return this;
  }

  public static String a(zzc builder) {
    return builder.b;
  }

  public static zv b(zzc builder) {
    return builder.a;
  }

  public final zzc zzd(String query) {
    this.b = query;
    return this;
  }
}
