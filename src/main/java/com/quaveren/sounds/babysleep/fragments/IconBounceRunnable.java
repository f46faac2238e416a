/*
 * Runs on a worker thread and posts eight frames, 40 ms apart, to one intro icon, with an offset
 * that eases down along a cosine curve.
 */
package com.quaveren.sounds.babysleep.fragments;

import android.os.SystemClock;

/** boing animación **/
class IconBounceRunnable implements Runnable {
    final IconsIntroRunnable intro;
    final int index;
    IconBounceRunnable(IconsIntroRunnable i, int idx) {
        this.intro = i;
        this.index = idx;
    }

    @Override
    public void run() {
        for (int i = 0; i <= 7; i++) {
            // Step 0 gives 48 and step 7 gives 48·cos(π/2), which truncates to 0.
            int xDelta = (int) (48 * Math.cos(Math.PI * i * 1.0 / 14));
            intro.views[index].post(new IconFrameRunnable(this, xDelta));
            SystemClock.sleep(40);
        }
    }
}
