/*
 * Applies one bounce frame on the UI thread: shows the icon, then rotates it and pads every side
 * by the offset, so an offset of 48 gives 144 degrees and 48 px.
 */
package com.quaveren.sounds.babysleep.fragments;

import android.view.View;
import android.widget.ImageView;

/** Frame por frame **/
class IconFrameRunnable implements Runnable {
    final IconBounceRunnable bounce;
    final int xDelta;
    IconFrameRunnable(IconBounceRunnable b, int o) {
        this.bounce = b;
        this.xDelta = o;
    }

    @Override
    public void run() {
        ImageView view = bounce.intro.views[bounce.index];
        view.setVisibility(View.VISIBLE);
        view.setRotation((xDelta) * 3);
        view.setPadding( xDelta, xDelta, xDelta, xDelta);
    }
}
