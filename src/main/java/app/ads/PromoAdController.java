/*
 * Shows a rotating promotional card inside the ad_view layout of a host screen, in place of the
 * free-trial suggestion. initialize stores the activity, consent host, root view and context once,
 * then loads the promo list and checks two time gates kept in preferences. When the daily gate and
 * AdPrefs allow, attachBanner inflates and binds a card; otherwise a watchdog thread polls every
 * 30 seconds while consent holds. Each bound card starts a sleep-then-rotate chain that advances
 * the shared PromoData index, and the adSequence token stops older chains. The retryScheduled flag
 * keeps at most one retry pending.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import res.BackgroundLoader;

import data.AdPrefs;

import org.json.JSONObject;

/**
 * Displays a rotating promotional card instead of a traditional banner.
 */
public class PromoAdController extends AdProvider {
    /**
     * Starting rotation timestamp, set three minutes in the past.
     */
    private static long lastShownTime = System.currentTimeMillis() - 3 * 60000L;

    private Activity activity;
    /**
     * Cast from the context given to initialize, so that context must implement ConsentChecker;
     * its hasConsent result keeps the watchdog loop running.
     */
    private AdController.ConsentChecker host;//  activity
    /**
     * Set before the casts in initialize, so a first call that fails still blocks every later
     * call.
     */
    private boolean initialized = false;
    /**
     * Assigned only in checkAndLoad and never cleared, so a finished watchdog is not started
     * again.
     */
    private Thread watchdogThread = null;
    /**
     * Holds weak references to the main layout and context so the controller can read the
     * current ad preferences and refresh the banner.
     */
    private WeakReference<View> rootView = new WeakReference<>(null);
    private WeakReference<Context> contextRef = new WeakReference<>(null);
    /**
     * Token that invalidates stale sleep/rotate callbacks when the user interacts with the card.
     */
    int adSequence = 0;
    /**
     * True while a retry is pending; scheduleRetry returns early while it is set, and onRetryDone
     * or a failing retryLoad clears it.
     */
    private boolean retryScheduled = false;
    private boolean shown = false;

    private static void sleepMillis(long ms) {

        SystemClock.sleep(ms);

    }

    /**
     * Clears the flag first so that the follow-up scheduleRetry(60000) on a false result is not
     * rejected by its own guard.
     */
    private void onRetryDone(boolean shownOk) {
        retryScheduled = false;
        if (!shownOk) {
            scheduleRetry(60000);
        }
    }

    /**
     * Runs after the retry delay; if runWhenReady throws, the flag is cleared here so later
     * retries are not blocked.
     */
    private void retryLoad() {
        try {
            runWhenReady((shownOk) -> {
                onRetryDone(shownOk);
            });
        } catch (Exception e) {
            retryScheduled = false;
        }
    }

    private static void pauseShort() {
        SystemClock.sleep(300);
    }

    private static void pauseOneSecond() {
        SystemClock.sleep(1000);
    }

    /**
     * Advances the shared index by one, with setIndex wrapping it to the list size, and rebinds
     * the same card, which also starts the next rotation chain.
     */
    private void rotateAd(View anyView) {

        PromoData.setIndex(PromoData.getIndex() + 1);
        bindAdContent(anyView);

    }

    /**
     * Opens the link of the item currently shown, then after a one-second pause rotates to the
     * next item. The rebind bumps adSequence, so the card's pending 30-second chain is dropped and
     * timing restarts from the click.
     */
    private void onAdClick(Context context, View v) {
        try {
            AdUtils.openUrl(context, PromoData.getLink(PromoData.getItem(PromoData.getIndex())));
            AdUtils.runForView(v,
                    () -> pauseOneSecond(),
                    () -> rotateAd(v)
            );

        } catch (Exception e) {
            AdUtils.logError(e, "demoAppCodeMOA", "188");
        }
    }

    /**
     * Returns false so the long press is not consumed.
     */
    private boolean onAdLongClick(View v) {

        return false;
    }

