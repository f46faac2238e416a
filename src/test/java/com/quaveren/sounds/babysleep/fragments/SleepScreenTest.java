/*
 * Drives MainActivity's sound grid and the SleepTimerFragment carousel under Robolectric by
 * clicking real views, then checks the static state that SoundService and the fragments expose.
 * Each test starts the activity through AppTest.start. Each test ends by asking SoundService to
 * stop and waiting until its static instance is gone, so that static players and threads do not
 * carry into the next test. Tapping play only queues a service intent; play() takes that intent
 * from the shadow application and runs the service itself through a ServiceController.
 */
package com.quaveren.sounds.babysleep.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.quaveren.sounds.babysleep.AppTest;
import com.quaveren.sounds.babysleep.MainActivity;
import com.quaveren.sounds.babysleep.R;
import com.quaveren.sounds.babysleep.WaitingSystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Set;

import adapters.SoundPagerAdapter;
import data.SoundItem;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
public class SleepScreenTest {
    private static final int SOUNDS = SoundItem.defaultTabs().size();
    /**
     * With a trailing $ this names the fragments' inner classes, whose threads the tests count
     * through AppTest.threadsIn.
     */
    private static final String PACKAGE = "com.quaveren.sounds.babysleep.fragments.";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ServiceController<SoundService> service;

    @Before
    public void setUp() {
        // Every media source reports a 1000 ms length with no preparation delay, so the shadow
        // players can prepare and play any raw resource.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The flag is static and a test may leave it on, so it is cleared before the activity
        // builds its grid.
        SoundGridFragment.showFavorites = false;
        controller = AppTest.start();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        SoundService.stopRequested = true;
        // The test waits for instance to go null, not just for the flag to be set, so the service
        // has torn down before the next setUp runs.
        AppTest.idleUntil(() -> SoundService.instance == null);
    }

    private RecyclerView grid() {
        return activity.findViewById(R.id.recyclerView);
    }

