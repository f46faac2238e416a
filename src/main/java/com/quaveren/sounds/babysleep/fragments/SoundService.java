/*
 * Plays the chosen track for a sleep timer as a foreground IntentService, until endTimeMillis
 * passes or a stop is requested. onHandleIntent loads the track list, takes a wake lock and calls
 * startPlayback, then polls in a loop that pings SleepTimerFragment.handler, refreshes the
 * notification, applies the volume with a 20-second fade-out and rebuilds playback when
 * onStartCommand sets restartPending. startPlayback runs two looping MediaPlayers half a loop
 * apart and starts a helper thread: keepInSync re-aligns the pair, or, for three tracks,
 * playPulses replays the track while the pair plays R.raw.sample_vy. State is shared through
 * static fields, and startPlayback bumps generation so older helper threads stop.
 */
package com.quaveren.sounds.babysleep.fragments;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.quaveren.sounds.babysleep.MainActivity;
import com.quaveren.sounds.babysleep.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import app.ads.AdUtils;
import data.AdPrefs;
import data.SoundItem;

public class SoundService extends IntentService implements MediaPlayer.OnCompletionListener {

    public static final String TAG = "nanaLabsCode" + SoundService.class.getSimpleName();

    /**
     * Set by the constructor and onStartCommand, cleared by onCompletion, onDestroy, onLowMemory
     * and the end of onHandleIntent; getTabSound reads tabs only through it.
     */
    public static SoundService instance = null;
    /**
     * Set by onStartCommand when a player already exists; the worker loop then calls startPlayback
     * on its own thread and clears the flag.
     */
    public static boolean restartPending = false;

    static MediaPlayer primaryPlayer = null;
    static MediaPlayer secondaryPlayer = null;
    /**
     * Ends the worker loop; set by onDestroy, onLowMemory and onTaskRemoved, and cleared by
     * onHandleIntent before playback starts.
     */
    public static boolean stopRequested = false;
    public static boolean active = true;
    /**
     * Index into tabs of the track to play, read by startPlayback and by each volume update in the
     * worker loop.
     */
    static int tabIndex = 0;
    /**
     * True while the current session plays one of the three pulse tracks; playPulses checks it
     * before and after every beat.
     */
    static boolean pulseMode = false;
    /**
     * Bumped by startPlayback; keepInSync and playPulses copy it at start and quit once it
     * changes, so only threads of the newest session keep working.
     */
    static int generation = 0;

    /**
     * Created and acquired in onHandleIntent and released in its finally block.
     */
    private static PowerManager.WakeLock wakeLock = null;
    /**
     * The helper thread from the last startPlayback, running either keepInSync or playPulses.
     */
    static Thread syncThread = null;

    /**
     * Wall-clock end of the timer in milliseconds, assigned outside this class; the worker loop,
     * fade, countdown title and progress bar all measure from it.
     */
    public static long endTimeMillis;

    // Cached refs for notification
    static NotificationManager notificationManager;
    /**
     * Held strongly, so every update after the first posts with the cached builder.
     */
    static AtomicReference<NotificationCompat.Builder> notificationRef;
    /**
     * Time of the last notification pass, used to throttle updateNotification to one per second.
     */
    private static long lastNotificationUpdate = 0;
    static long startTimeMillis;

    // Cache de pistas
    ArrayList<SoundItem> tabs;

    public SoundService() {
        super("SoundService");

        instance=this;

    }
    /**
     * On Android O and later creates the high-importance channel with vibration off; its ID string
     * must match the one in ensureChannel, openChannelSettings and the notification builder. Any
     * failure is logged and the channel is skipped.
     */
    private static void  createChannel(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager == null) return;

