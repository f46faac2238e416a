/*
 * Shows the sound catalog in a grid of 2 or 3 columns by screen size. A toolbar button toggles the
 * grid between all sounds and saved favorites, and a second button stops all sounds. Each switch
 * hides the list and reveals it again with a circular animation from its center. Both buttons get
 * an entrance bounce through BounceStarter, and then a background loop wobbles them every 10 s
 * while resumed. Every wobble runs on a worker thread that posts each frame to its view.
 */
package com.quaveren.sounds.babysleep.fragments;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

import adapter.SoundAdapter;
import com.quaveren.sounds.babysleep.R;
import data.SoundItem;

public class SoundGridFragment extends ControllerFragment {

    public static String logTag = "exampleStudioCode" + SoundGridFragment.class.getSimpleName();
    /**
     * Static, so the favorites mode is shared by all instances and kept when the fragment is
     * recreated. onViewCreated clears it when there are no favorites.
     */
    public static boolean showFavorites=false;
    private Toolbar toolbar;

    private RecyclerView recyclerView;
    private ImageView favoriteButton, stopButton;
    /**
     * Set in onResume and cleared in onPause. The pulse loop reads it after each 10 s sleep and
     * skips that wobble while paused; the loop itself runs until this fragment is removed.
     */
    private static boolean resumed=false;




