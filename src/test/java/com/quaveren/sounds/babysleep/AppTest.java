/*
 * Shared helpers for the Robolectric tests, which idle the paused main looper until a condition
 * holds because app work may come from other threads. idleUntil is the core loop;
 * idleInStepsUntil, start, item and select all wait through it. threadsIn and newestIn find live
 * threads by the frames on their stacks, so tests can wait for a thread to end.
 */
package com.quaveren.sounds.babysleep;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Shared by the tests: the app's work crosses threads, so tests idle the main looper until it lands. */
public final class AppTest {
    /**
     * Private, so the class holds static helpers only.
     */
    private AppTest() {
    }

    /** Idles a frame (16 ms of the test's clock) at a time, for at most about 10 s of real time. */
    public static void idleUntil(BooleanSupplier done) {
        // 2000 tries of 16 ms each cover 32 s of the test's clock before the test fails.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // The check comes after the idle, so even a condition that is already true costs one
            // frame.
            if (done.getAsBoolean()) return;
            try {
                // The pause gives background threads real time to run and post their results to
                // the looper.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait by failing the test.
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }

    /** Like idleUntil, but lets step of the test's clock pass before each check. */
    public static void idleInStepsUntil(Duration step, BooleanSupplier done) {
        idleUntil(() -> {
            // Each try idles step and then one 16 ms frame; with a 30 s step, 2000 tries cover
            // about 16.7 hours of the test's clock.
            shadowOf(Looper.getMainLooper()).idleFor(step);
            return done.getAsBoolean();
        });
    }

    /** Starts the app as Android's launcher does and waits for the sound grid. */
    public static ActivityController<MainActivity> start() {
        Context context = RuntimeEnvironment.getApplication();
        // The intent is resolved from the package's launcher entry, so the test follows whatever
        // activity the manifest declares.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start, resume and visible before the wait for
        // the grid.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        View grid = controller.get().findViewById(R.id.recyclerView);
        idleUntil(() -> grid.isShown());
        return controller;
    }

    public static MainActivity launch() {
        return start().get();
    }

    /** The toolbar menu's item, once the menu is built. */
    public static MenuItem item(MainActivity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        // The toolbar menu may not be built yet when the activity shows, so this waits until the
        // item exists.
        idleUntil(() -> toolbar.getMenu().findItem(id) != null);
        return toolbar.getMenu().findItem(id);
    }

    /** The live threads that run code whose class and method name start with frame. */
    public static Set<Thread> threadsIn(String frame) {
        Set<Thread> found = new HashSet<>();
        // This is a snapshot, so threads started or ended after the call are not seen.
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement element : stack) {
                // The prefix match on class plus method lets one name pick out a thread running
                // anywhere below that method in its stack.
                if ((element.getClassName() + "." + element.getMethodName()).startsWith(frame)) found.add(thread);
            }
        });
        return found;
    }

    /** The one of those threads started last. */
    public static Thread newestIn(String frame) {
        // Thread ids grow as threads are created, so the largest id is the newest; with no match,
        // orElseThrow fails the test.
        return threadsIn(frame).stream().max((a, b) -> Long.compare(a.getId(), b.getId())).orElseThrow();
    }

    public static void select(MainActivity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        item(activity, id);
        // This runs the item's action as a tap would, then idles one frame so its first posted
        // work runs.
        toolbar.getMenu().performIdentifierAction(id, 0);
        idleUntil(() -> true);
    }
}
