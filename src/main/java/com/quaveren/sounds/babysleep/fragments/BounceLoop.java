/*
 * Runs on its own thread and posts eight BounceFrame steps to one view, 40 ms apart, so the view
 * settles from offset 48 down to 0.
 */
package com.quaveren.sounds.babysleep.fragments;

class BounceLoop implements Runnable {
    final BounceStarter starter;
    final int index;
    BounceLoop(BounceStarter s,int i){
        starter=s;
        index=i;
    }
    @Override
    public void run() {

            for (int i = 0; i <= 7; i++) {
                // This is a quarter cosine. At i=0 it gives 48, at i=4 it gives 33, and at i=7 it
                // truncates to 0, so rotation and padding shrink toward rest.
                final int dx = (int) (Math.cos(Math.PI * 1.0 * i / 14) * 48);
                starter.views[index].post(new BounceFrame(this, dx));
                try {
                    Thread.sleep(40);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }
}
