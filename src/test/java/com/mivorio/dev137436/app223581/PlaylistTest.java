/*
 * Plain unit tests of Playlist navigation: advancing after a completed track versus a manual skip,
 * going back, and shuffle. Each playlist is built through ExpandTask from ASSET tracks.
 */
package com.mivorio.dev137436.app223581;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Playlist's own rules for moving between tracks. */
public class PlaylistTest {

    private static Playlist playlist(int size, Playlist.RepeatMode repeat, int current) {
        // One array serves as files, titles and descriptions, so track i is named "track<i>.wav"
        // in all three.
        String[] values = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            values[i] = "track" + i + ".wav";
            types[i] = "ASSET";
        }
        Playlist playlist = new Playlist.ExpandTask("Radio17187/test", "Test").expandFrom(values, values, values, types).build();
        playlist.repeatMode = repeat;
        // A current index of -1 is used with an empty playlist.
        playlist.setCurrentIndex(current);
        return playlist;
    }

    @Test
    public void completedTrackFollowsTheRepeatMode() {
        // With OFF, a completed track moves 1 to 2. At the last track advance returns false.
        Playlist off = playlist(3, Playlist.RepeatMode.OFF, 1);
        assertTrue(off.advance(Playlist.Advance.COMPLETED));
        assertEquals(2, off.getCurrentIndex());
        assertFalse(off.advance(Playlist.Advance.COMPLETED));

        // ONE_TRACK keeps index 2 after completion, while ALL_TRACKS wraps 2 to 0.
        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK, 2);
        assertTrue(one.advance(Playlist.Advance.COMPLETED));
        assertEquals(2, one.getCurrentIndex());

        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS, 2);
        assertTrue(all.advance(Playlist.Advance.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void manualNextAndPreviousWrap() {
        // A manual next wraps from the last track to the first even under OFF and ONE_TRACK.
        // previous wraps 0 back to 2, then steps 2 to 1.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK}) {
            Playlist playlist = playlist(3, mode, 2);
            assertTrue(playlist.advance(Playlist.Advance.MANUAL));
            assertEquals(0, playlist.getCurrentIndex());
            assertTrue(playlist.previous());
            assertEquals(2, playlist.getCurrentIndex());
            assertTrue(playlist.previous());
            assertEquals(1, playlist.getCurrentIndex());
        }
        // With zero tracks and index -1, both directions return false.
        assertFalse(playlist(0, Playlist.RepeatMode.ALL_TRACKS, -1).advance(Playlist.Advance.MANUAL));
        assertFalse(playlist(0, Playlist.RepeatMode.ALL_TRACKS, -1).previous());
    }

    @Test
    public void shuffleNeverPicksTheSameTrack() {
        Playlist playlist = playlist(3, Playlist.RepeatMode.OFF, 0);
        playlist.playMode = Playlist.PlayMode.SHUFFLE;
        boolean[] seen = new boolean[3];
        // 200 manual shuffle steps must never repeat the index just played, and together they must
        // visit all three tracks.
        for (int i = 0; i < 200; i++) {
            int before = playlist.getCurrentIndex();
            assertTrue(playlist.advance(Playlist.Advance.MANUAL));
            assertNotEquals(before, playlist.getCurrentIndex());
            seen[playlist.getCurrentIndex()] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
    }
}
