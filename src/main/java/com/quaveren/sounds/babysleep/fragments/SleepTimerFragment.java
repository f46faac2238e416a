/*
 * Screen for picking a sound from a looping carousel, setting a sleep timer and a volume, and
 * starting or stopping SoundService. Static fields such as timerMinutes, sampleIndex, volume and
 * handler are shared with the service and the icon runnables. onCreate loads the saved settings,
 * onViewCreated wires the views and builds the handler, and onPause and onDestroy write the
 * settings back. Seek bars, clicks and onResume send message 0, and the handler redraws the timer
 * text, seek bar and play icon from SoundService.endTimeMillis and the player state. Prev, next
 * and play share a static flag that blocks repeat taps for 500 ms.
 */
package com.quaveren.sounds.babysleep.fragments;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.quaveren.sounds.babysleep.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import app.ads.AdUtils;
import data.AdPrefs;
import data.PageTransformer;
import data.SoundItem;
import adapters.SoundPagerAdapter;

public class SleepTimerFragment extends ControllerFragment {
    /**
     * Log tag, also passed to AdUtils.logError here and by IconsIntroRunnable.
     */
    public static final String TAG = "sleepAppCode" + SleepTimerFragment.class.getSimpleName();

    private ViewPager pager;

    private TextView titleText;
    private TextView timerText;

    private ArrayList<SoundItem> sounds;
    /**
     * Set from sounds.size() in onViewCreated and used as the modulus that maps pager positions to
     * sound indexes.
     */
    private int soundCount;

    private FloatingActionButton nextButton;
    private FloatingActionButton prevButton;
    private FloatingActionButton playButton;

    public SeekBar timerSeekBar;
    public SeekBar volumeSeekBar;
    public static boolean isActive = false;
    /**
     * Length of the whole timer bar: progress 0 means the full timerMinutes remain and 1000 means
     * none. onCreate loads it with a default of 5.
     */
    public static long timerMinutes = 1;        // Timer en minutos
    /**
     * An index into sounds, not a raw pager position; onPageSelected reduces positions modulo
     * soundCount before storing them.
     */
    public static int sampleIndex = 0;          // Indice de muestra de la Pager
    /**
     * Kept between 0 and 1 and mapped to volumeSeekBar through getMax().
     */
    public static float volume;                 // Nivel de volumen máximo
    /**
     * Built near the end of onViewCreated and replaced with each new view. Until then it is null,
     * so sendUpdate and the seek bar callbacks depend on the view having been created.
     */
    public static Handler handler = null;       // Handler para el temporizador y mediaplayer

    private Toolbar toolbar;
    private ImageView startButton;
    private ImageView favoriteButton;
    private ImageView volumeMinButton;
    private ImageView volumeMaxButton;

