/* Stand-in for Google Mobile Ads (not served by any registry): only what app.ads.AdMobProvider calls. */
package com.google.android.gms.ads;

/** k: loaded, e: closed, o: opened. */
public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void k() {
    }

    public void e() {
    }

    public void o() {
    }
}
