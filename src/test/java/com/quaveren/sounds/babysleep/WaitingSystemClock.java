/*
 * Replaces SystemClock.sleep so that background threads poll the simulated uptime every 2 ms of
 * real time until it reaches start plus millis. The main looper thread defers to
 * ShadowPausedSystemClock, which advances the clock itself.
 */
package com.quaveren.sounds.babysleep;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's clock advances itself on every SystemClock.sleep, so the app's background loops
 * would spin and race it forward. Here a background thread's sleep waits until the test has
 * advanced the clock that far; the main thread keeps Robolectric's behaviour. The clock starts
 * again at each test, so a thread left by an earlier test sees it go back and ends.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class WaitingSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        if (Looper.getMainLooper().isCurrentThread()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        long start = SystemClock.uptimeMillis();
        for (long now = start; now < start + millis; now = SystemClock.uptimeMillis()) {
            // A reading below the start means the clock restarted for a new test, so the leftover
            // thread ends by throwing ThreadDeath, which the default uncaught handler does not
            // print.
            if (now < start) throw new ThreadDeath();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // An interrupt also ends the thread rather than returning early, so callers never
                // see a sleep cut short.
                throw new ThreadDeath();
            }
        }
    }
}
