package com.mivorio.dev137436.app223581;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of one playlist with a {@link MediaPlayer}: a web address, the cached copy of
 * one, or an asset under the playlist's folder. Screens bind it through a {@link ServiceBinder},
 * send it the play, pause, stop, prev and next actions, and follow it through local broadcasts.
 * Everything runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState {Preparing, Playing, Paused, Stopped}

    private static final String ACTION_START = "com.mivorio.dev137436.app223581.audio.action.START",
            ACTION_PLAY = "com.mivorio.dev137436.app223581.audio.action.PLAY",
            ACTION_PAUSE = "com.mivorio.dev137436.app223581.audio.action.PAUSE",
            ACTION_STOP = "com.mivorio.dev137436.app223581.audio.action.STOP",
            ACTION_PREV = "com.mivorio.dev137436.app223581.audio.action.PREV",
            ACTION_NEXT = "com.mivorio.dev137436.app223581.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev137436.app223581.extra.TRACK_INDEX",
            EXTRA_PLAYER_TYPE = "com.mivorio.dev137436.app223581.extra.PLAYER_TYPE",
            EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app223581.extra.PLAYLIST_ID",
            EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev137436.app223581.extra.PLAYLIST_LOAD_INTENT",
            EXTRA_STATE = "com.mivorio.dev137436.app223581.extra.STATE",
            EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev137436.app223581.extra.NOW_PLAYING_TEXT",
            EXTRA_SEEK_POSITION = "com.mivorio.dev137436.app223581.extra.SEEK_POSITION",
            EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app223581.extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev137436.app223581.broadcast.STATE_CHANGED",
            BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev137436.app223581.broadcast.NOW_PLAYING_TEXT_CHANGED",
            BROADCAST_POSITION_CHANGED = "com.mivorio.dev137436.app223581.broadcast.POSITION_CHANGED",
            BROADCAST_TRACK_CHANGED = "com.mivorio.dev137436.app223581.broadcast.TRACK_CHANGED",
            BROADCAST_ERROR = "com.mivorio.dev137436.app223581.broadcast.ERROR";
    /** The Radio screen's cache index, which says which web addresses have a downloaded copy. */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final long POSITION_INTERVAL = 1000L;

    /** The running service, for the playlist manager's static hand-overs; main thread only. */
    private static AudioService instance;

    /** Which kind of screen drives the player; sent back with every state change. */
    public int playerType;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    /** The track in the player, kept after a stop and dropped by clearPlayback. */
    private AudioItem currentItem;
    /** Whether the player reads the item's web address rather than a cached file or an asset. */
    private boolean streaming;
    /** A pause that arrived while preparing; the prepared track then waits paused. */
    private boolean pauseWhenPrepared;
    /** Play pendingIndex as soon as a playlist is handed over (after a PLAYLIST_LOAD_INTENT). */
    private boolean autoStart;
    private int pendingIndex = -1;
    private String pendingPlaylistId;
    private int lastStartId;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.Advance.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        setState(PlayerState.Stopped, false);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * The playlist manager loaded a playlist from its file; see {@link #takeOver(Playlist)}. May
     * be called from the manager's worker thread.
     */
    public static void playlistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** The playlist manager expanded a playlist; see {@link #takeOver(Playlist)}. */
    public static void playlistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** Runs the hand-over on the main thread, ahead of the manager's broadcast that follows. */
    private static void handOver(final Playlist playlist) {
        Runnable takeOver = new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.takeOver(playlist);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            takeOver.run();
        } else {
            new Handler(Looper.getMainLooper()).post(takeOver);
        }
    }

    /**
     * Takes a new copy of the playing playlist: the current track, index and modes carry over, so
     * playback goes on undisturbed. A playlist that waits for a load gets the one loaded and plays
     * the waiting track. Other playlists, and copies without items, are ignored.
     */
    private void takeOver(Playlist newPlaylist) {
        if (newPlaylist == null || newPlaylist == playlist || newPlaylist.size() == 0) {
            return;
        }
        if (autoStart && (playlist == null || playlist.size() == 0)) {
            if (pendingPlaylistId == null || pendingPlaylistId.equals(newPlaylist.ownerName)
                    || pendingPlaylistId.equals(newPlaylist.playlistId)) {
                setPlaylist(newPlaylist);
            }
            return;
        }
        if (playlist == null || !playlist.matches(newPlaylist)) {
            return;
        }
        AudioItem kept = currentItem != null ? currentItem : playlist.getCurrentItem();
        if (kept != null) {
            newPlaylist.setCurrentIndex(indexOf(newPlaylist, kept));
        }
        newPlaylist.playMode = playlist.playMode;
        newPlaylist.repeatMode = playlist.repeatMode;
        setPlaylist(newPlaylist);
    }

    /** The index of the item in the playlist, by equality and then by address; -1 when absent. */
    private static int indexOf(Playlist playlist, AudioItem item) {
        if (item == null) {
            return -1;
        }
        for (int i = 0; i < playlist.size(); i++) {
            if (item.equals(playlist.getItem(i))) {
                return i;
            }
        }
        for (int i = 0; i < playlist.size(); i++) {
            if (AudioItem.isSame(item, playlist.getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Makes the playlist the one that play, prev and next act on; the track in the player goes on.
     * A null playlist is ignored. A play waiting for a playlist starts now.
     */
    public void setPlaylist(Playlist playlist) {
        if (playlist == null) {
            return;
        }
        this.playlist = playlist;
        playlist.playerState = state;
        if (autoStart && playlist.size() > 0) {
            autoStart = false;
            startTrack(resolveIndex(pendingIndex));
        }
    }

    /** False drops a play that waits for a playlist to arrive. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** The current track's title, or the no-track text. */
    public String getTitle() {
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return getString(R.string.no_track);
    }

    /** The track in the player, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Stops and forgets the current track and its position. */
    public void clearPlayback() {
        stop();
        if (currentItem != null) {
            currentItem = null;
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, ""));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlayMode getPlayMode() {
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    /** Whether the current track is a live stream. */
    public boolean isLive() {
        return currentItem != null && currentItem.type.isLive();
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /** True while a track is being prepared or plays. */
    public boolean isPlaying() {
        return state == PlayerState.Playing || state == PlayerState.Preparing;
    }

    /** Whether the player reads a web address rather than a cached file or an asset. */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    /** The position in the current track in ms, or -1 when no track is playing or paused. */
    public int getPosition() {
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * Plays the TRACK_INDEX track, by default the playlist's current one (the first when there is
     * none); the paused track resumes. Without a playlist, the PLAYLIST_LOAD_INTENT is sent and
     * the track plays once the loaded playlist is handed over.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
        if (playlist == null || playlist.size() == 0) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent == null) {
                broadcastError(getString(R.string.error_no_playlist));
                return;
            }
            pendingIndex = index;
            pendingPlaylistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            autoStart = true;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoStart = false;
                broadcastError(getString(R.string.error_no_playlist));
            }
            return;
        }
        index = resolveIndex(index);
        AudioItem item = playlist.getItem(index);
        if (currentItem != null && currentItem.equals(item) && player != null) {
            if (state == PlayerState.Paused) {
                playlist.setCurrentIndex(index);
                player.start();
                setState(PlayerState.Playing, true);
                return;
            }
            if (state == PlayerState.Preparing || state == PlayerState.Playing) {
                // Already under way: only the pause asked for while preparing is cancelled.
                pauseWhenPrepared = false;
                playlist.setCurrentIndex(index);
                broadcastState();
                return;
            }
        }
        startTrack(index);
    }

    /** The index when valid, else the playlist's current index, else the first track. */
    private int resolveIndex(int index) {
        if (playlist.isValidIndex(index)) {
            return index;
        }
        return playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
    }

    /** Opens the playlist's track at the index in the player and prepares it to play. */
    private void startTrack(int index) {
        pauseWhenPrepared = false;
        if (playlist == null || !playlist.canPlayAt(index)) {
            stop();
            broadcastError(getString(R.string.no_track));
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        try {
            setDataSource(player, currentItem);
            setState(PlayerState.Preparing, false);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
            broadcastState();
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle()));
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail();
        }
    }

    /**
     * A cached copy of a web address when the cache index has one on storage, an asset under
     * the playlist's folder, or else the item's address itself.
     */
    private void setDataSource(MediaPlayer player, AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            String path = playlist.folder != null && playlist.folder.length() > 0
                    ? playlist.folder + "/" + item.url : item.url;
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            try {
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                descriptor.close();
            }
            return;
        }
        String cachedPath = getCachedPath(item);
        if (cachedPath != null) {
            player.setDataSource(cachedPath);
            return;
        }
        player.setDataSource(item.url);
        streaming = true;
    }

    /** The downloaded copy of a non-live item, when the cache index names one that exists. */
    static String getCachedPath(AudioItem item) {
        if (item.type.isLive()) {
            return null;
        }
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
        if (map == null || !map.isCached(item.url)) {
            return null;
        }
        String path = map.getPath(item.url);
        return path != null && path.length() > 0 && new File(path).exists() ? path : null;
    }

    private void pause() {
        if (state == PlayerState.Playing && player != null) {
            player.pause();
            setState(PlayerState.Paused, true);
        } else if (state == PlayerState.Preparing) {
            pauseWhenPrepared = true;
        }
    }

    /** Stops the player and frees it; the current track stays for a later play. */
    private void stop() {
        pauseWhenPrepared = false;
        releasePlayer();
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped, true);
        }
        stopSelf(lastStartId);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Stops after a track could not be played and says so. */
    private void fail() {
        String title = getTitle();
        stop();
        // After the state change, so the screen's handling of Stopped does not clear the message.
        broadcastError(getString(R.string.playback_error_unable_to_play, title));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player || state != PlayerState.Preparing) {
            return;
        }
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(PlayerState.Paused, true);
            return;
        }
        mp.start();
        setState(PlayerState.Playing, true);
    }

    /** Moves on as the playlist's repeat and play modes say, or stops at the end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (playlist != null && playlist.advance(Playlist.Advance.COMPLETED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        return true;
    }

    /**
     * Records the state on the service and its playlist, optionally telling the screens. The
     * position ticker runs only while playing: every state change passes here and restarts or
     * ends it.
     */
    private void setState(PlayerState newState, boolean broadcast) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        handler.removeCallbacks(positionTicker);
        if (newState == PlayerState.Playing) {
            handler.postDelayed(positionTicker, POSITION_INTERVAL);
        }
        if (broadcast) {
            broadcastState();
        }
    }

    private void broadcastState() {
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcastPosition() {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }
}
