/*
 * Tests Radio17187_PlaylistManager by starting it with intents and checking two results: the local
 * broadcasts it sends and the status it stores afterwards. Before each test a receiver is
 * registered that logs each broadcast as its name after the prefix, plus any STATUS extra. send()
 * clears that log, starts the service, calls host.run() and joins the log with getStatus into one
 * string. The current playlist is static state set through setCurrentPlaylist, so tests set or
 * clear it before each step. The tests cover the save and load round trip, staleness, failure
 * statuses, EXPAND handing its result to a playing AudioService, and CANCEL against queued work.
 */
package com.mivorio.dev137436.app223581;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Intents and broadcast names are built by appending a name to these prefixes, as ACTION +
     * "LOAD" or BROADCAST + "ERROR". EXTRA lacks the "Radio17187." part that the other two carry.
     */
    private static final String ACTION = "com.mivorio.dev137436.app223581.Radio17187.PlaylistManager.action.",
            EXTRA = "com.mivorio.dev137436.app223581.PlaylistManager.extra.",
            BROADCAST = "com.mivorio.dev137436.app223581.Radio17187.PlaylistManager.broadcast.";
    /**
     * One day in milliseconds (24 * 60 * 60 * 1000), sent as MAX_AGE_MILLISECS. The stale case
     * moves savedAt back by this plus 1000 ms.
     */
    private static final long DAY = 86400000L;
    private final AppHost host = new AppHost();
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // A broadcast ending in "PLAYLIST_NOT_LOADED" whose STATUS is "STALE" is logged as
            // "PLAYLIST_NOT_LOADED STALE". Without a status, only the name is logged.
            received.add(intent.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
        }
    };

    @Before
    public void register() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so the default category is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void unregister() {
        // Unregistering keeps this test's receiver from logging into a later test.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
    }

    /**
     * Builds an explicit intent for the manager with a one-day maximum age. The file name may be
     * null, as in CANCEL, or empty, as in the failure cases.
     */
    private Intent intent(String action, String file) {
        Intent intent = new Intent(ACTION + action, null, host.app, Radio17187_PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
    }

    /** Starts the manager with the intent and returns what it broadcast and the status it stored. */
    private String send(Intent intent) {
        received.clear();
        host.app.startService(intent);
        return outcome();
    }

    /**
     * The result reads as the log's list form, then a space, then the stored status, e.g.
     * "[PLAYLIST_SAVED] SAVED".
     */
    private String outcome() {
        host.run();
        return received + " " + Radio17187_PlaylistManager.getStatus(host.app);
    }

    /**
     * Each call builds a new two-item playlist, a stream and an asset, so the load check compares
     * against an independent copy. Repeat mode and current index are set to values other than
     * those the other tests use, so the round trip can show they are kept.
     */
    private static Playlist playlist() {
        Playlist.ExpandTask task = new Playlist.ExpandTask("Radio17187/test", "Test");
        Playlist playlist = task.expandFrom(new String[]{AppHost.STATION + "/stream", "chime.wav"},
                new String[]{"Live", "Chime"}, new String[]{"On air", "Ding"}, new String[]{"STREAM", "ASSET"}).build();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        return playlist;
    }

    @Test
    public void saveThenLoadReadsThePlaylistBackUnlessStale() throws Exception {
        Radio17187_PlaylistManager.setCurrentPlaylist(playlist());
        assertEquals("[PLAYLIST_SAVED] SAVED", send(intent("SAVE", "test.json")));
        // Clearing the current playlist means a loaded result can only have come from the file.
        Radio17187_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[PLAYLIST_LOADED] FRESH", send(intent("LOAD", "test.json")));
        Playlist loaded = Radio17187_PlaylistManager.getCurrentPlaylist();
        assertEquals("Radio17187/test", loaded.key);
        assertEquals("Radio17187", loaded.folder);
        assertEquals(Arrays.asList(playlist().items.toArray()), loaded.items);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());

        // savedAt is moved back by 86,400,000 + 1000 ms. The file's age is then more than the
        // one-day maximum, and the same LOAD now reports STALE.
        File file = host.app.getFileStreamPath("test.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("savedAt", json.getLong("savedAt") - DAY - 1000);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals("[PLAYLIST_NOT_LOADED STALE] STALE", send(intent("LOAD", "test.json")));
    }

    @Test
    public void failuresAreBroadcastWithTheirStatus() {
        // A missing file gives a PLAYLIST_NOT_LOADED broadcast, while an empty name gives an ERROR
        // broadcast. EXPAND with no current playlist and no resource ids also ends in ERROR.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND] NOT_FOUND", send(intent("LOAD", "missing.json")));
        assertEquals("[ERROR ERROR_LOADING] ERROR_LOADING", send(intent("LOAD", "")));
        Radio17187_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[ERROR ERROR_EXPANDING] ERROR_EXPANDING", send(intent("EXPAND", "test.json")));
    }

    @Test
    public void theServicePlayingAPlaylistTakesItsExpandedCopy() {
        Playlist playing = playlist();
        Radio17187_PlaylistManager.setCurrentPlaylist(playing);
        AudioService service = host.service(AudioService.class);
        // The service is given the very instance the manager holds, so the test can see it swapped
        // for the expanded copy.
        service.setPlaylist(playing);
        assertEquals("[PLAYLIST_EXPANDED] EXPANDED", send(intent("EXPAND", "").putExtra(EXTRA + "FILES_RES_ID", R.array.Radio17187_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio17187_track_titles).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio17187_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio17187_track_types)));
        // Checked by identity: the service must hold the manager's new playlist object, not an
        // equal copy. The three items come from the resource arrays.
        assertSame(Radio17187_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(3, service.getPlaylist().size());
    }

    @Test
    public void cancelStopsQueuedLoadAndExpand() {
        Radio17187_PlaylistManager manager = host.service(Radio17187_PlaylistManager.class);
        // The worker looper is read from a private field by reflection. Pausing its shadow queues
        // the work without running it, so CANCEL arrives before LOAD and EXPAND execute.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).pause();
        Radio17187_PlaylistManager.setCurrentPlaylist(playlist());
        // onStartCommand is called directly with start ids 1, 2 and 3, so all three commands are
        // queued in this order.
        manager.onStartCommand(intent("LOAD", "missing.json"), 0, 1);
        manager.onStartCommand(intent("EXPAND", "test.json").putExtra(EXTRA + "FILES_RES_ID", R.array.Radio17187_track_files), 0, 2);
        manager.onStartCommand(intent("CANCEL", null), 0, 3);
        shadowOf(worker).unPause();
        // Both queued jobs report cancellation in queue order. The stored status is the last one,
        // CANCELLED_EXPANDING.
        assertEquals("[ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING] CANCELLED_EXPANDING", outcome());
    }
}
