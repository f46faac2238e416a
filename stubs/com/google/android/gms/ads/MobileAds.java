/* Stand-in for Google Mobile Ads (not served by any registry): only what app.ads.AdMobProvider calls. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.HashMap;
import java.util.Map;

/** Initialisation completes at once, with no mediation adapters. */
public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Always empty in this stub; the SDK lists each adapter's status.
        final Map<String, AdapterStatus> adapters = new HashMap<>();
        // Runs before initialize returns; the SDK calls back asynchronously.
        listener.onInitializationComplete(new InitializationStatus() {
            @Override
            public Map<String, AdapterStatus> getAdapterStatusMap() {
                return adapters;
            }
        });
    }
}
