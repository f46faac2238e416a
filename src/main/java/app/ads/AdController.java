/*
 * Picks and drives one ad backend. initialize sets provider only when ServicesChecker reports GMS:
 * EEA users who declined personalization get PromoAdController, everyone else AdMobProvider. The
 * banner calls forward to it and do nothing while provider is null.
 */
package app.ads;

import android.content.Context;
import android.view.View;

import consent.ConsentUtils;

public class AdController {
    AdProvider provider;

    public void initialize(Context appContext, View rootView){
        ServicesChecker.ServicesStatus status = ServicesChecker.getServicesStatus(appContext);
        if(status == ServicesChecker.ServicesStatus.GMS){
            if(ConsentUtils.isPersonalizationDeclined(appContext) && ConsentUtils.isEeaUser(appContext)){
                provider = new PromoAdController();
            } else {
                provider = new AdMobProvider();
            }
        }   else return;
        // Reached only on the GMS path, so provider is non-null here.
        provider.initialize(appContext, rootView);
    }

    public void attachBanner(View rootView) {
        if(provider!=null){
            provider.attachBanner(rootView);
        };
    }



    public void removeBanner() {
        if(provider!=null){
            provider.removeBanner();
        };
    }

    public interface ConsentChecker {
        boolean hasConsent();
    }
}
