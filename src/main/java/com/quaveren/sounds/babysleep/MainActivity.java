/*
 * Hosts the app's single screen: it swaps sound, sleep-timer and web fragments into one container,
 * builds an options menu that switches between a general menu and a timer-length menu, and drives
 * the ad-consent flow. Fragments call back through ControllerFragment.ViewController to change the
 * menu, show dialogs, stop sounds or restart the consent flow. Consent work is started from
 * onResume and onFragmentResumed through AdUtils.runInBackground, and its callbacks set up or
 * reattach the ad banner. A launch counter kept in SharedPreferences decides when to ask for a
 * store rating, and the chosen timer length is written to SoundService and SleepTimerFragment
 * statics.
 */
package com.quaveren.sounds.babysleep;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;

import com.quaveren.sounds.babysleep.fragments.ControllerFragment;
import com.quaveren.sounds.babysleep.fragments.SleepTimerFragment;
import com.quaveren.sounds.babysleep.fragments.SoundGridFragment;
import com.quaveren.sounds.babysleep.fragments.SoundService;
import com.quaveren.sounds.babysleep.fragments.WebFragment;

import java.util.List;

import app.ads.AdController;
import app.ads.AdUtils;
import consent.ConsentCallback;
import consent.ConsentUtils;

public class MainActivity extends AppCompatActivity implements ControllerFragment.ViewController, AdController.ConsentChecker {
    /**
     * Evaluates to "MainActivityData"; the rating counters are kept in this preferences file.
     */
    public static final String PREFS_NAME = MainActivity.class.getSimpleName() + "Data";
    static final String LOG_TAG = "exampleDevCode" + MainActivity.class.getSimpleName();
    private static boolean isResumed = false;
    /**
     * Static, so it is shared by every instance: onCreate sets it and onDestroy clears it, and
     * hasConsent reads it.
     */
    private static boolean isAlive = false;

    private Toolbar toolbar;

    private AlertDialog dialog;
    String action;
    Uri dataUri;

    /**
     * Picks which menu buildOptionsMenu inflates; it is changed only through setMenuEnabled, which
     * also forces the menu to be rebuilt.
     */
    public boolean timerMenuEnabled = false;
    AdController adController = new AdController();


    /**
     * Reset to 0 before a user-started consent request; onConsentResult treats the first callback
     * after that reset differently from later ones.
     */
    private int consentStep = 0;

