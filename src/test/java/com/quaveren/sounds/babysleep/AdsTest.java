/*
 * Robolectric tests of the ads flow in MainActivity: consent handling, the banner and suggestion
 * in the ad slot, timed delays and retries, promo cards and their watchdog threads. Each test
 * drives the main looper's clock through AppTest and idleFor, and reads state from the ad slot's
 * children, from stored AdPrefs values and from captured log lines. Static state that outlives a
 * test, such as the favourites switch, the promo index and the default locale, is reset around
 * every test.
 */
package com.quaveren.sounds.babysleep;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdView;
import com.quaveren.sounds.babysleep.fragments.SoundGridFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.ads.AdUtils;
import app.ads.PromoData;
import consent.ConsentUtils;
import data.AdPrefs;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
public class AdsTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The locale is captured when the test object is built, so restoreLocale can undo tests that
     * change the default.
     */
    private final Locale locale = Locale.getDefault();
    private MainActivity activity;

    @Before
    public void setUp() {
        // These statics live on between tests in the same JVM, so each test starts from the full
        // grid and the first promo.
        SoundGridFragment.showFavorites = false;
        PromoData.setIndex(0);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private void eeaUser(boolean answered, boolean declined) {
        // "de" is on the EEA list, so isEeaUser returns true; the two keys written next are the
        // ones ConsentUtils reads.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        AdPrefs.setValue(app, "consentAnswered", answered);
        AdPrefs.setValue(app, "personalizationDeclined", declined);
    }

    private ViewGroup adSlot() {
        return activity.findViewById(R.id.ad_view);
    }

    private View suggestion() {
        return activity.findViewById(R.id.free_trial_suggestion);
    }

    private boolean showsBanner() {
        // True only for exactly one child that is an AdView, so an empty slot or a promo card
        // gives false.
        return adSlot().getChildCount() == 1 && adSlot().getChildAt(0) instanceof AdView;
    }

    private TextView promoTitle() {
        // A promo card is the only child holding banner_text_1, so a non-null result means a card
        // is showing.
        return adSlot().getChildCount() == 1 ? adSlot().getChildAt(0).findViewById(R.id.banner_text_1) : null;
    }

    private static void idleFor(long millis) {
        // Runs every task due within millis of the looper clock, then one more AppTest frame so
        // work posted from other threads can land.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppTest.idleUntil(() -> true);
    }

    private static boolean logged(String tag, String start) {
        // Matches by prefix, so messages that carry values after the prefix still count.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.startsWith(start));
    }

    /** Lets 30 s pass at a time until a watchdog has checked the gates. */
    private static void untilWatchdogChecked(String tag) {
        AppTest.idleInStepsUntil(Duration.ofSeconds(30), () -> logged(tag, "Watchdog check!"));
    }

    @Test
    public void consentOnResumeInitialisesAdsOnceAnAnswerIsStoredAndChecksAgainAMinuteLater() {
        eeaUser(false, false);
        activity = AppTest.launch();
        // With no stored answer, the constructor's callback reports false, and this log line marks
        // that result.
        AppTest.idleUntil(() -> logged(MainActivity.LOG_TAG, "Consent initialized: false"));
        eeaUser(true, false);
        // After 59 s the slot is still empty; the second after it brings the one-minute check that
        // finds the stored answer and shows the banner.
        idleFor(59000);
        assertEquals(0, adSlot().getChildCount());
        idleFor(1000);
        AppTest.idleUntil(this::showsBanner);
    }

    /** An EEA user who chose personalised ads, with the banner up, picks the consent item. */
    private AlertDialog consentDialog() {
        eeaUser(true, false);
        activity = AppTest.launch();
        AppTest.idleUntil(this::showsBanner);
        // Selecting this menu item opens the consent dialog.
        AppTest.select(activity, R.id.menu_consent_nonPersonalized);
        AppTest.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void consentItemStoresTheAnswerAndSwapsTheBannerForTheProviderItSelects() {
        // The negative button is the non-personalised choice, which stores declined = true; the
        // banner is then replaced by a promo card.
        consentDialog().getButton(BUTTON_NEGATIVE).performClick();
        AppTest.idleUntil(() -> promoTitle() != null);
        assertTrue(ConsentUtils.isPersonalizationDeclined(app));
    }

    @Test
    public void dismissingTheConsentDialogKeepsTheAnswerAndTheBanner() {
        // cancel() runs the cancel listener, which reports false and stores nothing, so the
        // earlier choice and the banner both stay.
        consentDialog().cancel();
        idleFor(2000);
        assertFalse(ConsentUtils.isPersonalizationDeclined(app));
        assertTrue(showsBanner());
    }

    @Test
    public void bannerSitsInTheAdSlotOverTheHiddenSuggestion() {
        activity = AppTest.launch();
        AppTest.idleUntil(this::showsBanner);
        // Once a banner is showing, the suggestion beneath it is kept invisible rather than gone.
        assertEquals(View.INVISIBLE, suggestion().getVisibility());
        assertEquals(View.VISIBLE, adSlot().getChildAt(0).getVisibility());
    }

    @Test
    public void failedBannerLoadShowsTheSuggestionAndRetriesTenSecondsLater() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the banner load fails, so the slot gets a child but the
        // suggestion shows.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity = AppTest.launch();
        AppTest.idleUntil(() -> adSlot().getChildCount() == 1);
        idleFor(100);
        assertEquals(View.VISIBLE, suggestion().getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Back online, the suggestion is still visible at 9 s and is hidden soon after 10 s, when
        // the retry succeeds.
        idleFor(9000);
        assertEquals(View.VISIBLE, suggestion().getVisibility());
        idleFor(1000);
        AppTest.idleUntil(() -> suggestion().getVisibility() == View.INVISIBLE);
    }

    @Test
    public void interstitialLoadsThreeDaysAfterTheFirstCheck() {
        ActivityController<MainActivity> controller = AppTest.start();
        activity = controller.get();
        AppTest.idleUntil(this::showsBanner);
        // The first check stores its time, and the assertion allows anything within the last day.
        long firstCheck = AdPrefs.getLong(app, "afterFewDaysDelay");
        assertTrue(firstCheck > System.currentTimeMillis() - DAY);
        idleFor(11000);
        // Eleven seconds later no line starting "RespId" has been logged under that tag, so no
        // interstitial has been requested.
        assertFalse(logged("AppAdsMAD", "RespId"));

        // Moving the stored time back three days, then pausing and resuming, makes the next check
        // request the interstitial.
        AdPrefs.putLong(app, "afterFewDaysDelay", firstCheck - 3 * DAY);
        controller.pause().resume();
        AppTest.idleUntil(() -> logged("AppAdsMAD", "RespId"));
    }

    @Test
    public void watchdogShowsTheBannerOnceTheDailyDelayHasPassed() {
        // The stored time is 23 hours ago, one hour short of a day, so the watchdog's check leaves
        // the slot empty.
        AdPrefs.putLong(app, "afterDelay2", System.currentTimeMillis() - DAY + 60 * 60 * 1000L);
        activity = AppTest.launch();
        untilWatchdogChecked("AppAdsMAD");
        assertEquals(0, adSlot().getChildCount());
        AdPrefs.putLong(app, "afterDelay2", System.currentTimeMillis() - DAY);
        // With the stored time now a full day ago, the next 30 s check shows the banner.
        idleFor(30000);
        AppTest.idleUntil(this::showsBanner);
    }

    @Test
    public void aClockSetBackRestartsTheDailyDelay() {
        // A stored time one day ahead, as after the clock is set back, is reset to 0 and shows no
        // banner until the next check 30 s later.
        AdPrefs.putLong(app, "afterDelay2", System.currentTimeMillis() + DAY);
        activity = AppTest.launch();
        AppTest.idleUntil(() -> AdPrefs.getLong(app, "afterDelay2") == 0);
        assertEquals(0, adSlot().getChildCount());
        idleFor(30000);
        AppTest.idleUntil(this::showsBanner);
    }

    @Test
    public void promoCardsShowForDeclinedEeaUsersOpenTheirLinkAndRotate() {
        // The US locale fixes which promo list loads, so the first card is item 1.
        Locale.setDefault(Locale.US);
        eeaUser(true, true);
        activity = AppTest.launch();
        AppTest.idleUntil(() -> promoTitle() != null);
        View card = adSlot().getChildAt(0);
        assertEquals(app.getString(R.string.ad_item1_title), promoTitle().getText().toString());
        assertEquals(app.getString(R.string.ad_item1_desc), ((TextView) card.findViewById(R.id.banner_text_2)).getText().toString());
        assertEquals(R.drawable.ad_mact_fore, shadowOf(((ImageView) card.findViewById(R.id.banner_image)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ad_mact_bg, shadowOf(card.getBackground()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, suggestion().getVisibility());

        card.performClick();
        // A tap starts a view intent for the card's link.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.weather.pocketweather",
                shadowOf(activity).getNextStartedActivity().getDataString());
        idleFor(1000);
        // About a second after the tap the card moves on to item 5, and 30 s later to item 3.
        AppTest.idleUntil(() -> promoTitle().getText().toString().equals(app.getString(R.string.ad_item5_title)));
        idleFor(30000);
        AppTest.idleUntil(() -> promoTitle().getText().toString().equals(app.getString(R.string.ad_item3_title)));
    }

    @Test
    public void promoWatchdogShowsTheCardsOnceTheDailyDelayHasPassed() {
        eeaUser(true, true);
        // Storing the current time leaves a full day to wait, so the promo watchdog's first check
        // shows nothing.
        AdPrefs.putLong(app, "afterDelay2", System.currentTimeMillis());
        activity = AppTest.launch();
        untilWatchdogChecked("demoAppCodeMOA");
        assertEquals(0, adSlot().getChildCount());
        AdPrefs.putLong(app, "afterDelay2", System.currentTimeMillis() - DAY);
        idleFor(30000);
        AppTest.idleUntil(() -> promoTitle() != null);
    }

    @Test
    public void aDestroyedScreensWatchdogStops() {
        eeaUser(true, true);
        AdPrefs.putLong(app, "afterDelay2", System.currentTimeMillis());
        ActivityController<MainActivity> controller = AppTest.start();
        untilWatchdogChecked("demoAppCodeMOA");
        // The watchdog thread started last is chosen before recreation, so the thread of the new
        // screen is not the one watched.
        Thread watchdog = AppTest.newestIn("app.ads.PromoAdController.watchdog");
        controller.recreate();
        // Recreation destroys the old activity, and the test waits in 30 s steps until that thread
        // has ended.
        AppTest.idleInStepsUntil(Duration.ofSeconds(30), () -> !watchdog.isAlive());
    }

    @Test
    public void runForViewRunsTheSecondStepWithoutAFirstOnAViewOutsideAnActivity() {
        activity = AppTest.launch();
        View view = new View(app);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        boolean[] ran = {false};
        // With a null first step, only the second step runs, and the flag shows it did.
        AdUtils.runForView(view, null, () -> ran[0] = true);
        AppTest.idleUntil(() -> ran[0]);
    }

    @Test
    public void bannerGoesWhenTheActivityPausesAndComesBackOnResume() {
        ActivityController<MainActivity> controller = AppTest.start();
        activity = controller.get();
        AppTest.idleUntil(this::showsBanner);
        controller.pause();
        // Pausing removes the banner at once and shows the suggestion; resuming brings the banner
        // back.
        assertEquals(0, adSlot().getChildCount());
        assertEquals(View.VISIBLE, suggestion().getVisibility());
        controller.resume();
        AppTest.idleUntil(this::showsBanner);
    }

    private List<String> promoTitles(Locale deviceLocale) {
        Locale.setDefault(deviceLocale);
        PromoData.load(app);
        List<String> titles = new ArrayList<>();
        try {
            // Reads titles until getItem throws IndexOutOfBoundsException, which marks the end of
            // the loaded list.
            for (int i = 0; ; i++) titles.add(PromoData.getLine1(PromoData.getItem(i)));
        } catch (IndexOutOfBoundsException end) {
            return titles;
        }
    }

    @Test
    public void promoCardsFollowTheLocalesLanguageAndTheIndexWraps() {
        List<String> english = promoTitles(Locale.US);
        List<String> polish = promoTitles(new Locale("pl", "PL"));
        assertEquals(7, english.size());
        assertEquals(9, polish.size());
        assertTrue(english.contains(app.getString(R.string.ad_item10_title)));
        assertFalse(polish.contains(app.getString(R.string.ad_item10_title)));
        assertTrue(polish.contains(app.getString(R.string.ad_item9_title)));
        assertFalse(english.contains(app.getString(R.string.ad_item9_title)));

        // The last load was the 9-item Polish list, so index 10 wraps to 10 % 9 = 1.
        PromoData.setIndex(10);
        assertEquals(1, PromoData.getIndex());
        PromoData.setIndex(-3);
        // A negative index is expected to give 0, not a wrapped value.
        assertEquals(0, PromoData.getIndex());
    }

    @Test
    public void eeaUserIsFoundBySimThenNetworkThenLocale() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        Locale.setDefault(new Locale("pl", "PL"));
        // With no SIM or network country set, the Polish locale decides, and the result is true.
        assertTrue(ConsentUtils.isEeaUser(app));
        shadowOf(telephony).setNetworkCountryIso("us");
        // The network country "us" now wins over the locale.
        assertFalse(ConsentUtils.isEeaUser(app));
        shadowOf(telephony).setSimCountryIso("AT");
        // The SIM country "AT" wins over both and is matched after lower-casing.
        assertTrue(ConsentUtils.isEeaUser(app));
        shadowOf(telephony).setSimCountryIso("ch");
        assertFalse(ConsentUtils.isEeaUser(app));
    }
}
