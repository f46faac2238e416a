/* Stand-in for Google Mobile Ads (not served by any registry): only what app.ads.AdMobProvider calls. */
package com.google.android.gms.ads;

import android.os.Bundle;

/** The stand-in serves every request alike, so a request carries nothing. */
public class AdRequest {

    public static class Builder {
        /**
         * Drops the adapter and extras, whereas the SDK's builder keeps them in the request for
         * that mediation network.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
