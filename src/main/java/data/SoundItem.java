/*
 * Describes the built-in sounds as icon, raw track and colour resources, and keeps the last list
 * handed out in a static field. loadAll and loadFavorites each build a fresh default list, store
 * their result in that field and return it. loadTabs later returns that same list, so a position
 * taken from one list must be read against it. Favourite flags are stored per sound in AdPrefs,
 * keyed by the raw resource's entry name.
 */
package data;

import android.content.Context;

import com.quaveren.sounds.babysleep.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One sound: its icon, its raw track and its page colour. Favourites are kept in AdPrefs under
 * the track's name.
 */
public class SoundItem {
    /**
     * The list last loaded, so that SoundService.tabIndex, the pager's position, indexes the list
     * that the timer screen shows.
     */
    private static ArrayList<SoundItem> tabs = null;

    private final int iconRes;
    private final int soundRes;
    private final int backgroundColorRes;

    /**
     * Package-private, so outside the data package items come only from defaultTabs and the
     * loaders.
     */
    SoundItem(int iconRes, int soundRes, int backgroundColorRes) {
        this.iconRes = iconRes;
        this.soundRes = soundRes;
        this.backgroundColorRes = backgroundColorRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    /** The raw sound. */
    public int getSoundRes() {
        return soundRes;
    }

    public int getBackgroundColorRes() {
        return backgroundColorRes;
    }

    /** Transparent: the icons keep their own colours. */
    public int getFilterColorRes() {
        return android.R.color.transparent;
    }

    private String favoriteKey(Context context) {
        // The entry name is used rather than the numeric id, so the key stays the same when a
        // later build renumbers resource ids.
        return "favorite_" + context.getResources().getResourceEntryName(soundRes);
    }

    public boolean isFavorite(Context context) {
        return AdPrefs.isSet(context, favoriteKey(context));
    }

    public void setFavorite(Context context, boolean favorite) {
        AdPrefs.setValue(context, favoriteKey(context), favorite);
    }

    public static ArrayList<SoundItem> defaultTabs() {
        // Each call builds a new list of new items, so a caller may change its list without
        // affecting anyone else's. The order here fixes each sound's position in every list built
        // from it.
        return new ArrayList<>(Arrays.asList(
                new SoundItem(R.drawable.noise_white, R.raw.noise_white, R.color.bg_noise_white),
                new SoundItem(R.drawable.noise_pink, R.raw.noise_pink, R.color.bg_noise_pink),
                new SoundItem(R.drawable.noise_yellow, R.raw.noise_yellow, R.color.bg_noise_yellow),
                new SoundItem(R.drawable.noise_orange, R.raw.noise_orange, R.color.bg_noise_orange),
                new SoundItem(R.drawable.noise_green, R.raw.noise_green, R.color.bg_noise_green),
                new SoundItem(R.drawable.generic_fan, R.raw.generic_fan, R.color.bg_generic_fan),
                new SoundItem(R.drawable.generic_fridge, R.raw.generic_fridge, R.color.bg_generic_fridge),
                new SoundItem(R.drawable.generic_vacuum, R.raw.generic_vacuum, R.color.bg_generic_vacuum),
                new SoundItem(R.drawable.hair_dryer, R.raw.hair_dryer, R.color.bg_hair_dryer),
                new SoundItem(R.drawable.generic_cat, R.raw.generic_cat, R.color.bg_generic_cat),
                new SoundItem(R.drawable.jingle_bells_melody, R.raw.jingle_bells_melody, R.color.bg_jingle_bells_melody),
                new SoundItem(R.drawable.plane_inside, R.raw.plane_inside, R.color.bg_plane_inside),
                new SoundItem(R.drawable.bbc, R.raw.bbc, R.color.bg_bbc)));
    }

    public static ArrayList<SoundItem> loadAll() {
        tabs = defaultTabs();
        return tabs;
    }

    public static ArrayList<SoundItem> loadFavorites(Context context) {
        ArrayList<SoundItem> favorites = new ArrayList<>();
        // Filtering a fresh default list keeps favourites in default order; with none set, both
        // the result and the stored list are empty.
        for (SoundItem sound : defaultTabs()) {
            if (sound.isFavorite(context)) favorites.add(sound);
        }
        // The stored list is replaced even when empty, so loadTabs then returns an empty list
        // rather than null.
        tabs = favorites;
        return favorites;
    }

    /** The list last loaded, all or favourites; null before any. */
    public static ArrayList<SoundItem> loadTabs() {
        return tabs;
    }
}
