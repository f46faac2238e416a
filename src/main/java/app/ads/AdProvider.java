/*
 * Abstract banner contract for ad backends: call initialize first, then attachBanner or
 * removeBanner. ResultCallback reports a boolean outcome.
 */
package app.ads;

import android.content.Context;
import android.view.View;

public abstract class AdProvider {

    public abstract void initialize(Context appContext, View view);
    public abstract void attachBanner(View view);
    public abstract void removeBanner();

    public interface ResultCallback {
        void onResult(boolean success);
    }
}
