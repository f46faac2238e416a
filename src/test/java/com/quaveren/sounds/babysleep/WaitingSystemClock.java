package com.quaveren.sounds.babysleep;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's clock advances itself on every SystemClock.sleep, so the app's background loops
 * would spin and race it forward. Here a background thread's sleep waits until the test has
 * advanced the clock that far; the main thread keeps Robolectric's behaviour. Threads left by an
 * earlier test end at their next sleep.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class WaitingSystemClock extends ShadowPausedSystemClock {
    private static volatile int testRun = 0;

    @Implementation
    protected static void sleep(long millis) {
        if (Looper.getMainLooper().isCurrentThread()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        int run = testRun;
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            if (run != testRun) throw new ThreadDeath();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new ThreadDeath();
            }
        }
    }

    @Resetter
    public static synchronized void reset() {
        testRun++;
        ShadowPausedSystemClock.reset();
    }
}
