/*
 * Static helpers over one private SharedPreferences file, shared by the consent flags, the timer
 * volume, the sound favourites and other keys. Each write uses apply(), so readers in the same
 * process see the new value at once while the disk write finishes later. Missing keys read as
 * false, 0 or full volume, depending on the getter.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The one preferences file of the ads, the consent answer, the timer screen's volume and the
 * notification channel flag.
 */
public abstract class AdPrefs {
    /**
     * Package-visible, so other classes in data can open the same file by name.
     */
    static final String PREFS_NAME = "AdPrefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** True until "canShowAds" is stored as false. */
    public static boolean canShowAds(Context context) {
        return prefs(context).getBoolean("canShowAds", true);
    }

    public static long getLong(Context context, String key) {
        // A key that was never written reads as 0.
        return prefs(context).getLong(key, 0);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    /** The timer screen's volume, 0..1; full volume before any is saved. */
    public static float loadVolume(Context context) {
        return prefs(context).getFloat("volume", 1f);
    }

    public static void saveVolume(Context context, float volume) {
        prefs(context).edit().putFloat("volume", volume).apply();
    }

    public static boolean isSet(Context context, String key) {
        // Unwritten keys read as false, so every flag read here starts off.
        return prefs(context).getBoolean(key, false);
    }

    public static void setValue(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
