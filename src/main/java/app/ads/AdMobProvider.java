/*
 * Serves AdMob banner and interstitial ads behind consent and time gates. initialize starts
 * MobileAds on a new thread, and its completion callback runs checkBannerState on the UI thread.
 * That method attaches a banner into the root view's ad_view and, once three days have passed,
 * schedules an interstitial; otherwise it starts a watchdog that polls every 30 s. Banner loads,
 * reloads and interstitial loads each sleep briefly on a worker thread through
 * AdUtils.runInBackground and then continue on the UI thread. The root view and context are held
 * weakly, and each read of them is null-checked before use.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Map;

import data.AdPrefs;

import consent.ConsentUtils;

public class AdMobProvider extends AdProvider {
    private static long lastShownTime = System.currentTimeMillis()-3*60000;
    /**
     * The Activity passed to initialize, cast to this interface. The watchdog loop runs only while
     * it reports consent.
     */
    private AdController.ConsentChecker consentChecker;
    /**
     * Loaded interstitial waiting to be shown. scheduleInterstitial does nothing while this is
     * non-null, and the ad callbacks write it through setInterstitial.
     */
    private InterstitialAd interstitialAd;
    private Activity activity;
    /**
     * Set once initialize gets past the Activity cast; any later call to initialize returns at
     * once.
     */
    private boolean initialized = false;
    /**
     * Created at most once per instance, because checkBannerState starts a watchdog only while
     * this is null and never resets it.
     */
    private Thread watchdogThread = null;
    /**
     * Weak reference to the root view that holds free_trial_suggestion and ad_view. It stays empty
     * until initialize sets it.
     */
    private WeakReference bannerRef = new WeakReference(null);
    /**
     * Weak reference to the context. The delay checks return false while it is empty, and banner
     * and interstitial work stops early.
     */
    private WeakReference contextRef = new WeakReference(null);
    /**
     * True from the moment scheduleInterstitial starts a wait until the load callback reports or
     * the load throws. It keeps a second schedule from starting.
     */
    private boolean loadingInterstitial = false;





    public AdMobProvider(){}



    /**
     * Needs an Activity that also implements AdController.ConsentChecker. The body only stores
     * references and starts MobileAds on a new thread, so it returns without waiting; all failures
     * are logged, not thrown.
     */
    @Override
    public void initialize(final Context appContext, View view){
        try{

            if(initialized){
                return;
            }
            // A non-Activity context throws here before initialized is set. The outer catch logs
            // it, and a later call can try again.
            activity = (Activity) appContext;
            initialized = true;
            Log.d("AppAdsMAD","adInitialize()");



            // If the Activity does not implement ConsentChecker, this cast throws and the outer
            // catch logs it.
            consentChecker = (AdController.ConsentChecker) appContext;
            bannerRef = new WeakReference(view);
            contextRef = new WeakReference(appContext);




            Runnable run = new Runnable() {
                @Override
                public void run() {
                    MobileAds.initialize(appContext, new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(final InitializationStatus initializationStatus) {
                            try {
                                // Adapter states and latencies are only logged; they do not affect
                                // what gets loaded.
                                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                                for (String adapterClass : statusMap.keySet()) {
                                    AdapterStatus status = statusMap.get(adapterClass);
                                    if (status != null)
                                    Log.d("AppAdsMAD", String.format(
                                        "Name: %s, description: %s, latency: %d",
                                        adapterClass, status.getDescription(), status.getLatency()));
                                }
                                // Start loading ads here...
                                if (activity != null){
                                    // With an Activity, this starts a worker thread that posts
                                    // checkBannerState to the UI thread. Without one, the method
                                    // runs on the callback's thread.
                                    AdUtils.runInBackground(activity, null, new Runnable() {
                                        @Override
                                        public void run() {
                                            checkBannerState(appContext);
                                        }
                                    });
                                } else
                                    checkBannerState(appContext);
                            } catch (Exception er){
                                Log.e("AppAdsMAD", "Ads init callback error: " + er.getMessage());
                                AdUtils.logError(er, "AppAdsMAD", "100");
                            }
                        }

                    });
                }
            };
            Thread initMobileAdsThread = new Thread(run);
            initMobileAdsThread.start();


        } catch (Exception er){
            Log.e("AppAdsMAD", "Ads init error: " + er.getMessage());
            AdUtils.logError(er, "AppAdsMAD", "106");
        }
    }

    /**
     * Runs once per initialize, after MobileAds reports completion. If the daily delay has passed
     * and AdPrefs allows ads, it attaches the banner and may schedule the first interstitial 10 s
     * later; otherwise it starts the watchdog. Any exception in the body is only logged.
     */
    private void checkBannerState(Context appContext) {
        try{
            if(isDailyDelayPassed() && AdPrefs.canShowAds(appContext)){
                Reference viewRef = bannerRef;
                if(viewRef==null) return;
                View view = (View) viewRef.get();
                if(view!=null) attachBanner(view);
                // If no start time is stored yet, isFewDaysDelayPassed records now and returns
                // false. The first interstitial therefore waits at least three days from that
                // moment.
                if(isFewDaysDelayPassed()) scheduleInterstitial(10000);
            } else {
                if(null==watchdogThread){

                    // Tratar de agregar después; de ser necesario.

                    watchdogThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Consent is checked before each 30 s sleep. The loop ends after one
                            // attach attempt once both gates pass, even if the view is gone.
                            // Unlike the direct path, it never schedules an interstitial.
                            while(consentChecker.hasConsent()){
                                try{
                                    sleepFor(30000);
                                    Log.d("AppAdsMAD", "Watchdog check!");
                                    if(isDailyDelayPassed()){
                                        if(AdPrefs.canShowAds(appContext)){
                                            Reference viewRef = bannerRef;
                                            if(viewRef==null) continue;
                                            View view = (View) viewRef.get();
                                            // attachBanner moves its view work onto the UI thread
                                            // itself, so calling it from this worker thread is
                                            // fine.
                                            if(view!=null) attachBanner(view);
                                            break;
                                        }
                                    }
                                } catch (Exception er) {
                                    Log.d("AppAdsMAD", "Watchdog fail!");
                                }
                            }
                        }
                    });
                    watchdogThread.start();
                }

            }
        }  catch (Exception er){
            Log.e("AppAdsMAD", "MAd150: " + er.getMessage());
        }
    }

    /**
     * Builds the request used for both banners and interstitials. Only an EEA user who declined
     * personalization gets the AdMob network extra npa=1, which asks for non-personalized ads.
     * Every other user, and any exception in the consent checks, gets a plain request.
     */
    public static AdRequest buildAdRequest(Context appContext){
        try{
            if(ConsentUtils.isEeaUser(appContext)){
                if(ConsentUtils.isPersonalizationDeclined(appContext)){
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");

                    AdRequest request = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .build();
                    return request;
                }
            }
        } catch (Exception er) {
            Log.e("AppAdsMAD", "Consent EEA request error: " + er.getMessage());
        }
        return new AdRequest.Builder().build();
    }

    /**
     * Attaches one adaptive banner into ad_view of the given root view. run executes after a 300
     * ms sleep on a worker thread, on the UI thread. The check on ad_view's child count keeps
     * repeated calls from the init path and the watchdog from stacking banners.
     */
    public void attachBanner(final View view){
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try{
                    final LinearLayout freeTrialSuggestion = view.findViewById(R.id.free_trial_suggestion);
                    final LinearLayout adView = view.findViewById(R.id.ad_view);

                    if(contextRef==null) return;
                    Context context = (Context) contextRef.get();
                    if(context==null) return;
                    if(freeTrialSuggestion==null||adView==null) {
                        return;
                    } else if(adView.getChildCount()!=0) {
                        return;
                    } else if(!isDailyDelayPassed()) {
                        return;
                    } else if(!AdPrefs.canShowAds(context)){
                        return;
                    } else {

                        final AdView banner = new AdView(context);
                        banner.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
                        banner.setAdListener(new AdListener() {
                            // Set once onAdLoaded() has run. After that, a failed load no longer makes the
                            // free-trial suggestion visible again.
                            private boolean hidden;


                            // Shows the fallback views unless onAdLoaded() already ran. It then retries
                            // after a 10 s wait off the UI thread, subject to the same gates.
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                super.onAdFailedToLoad(loadAdError);
                                try{
                                    if(!hidden){
                                        freeTrialSuggestion.setVisibility(View.VISIBLE);
                                        adView.setVisibility(View.VISIBLE);
                                    }
                                    Runnable afterSleep = new Runnable() {
                                        @Override
                                        public void run() {
                                            reloadBanner(banner);
                                        }
                                    };
                                    AdUtils.runInBackground(activity, waitTenSeconds(), afterSleep);
                                    Log.d("AppAdsMAD", "" + loadAdError);
                                } catch (Exception er){
                                    Log.e("AppAdsMAD", "MAd258: " + er.getMessage());
                                    er.printStackTrace();
                                }
                            }

                            @Override
                            public void onAdLoaded() {
                                try{
                                    super.onAdLoaded();
                                    // INVISIBLE keeps the suggestion's layout space reserved while
                                    // the banner shows.
                                    freeTrialSuggestion.setVisibility(View.INVISIBLE);
                                    adView.setVisibility(View.VISIBLE);
                                    banner.setVisibility(View.VISIBLE);
                                    hidden = true;
                                } catch (Exception er){
                                    Log.e("AppAdsMAD", "MAd221: " + er.getMessage());
                                }
                            }

                            @Override
                            public void onAdClosed() {
                                try{
                                    super.onAdClosed();
                                    // Reloads the same AdView when the ad closes. This path checks
                                    // only the daily delay and a live context, not canShowAds.
                                    if(isDailyDelayPassed()){
                                        if(contextRef==null) return;
                                        Context context = (Context) contextRef.get();
                                        if (context==null) return;
                                        banner.loadAd(buildAdRequest(context));
                                    }
                                } catch (Exception er){
                                    Log.e("AppAdsMAD", "MAd230: " + er.getMessage());
                                    er.printStackTrace();
                                }
                            }


                            @Override
                            public void onAdOpened() {
                                super.onAdOpened();

                            }
                        });


                        adView.removeAllViews();
                        // The banner becomes ad_view's only child. removeBanner later finds it at
                        // index 0 to destroy it.
                        adView.addView(banner);
                        adView.setVisibility(View.VISIBLE);

                        AdRequest adRequest = buildAdRequest(context);
                        // AdMob needs the size set before loadAd, and a banner's size can be set
                        // only once.
                        banner.setAdSize(getBannerSize());
                        banner.loadAd(adRequest);
                    }

                } catch (Exception er){
                    Log.e("AppAdsMAD", "MAd226: " + er.getMessage());
                }
            }

            // Runs on the UI thread after the 10 s wait. It repeats the context, daily-delay and
            // canShowAds checks because they may have changed meanwhile. If any check fails, no
            // load starts, so no further failure callback comes and the retry chain ends.
            private void reloadBanner(AdView bannerTemp) {
                if(contextRef==null) return;
                Context ctx = (Context) contextRef.get();
                if(ctx==null) return;
                if(isDailyDelayPassed()){
                    if(AdPrefs.canShowAds(ctx)){
                        AdRequest adRequest = buildAdRequest(ctx);
                        bannerTemp.loadAd(adRequest);
                    }
                }
            }
            // Supplies the 10 s sleep as the worker-thread step of runInBackground, so the wait
            // never blocks the UI thread.
            private Runnable waitTenSeconds(){
                return new Runnable() {
                    @Override
                    public void run() {
                        sleepFor(10000);
                    }
                };
            }

        };

        // pauseBeforeBanner sleeps 300 ms on a new worker thread before run is posted to the UI
        // thread. With a null activity, both run on the caller's thread.
        AdUtils.runInBackground(activity, () -> pauseBeforeBanner(), run);
    }

    /**
     * SystemClock.sleep does not throw InterruptedException, so interrupting the thread cannot cut
     * these waits short.
     */
    private static void sleepFor(long milliseconds){
        SystemClock.sleep(milliseconds);
    }

    private static void pauseBeforeBanner(){
        sleepFor(300);
    }

    /**
     * Returns an anchored adaptive banner size for the full screen width, for the current
     * orientation. It dereferences activity, so the activity must be set.
     */
    private AdSize getBannerSize() {
        // Use the full screen width (in dp) as the ad width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density  = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        // Width in dp is pixels divided by density, truncated by the cast. For example, 1080 px at
        // density 2.75 gives 392.7, so 392 dp.
        int adWidth = (int) (adWidthPixels / density);

        // Get the ad size for that width and return it for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }


    /**
     * Starts a three-day clock on first use and reports whether it has run out. A stored 0 under
     * afterFewDaysDelay counts as no start time, so the current time is saved and false returned.
     * After that it returns true once start plus 259,200,000 ms (3 × 86,400,000, which fits in an
     * int) is at or before now. Because the start is never moved, it then stays true. Returns
     * false when the context is gone.
     */
    public boolean isFewDaysDelayPassed(){
        Reference contextRef = this.contextRef;
        if(contextRef==null) return false;
        Context context = (Context) contextRef.get();
        if (context==null) return false;
        long lastDelay = AdPrefs.getLong(context, "afterFewDaysDelay");
        if(0==lastDelay){
            AdPrefs.putLong(context, "afterFewDaysDelay", System.currentTimeMillis());
            return false;
        } else
        if(lastDelay + (1000*60*60*24*3) /*3 Días*/ <= System.currentTimeMillis()) return true;
        return false;
    }
    /**
     * Reports whether 24 h have passed since the time stored under afterDelay2; a stored 0 counts
     * as long past. For a stored T, it returns true once now ≥ T + 86,400,000 ms. It returns false
     * when the context is gone and true on any exception.
     */
    public boolean isDailyDelayPassed(){
        try{
            Reference contextRef = this.contextRef;
            if(contextRef==null) return false;
            Context context = (Context) contextRef.get();
            if (context==null) return false;
            long lastDelay = AdPrefs.getLong(context, "afterDelay2");
            // A stored time in the future is reset to 0. This call still compares against the old
            // value and returns false, so only the next call sees 0 and returns true.
            if(System.currentTimeMillis() < lastDelay){
                AdPrefs.putLong(context, "afterDelay2", 0);
            }
            if(lastDelay + (1000*60*60*24 /*1 Día*/) <= System.currentTimeMillis()) return true;
            return false;
        } catch (Exception er){
            Log.e("AppAdsMAD", "MAd623: " + er.getMessage());
        }
        return true;
    }

    /**
     * Destroys and drops the banner, so its retries stop, and shows the free-trial suggestion in
     * its place. ad_view itself keeps its visibility.
     */
    @Override
    public void removeBanner() {
        try{
            Reference bannerLoaded = this.bannerRef;
            if (null==bannerLoaded) return;
            View rootView = (View) bannerLoaded.get();
            if (null==rootView) return;

            LinearLayout freeTrialSuggestion = rootView.findViewById(R.id.free_trial_suggestion);
            LinearLayout adView = rootView.findViewById(R.id.ad_view);


            if(freeTrialSuggestion==null||adView==null) return;
            // Nothing is attached and the suggestion is already visible, so there is nothing to
            // undo.
            if(adView.getChildCount()==0 && freeTrialSuggestion.getVisibility()==View.VISIBLE) return;

            freeTrialSuggestion.setVisibility(View.VISIBLE);
            // Only an AdView in the first slot is destroyed; any other child is just removed.
            if(adView.getChildAt(0) instanceof AdView) ((AdView) adView.getChildAt(0)).destroy();
            adView.removeAllViews();
        } catch (Exception r){r.printStackTrace();}
    }
    private boolean pending = false;

    /**
     * The 300 ms pause that runs on the worker thread before an interstitial load.
     */
    private static void pauseBeforeInterstitial(){
        sleepFor(300);
    }
    /**
     * Does nothing while an ad is held or a load is pending. The delay is 10 s at first, 60 s
     * after a failed load, and 180 s after onAdShowedFullScreenContent(). loadInterstitial then runs
     * on the UI thread.
     */
    private void scheduleInterstitial(final long delayMilliseconds){
        if(null==interstitialAd) {
            if(!loadingInterstitial){
                // Set before the wait, so calls during the sleep are ignored. Only the load
                // callback or an exception below clears it.
                loadingInterstitial = true;
                Runnable scheduledInterstitialLoading = new Runnable() {
                    @Override
                    public void run() {
                        // Runs on a worker thread. afterSlept then runs on the UI thread through
                        // runOnUiThread.
                        sleepFor(delayMilliseconds);
                    }
                };
                Runnable afterSlept = new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // If loadInterstitial returns before loading, because the view or
                            // context is gone or three days have not passed, this callback never
                            // runs. loadingInterstitial then stays true.
                            loadInterstitial(new ResultCallback() {
                                @Override
                                public void onResult(boolean loaded) {
                                    loadingInterstitial = false;
                                    // A failed load retries after 60 s. A success leaves the ad in
                                    // interstitialAd, which blocks further scheduling until it is
                                    // shown.
                                    if(!loaded)
                                    scheduleInterstitial(60000);
                                }
                            });
                        } catch (Exception er){
                            loadingInterstitial = false;

                        }
                    }
                };
                AdUtils.runInBackground(activity, scheduledInterstitialLoading, afterSlept);
            }
        }
    }

    /**
     * Static setter used from the ad callbacks. Null means no ad is held, which lets
     * scheduleInterstitial run again.
     */
    private static void setInterstitial(AdMobProvider provider, InterstitialAd ad){
        provider.interstitialAd = ad;
    }

    /**
     * Loads an interstitial only while the root view and context are live and the three-day delay
     * has passed. The load call runs on the UI thread after a 300 ms pause on a worker thread, and
     * the result is reported through callback.
     */
    private void loadInterstitial(ResultCallback callback) {
        Reference bannerRef = this.bannerRef;
        if(bannerRef==null) return;
        View bannerView = (View) bannerRef.get();
        if(bannerView==null) return;
        if(isFewDaysDelayPassed()){
            Reference contextRef = this.contextRef;
            if(contextRef==null) return;
            final Context context = (Context) contextRef.get();
            if(context==null) return;

            Runnable interstitialLoadingI = new Runnable() {
                @Override
                public void run() {
                    try{
                        AdRequest request = buildAdRequest(context);

                        // The Activity, not the stored context, is passed to load. The stored
                        // context only builds the request.
                        InterstitialAd.load(activity, "YOUR_INTERSTITIAL_AD_UNIT_ID", request, new InterstitialAdLoadCallback() {

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                try{
                                    super.onAdFailedToLoad(loadAdError);
                                    // Clearing the held ad before reporting false lets the 60 s
                                    // retry in scheduleInterstitial go ahead.
                                    setInterstitial(AdMobProvider.this, null);
                                    ResponseInfo responseInfo = loadAdError.getResponseInfo();
                                    // A failure may carry no ResponseInfo, so a placeholder is
                                    // logged in that case.
                                    String detail = "<null>";
                                    if (null != responseInfo) detail = responseInfo.toString();
                                    Log.d("AppAdsMAD", String.format("onAdFailedToLoad: (%s)", loadAdError + " \n " + detail) );
                                    callback.onResult(false);
                                } catch (Exception er){
                                    er.printStackTrace();
                                }

                            }

                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                try{
                                    super.onAdLoaded(interstitialAd);
                                    AdMobProvider.this.setInterstitial(AdMobProvider.this, interstitialAd);
                                    ResponseInfo responseInfo = AdMobProvider.this.getInterstitial(AdMobProvider.this).getResponseInfo();

                                    // Guarded separately so that a logging failure does not skip
                                    // the callback setup below.
                                    try{
                                        Log.d("AppAdsMAD", "RespId: " + responseInfo.getResponseId() +
                                        "; mediation:" + responseInfo.getMediationAdapterClassName());
                                        for(AdapterResponseInfo adapterResponseInfo : responseInfo.getAdapterResponses()){
                                            Log.d("AppAdsMAD", " " + adapterResponseInfo.toString());
                                        }
                                    } catch (Exception er) {
                                        AdUtils.logError(er, "AppAdsMAD", "415");
                                    }


                                    getInterstitial(AdMobProvider.this).setFullScreenContentCallback(new FullScreenContentCallback(){
                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                            // Called when fullscreen content is dismissed.
                                            Log.d("AppAdsMAD", "The ad was dismissed.");
                                        }

                                        @Override
                                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                                            // Called when fullscreen content failed to show.
                                            Log.d("AppAdsMAD", "The ad failed to show.");
                                        }

                                        @Override
                                        public void onAdShowedFullScreenContent() {
                                            // A shown interstitial cannot be shown again, so it is
                                            // dropped and the next load is scheduled 180,000 ms (3
                                            // × 60,000) later. The success callback has already
                                            // cleared loadingInterstitial, so this schedule is
                                            // accepted.
                                            AdMobProvider.setInterstitial(AdMobProvider.this, null);
                                            scheduleInterstitial(60000*3); //3 Min
                                            Log.d("AppAdsMAD", "The ad was shown.");
                                        }
                                    });


                                    getInterstitial(AdMobProvider.this).setOnPaidEventListener(new OnPaidEventListener() {
                                        @Override
                                        public void onPaidEvent(AdValue adValue) {
                                            Log.d("AppAdsMAD", "value: " + adValue);
                                        }
                                    });
                                    // Reported last, after the callbacks are attached. An
                                    // exception earlier in this block skips it, and
                                    // loadingInterstitial then stays true.
                                    callback.onResult(true);

                                } catch (Exception er){
                                    er.printStackTrace();
                                }


                            }
                        });
                    } catch (Exception er){
                        er.printStackTrace();
                    }

                }
            };
            // With a null activity, the 300 ms pause and the load both run on the calling thread.
            AdUtils.runInBackground(activity, () -> pauseBeforeInterstitial(), interstitialLoadingI);


        }
    }

    private static InterstitialAd getInterstitial(AdMobProvider provider) {
        return provider.interstitialAd;
    }

}
