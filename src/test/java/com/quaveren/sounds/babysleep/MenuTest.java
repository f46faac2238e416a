/*
 * Robolectric tests of MainActivity's menu and dialogs: the rate prompt, store and developer links
 * with their fallbacks, the feedback mail, the web page screen, menu text styling, the consent
 * item and fragment restoration. Tests set state in MainActivity's preferences or the shadow
 * package manager, launch through AppTest and read started intents, shown dialogs and views. The
 * favourites switch is reset first, because it is static and carries over between tests.
 */
package com.quaveren.sounds.babysleep;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quaveren.sounds.babysleep.fragments.SleepTimerFragment;
import com.quaveren.sounds.babysleep.fragments.SoundGridFragment;
import com.quaveren.sounds.babysleep.fragments.WebFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
public class MenuTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * The app's package name, from which the expected store links are built.
     */
    private static final String PACKAGE = "com.quaveren.sounds.babysleep";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        SoundGridFragment.showFavorites = false;
    }

    private void rateState(int earlierLaunches, long daysSinceFirst) {
        // Stores how many earlier launches there were, and a first-launch time daysSinceFirst days
        // ago; commit() writes at once, before the next launch reads it.
        app.getSharedPreferences(MainActivity.PREFS_NAME, 0).edit().putInt("rateNumber", earlierLaunches)
                .putLong("rateTimer", System.currentTimeMillis() - daysSinceFirst * DAY).commit();
    }

    private void resolvable(String uri) {
        // Registers a fake browser for the URI, so that with activity checking on, a view intent
        // for it resolves.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.browser";
        info.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void ratePromptAfterTenLaunchesAndTenDaysOpensTheStoreAndNeverAsksAgain() {
        // Ten earlier launches and ten days meet both limits, so the prompt shows.
        rateState(10, 10);
        MainActivity activity = AppTest.launch();
        AppTest.idleUntil(() -> latestDialog() != null);
        latestDialog().getButton(BUTTON_POSITIVE).performClick();
        AppTest.idleUntil(() -> true);
        // The positive button opens the app's store listing.
        assertEquals("market://details?id=" + PACKAGE, shadowOf(activity).getNextStartedActivity().getDataString());

        rateState(20, 20);
        // Even at 20 launches and 20 days, no second prompt shows after the first was accepted.
        AppTest.launch();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void ratePromptWaitsForTenEarlierLaunchesAndTenDays() {
        SharedPreferences prefs = app.getSharedPreferences(MainActivity.PREFS_NAME, 0);
        rateState(9, 30);
        AppTest.launch();
        // Nine earlier launches after 30 days shows no prompt, and this launch raises the count to
        // 10.
        assertEquals(10, prefs.getInt("rateNumber", 0));
        rateState(30, 9);
        AppTest.launch();
        // Thirty launches but only nine days also shows nothing, so neither launch showed a
        // dialog.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void decliningTheRatePromptWaitsAnotherTenLaunchesAndDays() {
        rateState(10, 11);
        AppTest.launch();
        AppTest.idleUntil(() -> latestDialog() != null);
        latestDialog().getButton(BUTTON_NEGATIVE).performClick();
        SharedPreferences prefs = app.getSharedPreferences(MainActivity.PREFS_NAME, 0);
        // Declining resets the count to 0 and the first-launch time to now, and leaves the done
        // flag false, so the prompt can return later.
        assertEquals(0, prefs.getInt("rateNumber", -1));
        assertTrue(prefs.getLong("rateTimer", 0) > System.currentTimeMillis() - DAY);
        assertFalse(prefs.getBoolean("rateDone", true));
    }

    @Test
    public void storeOpensTheAppsMarketListing() {
        MainActivity activity = AppTest.launch();
        AppTest.select(activity, R.id.menu_store);
        assertEquals("market://details?id=" + PACKAGE, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void developerPageOpensTheDevelopersMarketPage() {
        MainActivity activity = AppTest.launch();
        AppTest.select(activity, R.id.menu_developerPage);
        assertEquals("market://developer?id=exampleDev", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void storeAndDeveloperPageFallBackToTheWebThenToTheErrorDialog() {
        // With activity checks on, starting an unresolvable intent fails; the market scheme has no
        // handler here, so each item falls back to its web link.
        shadowOf(app).checkActivities(true);
        resolvable("http://play.google.com/store/apps/details?id=" + PACKAGE);
        resolvable("http://play.google.com/store/apps/developer?id=exampleDev");
        MainActivity activity = AppTest.launch();
        AppTest.select(activity, R.id.menu_store);
        assertEquals("http://play.google.com/store/apps/details?id=" + PACKAGE, shadowOf(activity).getNextStartedActivity().getDataString());
        AppTest.select(activity, R.id.menu_developerPage);
        assertEquals("http://play.google.com/store/apps/developer?id=exampleDev", shadowOf(activity).getNextStartedActivity().getDataString());

        // Once the web link has no handler either, no activity starts and the error dialog shows.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + PACKAGE)), "com.example.browser");
        AppTest.select(activity, R.id.menu_store);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void feedbackOpensAMailChooserToTheFeedbackAddress() {
        MainActivity activity = AppTest.launch();
        AppTest.select(activity, R.id.menu_feedback);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual mail intent, a SENDTO to the feedback address with an
        // encoded subject and a placeholder body.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + Uri.encode("exampledev@exampledev.example") + "?subject="
                + Uri.encode(activity.getString(R.string.email_feedback_subject)) + "&body=...", mail.getDataString());
    }

    @Test
    public void webPageShowsWhileTheBannerIsHiddenAndTheBannerComesBackWhenItCloses() {
        MainActivity activity = AppTest.launch();
        View adView = activity.findViewById(R.id.ad_view);
        AppTest.idleUntil(() -> ((android.view.ViewGroup) adView).getChildCount() == 1);
        AppTest.select(activity, R.id.menu_settings);
        // Opening the web screen removes the banner and shows the suggestion.
        assertEquals(0, ((android.view.ViewGroup) adView).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.free_trial_suggestion).getVisibility());

        WebView web = activity.findViewById(R.id.wv);
        View progress = activity.findViewById(R.id.pb);
        assertEquals("https://nanalabs.example/", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "https://nanalabs.example/", null);
        // While a page loads, the progress view shows and the web view is hidden; when loading
        // finishes, the two swap.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertFalse(web.isShown());
        client.onPageFinished(web, "https://nanalabs.example/");
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(web.isShown());

        // Back closes the web screen, removes its fragment and brings the banner back.
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppTest.idleUntil(() -> ((android.view.ViewGroup) adView).getChildCount() == 1);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("WebFragment"));
    }

    @Test
    public void webPageLoadErrorShowsTheErrorDialogWhoseReloadGoesBack() {
        MainActivity activity = AppTest.launch();
        AppTest.select(activity, R.id.menu_settings);
        WebView web = activity.findViewById(R.id.wv);
        // A load error shows a dialog with the screen's error text.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://nanalabs.example/");
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.fragment_web_error_text), shadowOf(dialog).getMessage().toString());
        // The positive button leaves the web screen, so the fragment goes and the grid shows
        // again.
        dialog.getButton(BUTTON_POSITIVE).performClick();
        AppTest.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("WebFragment") == null);
        assertTrue(activity.findViewById(R.id.recyclerView).isShown());
    }

    @Test
    public void mainMenuItemsCarryTheirIconAndTheScreensTextStyle() {
        MainActivity activity = AppTest.launch();
        // Expected sizes are sp values converted to pixels and rounded: 16 sp by default, 20 on
        // large screens and 24 on xlarge.
        float scaled = activity.getResources().getDisplayMetrics().scaledDensity;
        Spanned title = (Spanned) AppTest.item(activity, R.id.menu_feedback).getTitle();
        // Each menu title carries one icon span plus a text appearance span.
        assertEquals(1, title.getSpans(0, title.length(), ImageSpan.class).length);
        TextAppearanceSpan style = title.getSpans(0, title.length(), TextAppearanceSpan.class)[0];
        assertEquals(Math.round(16 * scaled), style.getTextSize());
        // With no EEA country set, the consent item is hidden.
        assertFalse(AppTest.item(activity, R.id.menu_consent_nonPersonalized).isVisible());

        // The new qualifiers apply only to activities launched afterwards, so each size check
        // needs its own launch.
        RuntimeEnvironment.setQualifiers("large");
        style = ((Spanned) AppTest.item(AppTest.launch(), R.id.menu_store).getTitle()).getSpans(0, 3, TextAppearanceSpan.class)[0];
        assertEquals(Math.round(20 * scaled), style.getTextSize());
        RuntimeEnvironment.setQualifiers("xlarge");
        style = ((Spanned) AppTest.item(AppTest.launch(), R.id.menu_store).getTitle()).getSpans(0, 3, TextAppearanceSpan.class)[0];
        assertEquals(Math.round(24 * scaled), style.getTextSize());
    }

    @Test
    public void consentItemShowsForEeaUsers() {
        // The SIM country "pl" is on the EEA list, so the consent item shows.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("pl");
        assertTrue(AppTest.item(AppTest.launch(), R.id.menu_consent_nonPersonalized).isVisible());
    }

    @Test
    public void recreatedActivityShowsTheFragmentItShowedBefore() {
        ActivityController<MainActivity> controller = AppTest.start();
        AppTest.select(controller.get(), R.id.menu_settings);
        controller.recreate();
        // After recreation, the restored web screen shows either its page or its progress view,
        // depending on how far loading has got.
        AppTest.idleUntil(() -> controller.get().findViewById(R.id.wv) != null && controller.get().findViewById(R.id.wv).isShown()
                || controller.get().findViewById(R.id.pb) != null && controller.get().findViewById(R.id.pb).isShown());
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("WebFragment"));
        // The grid is not in the view tree while the web fragment is shown.
        assertNull(controller.get().findViewById(R.id.recyclerView));
    }
}
