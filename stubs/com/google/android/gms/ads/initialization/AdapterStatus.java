/* Stand-in for Google Mobile Ads (not served by any registry): only what app.ads.AdMobProvider calls. */
package com.google.android.gms.ads.initialization;

/**
 * This stub lacks the real getInitializationState.
 */
public interface AdapterStatus {
    String getDescription();

    int getLatency();
}