    /**
     * Inflates the timer menu or the main menu with icons and screen-size dependent text style.
     */
    @SuppressLint({"DefaultLocale", "InlinedApi"})
    private void buildOptionsMenu(Menu menu, boolean isTimerEnabled) {
        // With the timer menu nothing is styled; the items are used exactly as inflated.
        if(isTimerEnabled) {
            getMenuInflater().inflate(R.menu.main_timer, menu);
        }
        else {
            // Each row pairs a menu item id with the drawable drawn in front of its title.
            final int iconFlags[][] =
                    {{R.id.menu_store, R.drawable.ic_donate_donate},
                            {R.id.menu_developerPage, R.drawable.ic_developerpage},
                            {R.id.menu_settings, R.drawable.ic_apps_white},
                            {R.id.menu_feedback, R.drawable.ic_feedback},
                            {R.id.menu_consent_nonPersonalized, R.drawable.ic_menu_nonpersonalized}};
            getMenuInflater().inflate(R.menu.main_menu, menu);

            int iconSize = getResources().getDimensionPixelSize(R.dimen.menu_icon_size);
            int textAppearance = 0;
            // Masks the screen size bucket out of screenLayout: large and extra-large screens get
            // their own text style, and every other size, including undefined, gets MenuText.
            switch (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
                case Configuration.SCREENLAYOUT_SIZE_LARGE: {
                    iconSize = getResources().getDimensionPixelSize(R.dimen.menu_icon_size);
                    textAppearance = R.style.MenuText_Large;
                    break;
                }
                case Configuration.SCREENLAYOUT_SIZE_XLARGE: {
                    iconSize = getResources().getDimensionPixelSize(R.dimen.menu_icon_size);
                    textAppearance = R.style.MenuText_XLarge;
                    break;
                }
                default:
                    textAppearance = R.style.MenuText;
            }
            // Items missing from the inflated menu are skipped, because findItem returns null for
            // them.
            for (int[] iconFlag : iconFlags) {
                final MenuItem item = menu.findItem(iconFlag[0]);
                if (item != null) {
                    final Drawable drawable = ResourcesCompat.getDrawable(getResources(), iconFlag[1], null);
                    if (drawable == null) return;
                    drawable.setBounds(0, 0, iconSize, iconSize);
                    ImageSpan imageSpan = new ImageSpan(drawable);
                    // Create an indent and apply marker span in the spannable text
                    SpannableString ss = new SpannableString("   " + item.getTitle());
                    int len = item.getTitle().length();
                    ss.setSpan(imageSpan, 0, 1, 0);
                    // Apply the text style span from the style resource
                    ss.setSpan(
                            new TextAppearanceSpan(getApplicationContext(), textAppearance),
                            0,
                            len + 3,
                            0);
                    item.setTitle(ss);
                }
                // The consent item is made visible only when ConsentUtils reports an EEA user;
                // otherwise its visibility is left as the menu resource defines it.
                if (item != null && iconFlag[0] == R.id.menu_consent_nonPersonalized && ConsentUtils.isEeaUser(this)) {
                    item.setVisible(true);
                }
            }
            Log.e(LOG_TAG, ">>>>>>>>>>>>>>> ConsentEEA.getEEA(MainActivity.this): "+ConsentUtils.isEeaUser(MainActivity.this));
        }
    }

    /**
     * Used as the OK listener in showMessageDialog; the button only needs to close the dialog, and
     * AlertDialog closes on any button click.
     */
    private static void onDialogNoOp(DialogInterface dialog, int which) {
    }

    private void showConsentBanner() {
        View container = findViewById(R.id.main_content);
        // Removing the old banner first keeps repeated consent results from stacking a second
        // banner in main_content.
        adController.removeBanner();
        adController.initialize(this, container);
        adController.attachBanner(container);
    }

    private void onConsentResult(boolean empty) {
        // The first callback after onOptionsItemSelected resets the step only advances it. Later
        // callbacks log the result and, when it reports empty, reattach the banner.
        if (consentStep == 0) {
            consentStep += 1;
        }
        else {
            Log.d(LOG_TAG, "Consent empty: " + empty);

            if(empty) {
                AdUtils.runInBackground(this,
                        null, this::showConsentBanner);
            }
        }
    }

    private void requestConsent(ConsentCallback callback) {

        // Unlike initConsent, this calls show, so the consent form is displayed and the answer
        // arrives in the callback passed in.
        new ConsentUtils(this, callback)
        .show(this);
    }

    private void onConsentInitialized(boolean hasConsent) {

        Log.d(LOG_TAG, "Consent initialized: " + hasConsent);

        // With consent the ad controller is bound to main_content. Without it, the whole flow is
        // started again 60,000 ms later on the toolbar's queue, so toolbar must already be set by
        // onCreate.
        if(hasConsent) {
            View banner = findViewById(R.id.main_content);
            adController.initialize(this, banner);
        }
        else {
            // retry later
            toolbar.postDelayed(this::startConsentFlow, 60 * 1000);
        }
    }

    private void initConsent() {
        ConsentCallback cb = this::onConsentInitialized;
        // The object is only constructed, not shown; its answer comes back through
        // onConsentInitialized.
        new ConsentUtils(this, cb);
    }

