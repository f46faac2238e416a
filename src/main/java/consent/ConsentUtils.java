/*
 * Decides whether the device belongs to an EEA user and, for such users, asks for and stores an
 * answer on ad personalisation. The constructor reports at once whether ads may be requested.
 * show() asks through a dialog and reports again through the same callback, and answer() writes
 * both flags before it reports. The stored flags live in AdPrefs, where isPersonalizationDeclined
 * reads them back.
 */
package consent;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AlertDialog;

import com.quaveren.sounds.babysleep.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import data.AdPrefs;

/**
 * The ads consent of EEA users: asked in a dialog, the answer kept in AdPrefs.
 */
public class ConsentUtils {
    /**
     * These are lower-case two-letter country codes; isEeaUser lower-cases its code before the
     * lookup, so "AT" matches as well.
     */
    private static final List<String> EEA_COUNTRIES = Arrays.asList("at", "be", "bg", "cy", "cz",
            "de", "dk", "ee", "es", "fi", "fr", "gr", "hr", "hu", "ie", "is", "it", "li", "lt", "lu",
            "lv", "mt", "nl", "no", "pl", "pt", "ro", "se", "si", "sk");
    private static final String ANSWERED = "consentAnswered";
    private static final String DECLINED = "personalizationDeclined";

    private final ConsentCallback callback;

    /**
     * Calls back at once: true when ads may be requested, that is outside the EEA or once an
     * answer is stored.
     */
    public ConsentUtils(Activity activity, ConsentCallback callback) {
        this.callback = callback;
        // The callback runs inside the constructor, before the caller holds the new object, so it
        // must not depend on the constructor having returned.
        callback.onResult(!isEeaUser(activity) || AdPrefs.isSet(activity, ANSWERED));
    }

    /**
     * The country of the SIM, else of the network, else of the locale.
     */
    public static boolean isEeaUser(Context context) {
        String country = "";
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            country = telephony.getSimCountryIso();
            // The network country is tried only when the SIM gives none, so a SIM from outside the
            // EEA wins over a network inside it: SIM "ch" with network "de" gives false.
            if (country == null || country.isEmpty()) country = telephony.getNetworkCountryIso();
        }
        // This is also the only source when no telephony service exists.
        if (country == null || country.isEmpty()) country = Locale.getDefault().getCountry();
        return EEA_COUNTRIES.contains(country.toLowerCase(Locale.ROOT));
    }

    public static boolean isPersonalizationDeclined(Context context) {
        return AdPrefs.isSet(context, DECLINED);
    }

    /**
     * Asks for personalised or non-personalised ads and calls back true once answered, false
     * when the dialog is dismissed without an answer.
     */
    public void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.consent_title)
                .setMessage(R.string.consent_message)
                .setPositiveButton(R.string.consent_personalized, (dialog, which) -> answer(activity, false))
                .setNegativeButton(R.string.consent_non_personalized, (dialog, which) -> answer(activity, true))
                .setOnCancelListener(dialog -> callback.onResult(false))
                .show();
    }

    private void answer(Context context, boolean declined) {
        // The choice is written before the answered flag, and both before the callback, so code
        // run by the callback reads the new values.
        AdPrefs.setValue(context, DECLINED, declined);
        AdPrefs.setValue(context, ANSWERED, true);
        callback.onResult(true);
    }
}
