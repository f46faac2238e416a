/*
 * Resolves a drawable resource against the context's current theme, so any theme attributes it
 * refers to are filled in.
 */
package res;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

public abstract class BackgroundLoader {

    public static Drawable getDrawable(Context context, int id) {
        return ResourcesCompat.getDrawable(context.getResources(), id, context.getTheme());
    }
}
