/* Stand-in for Google Mobile Ads (not served by any registry): only what app.ads.AdMobProvider calls. */
package com.google.android.gms.ads;

/** b: dismissed, e: shown. */
public abstract class FullScreenContentCallback {
    public void b() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void e() {
    }
}
