/* Stand-in for Google Mobile Ads (not served by any registry): only what app.ads.AdMobProvider calls. */
package com.google.android.gms.ads.interstitial;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

/** Every load hands a loaded ad to its callback at once; it is never shown, so its callbacks never run. */
public class InterstitialAd {
    private final ResponseInfo responseInfo = new ResponseInfo();

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        // Never fails and calls back before load returns; the SDK loads asynchronously and can
        // fail.
        callback.onAdLoaded(new InterstitialAd());
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /**
     * Ignored in this stub.
     */
    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
    }
}
