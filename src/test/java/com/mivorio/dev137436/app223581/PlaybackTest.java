/*
 * Drives playback through the Radio screen's buttons, options menu and row context menu. Each test
 * checks AudioService's state, the STATE_CHANGED names collected in states, and what the controls
 * show. Time passes by idling the main looper, and each helper ends with host.run(), so the
 * service work a click triggers is done before the assertions. Rows are the live station at 0,
 * "Track one" at 1 and the bundled 10-second "Chime" at 2.
 */
package com.mivorio.dev137436.app223581;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback through AudioService, driven from the Radio screen's controls. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppHost host;
    private ActivityController<Radio17187> controller;
    private Radio17187 activity;
    private RecyclerView list;
    private AudioService service;
    private final List<String> states = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        host = new AppHost();
        // The bundled chime, 10 s long: MediaPlayer gets the asset's descriptor, told apart by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor chime = host.app.getAssets().openFd("Radio17187/chime.wav");
        // The key built here from the asset's descriptor and offset matches the key the player
        // builds when the app opens the same asset. The chime therefore plays 10000 ms with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chime.getFileDescriptor(), chime.getStartOffset(), chime.getLength()),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Closing the descriptor after registering it does not affect the media info already
        // stored.
        chime.close();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        controller = Robolectric.buildActivity(Radio17187.class, launch).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.recycler);
        // The list is filled asynchronously; all three rows must exist before layout.
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // Layout creates the row views that tap and rowMenu reach with getChildAt.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        service = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app223581.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast adds one state name, for example "Preparing", in the order sent.
                states.add(intent.getStringExtra("com.mivorio.dev137436.app223581.extra.STATE"));
            }
        }, filter);
    }

    @Test
    public void tappingARowPlaysItsTrack() throws Exception {
        tap(1);
        // The tap leads to exactly one prepare and then playback.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Track one", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(service.isStreaming());
        // Three seconds of looper time show as minutes:seconds, "0:03".
        idle(3000);
        assertEquals("0:03", text(R.id.time_current));

        tap(2);
        assertEquals("Chime", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        // The chime is played from the app's assets, so the service reports it as not streaming.
        assertFalse(service.isStreaming());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayStopPrevNextAct() throws Exception {
        tap(0);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertTrue(shown(R.id.play));
        // While paused the time label blinks, hidden after 500 ms and shown again after another
        // 500 ms.
        idle(500);
        assertFalse(shown(R.id.time_current));
        idle(500);
        assertTrue(shown(R.id.time_current));
        click(R.id.play);
        // Resuming from pause adds Playing without a new Preparing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);
        assertTrue(shown(R.id.time_current));

        // Next moves from index 0 to 1, and Prev moves back to 0 and keeps playing.
        click(R.id.next);
        assertEquals("Track one", text(R.id.track_title));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals("Station live", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, service.getState());

        idle(2000); // the time shows 0:02 until Stop
        click(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // Stop resets the shown time to 0:00, although two seconds had passed.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void completionMovesOnAsRepeatAndShuffleSay() throws Exception {
        tap(1);
        // Sixty seconds are enough for track one to end and the chime, the next row, to start.
        idle(60000);
        assertEquals("Chime", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        idle(10000);
        assertEquals("the last track ends the list with repeat off", AudioService.PlayerState.Stopped, service.getState());

        // The first repeat click turns on repeat for one track, as the indicator test's order
        // shows.
        click(R.id.indicator_repeat);
        tap(2);
        // Clearing the states leaves only what the chime's completion causes.
        states.clear();
        idle(10000);
        assertEquals("repeat one plays it again", Arrays.asList("Preparing", "Playing"), states);
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        // The second click selects repeat all, so the chime's end wraps around to row 0.
        click(R.id.indicator_repeat);
        idle(10000);
        assertEquals("repeat all wraps", "Station live", text(R.id.track_title));

        click(R.id.indicator_shuffle);
        idle(60000);
        // With shuffle on, after a minute the current index has moved off 0 and playback goes on.
        assertNotEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    @Test
    public void indicatorsAndMenuSetShuffleAndRepeat() throws Exception {
        // The preferences file where the screen stores the chosen modes by name.
        SharedPreferences prefs = activity.getSharedPreferences("com.mivorio.dev137436.app223581.AudioActivity", 0);
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Each click moves to the next mode, ONE_TRACK then ALL_TRACKS then OFF, and each shows
        // its toast and saves the mode's name.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getPlaylist().repeatMode);
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
        }
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayMode.SEQUENTIAL, service.getPlayMode());

        // The menu items set a mode directly rather than toggling it, so shuffle is on and repeat
        // is all whatever the state was before.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void menuStopAndTheRowMenuAct() throws Exception {
        tap(1);
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertTrue(shown(R.id.play));

        // rowMenu picks an entry by its menu group id. The assertions after each call show what
        // that entry did.
        rowMenu(2, 14);
        assertEquals("Chime", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        rowMenu(2, 16);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        rowMenu(2, 17);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // Stopping keeps the track loaded; only the next entry removes it, and the title then
        // shows "No track".
        assertTrue(service.hasTrack());
        rowMenu(2, 18);
        assertFalse(service.hasTrack());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        // The app ships with the share action off; the test turns it on to reach the item.
        ReflectionHelpers.setField(activity, "showShareAction", true);
        // The options menu is rebuilt so that the changed field can add the Share item.
        activity.invalidateOptionsMenu();
        tap(1);
        // menu() reports whether an item with that id handled the action.
        assertTrue("the options menu offers Share", menu(R.id.share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is "Listening to ", then the title, a space, and the track's URL.
        assertEquals("Listening to Track one " + AppHost.STATION + "/files/track1.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rebindShowsThePlayingStateAndKeepsTheModes() throws Exception {
        // Two clicks set repeat to all tracks before playback starts.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        tap(1);
        // Once the screen stops, it holds no bound connection to the service.
        controller.pause().stop();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        idle(61000); // the screen is away while the track ends and the next one starts
        // The restart binds again, and host.run lets the screen pick up the service's current
        // track and state.
        controller.restart();
        host.run();
        assertEquals("Chime", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertEquals("the mode outlives the reload", Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    }

    @Test
    public void aTrackThatCannotPlayStopsWithAMessage() throws Exception {
        // Setting the data source to track one's URL now throws, so the tap fails instead of
        // playing, and the title shows the error text.
        ShadowMediaPlayer.addException(DataSource.toDataSource(AppHost.STATION + "/files/track1.wav"), new IOException("gone"));
        tap(1);
        assertEquals("Unable to play Track one", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertTrue(shown(R.id.play));
    }

    /**
     * Clicks the row view and then drains the service work the click started.
     */
    private void tap(int row) {
        list.getChildAt(row).performClick();
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private boolean menu(int id) {
        boolean found = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        host.run();
        return found;
    }

    /** Long-presses the row and picks the entry of the group from its context menu. */
    private void rowMenu(int row, int group) {
        list.getChildAt(row).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Context menu entries are MenuItems, so they are told apart by group id rather than
            // by title.
            if (((MenuItem) entries.getItemAtPosition(i)).getGroupId() == group) {
                entries.performItemClick(null, i, i);
            }
        }
        host.run();
    }

    /**
     * Moves the looper clock forward by ms, so timed callbacks run, then drains host work.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
     */
    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
