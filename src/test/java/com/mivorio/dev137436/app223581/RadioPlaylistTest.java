/*
 * Tests the playlist screen of Radio17187: a second launch reading the saved file, refresh from
 * the toolbar menu, a tap starting playback, and the long-press context menu. launch() keeps each
 * ActivityController so finish() can tear it down. It waits until the list has rows and the
 * manager is neither saving, loading nor expanding. title() lays the list out on each call so that
 * row views exist before they are read.
 */
package com.mivorio.dev137436.app223581;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadioPlaylistTest {
    private static final String PREFIX = "com.mivorio.dev137436.app223581.Radio17187.PlaylistManager.broadcast.";
    private final AppHost host = new AppHost();
    /**
     * Every launched controller is paused, stopped and destroyed in finish(), followed by
     * host.run().
     */
    private final List<ActivityController<Radio17187>> launched = new ArrayList<>();
    private final List<String> broadcasts = new ArrayList<>();

    @After
    public void finish() {
        for (ActivityController<Radio17187> controller : launched) {
            controller.pause().stop().destroy();
        }
        host.run();
    }

    private Radio17187 launch() throws Exception {
        ActivityController<Radio17187> controller = Robolectric.buildActivity(Radio17187.class,
                host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName())).setup();
        launched.add(controller);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Waiting for both busy checks to read false means the first launch's file is fully
        // written before the test edits it.
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && !Radio17187_PlaylistManager.isSavingOrExpanding(host.app) && !Radio17187_PlaylistManager.isLoadingOrExpanding(host.app));
        // Lays out the rows once, so the returned activity already shows views.
        title(list, 0);
        return controller.get();
    }

    /** The title view of a row, laid out afresh. */
    private static TextView title(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position).findViewById(android.R.id.text1);
    }

    @Test
    public void secondLaunchLoadsTheSavedFileInsteadOfExpanding() throws Exception {
        launch();
        // The first activity is removed from the list before teardown, so finish() does not
        // destroy it a second time.
        launched.remove(0).pause().stop().destroy();
        host.run();
        File file = host.app.getFileStreamPath("Radio17187_playlist.json");
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Two edits mark the file: "Track one" becomes "Track from file", and currentIndex goes
        // from -1 to 1. The match is on the exact text "\"currentIndex\":-1"; if the saved form
        // differs, nothing changes and the checks below fail.
        Files.write(file.toPath(), json.replace("Track one", "Track from file").replace("\"currentIndex\":-1", "\"currentIndex\":1").getBytes(StandardCharsets.UTF_8));
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, new IntentFilter(PREFIX + "PLAYLIST_LOADED") {{ addAction(PREFIX + "PLAYLIST_EXPANDED"); addCategory(Intent.CATEGORY_DEFAULT); }});
        Radio17187 activity = launch();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals("Track from file", title(list, 1).getText().toString());
        // Row 1 is bold and row 0 is not, which shows the current index was read from the edited
        // file.
        assertTrue(isBold(list, 1));
        assertFalse(isBold(list, 0));
        assertTrue(broadcasts.contains("PLAYLIST_LOADED"));
        assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
    }

    @Test
    public void refreshExpandsAgainAndReplacesTheList() throws Exception {
        Radio17187 activity = launch();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The adapter's playlist is kept here so refresh can be detected by a change of object
        // identity.
        Playlist before = ((PlaylistAdapter) list.getAdapter()).playlist;
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        // The refresh item's action view stays expanded while the work runs and is collapsed once
        // the new list is shown.
        assertTrue(refresh.isActionViewExpanded());
        host.await(() -> ((PlaylistAdapter) list.getAdapter()).playlist != before);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Chime", ((PlaylistAdapter) list.getAdapter()).playlist.getItem(2).title);
    }

    @Test
    public void tapPlaysTheRowAndLongPressOpensItsMenu() throws Exception {
        Radio17187 activity = launch();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Tapping row 1 starts the audio service with the PLAY action and TRACK_INDEX 1.
        // peekNextStartedService reads it without consuming it.
        list.getChildAt(1).performClick();
        Intent play = shadowOf(host.app).peekNextStartedService();
        assertEquals("com.mivorio.dev137436.app223581.audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra("com.mivorio.dev137436.app223581.extra.TRACK_INDEX", -1));
        // Each entry is its group id then its title. The file row gets download and cache entries.
        // The live row gets only info and playback entries.
        assertEquals("Track one: 6 Track info, 11 Download and play, 12 Download, 13 Cancel download, 14 Play, "
                + "16 Pause, 17 Stop, 18 Reset, 19 Delete from cache", longPress(list, 1));
        assertEquals("Station live: 6 Track info, 14 Play, 16 Pause, 17 Stop, 18 Reset", longPress(list, 0));
    }

    /** Whether the row is marked as the current track. */
    private static boolean isBold(RecyclerView list, int position) {
        Typeface face = title(list, position).getTypeface();
        // A null typeface means the default style, which counts as not bold.
        return face != null && face.getStyle() == Typeface.BOLD;
    }

    /** The header and the entries (group and title) of the context menu that a long press shows. */
    private static String longPress(RecyclerView list, int position) {
        assertTrue(list.getChildAt(position).performLongClick());
        // The menu is read from the latest dialog. Every entry's item id must equal the row
        // position. Dismissing the dialog keeps it from being mistaken for the next long press's
        // dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListAdapter entries = ((AlertDialog) dialog).getListView().getAdapter();
        StringBuilder menu = new StringBuilder(shadowOf(dialog).getTitle() + ":");
        for (int i = 0; i < entries.getCount(); i++) {
            MenuItem item = (MenuItem) entries.getItem(i);
            menu.append(i > 0 ? ", " : " ").append(item.getGroupId()).append(' ').append(item.getTitle());
            assertEquals(position, item.getItemId());
        }
        dialog.dismiss();
        return menu.toString();
    }
}
