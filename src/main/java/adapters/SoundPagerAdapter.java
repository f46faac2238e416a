/*
 * Feeds a ViewPager with fragments built from a shared sound list, mapping each page number onto a
 * list index by remainder. This lets the pager run far in either direction before it reaches an
 * end. The behaviour flag resumes only the current page's fragment and keeps the others no further
 * than started.
 */
package adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.quaveren.sounds.babysleep.fragments.SectionFragment;

import java.util.ArrayList;

import data.SoundItem;

/**
 * The endless carousel: page p shows sound p % n, and the count leaves room to start far from 0
 * and swipe both ways.
 */
public class SoundPagerAdapter extends FragmentStatePagerAdapter {
    private final ArrayList<SoundItem> sounds;

    public SoundPagerAdapter(FragmentManager fragmentManager, ArrayList<SoundItem> sounds) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.sounds = sounds;
    }

    @Override
    public int getCount() {
        // An empty list reports no pages, so getItem is never asked to take a remainder by zero.
        return sounds.isEmpty() ? 0 : Integer.MAX_VALUE;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // With 13 sounds, page 27 gives index 27 % 13 = 1, the second sound.
        int index = position % sounds.size();
        return SectionFragment.newInstance(index, sounds.get(index));
    }
}
