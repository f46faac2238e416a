/*
 * Applies one step of a bounce on the UI thread. It makes the loop's view visible, rotates it by
 * three times the offset and pads every side by the offset.
 */
package com.quaveren.sounds.babysleep.fragments;

import android.view.View;

class BounceFrame implements Runnable {
    final int offset;
    final BounceLoop loop;
    BounceFrame(BounceLoop l,int o){
        loop=l;
        offset=o;
    }

    @Override
    public void run() {
        loop.starter.views[loop.index].setVisibility(View.VISIBLE);
        loop.starter.views[loop.index].setRotation((int)offset * 3);
        loop.starter.views[loop.index].setPadding(offset,offset,offset,offset);
    }
}
