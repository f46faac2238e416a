/* Stand-in for Google Mobile Ads (not served by any registry): only what app.ads.AdMobProvider calls. */
package com.google.android.gms.ads;

/**
 * This stub lacks the real class's onAdClicked and onAdImpression.
 */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