                String CHANNEL_ID = "com.quaveren.sounds.babysleep.notificationIdPermanent";
                String CHANNEL_NAME = ctx.getString(R.string.app_name);
                String CHANNEL_DESC = ctx.getString(R.string.sound_end);

                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
                channel.setDescription(CHANNEL_DESC);
                channel.setShowBadge(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setVibrationPattern(new long[]{0});
                channel.enableVibration(false);

                notificationManager.createNotificationChannel(channel);

            } catch (Exception e) {
                AdUtils.logError(e,TAG,"466");
            }
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds: 3,725,000 ms gives 1 h, the 125,000 ms
     * left give 2 min, and the last 5,000 ms give 5 s, so 01:02:05.
     */
    private static String formatRemaining(long millisTimeRemaining) {
        long hours = millisTimeRemaining/(60*60*1000);
        long minutes = millisTimeRemaining % (60*60*1000) / (60*1000);
        long seconds = millisTimeRemaining % (60*1000) / 1000;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
    }
    /**
     * Uses the cached NotificationManager or fetches and caches one, cancels id 31337, which
     * updateNotification posts, and drops foreground state.
     */
    private void cancelNotification() {
        // Cancel ongoing notification and stop foreground
        if (notificationManager != null) {
            notificationManager.cancel(31337);
        } else {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(31337);
        }
        stopForeground(true);
    }

