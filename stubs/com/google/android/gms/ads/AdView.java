/* Stand-in for Google Mobile Ads (not served by any registry): only what app.ads.AdMobProvider calls. */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

/** A plain grey strip of the banner's size; a load succeeds at once while the device is online. */
public class AdView extends View {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }

    /**
     * Ignores the ID; the SDK's AdView keeps it and refuses loadAd until both the ID and the ad
     * size are set.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void setAdSize(AdSize size) {
        setMinimumHeight((int) (size.height * getResources().getDisplayMetrics().density));
    }

    /** As high as the banner size, not as the space offered. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /** A destroyed banner loads no more ads. */
    public void destroy() {
        listener = null;
    }

    /** Fails with a network error while the device is offline, as a real request does. */
    public void loadAd(AdRequest request) {
        // Without a listener nothing happens. With one, the result is delivered synchronously on
        // the calling thread, whereas the SDK loads in the background and calls back later on the
        // main thread. A request made before any ad size is set is served here anyway.
        if (listener == null) return;
        NetworkInfo network = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // The SDK reports the same condition with its network error code, 2.
        if (network == null || !network.isConnected()) listener.onAdFailedToLoad(new LoadAdError(2, "Network error"));
        else listener.onAdLoaded();
    }
}
