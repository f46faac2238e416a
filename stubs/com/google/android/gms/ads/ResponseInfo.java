/* Stand-in for Google Mobile Ads (not served by any registry): only what app.ads.AdMobProvider calls. */
package com.google.android.gms.ads;

import com.google.ads.mediation.admob.AdMobAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** d: the response id, b: the mediation adapter that served the ad. */
public class ResponseInfo {
    private final String responseId = UUID.randomUUID().toString();

    public String d() {
        return responseId;
    }

    public String b() {
        return AdMobAdapter.class.getName();
    }

    public List<AdapterResponseInfo> getAdapterResponses() {
        return new ArrayList<>();
    }
}
