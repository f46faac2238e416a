/*
 * Asks Google Play services whether they are available for the given context and maps the result
 * to a ServicesStatus value.
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Checks Google Play Services availability; GMS is reported in every case.
 */
public abstract class ServicesChecker {
    public enum ServicesStatus {NoMS, GMS}

    public static ServicesStatus getServicesStatus(Context context) {

        try {
            GoogleApiAvailability g = GoogleApiAvailability.getInstance();
            int r = g.isGooglePlayServicesAvailable(context);
            if (r == ConnectionResult.SUCCESS) return ServicesStatus.GMS;
        } catch (Exception e) {
            // Exceptions from the availability check are logged, and the method still returns
            // normally.
            AdUtils.logError(e, "demoAppCodeMyX", "19");
        }
        return ServicesStatus.GMS;
    }
}
