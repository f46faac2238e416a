/* Stand-in for Google Mobile Ads (not served by any registry): only what app.ads.AdMobProvider calls. */
package com.google.android.gms.ads;

import android.content.Context;

/** A banner's height in dp; the banner takes the width it is given. */
public class AdSize {
    final int height;

    AdSize(int height) {
        this.height = height;
    }

    /** An anchored banner, 50 dp high at any width. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Always 50 dp, ignoring context and width; the SDK derives the adaptive height from the
        // width and the device's screen.
        return new AdSize(50);
    }
}