    /**
     * Runs once per activity creation and counts launches. It prompts only when no rating was
     * given, at least 10 launches were counted before this one, and 10 days (864,000,000 ms, which
     * still fits in an int) have passed since rateTimer. For example, the eleventh launch, 10 days
     * after the first, shows the dialog.
     */
    private void maybeShowRateDialog() {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        int rateNumber = settings.getInt("rateNumber", 0);
        // A missing key defaults to now, so a first install starts its 10-day wait at the first
        // launch.
        long rateTimer = settings.getLong("rateTimer", System.currentTimeMillis());
        boolean rateDone = settings.getBoolean("rateDone", false);
        if (rateTimer == 0) {
            rateTimer = System.currentTimeMillis();
        }
        SharedPreferences.Editor editor = settings.edit();

        // The counter is incremented and saved on every launch, before the check below, which
        // compares the value read before the increment.
        editor.putInt("rateNumber", rateNumber + 1);
        editor.putLong("rateTimer", rateTimer);
        editor.putBoolean("rateDone", rateDone);
        editor.apply();
        if (!rateDone && rateNumber >= 10 && System.currentTimeMillis() >= rateTimer + 10 * 24 * 60 * 60 * 1000) {

            // When the prompt fires, the counter and clock are reset and written synchronously
            // with commit before the dialog shows. Declining therefore waits another 10 launches
            // and 10 days.
            editor.putInt("rateNumber", 0);
            editor.putLong("rateTimer", System.currentTimeMillis());
            editor.putBoolean("rateDone", false);
            editor.commit();

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.app_name)
                    .setMessage(R.string.prompt_rate_app)
                    .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            openStoreListing();
                            SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
                            // Only accepting sets rateDone, which stops all later prompts.
                            editor.putBoolean("rateDone", true);
                            editor.apply();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
            alert.create();
            alert.show();
        }
    }

    /**
     * Both paths replace whatever is in fragmentView and tag the fragment with its simple class
     * name. Only noCache also pushes the swap onto the back stack, so Back or onRetry can undo it.
     */
    private void showFragment(FragmentActivity activity, Fragment fragment, boolean noCache, boolean bAnimate) {
        String tag = fragment.getClass().getSimpleName();
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (bAnimate) ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        if (noCache) {
            ft.replace(R.id.fragmentView, fragment, tag);
            ft.addToBackStack(tag);
        } else ft.replace(R.id.fragmentView, fragment, tag);

        try {
            // executePendingTransactions runs the replace right away, so the WebFragment is in
            // place before the banner is hidden. commit throws IllegalStateException once the
            // state is saved; that case is only logged, and the fragment is not shown.
            ft.commit();
            fm.executePendingTransactions();
            if (fragment instanceof WebFragment) {
                hideBannerView();
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
    }

    /**
     * Shows the free-trial suggestion in place of the ad and empties the ad container. Nothing
     * happens when either view is absent from the current layout.
     */
    private void hideBannerView() {
        LinearLayout fv = findViewById(R.id.free_trial_suggestion);
        LinearLayout bv = findViewById(R.id.ad_view);
        if(fv == null) return;
        if(bv == null) return;

        fv.setVisibility(View.VISIBLE);
        bv.removeAllViews();
    }

    private void startConsentFlow() {

        // Restarts consent from the beginning; initConsent does the work and reports to
        // onConsentInitialized.
        AdUtils.runInBackground(this,
                null, this::initConsent);
    }

    @Override
    public void onRetry() {
        // Undoes the last back-stack swap immediately, or closes the activity when nothing is left
        // to pop.
        final int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count > 0) {
            getSupportFragmentManager().popBackStackImmediate();
        } else if (count == 0) finish();
    }

    public void showWebFragment(boolean noCache, boolean animation) {
        final Fragment fragment = new WebFragment();
        showFragment(this, fragment, noCache, animation);
    }

    public void showSoundGridFragment(boolean noCache, boolean animation) {
        final Fragment fragment = new SoundGridFragment();
        showFragment(this, fragment, noCache, animation);
    }

    /**
     * Opens this app's entry on Google Play app.
     */
    public void openStoreListing() {
        try {
            // Tries the store app's market scheme first and falls back to the web listing when
            // that start throws. Only if both fail is a plain message dialog shown.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (Exception e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            } catch (Exception e1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.store_unavailable) + " ;(")
                        .setPositiveButton(R.string.ok_str, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.create();
                builder.show();
            }
        }
    }

    public void sendFeedbackEmail() {
        try {
            final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            // Each part is URI-encoded so spaces and symbols in the localized subject survive in
            // the mailto query. Any failure, such as no mail app to handle it, is only logged.
            emailIntent.setData(Uri.parse("mailto:"
                    + Uri.encode("exampledev@exampledev.example")
                    + "?subject=" + Uri.encode(getString(R.string.email_feedback_subject))
                    + "&body=" + Uri.encode("...")));
            startActivity(Intent.createChooser(emailIntent, String.format("%s...", getString(R.string.title_activity_feedback))));
        } catch (Exception e) {
            Log.e(LOG_TAG, "MA430: " + e.getLocalizedMessage());
        }
    }

    /**
     * Opens the developer's page in the Play Store app.
     */
    public void openDeveloperPage() {
        try {
            // Same fallback chain as openStoreListing, pointed at the developer page instead of
            // one app.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=exampleDev")));
        } catch (Exception e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=exampleDev")));
            } catch (Exception e1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.store_unavailable) + " :(")
                        .setPositiveButton(R.string.ok_str, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.create();
                builder.show();
            }
        }
    }

    @Override
    public boolean hasConsent() {
        // The flag is static and true from onCreate of any instance; a destroyed instance answers false.
        return isAlive && !isDestroyed();
    }

    @Override
    public void onContentReady() {
        hideBannerView();
    }

    @Override
    public void showMessageDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.ok_str), MainActivity::onDialogNoOp);
        // Only one message dialog is kept: the previous one is dismissed before the new one
        // replaces it in the field, and that field is what onDetachedFromWindow closes.
        if(dialog != null) dialog.dismiss();
        dialog = builder.show();
    }

    @Override
    public void showSleepTimerFragment(boolean noCache, boolean animation) {

        Fragment fragment = new SleepTimerFragment();
        showFragment(this, fragment, noCache, animation);
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Set before any fragment restore, so callbacks reaching hasConsent during creation see
        // the activity as alive.
        isAlive = true;
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // Restores the fragment saved by onSaveInstanceState under fragmentViewKey. It comes back
        // without a back-stack entry, and a failed restore is logged and skipped.
        if (savedInstanceState != null)
            try {
                FragmentManager fm = getSupportFragmentManager();
                Fragment fragment = fm.getFragment(savedInstanceState, "fragmentViewKey");
                if (fragment != null) {
                    showFragment(this, fragment, false, true);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Not possible to restore fragment!");
            }
        if (toolbar != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                        maybeShowRateDialog();
                }
            };
            // Posting defers the rating check until after onCreate returns, so a dialog is built
            // only once the activity's views are set up.
            toolbar.post(r);
        }
        Intent intent = getIntent();
        action = intent.getAction();
        dataUri = intent.getData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        buildOptionsMenu(menu, timerMenuEnabled);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy, so hasConsent answers false from this point on.
        isAlive = false;
        super.onDestroy();
    }

    @Override    
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();
        // When the timer menu is showing, every item chooses a timer length. The general-menu ids
        // are handled only in the else branch.
        if (timerMenuEnabled) {

            // Menu values are minutes. An unmatched id leaves timerMinutes unchanged but still stores it
            // and restarts the timer.
            if (id == R.id.menu_5) SleepTimerFragment.timerMinutes = 5;
            else if (id == R.id.menu_10) SleepTimerFragment.timerMinutes = 10;
            else if (id == R.id.menu_15) SleepTimerFragment.timerMinutes = 15;
            else if (id == R.id.menu_30) SleepTimerFragment.timerMinutes = 30;
            else if (id == R.id.menu_60) SleepTimerFragment.timerMinutes = 60;
            else if (id == R.id.menu_90) SleepTimerFragment.timerMinutes = 90;
            else if (id == R.id.menu_120) SleepTimerFragment.timerMinutes = 120;
            else if (id == R.id.menu_180) SleepTimerFragment.timerMinutes = 180;
            else if (id == R.id.menu_240) SleepTimerFragment.timerMinutes = 240;
            else if (id == R.id.menu_360) SleepTimerFragment.timerMinutes = 360;
            else if (id == R.id.menu_480) SleepTimerFragment.timerMinutes = 480;
            else if (id == R.id.menu_720) SleepTimerFragment.timerMinutes = 720;
            else if (id == R.id.menu_1080) SleepTimerFragment.timerMinutes = 1080;
            else if (id == R.id.menu_1440) SleepTimerFragment.timerMinutes = 1440;

            // The chosen length is saved under the key "timer" in the SweetDreamsData preferences
            // file.
            final SharedPreferences settings = getSharedPreferences("SweetDreamsData", MODE_PRIVATE);
            final SharedPreferences.Editor editor = settings.edit();
            editor.putLong("timer", SleepTimerFragment.timerMinutes);
            editor.apply();
            SoundService.endTimeMillis = System.currentTimeMillis() + SleepTimerFragment.timerMinutes * 60 * 1000; //endTime also in millis
            // Sends an empty message 0 to the shared SleepTimerFragment handler after the new end
            // time is set, so that handler sees the updated SoundService.endTimeMillis.
            SleepTimerFragment.handler.sendEmptyMessage(0);


            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            // Every attached SleepTimerFragment has its progress reset to 0; an exception from one
            // is printed and the loop goes on.
            for (Fragment fragment : fragmentList) {
                    try {
                        if (fragment instanceof SleepTimerFragment)
                            ((SleepTimerFragment) fragment).setTimerProgress(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

            }
        } else {
            if (id == R.id.menu_store) {
                openStoreListing();
                return true;
            } else if (id == R.id.menu_developerPage) {
                openDeveloperPage();
                return true;
            } else if (id == R.id.menu_settings) {
                showWebFragment(true, true);
                return true;
            }
            else if (id == R.id.menu_feedback) {
                sendFeedbackEmail();
                return true;
            }
            else if (id == R.id.menu_consent_nonPersonalized) {
                // Resetting the step makes onConsentResult skip the first callback of this
                // request. Nothing is requested before the toolbar exists.
                consentStep = 0;
                if(toolbar != null) {
                    ConsentCallback cb = this::onConsentResult;
                    AdUtils.runInBackground(this,
                            null, ()->MainActivity.this.requestConsent(cb));
                }
                return true;
            }
        }

        // Reached by every timer-menu selection and by unknown ids; its result is what the
        // framework receives.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        isResumed = false;
        // The banner is taken down whenever the activity leaves the foreground.
        hideBannerView();
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first is required because buildOptionsMenu inflates into the menu it is given;
        // without it, each rebuild would add a second copy of every item.
        menu.clear();
        buildOptionsMenu(menu, timerMenuEnabled);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        isResumed = true;
        super.onResume();
        // An empty back stack shows the sound grid, which replaces the container without a
        // back-stack entry. Otherwise, a WebFragment among the attached fragments returns early,
        // and the consent flow is not started.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            showSoundGridFragment(false, false);
        }
        else {
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof WebFragment) {
                    return;
                }
            }
        }
        startConsentFlow();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        // The fragment saved is the last one in getFragments, and onCreate reads it back under the
        // same key.
        fm.putFragment(savedInstanceState, "fragmentViewKey", fragments.get(fragments.size()-1));
    }

    /**
     * The same stop as the timer screen's play button: SoundService ends its loop and stops.
     */
    @Override
    public void stopAllSounds(boolean enabled) {
        SoundService.stopRequested = true;
    }

    @Override
    public void onFragmentResumed() {

        // Each resumed fragment restarts the consent flow, in addition to the start from onResume.
        startConsentFlow();
    }

    @Override
    public void setMenuEnabled(boolean enabled) {
        // Before onCreate has set the toolbar the call does nothing, and the flag stays unchanged.
        // invalidateOptionsMenu triggers onPrepareOptionsMenu, which rebuilds the menu for the new
        // flag.
        if(toolbar != null) {
            timerMenuEnabled = enabled;
            invalidateOptionsMenu();
        }
    }

}