    /**
     * Inflates and shows one card only when both target layouts exist, the context is still alive,
     * adView is empty, and both the daily gate and AdPrefs allow ads. Any exception is logged.
     */
    private void showAdInLayout(View anyViewOnLayout) {

        try {
            LinearLayout freeTrialSuggestion = anyViewOnLayout.findViewById(R.id.free_trial_suggestion);//  space for the LinearLayout holding the banner
            LinearLayout adView = anyViewOnLayout.findViewById(R.id.ad_view);//  linear layout that holds the banner

            if (null == this.contextRef) return;
            Context context = contextRef.get();
            if (null == context) return;

            if (null == freeTrialSuggestion || null == adView) return;//  if null, we cant show ads

            // A child here means a card is already shown, so repeated attachBanner calls do not
            // stack cards.
            if (adView.getChildCount() != 0) return;// If already added

            if (isDailyDelayOver() && AdPrefs.canShowAds(context)) {
                //  res/layout/ad_container is banner resource

                View card = LayoutInflater.from(context)
                        .inflate(R.layout.ad_container, (ViewGroup) anyViewOnLayout, false);
                // The card is inflated with the root only for layout parameters and is not
                // attached to it. Binding it before adding sets its content and starts its
                // rotation.
                bindAdContent(card);

                //  add listeners on the card
                card.setOnClickListener((v) -> onAdClick(context, v));
                card.setOnLongClickListener((v) -> onAdLongClick(v));

                adView.removeAllViews();// Clear old ad if any
                adView.addView(card);// Add ad to banner

                //  make baner visible, hide details while ad is shown
                adView.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the suggestion's space in the layout.
                freeTrialSuggestion.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            Log.e("demoAppCodeMOA", "MAd226: " + e.getMessage());
            AdUtils.logError(e, "demoAppCodeMOA", "189");
        }

    }

    /**
     * Runs on its own thread. Every 30 seconds, while the host reports consent, it re-checks the
     * daily gate and AdPrefs. On the first pass where both allow, it calls attachBanner on the
     * live root view, if any, and ends. Exceptions are logged and polling goes on.
     */
    private void watchdog(Context context) {

        while (host.hasConsent()) {

            try {
                SystemClock.sleep(30 * 1000L);
                Log.d("demoAppCodeMOA", "Watchdog check!");
                if (isDailyDelayOver() && AdPrefs.canShowAds(context)) {

                    if (null == rootView) continue;
                    View rv = rootView.get();
                    if (null != rv) attachBanner(rv);
                    return;

                }
            } catch (Exception e) {
                Log.d("demoAppCodeMOA", "Watchdog fail!");
            }
        }
    }

    /**
     * Sleeps 30 seconds only while the token still matches; a stale chain returns at once, and
     * rotateIfCurrent then skips too.
     */
    private void sleepIfCurrent(int token) {

        if (token == adSequence) {
            SystemClock.sleep(30000);
        }

    }//  Prevents outdated rotation callbacks from firing

    /**
     * Rotates only if no newer bind has happened since this chain started. For example, a chain
     * started with token 5 finds adSequence at 6 after a click rebind and does nothing.
     */
    private void rotateIfCurrent(int token, View anyView) {

        if (token == adSequence) {
            rotateAd(anyView);
        }

    }

    /**
     * A call made while a retry is pending is ignored, even if it asks for a different delay.
     */
    private void scheduleRetry(long timeMS) {
        if (retryScheduled) return;
        retryScheduled = true;

        AdUtils.runInBackground(activity,
                () -> sleepMillis(timeMS),
                () -> retryLoad()
        );

    }

    /**
     * Called from initAds. When ads are allowed now, it attaches the banner and, once the
     * three-day gate has passed, schedules a 10-second retry. Otherwise it starts the watchdog
     * thread once so the banner can appear later.
     */
    private void checkAndLoad(Context context) {
        try {
            if (isDailyDelayOver() && AdPrefs.canShowAds(context)) {

                if (null == rootView) return;
                View rv = rootView.get();
                if (null != rv) {
                    attachBanner(rv); //   attach banner to root.findViewById(R.id.ad_view)
                }

                if (isFewDaysDelayOver()) {
                    scheduleRetry(10000);
                }
            } else {

                if (null == this.watchdogThread) { //run only once, maintenance
                    this.watchdogThread = new Thread(() -> watchdog(context));// pass activity or context explicitly
                    this.watchdogThread.start();
                }
            }
        } catch (Exception e) {
            AdUtils.logError(e, "demoAppCodeMOA", "115");
        }

    }

    /**
     * Fills the card from the item at the current shared index. The image and background are
     * decoded from resource-id strings with Integer.decode, and the text comes from line1 and
     * line2. Each part has its own try, so one bad field still leaves the others set. Then it
     * takes a fresh token and schedules a 30-second sleep followed by a rotation, which calls back
     * here and so forms the rotation loop.
     */
    private void bindAdContent(View anyView) {
        if (null == contextRef) return;
        Context context = contextRef.get();
        if (null == context) return;

        int nb = PromoData.getIndex();

        JSONObject js = PromoData.getItem(nb);

        ImageView image = anyView.findViewById(R.id.banner_image);
        TextView line1Text = anyView.findViewById(R.id.banner_text_1);
        TextView line2Text = anyView.findViewById(R.id.banner_text_2);

        //image
        try {
            image.setImageResource(Integer.decode(PromoData.getImage(js)));
        } catch (Exception e) {
            AdUtils.logError(e, "demoAppCodeMOA", "229");
        }

        try {
            line1Text.setText(PromoData.getLine1(js));
            line2Text.setText(PromoData.getLine2(js));
        } catch (Exception e) {
            AdUtils.logError(e, "demoAppCodeMOA", "233");
        }

        try {
            anyView.setBackground(BackgroundLoader.getDrawable(context, Integer.decode(PromoData.getBackground(js))));
        } catch (Exception e) {
            AdUtils.logError(e, "demoAppCodeMOA", "236");
        }

        //sleep and rotation
        int currentSequence = ++adSequence;
        // The token was pre-incremented, so each bind gets a new value and invalidates the chain
        // of any earlier bind on this controller.
        AdUtils.runForView(anyView,
                () -> sleepIfCurrent(currentSequence),
                () -> rotateIfCurrent(currentSequence, anyView)
        );

    }

    /**
     * Does nothing unless the root view and context are still alive and the three-day gate has
     * passed; then, after a 300 ms pause, it reports through the callback.
     */
    private void runWhenReady(ResultCallback result) {
        if (null == rootView) return;
        View rv = rootView.get();
        if (null == rv) return;
        if (isFewDaysDelayOver()) {

            if (null == contextRef) return;
            Context context = contextRef.get();
            if (null == context) return;

            Runnable callback = () -> notifyListener(result);

            AdUtils.runInBackground(activity,
                    () -> pauseBriefly(),
                    callback);

        }

    }

    private static void pauseTiny() {

        SystemClock.sleep(100);

    }

    /**
     * PromoData must be loaded before checkAndLoad, because binding reads items by index.
     */
    private void initAds(Context context) {
        PromoData.load(context);
        checkAndLoad(context);
    }

    /**
     * Always reports true; an exception from the callback is printed and not rethrown.
     */
    private static void notifyListener(ResultCallback result) {

        try {
            result.onResult(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void pauseBriefly() {

        SystemClock.sleep(300);

    }

    /**
     * Only the first call takes effect. The context must be an Activity that implements
     * ConsentChecker; a failed cast is logged and, because the flag is already set, never retried.
     * Loading starts after a 100 ms pause passed along with the root view.
     */
    @Override
    public void initialize(Context context, View rootView) {

        try {

            if (initialized) return;
            activity = (Activity) context;
            initialized = true;

            Log.d("demoAppCodeMOA", "offlineAdInitialize()");

            this.host = (AdController.ConsentChecker) context;

            this.rootView = new WeakReference<>(rootView);
            this.contextRef = new WeakReference<>(context);

            AdUtils.runForView(rootView,
                    () -> pauseTiny(),
                    () -> initAds(context)
            );

        } catch (Exception e) {
            Log.e("demoAppCodeMOA", "Ads init error: " + e.getMessage());
            AdUtils.logError(e, "demoAppCodeMOA", "106");
        }
    }

    /**
     * Shows the card after a 300 ms pause; showAdInLayout repeats every gate check, so callers
     * need not check first.
     */
    @Override
    public void attachBanner(View rootView) {

        Runnable doShowAdInLayout = () -> showAdInLayout(rootView);

        AdUtils.runInBackground(activity,
                () -> pauseShort(),
                doShowAdInLayout);

    }

    /**
     * Restores the suggestion and clears the card when a card is present or the suggestion is
     * hidden; adView's own visibility is left as it is.
     */
    @Override
    public void removeBanner() {

        try {

            if (null == rootView) return;
            View rv = rootView.get();
            if (null == rv) return;

            LinearLayout freeTrialSuggestion = rv.findViewById(R.id.free_trial_suggestion);
            LinearLayout adView = rv.findViewById(R.id.ad_view);

            if (null == freeTrialSuggestion || null == adView) return;

            if (adView.getChildCount() != 0 || freeTrialSuggestion.getVisibility() != View.VISIBLE) {
                freeTrialSuggestion.setVisibility(View.VISIBLE);
                adView.removeAllViews();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Three-day gate. The first call that finds no stored time records the current time and
     * returns false. Later calls return true once 259,200,000 ms have passed since that record.
     * Returns false if the context is gone.
     */
    public boolean isFewDaysDelayOver() {

        if (null == contextRef) return false;
        Context context = contextRef.get();
        if (null == context) return false;

        long checkPoint = AdPrefs.getLong(context, "afterFewDaysDelay");

        if (0 == checkPoint) { //never

            AdPrefs.putLong(context, "afterFewDaysDelay", System.currentTimeMillis());//  now
            return false;
        } else {
            long delay = 3 * 24 * 60 * 60 * 1000L;
            if (checkPoint + delay <= System.currentTimeMillis()) {
                return true;
            }
        }

        return false;

    }

    /**
     * Daily gate. Returns true once 86,400,000 ms have passed since the stored afterDelay2 time,
     * so a stored 0 yields true. A stored time in the future, as after a clock change, is reset to
     * 0, but this call still compares against the old value; the next call then returns true. Any
     * exception returns true.
     */
    public boolean isDailyDelayOver() {

        try {

            if (null == contextRef) return false;
            Context context = contextRef.get();
            if (null == context) return false;

            long checkPoint = AdPrefs.getLong(context, "afterDelay2");

            if (System.currentTimeMillis() < checkPoint) {
                AdPrefs.putLong(context, "afterDelay2", 0);
            }

            long delay = 24L * 60L * 60L * 1000L;// one day

            return checkPoint + delay <= System.currentTimeMillis();


        } catch (Exception e) {
            Log.e("demoAppCodeMOA", "MAd623: " + e.getMessage());
            return true;
        }

    }

}