    /**
     * Static lock used by the prev, next and play clicks. lockNavigation sets it, a background
     * thread clears it after 500 ms, and onViewCreated resets it.
     */
    private static boolean transitioning = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sleep, container, false);

        toolbar = view.findViewById(R.id.toolbar);

        favoriteButton = view.findViewById(R.id.favoriteButton);
        startButton = view.findViewById(R.id.startButton);
        volumeMinButton = view.findViewById(R.id.volumeMinIcon);
        volumeMaxButton = view.findViewById(R.id.volumeMaxIcon);

        volumeSeekBar = view.findViewById(R.id.volumeSeekBar);
        timerSeekBar = view.findViewById(R.id.timerSeekBar);

        titleText = view.findViewById(R.id.titleText);          //[Nombre]
        timerText = view.findViewById(R.id.timerText);          //00:00:00

        playButton = view.findViewById(R.id.playButton);        //Click para start/stop
        nextButton = view.findViewById(R.id.nextButton);        //Siguiente
        prevButton = view.findViewById(R.id.prevButton);        //Previo

        pager = view.findViewById(R.id.sample_pager);        // Carrusel de muestras
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before onCreateView, so it touches only statics, not views.
        super.onCreate(savedInstanceState);
        try {
            Context context = getContext();
            // Keeps the 10 s icon loop in animateIcons running until onStop clears it.
            isActive = true;
            // With no context the statics keep whatever values they held before.
            if (context != null) {
                SharedPreferences prefs = context.getSharedPreferences("SweetDreamsData", Context.MODE_PRIVATE);
                // With no saved sample, the service's current tab is used.
                sampleIndex = prefs.getInt("sample", SoundService.tabIndex);
                timerMinutes = prefs.getLong("timer", 5);
                volume = AdPrefs.loadVolume(context);
            }
        } catch (Exception ex) {
            AdUtils.logError(ex, TAG, "79");
        }
    }



    /**
     * Grows a circle from the view's centre out to its corner distance; a 600×400 view gives cx
     * 300, cy 200 and a radius of about 360.6. The size is read when the method is called, and the
     * animation starts 300 ms later on the UI thread.
     */
    private void revealView(final View view) {
        // get the center for the clipping circle
        int cx = view.getWidth() / 2;
        int cy = view.getHeight() / 2;
        // get the final radius for the clipping circle
        float finalRadius = (float) Math.hypot(cx, cy);
        // create the animator for view (initial radius = 0 -> configured final radius of view)
        Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);
        // make the view visible and start the animation after 300 ms
        new Thread(new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(300);
                view.post( new Runnable() {
                    @Override
                    public void run() {
                        // The reveal runs only if the view is not already visible at that moment,
                        // so a second call does not restart it.
                        if (view.getVisibility() == View.VISIBLE) return;
                        view.setVisibility(View.VISIBLE);
                        anim.start();
                    }
                });
            }
        }).start();

    }

    /**
     * Runs the intro bounce once, then wiggles each icon every 10 s until isActive turns false or
     * this fragment is removed. Both are only checked after each sleep.
     */
    private void animateIcons(ImageView[] icons) {
        // The intro and the 10 s loop run on separate threads, so the first wiggle comes 10 s
        // after this call.
        new Thread(new IconsIntroRunnable(this, icons)).start();

        // Iniciar animación de los iconos de la barra - loop cada 10s
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isActive && isAdded()) {
                    SystemClock.sleep(10000);
                    try {
                        for (int icon = 0; icon < icons.length; icon++) {
                            if (icons[icon] == null) continue;
                            for (int delta = 0; delta <= 15; delta++) {
                                // Copied into a variable the posted runnable can capture.
                                int finalIcon = icon;
                                // 20·sin(π·delta/15) gives 0 at delta 0, 19 at delta 7 and 8, and
                                // 0 at delta 15, so each icon swells and settles over 16 frames,
                                // about 640 ms.
                                int xDeltaNeg = (int) (20f * Math.sin(Math.PI * delta / 15));
                                icons[icon].post(new Runnable() {
                                    @Override
                                    public void run() {
                                        icons[finalIcon].setRotation(xDeltaNeg * 3);
                                        icons[finalIcon].setPadding(xDeltaNeg, xDeltaNeg, xDeltaNeg, xDeltaNeg);
                                    }
                                });
                                SystemClock.sleep(40);
                            }
                        }
                    } catch (Exception error) {
                        AdUtils.logError(error, TAG, "477");
                    }
                }
            }
        }).start();
    }

    /**
     * Static accessors that read one instance's private fields; the listeners and handler below
     * pass SleepTimerFragment.this.
     */
    static int getSoundCount(SleepTimerFragment f) {
        return f.soundCount;
    }

    static FloatingActionButton getPlayButton(SleepTimerFragment f) {
        return f.playButton;
    }

    static TextView getTimerText(SleepTimerFragment f) {
        return f.timerText;
    }

    static boolean isTransitioning() {
        return transitioning;
    }
    static String formatTime(long millis) {
        return formatMillis(millis);
    }

    /**
     * Splits the value into hours, minutes and seconds and drops the leftover milliseconds.
     * 225,000 gives 00:03:45 and 3,725,500 gives 01:02:05. Hours do not wrap at 24, and any value
     * from -999 to 999 gives 00:00:00.
     */
    private static String formatMillis(long millis) {
        // Coger las unidades de tiempo y formatear el texto del TextView
        String textViewString;

        long hour = millis / DateUtils.HOUR_IN_MILLIS;
        long temp = millis % DateUtils.HOUR_IN_MILLIS;
        long minute = temp / DateUtils.MINUTE_IN_MILLIS;
        temp = temp % DateUtils.MINUTE_IN_MILLIS;
        long second = temp / DateUtils.SECOND_IN_MILLIS;

        textViewString = String.format(Locale.getDefault(),
                "%02d:%02d:%02d", hour, minute, second);

        return textViewString;
    }

    private static void sendUpdate() {
        // Message 0 redraws the timer only while SoundService.active holds.
        handler.sendEmptyMessage(0);
    }

    private void revealPager() {
        revealView(pager);
    }

    private void animateToolbarIcons() {
        // Only the favourite and start icons get the intro and the repeating wiggle.
        animateIcons(new ImageView[]{favoriteButton, startButton});
    }

    private void navigateBack(View v) {
        // Back navigation is left to the view controller's onRetry.
        getViewController().onRetry();
    }

    private void onFavoriteClick(View v){
        pulseView(v);
        toggleFavorite();
    }

    private void onStartClick(View v){
        pulseView(v);
        // Pulses the icon, then enables the controller's menu.
        getViewController().setMenuEnabled(true);
    }

    private void onVolumeMinClick(View v) {
        volume = 0F;
        // If the progress changes, the seek bar listener recomputes volume as progress / getMax()
        // and sends a handler update.
        volumeSeekBar.setProgress(0);
    }

    private void onVolumeMaxClick(View v) {
        volume = 1F;
        // The listener then sets volume to 100 / getMax(), which is 1 only when the bar's maximum
        // is 100.
        volumeSeekBar.setProgress(100);
    }

    private void onPrevClick(View v) {
        if (transitioning) return;
        lockNavigation();
        // The carousel starts near position 250 (see setCurrentItem below), which leaves room to
        // step back before reaching 0.
        int prev = pager.getCurrentItem() - 1;
        pager.setCurrentItem(prev, true);
    }

    private void onNextClick(View v) {
        if (transitioning) return;
        lockNavigation();
        int next = pager.getCurrentItem() + 1;
        pager.setCurrentItem(next, true);
    }

    private static void clearTransitioning() {
        // Blocks the calling thread for 500 ms, so lockNavigation runs it on a new thread to keep
        // the UI thread free.
        SystemClock.sleep(500);
        transitioning = false;
    }
    private void pulseView(View view) {
        final View myView = view;
        new Thread (new Runnable() {
                @Override
                public void run() {
                    if (myView == null) {return;}
                    // Animación de iconos - Planos contra cámara
                    for (int i = 0; i <= 20; i++) {
                        // 20·sin(πi/20) over 21 frames, 20 ms apart: 0 at both ends and 20 at i =
                        // 10, so a tap turns the icon up to 60° and back in about 420 ms.
                        int xDelta = (int) (20 * Math.sin(Math.PI * i / 20));

                        myView.post( new Runnable() {
                            @Override
                            public void run() {
                                myView.setRotation(xDelta * 3);
                                myView.setPadding(xDelta, xDelta, xDelta, xDelta);
                            }
                        });
                        SystemClock.sleep(20);
                    }
                }
            }).start();
    }
    // Bloquea la navegación del carrusel durante 500 ms
    void lockNavigation() {
        transitioning = true;
        // A thread is started for each lock; a second lock during the 500 ms can be cleared early
        // by the first thread.
        new Thread (() -> clearTransitioning()).start();
    }
    /**
     * Full opacity marks a favourite and 40 % marks a non-favourite; the colour filter is the same
     * either way. Needs sounds loaded and sampleIndex inside its range.
     */
    void updateFavoriteIcon(){
        SoundItem sound = sounds.get(sampleIndex);
        Context context = getContext();
        if (context != null) {
            if (sound.isFavorite(context)) {
                favoriteButton.setColorFilter(context.getResources().getColor(R.color.permanent_light));
                favoriteButton.setAlpha(1.0f);
            } else {
                favoriteButton.setColorFilter(context.getResources().getColor(R.color.permanent_light));
                favoriteButton.setAlpha(.4f);
            }
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            Context context = getContext();
            if (context != null) {
                SharedPreferences prefs = context.getSharedPreferences("SweetDreamsData", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsPut = prefs.edit();
                // Saves the position returned by getCurrentItem.
                prefsPut.putInt("sample", pager.getCurrentItem());
                prefsPut.putLong("timer", timerMinutes);
                prefsPut.apply();
                // Salva el volumen
                AdPrefs.saveVolume(context, volume);
            }
        } catch (Exception ex) {
            AdUtils.logError(ex, TAG, "94");
        }
    }
    @Override
    public void onPause() {
        // Saves the carousel position and timer length each time the screen leaves the foreground.
        Context context = getContext();
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("SweetDreamsData", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsPut = prefs.edit();
            prefsPut.putInt("sample", pager.getCurrentItem());
            prefsPut.putLong("timer", timerMinutes);
            prefsPut.apply();
        }
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Posted through the toolbar so the refresh runs after the view is attached, and the timer
        // text and play icon match the service state on return.
        toolbar.post(()-> sendUpdate());
    }
    @Override
    public void onStop() {
        super.onStop();
        // Ends the 10 s wiggle loop after its current sleep; only onCreate sets the flag back to
        // true.
        isActive = false;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posted so the pager is laid out and has a real size when the reveal radius is computed.
        pager.post(this::revealPager);

        toolbar.post(this::animateToolbarIcons);

        toolbar.setNavigationIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_back_white_24px, null));

        //Barra de toolbar
        toolbar.setNavigationOnClickListener(this::navigateBack);

        // Botón Favoritos
        favoriteButton.setOnClickListener(this::onFavoriteClick);

        // Botón start
        startButton.setOnClickListener(this::onStartClick);

        unregisterForContextMenu(startButton);

        // Nivel mínimo de volumen / Mute
        volumeMinButton.setOnClickListener(this::onVolumeMinClick);

        // Nivel máximo de volumen
        volumeMaxButton.setOnClickListener(this::onVolumeMaxClick);

        //Se toma el volumen último configurado
        volumeSeekBar.setProgress((int) (((1.0) * volumeSeekBar.getMax() * volume)));

        //Slide para el nivel máximo de volumen
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                volume =  (seekBar.getProgress() * 1.0f) / seekBar.getMax();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                volume = (seekBar.getProgress() * 1.0f) / seekBar.getMax();
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // All three callbacks recompute volume, but only this one sends a handler update.
                volume = (seekBar.getProgress() * 1.0f) / seekBar.getMax();
                handler.sendEmptyMessage(0);
            }
        });

        // Recuperar la lista de las muestras
        // Si se entró por la lista de favoritos se dan solo las que lo son
        if (SoundGridFragment.showFavorites) {
            sounds = SoundItem.loadFavorites(getContext());
        } else {
            sounds = SoundItem.loadAll();
        }
        // An empty list gives 0 here; the modulo in onPageSelected and the division in
        // setCurrentItem then throw ArithmeticException, which their try blocks catch and log.
        soundCount = sounds.size();

        // Ajustar botones a las diferentes cantidades de muestras
        boolean canNavigate = (soundCount > 1);
        nextButton.setEnabled(canNavigate);
        prevButton.setEnabled(canNavigate);
        if (!canNavigate) {
            nextButton.hide();
            prevButton.hide();
        }  else {
            nextButton.show();
            prevButton.show();
        }

        // Inflate del Pager con el array de sonidos disponibles
        SoundPagerAdapter adapter = new SoundPagerAdapter(getChildFragmentManager(), sounds);
        // true draws the pages in reverse order while the transformer runs.
        pager.setPageTransformer(true, new PageTransformer());
        pager.setAdapter(adapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                try {
                    // Aquí se dispara al cambiar de posición del carousel
                    position = position % getSoundCount(SleepTimerFragment.this);
                    sampleIndex = position;
                    // Actualizar el tab seleccionado
                    if (SoundService.tabIndex != position) {
                        SoundService.tabIndex = position;
                        MediaPlayer player = SoundService.primaryPlayer;
                        if (player != null && player.isPlaying()) {
                            SoundService.restartPending = true;
                        }
                    }
                    updateFavoriteIcon();
                } catch (Exception ex) {
                    Log.e(TAG, "Error on Page selected!");
                }
            }
        });

        // Ajustar la posición del carousel a la guardada
        try {
            // Starts on a multiple of soundCount near 250 so the position maps back to
            // sampleIndex: with 3 sounds and index 2, 250/3 = 83, 83·3 = 249, 249 + 2 = 251, and
            // 251 % 3 = 2.
            pager.setCurrentItem(( 250 / soundCount)  *  soundCount  + sampleIndex);

        } catch (Exception ex) {
            Log.e(TAG, "Pager error!");
        }

        //Slide para definir el límite de tiempo
        timerSeekBar.setMax(1000);
        timerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {

            }
            @Override
            public void onStartTrackingTouch(SeekBar arg0) {

            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // Remaining time is timerMinutes × 60000 × (1000 − progress) / 1000. With 5
                    // minutes and progress 250, that is 225,000 ms (3:45). Only the user's moves
                    // set it; the handler's own updates leave the end time alone.
                    if (fromUser) SoundService.endTimeMillis = (System.currentTimeMillis() + ((timerMinutes * 60000L) * (1000 - progress)) / 1000);
                    handler.sendEmptyMessage(0);
                } catch (Exception ex) {
                    Log.e(TAG, "SeekBar error!");
                }
            }
        });
        // Botón Play/Stop del Temporizador
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same 500 ms lock as the prev and next buttons.
                if (isTransitioning())  return;

                lockNavigation();
                // Click para parar/iniciar temporizador y sonido
                try {
                    MediaPlayer player = SoundService.primaryPlayer;
                    // Requests a stop when the service exists and its player is missing or
                    // playing. Otherwise, when there is no service or the player is paused, it
                    // starts the service.
                    if ((SoundService.instance != null) && (player == null || player.isPlaying())) {
                        SoundService.stopRequested = true;
                    } else {

                        SoundService.stopRequested = false;
                        Intent msgIntent = new Intent(getActivity(), SoundService.class);
                        Context context = getActivity();
                        if (context != null) {
                            context.startService(msgIntent);
                        }

                        // The end time covers what remains of the bar: 10 minutes at progress 0
                        // gives now + 600,000 ms, and at progress 500 gives now + 300,000 ms.
                        SoundService.endTimeMillis = (System.currentTimeMillis() + ((timerMinutes * 60000L) * (1000 - timerSeekBar.getProgress())) / 1000);
                        // Disparar el handler de la UI
                        handler.sendEmptyMessage(0);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "OnClick error!" + ex.getMessage()  + " -> " + Arrays.toString(ex.getStackTrace()));
                }
            }
        });
        // Previa muestra del carousel
        prevButton.setOnClickListener(this::onPrevClick);
        // Siguiente muestra del carousel
        nextButton.setOnClickListener(this::onNextClick);

        titleText.setText("");

        // Message 1 first resets the seek bar to 0. Other messages refresh the view only while
        // SoundService.active and isAdded() both hold. The callback returns false.
        handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                // Locks on the callback object itself.
                synchronized (this) {
                    try {
                        if ((msg.what == 1) || (SoundService.active && isAdded())) {
                            if (msg.what == 1) timerSeekBar.setProgress(0);

                            MediaPlayer player = SoundService.primaryPlayer;
                            if (player != null && player.isPlaying()) {
                                getTimerText(SleepTimerFragment.this).setText(formatTime(SoundService.endTimeMillis - System.currentTimeMillis()));
                                // The seek bar follows the elapsed share: 5 minutes with 225,000
                                // ms left gives 1000 − 225,000·1000/300,000 = 250.
                                timerSeekBar.setProgress((int) (1000 - (SoundService.endTimeMillis - System.currentTimeMillis()) * 1000.0 / (timerMinutes * 60000L)));
                                getPlayButton(SleepTimerFragment.this).setImageResource(R.drawable.ic_stop_white_24px);
                            } else {
                                // Comprobar si hay tiempo restante. Si no se resetea el seek bar
                                if (timerMinutes * 60000L * (1000 - timerSeekBar.getProgress()) / 1000 <= 1000)
                                    timerSeekBar.setProgress(0);

                                getTimerText(SleepTimerFragment.this).setText(formatTime(timerMinutes * 60000L * (1000 - timerSeekBar.getProgress()) / 1000));
                                // Icono de play
                                getPlayButton(SleepTimerFragment.this).setImageResource(R.drawable.ic_play_white_24px);
                            }
                        }

                    } catch (IllegalStateException ise) {
                        // Si está mal el estado no se actualiza
                        Log.e(TAG, "Bad state! " + ise.getLocalizedMessage());
                        AdUtils.logError(ise, TAG, "382");
                    } catch (Exception ex) {
                        // Fallback
                        Log.e(TAG, "Unknown exception! " + ex.getLocalizedMessage());
                    }
                }
                return false;
            }
        });
        // The flag is static, so any lock left from an earlier view is cleared here.
        transitioning = false;
    }
    void toggleFavorite(){
        // Reads the current state and stores the opposite. The icon then gets the same alpha that
        // updateFavoriteIcon would give the new state.
        SoundItem sound = sounds.get(sampleIndex);
        Context context = getContext();
        boolean current = sound.isFavorite(context);
        sound.setFavorite(context, !current);

        if (context != null) {
            if (!current) {
                favoriteButton.setColorFilter(context.getResources().getColor(R.color.permanent_light));
                favoriteButton.setAlpha(1.0f);
            } else {
                favoriteButton.setColorFilter(context.getResources().getColor(R.color.permanent_light));
                favoriteButton.setAlpha(.4f);
            }
        }
    }
    /**
     * Uses the 0..1000 scale set in onViewCreated, not a percentage: 500 means half the timer has
     * passed.
     */
    public void setTimerProgress(int percentage) {
        timerSeekBar.setProgress(percentage);
    }
}
