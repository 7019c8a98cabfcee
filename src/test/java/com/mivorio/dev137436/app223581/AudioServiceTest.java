/*
 * Exercises AudioService on its own, without any screen. Tests start it with action intents
 * through the app context, and host.run() drains the queued work so the state can be read straight
 * away. ShadowMediaPlayer media info decides how long each data source takes to prepare and how
 * long it plays. The cache map registered under "audio_cache.dat" is static and shared with the
 * service, so the @After hook clears it between tests.
 */
package com.mivorio.dev137436.app223581;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The service's own rules, driven with the intents and hand-overs the app sends it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * A live stream and a file on the test station, in playlist order: index 0 is the stream and
     * index 1 is the file.
     */
    private static final String STREAM = AppHost.STATION + "/stream", TRACK = AppHost.STATION + "/files/track1.wav";
    private final AppHost host = new AppHost();
    private final AudioService service = host.service(AudioService.class);

    @After
    public void forgetCache() {
        // Registering null drops any map a test put in the static registry, so a later test cannot
        // resolve a URL to an old local path.
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    private static Playlist playlist() {
        // The four arrays run in parallel: URLs, titles, an empty third field each, and types. The
        // result is Live/STREAM at index 0 and One/FILE at index 1.
        return new Playlist.ExpandTask("Radio17187/test", "test").expandFrom(new String[]{STREAM, TRACK},
                new String[]{"Live", "One"}, new String[]{"", ""}, new String[]{"STREAM", "FILE"}).build();
    }

    /**
     * The action is the fixed prefix plus a name such as "PLAY". PAUSE passes -1, where no index
     * applies. host.run() lets the service handle the start before the caller asserts.
     */
    private void send(String action, int track) {
        host.app.startService(new Intent("com.mivorio.dev137436.app223581.audio.action." + action, null, host.app, AudioService.class)
                .putExtra("com.mivorio.dev137436.app223581.extra.TRACK_INDEX", track));
        host.run();
    }

    @Test
    public void aPauseWhilePreparingHoldsTheTrackPausedUntilPlay() {
        // 60000 ms long with a 1000 ms preparation delay, so preparation is still pending right
        // after PLAY and the PAUSE arrives mid-prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(60000, 1000));
        service.setPlaylist(playlist());
        send("PLAY", 1);
        send("PAUSE", -1);
        assertEquals(AudioService.PlayerState.Preparing, service.getState());
        // Advancing the main looper by the full 1000 ms delay completes preparation. The held
        // pause then leaves the player Paused instead of Playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        send("PLAY", 1);
        assertEquals("the prepared track resumes", AudioService.PlayerState.Playing, service.getState());
    }

    @Test
    public void aDownloadedCopyPlaysInsteadOfTheWebAddress() throws Exception {
        File copy = new File(host.app.getFilesDir(), "track1.wav");
        assertTrue(copy.createNewFile());
        // Both URLs point to the same existing local file. The stream's entry is there only to
        // show that a stream ignores the cache.
        AudioCacheMap map = new AudioCacheMap(null);
        for (String url : new String[]{STREAM, TRACK}) {
            map.setPath(url, copy.getPath());
            map.setCached(url, true);
        }
        AudioCacheService.registerMap("audio_cache.dat", map);
        // Media info is registered for the local path only, with no delay, so the track reaches
        // Playing only if the player is handed the copy's path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        service.setPlaylist(playlist());
        send("PLAY", 1);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertFalse(service.isStreaming());
        send("PLAY", 0);
        assertTrue("a live stream is never read from the cache", service.isStreaming());
    }

    @Test
    public void aPlayWithoutPlaylistLoadsTheSavedOneAndPlaysTheTrack() throws Exception {
        // Writes the playlist in the saved format under the file name that the load intent names.
        DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Radio17187_playlist.json", 0));
        new Playlist.LoadTask(playlist()).write(out);
        out.close();
        Intent load = Radio17187_PlaylistManager.createLoadIntent(host.app, "Radio17187_playlist.json");
        // The service starts with no playlist, so it must fire the PendingIntent to load the saved
        // one before it can honour TRACK_INDEX 1.
        host.app.startService(new Intent("com.mivorio.dev137436.app223581.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.mivorio.dev137436.app223581.extra.TRACK_INDEX", 1)
                .putExtra("com.mivorio.dev137436.app223581.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)));
        // Loading goes through another service start, so this polls until playback begins instead
        // of asserting at once.
        host.await(() -> service.getState() == AudioService.PlayerState.Playing);
        assertEquals("One", service.getTitle());

        Playlist copy = playlist();
        // The repeat mode is changed on the live playlist just before the hand-over. The checks
        // that follow show the service carries both index 1 and ALL_TRACKS onto the new object.
        service.getPlaylist().repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        AudioService.playlistLoaded(copy);
        assertSame("a new copy of the playing playlist takes over", copy, service.getPlaylist());
        assertEquals(1, copy.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.repeatMode);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }
}
