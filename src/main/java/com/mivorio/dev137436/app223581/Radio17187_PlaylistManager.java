/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * status field and in a private preferences file, and the static helpers read that file from other
 * components. A successful load puts its playlist in the static currentPlaylist. An expand reads
 * that playlist, adds entries from string-array resources, replaces it and can then save it, while
 * a save writes whatever currentPlaylist holds. Cancel intents are handled in onStartCommand,
 * which flags the tasks that onHandleIntent and loadPlaylist check after their long steps.
 */
package com.mivorio.dev137436.app223581;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on its
 * handler thread and reports the results through local broadcasts.
 */
public class Radio17187_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file holding the persisted status; setStatus writes it and the static
     * getStatus reads it, so other components can check progress without reaching a service
     * instance.
     */
    private static final String prefsFile = "com.mivorio.dev137436.app223581.Radio17187.PlaylistManager";
    /**
     * Request actions: LOAD, EXPAND and SAVE are handled in onHandleIntent, and CANCEL takes
     * effect in onStartCommand.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app223581.Radio17187.PlaylistManager.action.CANCEL",
            ACTION_SAVE = "com.mivorio.dev137436.app223581.Radio17187.PlaylistManager.action.SAVE",
            ACTION_LOAD = "com.mivorio.dev137436.app223581.Radio17187.PlaylistManager.action.LOAD",
            ACTION_EXPAND = "com.mivorio.dev137436.app223581.Radio17187.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app223581.PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app223581.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app223581.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app223581.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app223581.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app223581.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app223581.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Result actions, sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app223581.Radio17187.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app223581.Radio17187.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app223581.Radio17187.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app223581.Radio17187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_ERROR = "com.mivorio.dev137436.app223581.Radio17187.PlaylistManager.broadcast.ERROR";

    /**
     * Carries the PlaylistStatus name on ERROR and NOT_LOADED broadcasts so receivers can tell
     * why, for example NOT_FOUND or STALE.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev137436.app223581.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app223581.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance; set by a successful load or expand or by
     * setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcast;
    /**
     * Volatile so that onDestroy, on the main thread, sees writes made on the worker thread;
     * setStatus also mirrors each value to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and never cleared, so once a cancel arrives every
     * later load or expand handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Latest tasks, kept so onStartCommand and onDestroy can cancel them; savePlaylistToFile also
     * replaces loadTask with its own write task.
     */
    private volatile Playlist.LoadTask loadTask;
    private volatile Playlist.ExpandTask expandTask;

    public Radio17187_PlaylistManager() {
        super("Radio17187_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved copy of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String fromFile) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio17187_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fromFile);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist or null, and sets status for each outcome: ERROR_LOADING,
     * NOT_FOUND, STALE or FRESH. A cancelled load returns null with status unchanged, so
     * onHandleIntent can record CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loadTask = new Playlist.LoadTask();
        if (loadTask != null) {
            try {
                // The start time is taken before loading, so age measures the saved copy against
                // the moment the request began.
                long started = System.currentTimeMillis();
                loadTask.load(this, filename);

                // return null if cancelled or error loading
                if (loadTask.state == Playlist.LoadTask.TaskState.ERROR)
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loadTask.isCancelled() || loadTask.state == Playlist.LoadTask.TaskState.ERROR)
                    return result;

                // Example with maxAgeMillis 86,400,000 (one day): started 1,000,000,000 and
                // loadedAt 900,000,000 give age 100,000,000, which is over the limit, so the
                // result is STALE. A loadedAt later than started gives a negative age and is also
                // STALE, and maxAgeMillis 0 skips both tests.
                long age = started - loadTask.loadedAt;

                // return null if too old
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // AudioService is told here, before onHandleIntent checks for cancellation, so it
                // can hear of a playlist whose load is then reported as cancelled.
                result = new Playlist(loadTask, this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.playlistLoaded(result);
            }
            catch(FileNotFoundException fnfx) {
                // This catch comes before the one for IOException, its superclass, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status and gives UNKNOWN when none was stored; a stored name that
     * matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    /**
     * The ACTION_ and BROADCAST_ names start with this string; the EXTRA_ keys use a shorter one.
     */
    public static String getPrefix() {
    	return "com.mivorio.dev137436.app223581.Radio17187.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a LoadTask wrapper to savedName in app-private storage. Success
     * sets SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty name, or any
     * IOException from opening, writing, flushing or closing ends in ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylistToFile(Playlist playlist, String savedName) {
        if (playlist != null && savedName != null && !"".equals(savedName)) {
            setStatus(PlaylistStatus.SAVING);
            loadTask = new Playlist.LoadTask(playlist);
            if (loadTask != null) {
                try {
                    // While status is SAVING, onDestroy leaves this task alone, so the write is
                    // not marked cancelled.
                    loadTask.state = Playlist.LoadTask.TaskState.RUNNING;
                    DataOutputStream out = null;
                    try {
                        // MODE_PRIVATE replaces any existing file of the same name.
                        out = new DataOutputStream(new BufferedOutputStream(openFileOutput(savedName, Context.MODE_PRIVATE)));
                        loadTask.write(out);
                        loadTask.state = Playlist.LoadTask.TaskState.DONE;
                    }
                    catch(IOException iox) {
                        // Rethrown after marking the task, so the outer catch skips the success
                        // broadcast and falls through to the error path.
                        loadTask.state = Playlist.LoadTask.TaskState.ERROR;
                        throw iox;
                    }
                    finally {
                        // close runs even if flush throws, and an exception from either one
                        // replaces one thrown by write.
                        if (out != null) {
                            try {
                                out.flush();
                            }
                            finally {
                                out.close();
                            }
                        }
                    }
                    setStatus(PlaylistStatus.SAVED);
                    // broadcast saved to file
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, savedName);
                    localBroadcast.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // broadcast error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(savedName, null);
    }

    /**
     * commit writes synchronously, so once it returns, getStatus in another component sees the new
     * value; every caller here runs on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers set the failure status first; the filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String savedName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (savedName != null) {
            intent.putExtra(EXTRA_FILENAME, savedName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcast.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they answer from any context even when no
     * service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, since every broadcast in this class goes through
        // it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if hasn't started saving and task running or pending then interrupt
        if (status != PlaylistStatus.SAVING && loadTask != null &&
                (loadTask.state == Playlist.LoadTask.TaskState.PENDING
                || loadTask.state == Playlist.LoadTask.TaskState.RUNNING))
            loadTask.state = Playlist.LoadTask.TaskState.CANCELLED;
        // Expansion is cancelled whenever it is pending or running; unlike loading, it has no
        // exemption for saving.
        if (expandTask != null &&
                (expandTask.state == Playlist.ExpandTask.ExpandState.PENDING
                || expandTask.state == Playlist.ExpandTask.ExpandState.RUNNING))
            expandTask.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is missing; createLoadIntent
                // always supplies 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist loadedPlaylist = null;
                // A missing or empty name fails at once with an error broadcast rather than
                // PLAYLIST_NOT_LOADED.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                }
                // Cancellation wins over a successful load: the playlist is dropped and
                // currentPlaylist stays unchanged.
                if (cancelled || (loadTask != null && loadTask.isCancelled())
                        || (expandTask != null && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    // since cancelled, don't do anything else except final broadcast
                    return;
                }
                // if we loaded successfully then broadcast
                if (loadedPlaylist != null) {
                    // broadcast loaded ok
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before sending, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = loadedPlaylist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);
                    localBroadcast.sendBroadcast(i);
                }
                else {
                    // broadcast not loaded ok
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // status here is whatever loadPlaylist left: NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    localBroadcast.sendBroadcast(i);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String currentPlaylistId = playlist.playlistId;
                    boolean saveAfterExpanding = false;
                    // All four array ids must be supplied; the default 0 names no resource, and
                    // getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                            descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                            typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, and savePlaylistToFile then ends in
                    // ERROR_SAVING.
                    if (!"".equals(saveFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    // A cancel received before expansion starts ends here, without touching
                    // currentPlaylist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            String[] files ;
                            String[] titles;
                            String[] descriptions;
                            String[] trackTypes ;
                            // The task starts from the current playlist's id, name, source file
                            // and lists; expandFrom adds the resource arrays before build produces
                            // the new playlist.
                            expandTask = new Playlist.ExpandTask(playlist.playlistId, playlist.name);
                            if (expandTask != null) {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descResId);
                                trackTypes = res.getStringArray(typesResId);
                                expandTask.sourceFile = playlist.sourceFile;
                                expandTask.descriptions = playlist.descriptions;
                                expandTask.titles = playlist.titles;
                                expandTask.trackTypes = playlist.trackTypes;
                                expandedPlaylist = expandTask.expandFrom(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expandFrom returns, so a cancel during expansion discards its
                    // result.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        // no more work if cancelled
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(expandedPlaylist);
                        // broadcast expanded ok
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist before the broadcast, and
                        // the optional save runs after it, so status can move on from EXPANDED to
                        // SAVING, SAVED or ERROR_SAVING after PLAYLIST_EXPANDED is sent.
                        currentPlaylist = expandedPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                        localBroadcast.sendBroadcast(i);
                        if (saveAfterExpanding) {
                            // now save to file
                            savePlaylistToFile(expandedPlaylist, saveFilename);
                        }
                    }
                    else {
                        // report
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else {
                    // broadcast error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Reached when nothing has been loaded or set, so there is no playlist id to
                    // report.
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // save currently loaded playlist to my filename
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; when it holds none, savePlaylistToFile
                // reports ERROR_SAVING.
                savePlaylistToFile(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.LoadTask.TaskState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
