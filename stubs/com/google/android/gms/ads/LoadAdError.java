/* Stand-in for Google Mobile Ads (not served by any registry): only what app.ads.AdMobProvider calls. */
package com.google.android.gms.ads;

/** A failed load; the stand-in has no server response to report. */
public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }

    public ResponseInfo getResponseInfo() {
        // Always null in this stub, unlike the SDK when a response exists.
        return null;
    }
}
