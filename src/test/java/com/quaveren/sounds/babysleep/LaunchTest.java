package com.quaveren.sounds.babysleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import data.SoundItem;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
public class LaunchTest {

    @Test
    public void launcherStartsMainActivityOnTheSoundGrid() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        assertNotNull(((MainActivity) activity).getSupportActionBar());
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        AppTest.idleUntil(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() > 0);
        assertEquals(SoundItem.defaultTabs().size(), grid.getAdapter().getItemCount());
        assertTrue(toolbar.isShown());
    }
}
