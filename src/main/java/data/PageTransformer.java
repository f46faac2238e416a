/*
 * Scales and fades each ViewPager page by its distance from the centre, with the distance clamped
 * at one page.
 */
package data;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * Shrinks and fades the side pages: position 0 is the page in view, -1 and 1 its neighbours.
 */
public class PageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(@NonNull View page, float position) {
        // Position -0.5 gives distance 0.5, so scale 0.9 and alpha 0.75; a page two away is
        // clamped to scale 0.8 and alpha 0.5.
        float distance = Math.min(1f, Math.abs(position));
        page.setScaleX(1f - 0.2f * distance);
        page.setScaleY(1f - 0.2f * distance);
        page.setAlpha(1f - 0.5f * distance);
    }
}
