/*
 * Shows one sound's icon on a colored background. While that sound is the one playing in
 * SoundService's current tab, it pulses the icon's scale and slowly shifts the background hue.
 * newInstance puts the section number in the arguments and the SoundItem on the instance.
 * onCreateView binds the icon, chooses its padding by drawable and posts startColorCycle. The
 * cycle runs on its own thread and posts every view change to the icon's queue. It stops when
 * onDetach clears isAttached or when onAttach or onDetach reset colorThread.
 */
package com.quaveren.sounds.babysleep.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.quaveren.sounds.babysleep.R;
import data.SoundItem;

public class SectionFragment extends Fragment {
    final static String logTag = "exampleStudioCode" + SectionFragment.class.getSimpleName();
    static final  String ARG_SECTION_NUMBER = "section_number";
    /**
     * Set directly on the instance rather than through arguments, so it is null after onDetach or in an
     * instance not built by newInstance. onCreateView then shows the fallback logo.
     */
    public SoundItem section = null;
    private int sectionNumber =0;
    /**
     * This is volatile because the cycle thread compares itself with this field on every pass to
     * know whether it is still the current cycle. onAttach and onDetach overwrite the field from
     * the main thread.
     */
    private volatile Thread colorThread = null;


    public static SectionFragment newInstance(int sectionNumber, SoundItem soundItemSection) {
        System.gc();
        SectionFragment fragment = new SectionFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.section = soundItemSection;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the start background and filter colors from section, tints the icon and then starts
     * the cycle thread. When a context exists, section must be non-null here.
     */
    private void startColorCycle(final ImageView icon, final LinearLayout layout) {

        final int startColor;
        final Context c=getContext();
        int filterColor;

        // Without a context the colors fall back to black and white, and the layout background
        // stays as it was.
        if (c!=null){
            Resources res= c.getResources();
            startColor=res.getColor(section.getBackgroundColorRes());
            filterColor=res.getColor(section.getFilterColorRes());
            layout.setBackgroundColor(startColor);
        }else{
            startColor = Color.BLACK;
            filterColor = Color.WHITE;
        }

            // A filter color that resolves to 0 (fully transparent) leaves the icon untinted.
            if (filterColor != 0) {
                icon.setColorFilter(filterColor);
            }

        final int finalStartColor = startColor;
        // while this section's sound plays, pulse the icon and shift the background hue
        colorThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // Hue state is carried from one pulse to the next. It returns to the start
                    // color whenever this section is not playing, so the next pulse begins from
                    // the original color.
                    int int_color=finalStartColor;
                    // Runs until onDetach clears isAttached, isDetached() is true or a new view
                    // starts another cycle.
                    while (isAttached &&  ! isDetached() && colorThread == Thread.currentThread()) {
                        // Idles in 300 ms polls while there is no service or the current tab plays
                        // a different sound.
                        if (SoundService.instance==null || SoundService.getTabSound(SoundService.tabIndex)!=section.getSoundRes()){
                            int_color=finalStartColor;
                            SystemClock.sleep(300);
                            continue;
                        }
                        try {
                            if (icon==null) continue;
                            // The base scale is read once per pulse, so the sine wobble stays
                            // centered on it and dc ranges from 0.9 to 1.1 times that scale.
                            final float scale=icon.getScaleX();
                            // One pulse is 241 steps. At 40 ms a step while playing, a full sine
                            // cycle takes about 9.6 s.
                            for (int i=0;i<=240;i++) {
                                final float dc = (float) Math.sin(Math.PI * 2.0 * i / 240) * scale / 10f + scale;
                                // Every fifth step (i = 0, 5, ..., 240) also moves the hue by one
                                // degree, so one pulse shifts the background by 49 degrees.
                                if (i % 5 == 0) {
                                    float[] hsv = new float[]{360, 1, 1};
                                    Color.colorToHSV(int_color, hsv);
                                    // The modulo keeps the hue within 0 to 360, so a hue of 359
                                    // wraps to 0.
                                    hsv[0] = (hsv[0] + 1) % 360f;
                                    int_color = Color.HSVToColor(hsv);
                                    final int finalColor = int_color;
                                    // Scale and color are applied on the UI thread. dc and
                                    // finalColor are copied into finals for the runnable.
                                    icon.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            icon.setScaleX(dc);
                                            icon.setScaleY(dc);
                                            layout.setBackgroundColor(finalColor);
                                        }
                                    });
                                }else{
                                    icon.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            icon.setScaleX(dc);
                                            icon.setScaleY(dc);
                                        }
                                    });
                                }
                                // The step delay depends on state: 20 ms with no service, 40 ms
                                // while this section plays and 60 ms once it stops mid-pulse. A
                                // started pulse finishes all its steps before the outer loop
                                // checks again.
                                if (SoundService.instance==null){

                                    SystemClock.sleep(20);
                                }
                                else if (isAttached && SoundService.getTabSound(SoundService.tabIndex) ==section.getSoundRes()){
                                    SystemClock.sleep(40);
                                }else{
                                    SystemClock.sleep(60);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    System.gc();
                    System.gc();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        colorThread.start();

    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.fragment_section, container, false);

        // Everything that depends on section or on the layout ids sits inside this try, so the
        // catch below is the only fallback path.
        try {
        final ImageView icon = v.findViewById(R.id.section_sound_icon);
        final LinearLayout layout = v.findViewById(R.id.background_layout);
        final int resId = section.getIconRes();


        icon.setImageResource(resId);
            // Posted so that the icon has been laid out and getHeight returns its real height
            // rather than 0.
            icon.post(new Runnable() {
                @Override
                public void run() {
                    try{
                        int height = icon.getHeight();
                        int h = 0;
                        int w = 100;
                        // Noise drawables get 5 px side padding. The appliance and cat drawables
                        // get a seventh of the icon height on each side. All others get 100 px.
                        // Vertical padding adds 100 to h: a height of 700 gives h=100 and padding
                        // 100/200/100/200.
                        if (resId == R.drawable.noise_white
                                || resId==R.drawable.noise_pink
                                ||resId==R.drawable.noise_yellow
                                ||  resId == R.drawable.noise_orange
                                || resId == R.drawable.noise_green) {
                            h = 0;
                            w = 5;
                        } else if (resId == R.drawable.generic_fan
                                || resId == R.drawable.generic_fridge
                                || resId == R.drawable.generic_vacuum
                                || resId == R.drawable.hair_dryer
                                || resId == R.drawable.generic_cat) {
                            h = height / 7;
                            w = h;
                        }
                        icon.setPadding(w, h + 100, w, h + 100);
                    }catch (Exception e){
                        Log.e(logTag,"PF85: "+e.getLocalizedMessage());
                    }
                }
            });

        Bundle b=getArguments();
        if (b!=null)
        sectionNumber = b.getInt(ARG_SECTION_NUMBER);


            // The -1 icon swap happens after the padding runnable has captured resId, so the
            // padding still follows the section's own drawable.
            if (sectionNumber == -1)
                icon.setImageResource(R.drawable.fabric_icon2);
            // Going through v.post defers the cycle until the view's queue runs it, after
            // onCreateView has returned.
            v.post(new Runnable() {
                @Override
                public void run() {
                    startColorCycle(icon, layout);
                }
            });
        }catch (Exception e){
            System.gc();
            System.gc();
            Log.e(logTag, "PF101: "+e.getLocalizedMessage());
            final ImageView icon = v.findViewById(R.id.section_sound_icon);
            icon.setImageResource(R.drawable.sound_logo);
            icon.setPadding(100,100,100,100);
        }
        return v;
    }

    @Override
    public void onDetach() {
        // Cleared first so the cycle loop exits at its next check. SystemClock.sleep ignores the
        // interrupt below, so the interrupt alone does not stop the thread.
        isAttached=false;
        super.onDetach();
        if (colorThread!=null && colorThread.isAlive()){
            try {
                colorThread.interrupt();
                // Nulling the field also makes the thread fail its identity check with colorThread
                // and leave its loop.
                colorThread = null;
            }catch (Exception e){e.printStackTrace();}
        }
        // A cycle thread still inside a pulse may read section after this. The exception that
        // follows is caught inside that thread.
        section=null;

    }

    /**
     * Volatile so the cycle thread sees the writes made by onAttach and onDetach.
     */
    private volatile boolean isAttached=false;

    @Override
    public void onAttach(Context context) {
        isAttached =true;
        // A thread left from an earlier attachment no longer matches this field and leaves its
        // loop at the next check.
        colorThread=null;
        super.onAttach(context);
    }

}