    // wobbles the view once by rotating and padding it along a half sine wave
    private void spinView(final View v) {
        new Thread(new Runnable() {
            public void run() {
                if (v==null) return;
                for (int i = 0; i <= 20; i++) {
                    // dx rises from 0 to 20 and falls back to 0 over 21 steps of 20 ms, about 0.4
                    // s. At i=10 it peaks at 20, which gives a rotation of 60 degrees.
                    final int dx = (int) (Math.sin(Math.PI * i / 20) * 20);
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            v.setRotation(dx * 3);
                            v.setPadding(dx,dx,dx,dx);
                        }
                    });
                    try{
                        Thread.sleep(20);
                    }catch (Exception e){e.printStackTrace();}
                }
            }
        }).start();
    }
    /**
     * Both states use the same tint and differ only in alpha: 1.0 when showing favorites, 0.4
     * otherwise. Nothing changes while getContext() is null.
     */
    private void updateIconTint(){
        Context c = getContext();
        if (c!=null){
            if (showFavorites){
                favoriteButton.setColorFilter(c.getResources().getColor(R.color.colorPrimaryDark));
                favoriteButton.setAlpha(1f);
            }
            else{
                favoriteButton.setColorFilter(c.getResources().getColor(R.color.colorPrimaryDark));
                favoriteButton.setAlpha(0.4f);
            }
        }
    }
    /**
     * Starts a one-off entrance bounce, then a loop that wobbles each non-null button in turn
     * every 10 s while resumed.
     */
    private void startImagePulse(){
        // The entrance bounce and the periodic loop share this one array of both buttons.
        final ImageView[]buttons=new ImageView[]{favoriteButton,stopButton};
        new Thread(new BounceStarter(this,buttons)).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends only when isAdded turns false. That is checked after each 10 s
                // sleep, so the thread can outlive the fragment by up to 10 s.
                while (isAdded()) {
                    try{
                        Thread.sleep(10000);
                    }catch (Exception e){e.printStackTrace();}
                    if (!resumed) continue;
                    try {
                        for (int j = 0; j < buttons.length; j++){
                            if (buttons[j]==null)
                                continue;
                            for (int i = 0; i <= 15; i++) {
                                // Each button gets 16 steps of 40 ms. dx truncates to a peak of 19
                                // at i=7 and i=8 and returns to 0 at i=15, and the buttons wobble
                                // one after another.
                                final int dx = (int) (Math.sin(Math.PI * i / 15) * 20);
                                final int index=j;
                                buttons[j].post(new Runnable() {
                                    @Override
                                    public void run() {
                                        buttons[index].setRotation(dx * 3);
                                        buttons[index].setPadding(dx,dx,dx,dx);
                                    }
                                });
                                try {
                                    Thread.sleep(40);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }catch (Exception e){e.printStackTrace();}
                }
            }
        }).start();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.fragment_sound_grid,container,false);
        recyclerView =v.findViewById(R.id.recyclerView);
        toolbar=v.findViewById(R.id.toolbar);


        return v;

    }



    @Override
     public void onPause() {


        super.onPause();
        // resumed is static, so pausing any instance stops the wobble in every instance.
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed=true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setHasFixedSize(true);
        GridLayoutManager gridLayoutManager;

        // The mask keeps only the size bucket. Large and xlarge screens get 3 columns, and all
        // other sizes get 2.
        int screenSize =getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE ||
                screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            gridLayoutManager =  new GridLayoutManager(getContext(), 3);}
        else{
            gridLayoutManager =  new GridLayoutManager(getContext(), 2);
        }

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // A favorites mode left on with an empty favorites list falls back to all sounds and
        // clears the flag.
        if (showFavorites) {
            ArrayList<SoundItem> listFavorites = SoundItem.loadFavorites(getContext());
            if (listFavorites.size() < 1) {
                recyclerView.setAdapter(new SoundAdapter(this,SoundItem.loadAll()));
                showFavorites =false;
            }
            else
                recyclerView.setAdapter(new SoundAdapter(this,listFavorites));

        }else{
                recyclerView.setAdapter(new SoundAdapter(this,SoundItem.loadAll()));

        }
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                revealView(recyclerView);
            }
        });
        // The post runs after onViewCreated returns, by which time favoriteButton and stopButton below are
        // assigned and can go into the pulse array.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                startImagePulse();
            }
        });

        favoriteButton=view.findViewById(R.id.showFavorites);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                        spinView(view);
                        // The flag flips first. If favorites turn out empty, a dialog shows and
                        // the flag flips back, leaving the current adapter in place.
                        boolean wasShowingFavorites = showFavorites;
                        showFavorites = !wasShowingFavorites;
                        if (!wasShowingFavorites) {

                            ArrayList<SoundItem> listFavorites = SoundItem.loadFavorites(getContext());
                            if (listFavorites.size() < 1) {
                                getViewController().showMessageDialog(getContext(), getString(R.string.favorites_empty_title), getString(R.string.favorites_empty_message));
                                showFavorites = !showFavorites;
                                return;
                            }
                            recyclerView.setAdapter(new SoundAdapter(SoundGridFragment.this, listFavorites));
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null)
                                a.notifyDataSetChanged();
                        }else {
                            recyclerView.setAdapter(new SoundAdapter(SoundGridFragment.this, SoundItem.loadAll()));
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null)
                                a.notifyDataSetChanged();
                        }
                        // The list is hidden first because revealView returns early for a view
                        // that is already visible.
                        recyclerView.setVisibility(View.INVISIBLE);
                        updateIconTint();
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                revealView(recyclerView);
                            }
                        });

            }
        });
        // The initial tint follows showFavorites, which the code above may have just cleared.
        updateIconTint();
                stopButton=view.findViewById(R.id.stopAll);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops every sound through the view controller that ControllerFragment provides.
                getViewController().stopAllSounds(false);
            }
        });

    }


    /**
     * Builds a circular reveal from the view's center with an end radius equal to half the
     * diagonal. A 1080x1920 view gives center (540, 960) and radius about 1101. The reveal starts
     * on a later UI pass, and only if the view is not already visible by then. Any exception is
     * logged with its stack trace.
     */
    private void revealView(final View v){
                try{
                    int cx = v.getWidth() / 2;
                    int cy = v.getHeight() / 2;
                    final Animator circularReveal = ViewAnimationUtils.createCircularReveal(v, cx, cy, 0, (float) Math.hypot(cx, cy));
                    v.post(new Runnable() {
                        public void run() {
                            if (v.getVisibility() == View.VISIBLE) return;
                            v.setVisibility(View.VISIBLE);
                            circularReveal.start();
                        }
                    });

                }catch (Exception e){
                    Log.e(logTag,"MP323: "+e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
                }
    }

}