    private SleepTimerFragment openSound(int position) {
        RecyclerView grid = grid();
        // RecyclerView binds holders only near the visible range, so a far position has no holder
        // until a scroll and layout pass have run.
        grid.scrollToPosition(position);
        AppTest.idleUntil(() -> grid.findViewHolderForAdapterPosition(position) != null);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The click opens the timer screen; once its pager exists, the fragment is looked up by
        // its tag.
        AppTest.idleUntil(() -> activity.findViewById(R.id.sample_pager) != null);
        return (SleepTimerFragment) activity.getSupportFragmentManager().findFragmentByTag("SleepTimerFragment");
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private int page() {
        // The pager repeats the sounds endlessly, so its position is reduced modulo the carousel's
        // sound count; with a count of 12, item 255 gives 255 % 12 = 3.
        return ((ViewPager) view(R.id.sample_pager)).getCurrentItem() % SleepTimerFragment.getSoundCount(current());
    }

    private SleepTimerFragment current() {
        return (SleepTimerFragment) activity.getSupportFragmentManager().findFragmentByTag("SleepTimerFragment");
    }

    /** Prev, next and play ignore taps for 500 ms after each one. */
    private void tapCarousel(int id) {
        view(id).performClick();
        // Idling the main looper for the lockout lets back-to-back calls tap again, and waiting
        // out the transition makes page() read the settled page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AppTest.idleUntil(() -> !SleepTimerFragment.isTransitioning());
    }

    private void pressBackArrow() {
        Toolbar toolbar = current().getView().findViewById(R.id.toolbar);
        // The navigation arrow has no id, so every ImageButton child of the toolbar is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        // grid() can be null while the timer screen still covers it, hence the null check before
        // isShown.
        AppTest.idleUntil(() -> grid() != null && grid().isShown());
    }

    private void play() {
        tapCarousel(R.id.playButton);
        Application app = RuntimeEnvironment.getApplication();
        // The start is read from the shadow application's record of startService, and
        // onStartCommand is then run with start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        service = Robolectric.buildService(SoundService.class, started).create().startCommand(0, 1);
        AppTest.idleUntil(() -> SoundService.secondaryPlayer != null && SoundService.secondaryPlayer.isPlaying());
    }

    private static int source(MediaPlayer player) {
        // Returns the raw resource id the shadow player was given, so players can be compared with
        // R.raw ids.
        return shadowOf(player).getSourceResId();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void gridShowsEverySoundInTwoColumns() {
        assertEquals(SOUNDS, grid().getAdapter().getItemCount());
        assertEquals(2, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "large")
    public void gridHasThreeColumnsOnLargeScreens() {
        assertEquals(3, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());
    }

    @Test
    public void heartShowsOnlyTheFavourites() {
        SoundItem.defaultTabs().get(4).setFavorite(activity, true);
        view(R.id.showFavorites).performClick();
        AppTest.idleUntil(() -> grid().getAdapter().getItemCount() == 1);
        assertTrue(SoundGridFragment.showFavorites);

        view(R.id.showFavorites).performClick();
        AppTest.idleUntil(() -> grid().getAdapter().getItemCount() == SOUNDS);
    }

    @Test
    public void heartWithoutFavouritesShowsTheEmptyDialogAndKeepsAllSounds() {
        view(R.id.showFavorites).performClick();
        AppTest.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.favorites_empty_message), text(dialog.findViewById(android.R.id.message)));
        assertFalse(SoundGridFragment.showFavorites);
        assertEquals(SOUNDS, grid().getAdapter().getItemCount());
    }

    @Test
    public void tappingASoundOpensItsTimerScreenAndTheBackArrowReturns() {
        SoundItem.defaultTabs().get(3).setFavorite(activity, true);
        openSound(3);
        assertEquals(3, page());
        // Alpha 1 marks a favourite and 0.4 a non-favourite, as the check on sound 5 below shows.
        assertEquals(1f, view(R.id.favoriteButton).getAlpha(), 0f);

        pressBackArrow();
        // The back arrow removes the timer fragment, so the tag lookup gives null.
        assertNull(current());
        openSound(5);
        assertEquals(5, page());
        assertEquals(0.4f, view(R.id.favoriteButton).getAlpha(), 0f);
    }

    @Test
    public void prevAndNextWrapAroundTheCarousel() {
        // From the last sound, next gives 0, and two prevs from 0 give SOUNDS - 2; with 12 sounds
        // the pages run 11, 0, 11, 10.
        openSound(SOUNDS - 1);
        tapCarousel(R.id.nextButton);
        assertEquals(0, page());
        tapCarousel(R.id.prevButton);
        tapCarousel(R.id.prevButton);
        assertEquals(SOUNDS - 2, page());
    }

    @Test
    public void aSingleFavouriteHidesPrevAndNext() {
        SoundItem.defaultTabs().get(1).setFavorite(activity, true);
        view(R.id.showFavorites).performClick();
        AppTest.idleUntil(() -> grid().getAdapter().getItemCount() == 1);
        // With the favourites filter on, grid position 0 is the only favourite, sound 1.
        openSound(0);
        assertNotEquals(View.VISIBLE, view(R.id.nextButton).getVisibility());
        assertNotEquals(View.VISIBLE, view(R.id.prevButton).getVisibility());
    }

    @Test
    public void choosingAnotherPageWhilePlayingRestartsTheService() {
        openSound(0);
        play();
        assertEquals(R.raw.noise_white, source(SoundService.primaryPlayer));
        tapCarousel(R.id.nextButton);
        // Next while playing restarts the service in the background, so the test waits until the
        // primary player holds noise_pink instead of reading it at once.
        AppTest.idleUntil(() -> SoundService.primaryPlayer != null && source(SoundService.primaryPlayer) == R.raw.noise_pink);
    }

    @Test
    public void favouriteButtonMarksTheSoundForTheGridsFavourites() {
        openSound(6);
        view(R.id.favoriteButton).performClick();
        assertTrue(SoundItem.defaultTabs().get(6).isFavorite(activity));
        assertEquals(1f, view(R.id.favoriteButton).getAlpha(), 0f);

        pressBackArrow();
        view(R.id.showFavorites).performClick();
        AppTest.idleUntil(() -> grid().getAdapter().getItemCount() == 1);
        openSound(0);
        // The carousel holds one sound here, so page() is 0, and loadTabs() is expected to give
        // the fridge sound at that index.
        assertEquals(R.raw.generic_fridge, SoundItem.loadTabs().get(page()).getSoundRes());
        view(R.id.favoriteButton).performClick();
        assertFalse(SoundItem.defaultTabs().get(6).isFavorite(activity));
        assertEquals(0.4f, view(R.id.favoriteButton).getAlpha(), 0f);
    }

    @Test
    public void volumeIsSavedForTheNextVisitAndPlayedAt() {
        openSound(0);
        SeekBar volume = (SeekBar) view(R.id.volumeSeekBar);
        view(R.id.volumeMaxIcon).performClick();
        assertEquals(1f, SleepTimerFragment.volume, 0f);
        view(R.id.volumeMinIcon).performClick();
        assertEquals(0f, SleepTimerFragment.volume, 0f);
        // Progress 40 is stored and maps to volume 0.4, as the checks after reopening expect.
        volume.setProgress(40);
        pressBackArrow();

        // Volume is static, so it is set to 1 first; this shows that the reopened screen restores
        // 0.4 from storage rather than keeping the last value.
        SleepTimerFragment.volume = 1f;
        openSound(0);
        assertEquals(40, ((SeekBar) view(R.id.volumeSeekBar)).getProgress());
        assertEquals(0.4f, SleepTimerFragment.volume, 1e-6f);
        play();
        // The service applies the volume on its own schedule, so the left channel is polled rather
        // than read once.
        AppTest.idleUntil(() -> shadowOf(SoundService.primaryPlayer).getLeftVolume() == 0.4f);
    }

    @Test
    public void playLoopsTheSoundWithANotificationFadesOutAndStopsAtTheEnd() {
        openSound(2);
        ((SeekBar) view(R.id.timerSeekBar)).setProgress(990);
        AppTest.idleUntil(() -> true);
        assertEquals("00:00:03", text(view(R.id.timerText)));
        play();
        assertEquals(R.raw.noise_yellow, source(SoundService.primaryPlayer));
        assertTrue(SoundService.primaryPlayer.isLooping());

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        AppTest.idleUntil(() -> shadowOf(notifications).getNotification(31337) != null);
        String title = shadowOf(notifications).getNotification(31337).extras.getString(Notification.EXTRA_TITLE);
        // By the time the title is read, the remaining time can be anywhere from 3 s down to 0.
        assertTrue(title, title.matches("00:00:0[0-3]"));
        float volume = shadowOf(SoundService.primaryPlayer).getLeftVolume();
        // With at most 3 s left, the fade has taken the player below 15% of the set volume; the
        // 1e-6 margin absorbs float rounding.
        assertTrue("faded: " + volume, volume < SleepTimerFragment.volume * 0.15f + 1e-6f);

        // The 1000 ms media length does not end playback, because the player loops; the timer
        // running out is what stops the service.
        AppTest.idleUntil(() -> SoundService.instance == null);
        assertNull(SoundService.primaryPlayer);
        assertEquals(0, ((SeekBar) view(R.id.timerSeekBar)).getProgress());
        assertEquals("00:05:00", text(view(R.id.timerText)));
        assertEquals(R.drawable.ic_play_white_24px,
                shadowOf(((FloatingActionButton) view(R.id.playButton)).getDrawable()).getCreatedFromResId());
        assertNull(shadowOf(notifications).getNotification(31337));
    }

    @Test
    public void playWhilePlayingStopsTheSound() {
        openSound(0);
        play();
        // No further start command is run, so the stop must come from the second tap alone.
        tapCarousel(R.id.playButton);
        AppTest.idleUntil(() -> SoundService.instance == null);
        assertNull(SoundService.primaryPlayer);
    }

    @Test
    public void pulseTracksLoopTheBeatPairAtLowVolume() {
        openSound(10);
        play();
        assertTrue(SoundService.pulseMode);
        assertEquals(R.raw.sample_vy, source(SoundService.primaryPlayer));
        assertEquals(R.raw.sample_vy, source(SoundService.secondaryPlayer));
        // In pulse mode both players use the same sample, and the left volume settles at 2% of the
        // chosen volume, compared exactly.
        AppTest.idleUntil(() -> shadowOf(SoundService.primaryPlayer).getLeftVolume() == 0.02f * SleepTimerFragment.volume);
        assertTrue(SoundService.syncThread.isAlive());
    }

    @Test
    public void playAgainWhileTheServiceRunsRenewsItsPlayers() {
        openSound(0);
        play();
        SoundService.primaryPlayer.pause();
        tapCarousel(R.id.playButton);
        // The queued intent goes to the already created service as start id 2, as a second
        // startService would while it runs; the paused player must play again afterwards.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        AppTest.idleUntil(() -> SoundService.primaryPlayer != null && SoundService.primaryPlayer.isPlaying());
        // the queued start then finds the timer over and ends at once
        SoundService.endTimeMillis = 0;
        // stopSelf with id 2 stops the service, since 2 is its latest start id.
        AppTest.idleUntil(() -> shadowOf(service.get()).getStopSelfId() == 2);
    }

    @Test
    public void aRunningTimerKeepsItsEndTime() {
        openSound(0);
        play();
        long end = SoundService.endTimeMillis;
        long started = System.currentTimeMillis();
        // More than a second of wall-clock time passes while the background loops run, so a loop
        // that recomputed the end time would change it.
        AppTest.idleUntil(() -> System.currentTimeMillis() > started + 1000);
        assertEquals(end, SoundService.endTimeMillis);
    }

    @Test
    public void stopButtonOnTheGridStopsAPlayingSound() {
        openSound(0);
        play();
        pressBackArrow();
        view(R.id.stopAll).performClick();
        AppTest.idleUntil(() -> SoundService.instance == null);
        assertNull(SoundService.primaryPlayer);
    }

    @Test
    public void timerMenuSetsTheTimerLength() {
        openSound(0);
        ((SeekBar) view(R.id.timerSeekBar)).setProgress(500);
        view(R.id.startButton).performClick();
        // Moving the bar and pressing start is expected to enable the activity's timer menu, which
        // the toolbar then fills; the store item stays out of it.
        AppTest.idleUntil(() -> activity.timerMenuEnabled);
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        AppTest.idleUntil(() -> toolbar.getMenu().findItem(R.id.menu_30) != null);
        assertNull(toolbar.getMenu().findItem(R.id.menu_store));

        long before = System.currentTimeMillis();
        toolbar.getMenu().performIdentifierAction(R.id.menu_30, 0);
        assertEquals(30, SleepTimerFragment.timerMinutes);
        assertEquals(30, activity.getSharedPreferences("SweetDreamsData", 0).getLong("timer", 0));
        // The end time moves at least 30 × 60000 = 1,800,000 ms past the time taken just before
        // the tap.
        assertTrue(SoundService.endTimeMillis >= before + 30 * 60000L);
        assertEquals(0, ((SeekBar) view(R.id.timerSeekBar)).getProgress());
        // The bar resets to 0, so the label shows the new full length once the UI catches up.
        AppTest.idleUntil(() -> text(view(R.id.timerText)).equals("00:30:00"));
    }

    @Test
    public void timerSeekBarSetsTheRemainingTime() {
        openSound(0);
        SeekBar timer = (SeekBar) view(R.id.timerSeekBar);
        timer.setProgress(250);
        AppTest.idleUntil(() -> text(view(R.id.timerText)).equals("00:03:45"));
        // one second or less left resets the bar to the full length
        timer.setProgress(1000);
        AppTest.idleUntil(() -> text(view(R.id.timerText)).equals("00:05:00"));
        assertEquals(0, timer.getProgress());
    }

    @Test
    public void returningToTheTimerScreenLeavesOneIconLoop() {
        openSound(0);
        // A second of main-looper time lets the icon loop start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppTest.idleUntil(() -> AppTest.threadsIn(PACKAGE + "SleepTimerFragment$").size() == 1);
        Thread icons = AppTest.newestIn(PACKAGE + "SleepTimerFragment$");
        pressBackArrow();
        openSound(0);
        // Background sleeps return only as the simulated clock moves, so the wait advances it step
        // by step until the first screen's loop has ended.
        AppTest.idleInStepsUntil(Duration.ofSeconds(1), () -> !icons.isAlive());
    }

    @Test
    public void aCarouselPageWhoseViewIsRebuiltKeepsOneColourLoop() {
        openSound(0);
        FragmentManager pages = current().getChildFragmentManager();
        // Each carousel page runs one colour loop, so the thread count should equal the number of
        // pages.
        AppTest.idleUntil(() -> AppTest.threadsIn(PACKAGE + "SectionFragment$").size() == pages.getFragments().size());
        Set<Thread> loops = AppTest.threadsIn(PACKAGE + "SectionFragment$");
        Fragment page = pages.getFragments().get(0);
        pages.beginTransaction().detach(page).commitNow();
        pages.beginTransaction().attach(page).commitNow();
        AppTest.idleUntil(() -> {
            Set<Thread> now = AppTest.threadsIn(PACKAGE + "SectionFragment$");
            // The count must stay the same while the set changes: the detached view's loop ended
            // and a new one started for the rebuilt view.
            return now.size() == loops.size() && !now.containsAll(loops);
        });
    }

    /** The grid's buttons wobble every 10 s of real time. */
    @Test
    public void gridPulseOutlivesALongPauseAndEndsWithItsScreen() throws InterruptedException {
        Thread pulse = AppTest.newestIn(PACKAGE + "SoundGridFragment$");
        controller.pause();
        // join waits in real time, longer than one 10 s cycle, and pausing the activity must leave
        // the loop alive.
        pulse.join(11000);
        assertTrue(pulse.isAlive());
        controller.resume();
        controller.recreate();
        // recreate destroys the old screen, so its loop must end within one more cycle.
        pulse.join(11000);
        assertFalse(pulse.isAlive());
    }

    @Test
    public void formatTimeShowsHoursMinutesAndSeconds() {
        // 3725000 ms is 1 h 2 min 5 s; 999 ms truncates to 0 s; 90000000 ms is 25 h, so hours do
        // not wrap at 24.
        assertEquals("01:02:05", SleepTimerFragment.formatTime(3725000));
        assertEquals("00:00:00", SleepTimerFragment.formatTime(999));
        assertEquals("25:00:00", SleepTimerFragment.formatTime(90000000));
    }

    @Test
    public void endlessPagerMapsEveryPositionOntoASound() {
        ArrayList<SoundItem> sounds = SoundItem.loadAll();
        SoundPagerAdapter adapter = new SoundPagerAdapter(activity.getSupportFragmentManager(), sounds);
        // A multiple of the count plus 3; with 12 sounds, (250 / 12) × 12 + 3 = 243, which maps to
        // sound 3. The position 1000 cycles on minus one, 243 + 12000 − 1, maps to sound 2.
        int start = (250 / SOUNDS) * SOUNDS + 3;
        assertTrue(adapter.getCount() > start + 1000 * SOUNDS);
        assertEquals(sounds.get(3), ((SectionFragment) adapter.getItem(start)).section);
        assertEquals(sounds.get(2), ((SectionFragment) adapter.getItem(start + 1000 * SOUNDS - 1)).section);
    }
}
