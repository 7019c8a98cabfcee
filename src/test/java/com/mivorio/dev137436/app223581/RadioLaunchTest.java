/*
 * Launches Radio17187 with the package's launch intent and waits until the list has an adapter and
 * the playlist file exists. It then checks three rows, the first row's title, the action bar
 * title, and that the saved file is not empty.
 */
package com.mivorio.dev137436.app223581;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RadioLaunchTest {

    @Test
    public void launcherShowsThePlaylistAndSavesIt() throws Exception {
        AppHost host = new AppHost();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Radio17187 activity = Robolectric.buildActivity(Radio17187.class, launch).setup().get();
        // Both conditions are polled, so the test waits for the list to be shown and for the
        // playlist to be saved.
        host.await(() -> ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter() != null
                && activity.getFileStreamPath("Radio17187_playlist.json").exists());
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        // A RecyclerView creates child views only when laid out, so getChildAt(0) needs this
        // measure and layout first.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("Station live", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Radio", activity.getSupportActionBar().getTitle().toString());
        assertTrue(activity.getFileStreamPath("Radio17187_playlist.json").length() > 0);
    }
}
