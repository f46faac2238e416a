/*
 * Checks that the package's launcher entry opens MainActivity and that its grid shows one cell
 * source per default sound.
 */
package com.quaveren.sounds.babysleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import data.SoundItem;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
public class LaunchTest {

    @Test
    public void launcherStartsMainActivityOnTheSoundGrid() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher intent must resolve to MainActivity itself.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = AppTest.launch();
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        assertTrue(toolbar.isShown());
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        // Cells are laid out after launch, so the test waits for the first child before reading
        // the adapter.
        AppTest.idleUntil(() -> grid.getChildCount() > 0);
        // The adapter's count must equal the full default list, which holds 13 sounds.
        assertEquals(SoundItem.defaultTabs().size(), grid.getAdapter().getItemCount());
    }
}