    /**
     * Only logs the codes; returning false reports the error to MediaPlayer as not handled.
     */
    private static boolean onPrimaryError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, ">>> Internal Error <<< what: " + what + ", extra: " + extra);
        return false;
    }

    private static boolean onSecondaryError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, ">>> Internal Error <<< what: " + what + ", extra: " + extra);
        return false;
    }

    /**
     * Called from keepInSync when primary sits at half a loop, so the pair ends up half a loop
     * apart.
     */
    private static void rewindSecondary() {
        secondaryPlayer.seekTo(0);
    }

    /**
     * duration is the loop length in milliseconds, as returned by getDuration.
     * Every max(7*duration, 1000) ms it checks that both players stay about half a loop apart.
     */
    private void keepInSync(int duration) {
        int myGeneration = generation;

        try {
            Log.d(TAG, "mySoundThread " + myGeneration + ":" + generation + ", " + primaryPlayer.isPlaying());

            while (myGeneration == generation) {
                // Also leaves once primary is gone or stopped, which happens when startPlayback or
                // the worker cleanup replaces or releases it.
                if (primaryPlayer == null || !(primaryPlayer.isPlaying())) break;

                try {
                    Log.d(TAG, "mySoundThread while");
                    // Checks every seven loops, with a floor of one second; a 6000 ms loop is
                    // checked every 42,000 ms.
                    SystemClock.sleep(Math.max(duration * 7, 1000));
                    // Rechecked after the long sleep, since startPlayback may have replaced or
                    // released the players meanwhile.
                    if (myGeneration != generation || primaryPlayer == null || !(primaryPlayer.isPlaying()))
                        break;
                    int p1 = primaryPlayer.getCurrentPosition();
                    int p2 = secondaryPlayer.getCurrentPosition();
                    int diff = Math.abs(p1 - p2);
                    Log.d(TAG, "Math.abs(p1 - p2) " + diff + " < duration/3 " + duration / 3);
                    Log.d(TAG, "Math.abs(p1 - p2) " + diff + " > 2*duration/3 " + 2 * duration / 3);
                    // Re-aligns when the gap falls outside the middle third of the loop; for 6000
                    // ms that is a gap under 2000 or over 4000.
                    if (diff < duration / 3 || diff > 2 * duration / 3) {
                        // Waits until primary is half a loop past its next wrap: with duration
                        // 6000 and p1 1000, delta is 8000, so primary is back at 3000 when
                        // secondary jumps to 0.
                        int delta = duration - p1 + duration / 2;
                        SystemClock.sleep(delta);
                        if (myGeneration != generation || primaryPlayer == null || !(primaryPlayer.isPlaying()))
                            break;
                        AdUtils.runSafely(getApplicationContext(), null, SoundService::rewindSecondary);
                        Log.d(TAG, "Sound synchro: " + primaryPlayer.getCurrentPosition() + " , " + secondaryPlayer.getCurrentPosition() + " [" + primaryPlayer.getDuration() + "]");
                    }
                } catch (Exception e) {
                    AdUtils.logError(e, TAG, "280");
                }
            }
        }catch (Exception e) {
            AdUtils.logError(e, TAG, "255");
        }
    }

    private static boolean onSilentPrimaryError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, ">>> Internal Error <<< what: " + what + ", extra: " + extra);
        return false;
    }

    private static boolean onSilentSecondaryError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, ">>> Internal Error <<< what: " + what + ", extra: " + extra);
        return false;
    }

    private static boolean onPulseError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, ">>> Internal Error <<< what: " + what + ", extra: " + extra);
        return false;
    }

    /**
     * Starts the track again every duration ms with a new player. The previous player is released
     * only after the next has started, so beats can overlap. Runs only while this generation is
     * current, pulseMode is set and primary is playing; the last player is released on the way out.
     * Each beat takes the set volume, faded like the pair over the last 20 s.
     */
    private void playPulses(int resId) {
        int myGeneration = generation;
        MediaPlayer heart = null;
        MediaPlayer oldHeart = null;

        try {
            while (myGeneration == generation && pulseMode) {
                if (primaryPlayer == null || !primaryPlayer.isPlaying()) break;

                if (heart != null) {
                    oldHeart = heart;
                }
                heart = MediaPlayer.create(getBaseContext(), resId);
                heart.setOnErrorListener((mp, what, extra) -> onPulseError(mp, what, extra));
                heart.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                heart.setLooping(false);
                // Volume falls linearly over the last 20 s: with volume 0.8 and 10,000 ms left the
                // beat gets 0.4; with over 20 s left the factor clamps to 1.
                float beatVolume = SleepTimerFragment.volume * Math.max(0f, Math.min(1f, (endTimeMillis - System.currentTimeMillis()) / 20000f));
                heart.setVolume(beatVolume, beatVolume);
                int duration = heart.getDuration();
                // For this track beats are spaced one second apart whatever the clip's length;
                // other tracks wait their full length.
                if (resId == R.raw.jingle_bells_melody) duration = 1000;
                heart.start();
                SystemClock.sleep(duration);
                if (oldHeart != null) {
                    oldHeart.release();
                    oldHeart = null;
                }
                // Rechecked after the sleep, so a later startPlayback for a looped track, which
                // clears pulseMode, ends the beats at once.
                if (!pulseMode) {
                    heart.release();
                    heart = null;
                    break;
                }
            }
            if (heart != null) heart.release();
        } catch (Exception e) {
            // On any failure both players are released before the thread ends.
            if (oldHeart != null) oldHeart.release();
            if (heart != null) heart.release();
        }
    }

    /**
     * Returns the sound resource for a tab, loading tabs into the running instance first when it
     * has none; with no instance, or a position out of range, it falls back to R.raw.play.
     */
    public static int getTabSound(int position) {
        try {
            // Asegura que tabs están cargados cuando se consulta
            if (instance != null && instance.tabs == null) {
                instance.tabs = SoundItem.loadTabs();
            }
            if (instance != null) {
                return instance.tabs.get(position).getSoundRes();
            } else {
                return R.raw.play;
            }
        } catch (Exception e) {
            Log.e(TAG, "Out of Tab! no: " + position);
            return R.raw.play;
        }
    }

    /**
     * Creates the channel on every call but opens its settings screen only while AdPrefs reports
     * the channel-ID key unset, setting it first.
     */
    private static void ensureChannel(Context ctx) {
        try {
            createChannel(ctx);
            // Mantiene la apertura ajustes de canal de la primera vez
            if (!AdPrefs.isSet(ctx,"com.quaveren.sounds.babysleep.notificationIdPermanent")) {
                AdPrefs.setValue(ctx,"com.quaveren.sounds.babysleep.notificationIdPermanent", true);
                openChannelSettings(ctx);
            }
        } catch (Exception e) {
            Log.e(TAG, "StartChannel error: " + e.getLocalizedMessage());
        }
    }
    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a context that is not
     * an activity.
     */
    private static void openChannelSettings(Context ctx) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID,"com.quaveren.sounds.babysleep.notificationIdPermanent");
                intent.putExtra(Settings.EXTRA_APP_PACKAGE,ctx.getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        }catch(Exception e){
            AdUtils.logError(e,TAG,"462");
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != null) mp.release();
        cancelNotification();
        instance = null;
    }

    @Override
    public void onDestroy() {
        // Setting stopRequested first makes the worker loop exit on its next check, then both
        // players are released and the notification removed.
        stopRequested = true;
        if (primaryPlayer != null) {
            primaryPlayer.release();
            primaryPlayer = null;
        }
        if (secondaryPlayer != null) {
            secondaryPlayer.release();
            secondaryPlayer = null;
        }
        cancelNotification();
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            // Cargar/garantizar pistas al iniciar
            tabs = SoundItem.loadTabs();
            // A null or empty list falls back to the default tabs so tabs.get(tabIndex) has
            // something to read.
            if (tabs == null || tabs.isEmpty()) {
                tabs = SoundItem.defaultTabs();
            }

            // Siempre empezar en estado limpio (sin reproducción previa)
            if (primaryPlayer != null) {
                primaryPlayer.reset();
                primaryPlayer.release();
                primaryPlayer = null;
            }
            if (secondaryPlayer != null) {
                secondaryPlayer.reset();
                secondaryPlayer.release();
                secondaryPlayer = null;
            }
            // Cleared so a stop or restart left from an earlier session does not end or rebuild
            // this one at once.
            restartPending = false;
            stopRequested = false;

            // Adquirir WakeLock para mantener CPU activa con la pantalla apagada (máx 8h)
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "com.nanalabs.sounds.babysleep:babysleeplock"
                );
                if (wakeLock != null) {
                    // The timeout releases the lock by itself if the finally block is never
                    // reached.
                    wakeLock.acquire(8 * 60 * 60 * 1000L); // 8 horas
                }
            }

            // Capturamos la hora de inicio
            startTimeMillis = System.currentTimeMillis();
            startPlayback();

            while (System.currentTimeMillis() < endTimeMillis && !stopRequested) {
                synchronized (this) {
                    try {
                        synchronized (this) {
                            try {
                                // Message 0 is sent on every pass while playing; message 1 follows
                                // once the loop ends.
                                SleepTimerFragment.handler.sendEmptyMessage(0);
                            } catch (Exception e) {
                                AdUtils.logError(e, TAG,"120");
                            }
                        }

                        long millisTimeRemaining = endTimeMillis - System.currentTimeMillis();
                        // Polls once a second when the timer screen is inactive and more than 20 s
                        // remain; otherwise every 40 ms, or 80 ms before Android 5.1, so each 40
                        // ms step moves the fade by only 0.002.
                        if (!SleepTimerFragment.isActive && millisTimeRemaining > 20000) {
                            wait(1000);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            wait(40);
                        } else {
                            wait(80);
                        }

                        // Actualiza notificación
                        updateNotification();

                        try {
                            // Volumen con fade-out en los últimos 20 segundos
                            int soundRes = tabs.get(tabIndex).getSoundRes();
                            if (millisTimeRemaining < 20000) {
                                // Example: volume 1.0 and 5000 ms left give 0.25, or 0.005 for the
                                // three quieter tracks.
                                float fade = (float) Math.max(((float) millisTimeRemaining) / 20000.0f, 0.0f);
                                float endVolume = SleepTimerFragment.volume * fade;
                                // Estas pistas suenan más bajas
                                if (soundRes == R.raw.jingle_bells_melody || soundRes == R.raw.plane_inside || soundRes == R.raw.bbc) {
                                    endVolume *= 0.02f;
                                }
                                if (primaryPlayer != null) primaryPlayer.setVolume(endVolume, endVolume);
                                if (secondaryPlayer != null) secondaryPlayer.setVolume(endVolume, endVolume);
                            } else {
                                float endVolume = SleepTimerFragment.volume;
                                // Estas pistas siempre mantienen volumen bajo, incluso sin fade
                                if (soundRes == R.raw.jingle_bells_melody || soundRes == R.raw.plane_inside || soundRes == R.raw.bbc) {
                                    endVolume = 0.02f * SleepTimerFragment.volume;
                                }
                                // A missing player throws here, and the catch below logs it and
                                // the pass continues.
                                primaryPlayer.setVolume(endVolume, endVolume);
                                secondaryPlayer.setVolume(endVolume, endVolume);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "SS142: " + e.getLocalizedMessage());
                        }
                    } catch (Exception e) {
                        AdUtils.logError(e, TAG,"150");
                    }

                    // Handled inside the monitor after the update, and startPlayback bumps
                    // generation so the old helper thread quits.
                    if (restartPending) {
                        startPlayback();
                        restartPending = false;
                    }
                }
            }

            // Players already released and nulled by onDestroy or onLowMemory are skipped by the
            // null checks.
            if (primaryPlayer != null) {
                primaryPlayer.reset();
                primaryPlayer.release();
                primaryPlayer = null;
            }
            if (secondaryPlayer != null) {
                secondaryPlayer.reset();
                secondaryPlayer.release();
                secondaryPlayer = null;
            }
            try {
                SleepTimerFragment.handler.sendEmptyMessage(1);
            } catch (Exception e) {
                AdUtils.logError(e, TAG,"174");
            }
            stopForeground(true);
            cancelNotification();
            instance = null;

        } finally {
            // Liberar WakeLock al terminar el servicio
            try {
                // Runs even when the session throws, so the wake lock is not kept until its 8-hour
                // timeout.
                if (wakeLock != null) {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    wakeLock = null;
                }
            } catch (Exception e) {
                Log.e(TAG, "SS173: " + Arrays.toString(e.getStackTrace()));
            }
        }
    }

    @Override
    public void onLowMemory() {
        // Only primary is released here; the worker's cleanup after its loop releases secondary.
        stopRequested = true;
        if (primaryPlayer != null) {
            primaryPlayer.release();
            primaryPlayer = null;
        }
        cancelNotification();
        instance = null;
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A player means the worker is playing: it renews its players itself, on its own thread.
        if (primaryPlayer != null) {
            restartPending = true;
        }
        // The intent itself is queued by IntentService and handled only after any running
        // onHandleIntent returns.
        cancelNotification();
        instance = this;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Ends the worker loop when the app's task is removed; the players are released by the
        // worker's cleanup.
        stopRequested = true;
        cancelNotification();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onTrimMemory(int level) {
        System.gc();
        System.gc();
        super.onTrimMemory(level);
    }

    // Actualiza la notificación (como máximo una vez por segundo)
    void updateNotification() {
        long now = System.currentTimeMillis();
        // Limitar actualizaciones a 1/s
        if (lastNotificationUpdate + 1000 > now) return;
        lastNotificationUpdate = now;

        // The first call only builds and caches a builder and posts nothing. Posting starts on the
        // next call, at least a second later.
        if (notificationRef != null) {
            NotificationCompat.Builder ncb = notificationRef.get();
            if (ncb != null) {
                // Without a primary player the notification is cancelled and foreground state
                // dropped instead.
                if (primaryPlayer != null) {
                    // Progress out of 1000 is the elapsed share of SleepTimerFragment.timerMinutes
                    // minutes. Example: timerMinutes 30 with 15 minutes left gives 500.
                    ncb.setProgress(1000, (int) (1000.0 - (endTimeMillis - System.currentTimeMillis()) * 1000.0 / (SleepTimerFragment.timerMinutes * 60000L)), false);
                    ncb.setContentTitle(formatRemaining(endTimeMillis- System.currentTimeMillis()));
                    ncb.setSmallIcon(R.drawable.ic_notification);
                    ncb.setOngoing(true);
                    ncb.setVibrate(new long[]{0});

                    Notification n = ncb.build();
                    // Posting id 31337 through startForeground and notify keeps the service in the
                    // foreground; cancelNotification removes the same id.
                    startForeground(31337, n);
                    notificationManager.notify(31337, n);
                } else {
                    if (notificationManager != null) {
                        notificationManager.cancel(31337);
                        stopForeground(true);
                    }
                }
                return;
            }
        }
        Context ctx=getApplicationContext();
        ensureChannel(ctx);

        // Cached for cancelNotification and later updates.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent2 = new Intent(ctx, MainActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent2, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder nc = new NotificationCompat.Builder(this,"com.quaveren.sounds.babysleep.notificationIdPermanent");
        notificationRef = new AtomicReference<>(nc);

        nc.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        nc.setContentText(getText(R.string.app_name));
        nc.setContentTitle(formatRemaining(endTimeMillis- System.currentTimeMillis()));
        nc.setSmallIcon(R.drawable.ic_notification);
        nc.setOnlyAlertOnce(true)
                .setOngoing(true)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setVibrate(new long[]{0})
                .setColor(Color.RED)
                .setContentIntent(pendingIntent);
    }

    void startPlayback() {
        try {
            cancelNotification();

            if (tabs == null) tabs = SoundItem.loadTabs();
            if (tabs == null || tabs.size() == 0) tabs = SoundItem.defaultTabs();

            // Bumped before the old players go so running helper threads quit on their next check.
            generation++;
            if (primaryPlayer != null) {
                primaryPlayer.reset();
                primaryPlayer.release();
                primaryPlayer = null;
            }
            if (secondaryPlayer != null) {
                secondaryPlayer.reset();
                secondaryPlayer.release();
                secondaryPlayer = null;
            }

            int tabSoundRes = tabs.get(tabIndex).getSoundRes();
            // The three tracks that play as beats: the looping pair plays R.raw.sample_vy and
            // playPulses replays the chosen track.
            if (tabSoundRes == R.raw.jingle_bells_melody || tabSoundRes==R.raw.plane_inside || tabSoundRes==R.raw.bbc) {
                pulseMode = true;
                primaryPlayer = MediaPlayer.create(getBaseContext(), R.raw.sample_vy);
                primaryPlayer.setOnErrorListener((mp, what, extra) -> onSilentPrimaryError(mp, what, extra));
                primaryPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                primaryPlayer.setLooping(true);
                primaryPlayer.start();

                // Usamos un segundo reproductor con desfase a la mitad del silencio
                secondaryPlayer = MediaPlayer.create(getBaseContext(), R.raw.sample_vy);
                secondaryPlayer.setOnErrorListener((mp, what, extra) -> onSilentSecondaryError(mp, what, extra));
                secondaryPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                secondaryPlayer.setLooping(true);

                int duration = primaryPlayer.getDuration();

                // Secondary starts half a loop ahead of primary, which started at 0.
                secondaryPlayer.seekTo(duration / 2);
                secondaryPlayer.start();

                // Hilo para manejar los sonidos
                if (syncThread != null && syncThread.isAlive()) {
                    try {
                        syncThread.interrupt();
                        syncThread = null;
                    } catch (Exception e) {
                        AdUtils.logError(e,TAG,"298");
                    }
                }
                syncThread = new Thread(() -> playPulses(tabSoundRes));
                syncThread.start();

            } else {
                pulseMode = false;
                primaryPlayer = MediaPlayer.create(getBaseContext(), tabSoundRes);
                primaryPlayer.setOnErrorListener((mp, what, extra) -> onPrimaryError(mp, what, extra));
                primaryPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                primaryPlayer.setLooping(true);
                int duration = primaryPlayer.getDuration();

                // Primary starts at half the loop and secondary at 0, so their seams fall half a
                // loop apart; with 10,000 ms, secondary is at 5000 when primary wraps.
                primaryPlayer.seekTo(duration / 2);
                primaryPlayer.start();

                // Usamos un segundo reproductor con desfase a la mitad
                secondaryPlayer = MediaPlayer.create(getBaseContext(), tabSoundRes);
                secondaryPlayer.setOnErrorListener((mp, what, extra) -> onSecondaryError(mp, what, extra));
                secondaryPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                secondaryPlayer.setLooping(true);
                secondaryPlayer.seekTo(0);
                secondaryPlayer.start();

                if (syncThread != null && syncThread.isAlive()) {
                    try {
                        syncThread.interrupt();
                        syncThread = null;
                    } catch (Exception e) {
                        AdUtils.logError(e,TAG, "298");
                    }
                }

                syncThread = new Thread(() -> keepInSync(duration));
                syncThread.start();
            }

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage() + Arrays.toString(e.getStackTrace()));
        }
    }
}
