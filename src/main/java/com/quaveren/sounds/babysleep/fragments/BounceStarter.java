/*
 * Staggers the entrance bounce across a set of views. After a 700 ms pause it starts one
 * BounceLoop thread for each non-null view, waiting 200 ms between starts, so the views bounce one
 * after another. Each loop reads its view back through this object's views array by index.
 */
package com.quaveren.sounds.babysleep.fragments;

import android.widget.ImageView;

class BounceStarter implements Runnable {
    final SoundGridFragment grid;
    final ImageView[] views;
    BounceStarter(SoundGridFragment g,ImageView[]v){
        grid=g;
        views=v;
    }

    @Override
    public void run() {
        try{
            Thread.sleep(700);
        }catch (Exception e){
            try{
                e.printStackTrace();
            }catch (Exception ee){
                ee.printStackTrace();
                return;
            }
        }
        try {
            for (int j = 0; j < views.length; j++){
                if (views[j]==null)
                    continue;
                new Thread(new BounceLoop(this,j)).start();
                try{
                    Thread.sleep(200);
                }catch (Exception e){e.printStackTrace();}
            }
        }catch (Exception e){e.printStackTrace();}
    }
}
