/*
 * Staggers the icon intro on its own thread. After a 700 ms wait it starts one bounce thread per
 * non-null icon, 200 ms apart, so the icons pop in one after another; any exception is passed to
 * AdUtils.logError.
 */
package com.quaveren.sounds.babysleep.fragments;

import android.os.SystemClock;
import android.widget.ImageView;

import app.ads.AdUtils;

class IconsIntroRunnable implements Runnable {
    final SleepTimerFragment fragment;
    final ImageView[] views;

    IconsIntroRunnable(SleepTimerFragment f, ImageView[] icons) {
        this.fragment = f;
        this.views = icons;
    }
    @Override
    public void run() {
        try {
            // Iniciar animación de entrada de los iconos (intro)
            SystemClock.sleep(700);
            for (int i = 0; i < views.length; i++) {
                // A null slot is skipped but keeps its index, because each bounce thread reads the
                // array by position.
                if (views[i] == null) continue;
                new Thread(new IconBounceRunnable(this, i)).start();
                SystemClock.sleep(200);
            }
        } catch (Exception error) {
            AdUtils.logError(error, SleepTimerFragment.TAG,  "448");
        }
    }
}
