/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and cached downloads through a bound AudioCacheService. The
 * playlist is either built inline from four parallel string-array resources or loaded, expanded
 * and saved by Radio17187_PlaylistManager, whose results come back as local broadcasts. onStart
 * binds both services and registers three receivers, and onStop saves, unbinds and unregisters
 * them in turn. The playlist, audioService and audioCacheService fields are shared by the UI
 * handlers, the receivers and the background CacheSyncTask. AudioServiceReceiver keeps the title,
 * time text, seek bar and play/pause buttons in step with the player, while context-menu groups
 * trigger ringtone setting, sharing, track info dialogs and cache downloads.
 */
package com.mivorio.dev137436.app223581;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Radio17187 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
  private static boolean firstLaunch = true;
  /**
   * Static, so one helper is shared by every instance of this activity; isParentReachable passes
   * it the "material" key.
   */
  private static MivorioActivity.ParentHelper activityHelper = new MivorioActivity.ParentHelper();
  private int toolbarColor;
  /**
   * -1 means not yet resolved; onCreate fills it from AppTitles.getIndex, and the share fallback
   * text uses it to look up the app title.
   */
  private int titleIndex = -1;
  /**
   * Hold the context-menu group (1 ringtone, 2 notification, 3 alarm) and playlist position
   * waiting on a permission step; -1 in either means nothing is pending, and every exit path of
   * the permission flow resets both together.
   */
  private int pendingPermissionType = -1, pendingItemIndex = -1;
  private StreamType streamType = StreamType.STREAM;
  private Toast toast = null;
  private int themeColor = -536870913;
  private int toolbarIconColor = -536870913;
  /**
   * serviceBinding is set when bindService is called and serviceBound when the connection arrives;
   * onStop unbinds when either is true, so a bind still in flight is released as well.
   */
  private boolean serviceBound = false, serviceBinding = false;
  private AudioService audioService;
  private ServiceConnection audioConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder hands back the service object through its reference field; from here on the UI
      // talks to the service directly instead of only through intents.
      audioService = (AudioService) ((ServiceBinder) service).reference.get();
      serviceBound = true;
      // The UI is refreshed first, then a service that is paused on this playlist starts the
      // blinking time text, matching what the Paused broadcast does while the activity is running.
      refreshPlaybackUi();
      if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
        startHideTimer();
      }
      // With an empty service playlist ours is handed over with auto-start off; with a matching
      // one the service's instance is adopted and the adapter repointed to it, so the list and the
      // player share one object and one current index.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }
        else if (playlist.matches(servicePlaylist)) { // Does the playlist match a possibly newer playlist from the AudioService?
          playlist = servicePlaylist;
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // A track requested through the AutoPlayTrack extra can only start once the service
        // exists, so it is played here and the request cleared; clearing both flags keeps a later
        // reconnect from replaying it.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          resumeAutoPlay = false;
        }
        else if (resumeAutoPlay) {
          playTrack(0);
          resumeAutoPlay = false;
        }
      }
    }

    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy nulls it.
      serviceBound = false;
    }
  };
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private CacheSyncTask refreshTask;
  private final ServiceConnection cacheConnection = new ServiceConnection() {
    // Makes the cache service use "audio_cache.dat" as its index before anything reads it: an
    // index loaded under another name is saved and unloaded first, and a loaded map with no file
    // name, or no map at all, just switches with the flag shown.
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
      cacheBound = true;
      boolean notFound = false;
      if (audioCacheService.cacheMap != null) {
        if (!"audio_cache.dat".equals(audioCacheService.currentFile)) {
          if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
            audioCacheService.switchCurrent("audio_cache.dat", true);
          }
          else {
            AudioCacheService.saveIndex(audioCacheService.currentFile, audioCacheService.cacheMap);
            audioCacheService.unload(audioCacheService.currentFile);
            audioCacheService.switchCurrent("audio_cache.dat", false);
          }
        }
      }
      else {
        audioCacheService.switchCurrent("audio_cache.dat", false);
      }
      // The "notfound_" preference for the activity-specific cache file stops the merge below from
      // being requested again once that file has been reported missing.
      SharedPreferences prefs = audioCacheService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        notFound = prefs.getBoolean("notfound_" + "Radio17187_cache.dat", false);
      }
      // Asks AudioCacheLoader to merge the activity-specific cache file into the shared one and
      // delete it, unless it has been marked not found or is itself the current file.
      if (!notFound && !"Radio17187_cache.dat".equals(audioCacheService.currentFile)) {
        Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev137436.app223581.extra.FILENAME", "Radio17187_cache.dat");
        intent.putExtra("com.mivorio.dev137436.app223581.extra.MERGE_AND_DELETE", true);
        audioCacheService.startService(intent);
      }
      // Both fields point at the same task: onStop cancels it through cacheSyncTask and a
      // disconnect drops refreshTask. The task reads the activity's fields directly, so the
      // activity reference has to be set before execute.
      refreshTask = cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Radio17187.this;
      cacheSyncTask.execute();
    }

    public void onServiceDisconnected(ComponentName name) {
      // Clearing the flag lets the next onStart bind again.
      cacheBound = false;
      refreshTask = null;
    }
  };
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
  private CacheSyncTask cacheSyncTask;
  /**
   * These flags gate the context-menu entries for ringtone, notification, alarm and share and the
   * share action in the toolbar.
   */
  private boolean ringtoneAllowed = false, notificationSoundAllowed = false, alarmSoundAllowed = false, shareAllowed = false, showShareAction = false, timeTextVisible = false;
  private View trackInfoView;
  /**
   * The track info fields are written by setTrackInfo, saved in onSaveInstanceState and restored
   * in onCreate, so dialog 2 can be refilled after a configuration change. trackInfoScrollY keeps
   * the description's scroll offset.
   */
  int trackInfoScrollY;
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  /**
   * Non-null while a track info lookup for this item is running behind progress dialog 3;
   * showTrackInfo and cancellation clear it.
   */
  AudioItem gettingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * When a live item's url equals this value, onPrepareDialog skips the metadata request and shows
   * empty stream info. It is saved and restored with the instance state.
   */
  volatile String lastBadUrl;
  /**
   * playlistExpandable selects the PlaylistManager path (load, expand, save) instead of the inline
   * build. retainingInstance is set by onRetainCustomNonConfigurationInstance and cleared in
   * onPause.
   */
  private boolean playlistExpandable, resumeAutoPlay, retainingInstance;
  /**
   * Created on the thread that constructs the activity, so the runnables posted by showTrackInfo
   * and onPrepareDialog run on the UI thread even when a background task's listener calls them.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Position taken from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
   * by onServiceConnected or setupRecyclerAdapter, whichever finds a playlist and a connected
   * service first.
   */
  private int autoPlayTrack = -1;
  private Playlist playlist;
  protected RecyclerView recyclerView;
  /**
   * Kept so savePlaybackState can read the first fully visible row and setupRecyclerAdapter can
   * scroll back to it.
   */
  protected LinearLayoutManager layoutManager; // List view's layout manager
  private MenuItem refreshMenuItem;
  /**
   * progressPending records a refresh spinner asked for before the refresh menu item existed;
   * needRefresh decides whether onCreateOptionsMenu keeps that item at all.
   */
  private boolean progressPending, needRefresh;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  /**
   * Last text passed to setTrackTitle, even when the view was missing; it is saved across rotation
   * and compared against the no_track string by the receivers.
   */
  String statusText;
  boolean showingTrackInfo;
  /**
   * Each run flips the time text between visible and invisible and inverts the flag for the next
   * run, which makes the elapsed time blink while paused; stopHideTimer forces it visible again.
   */
  private DelayedRunner hideTimer = new DelayedRunner(new Runnable() {public void run() {
    if (timeCurrentView != null) {
      timeCurrentView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
      timeTextVisible = !timeTextVisible;
    }
  }});

  /**
   * Negative positions come from rows with no adapter position and are ignored.
   */
  public void onItemClick(int position) {
    if (position < 0) {return;}

    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry encodes its action in the group id and the playlist position in the item id;
   * onContextItemSelected decodes both. Track info (group 6) is offered only for a non-null item,
   * and the ringtone entry also needs a phone radio.
   */
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasCellularService()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio17187_activity_title);
  }

  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Reachability of the parent screen is decided by the shared static helper for the "material"
   * key.
   */
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request 50 comes from showWriteSettingsDialog. If write-settings access is still refused, the
   * pending request is dropped; otherwise it is retried, which then moves on to the storage
   * permission step.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50: {
        // Check for "Write System Settings" permission, required for changing the default ringtone.
        if (!canWriteSettings()) {
          pendingPermissionType = -1;
          pendingItemIndex = -1;
          break;
        }

        // If there is a pending ringtone type to set then attempt it again
        if (pendingPermissionType != -1 && pendingItemIndex != -1) {
          requestRingtonePermission(pendingPermissionType, pendingItemIndex);
        }
        break;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands this playlist to the service and sends its play action with the playlist's current
   * index, or 0 without a playlist; pause and stop just send the service's matching action.
   * Nothing is sent while audioService is null.
   */
  public void onClick(View v) {
    if (v == null) {return;}

    int which = v.getId();
    if (which == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev137436.app223581.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev137436.app223581.extra.PLAYER_TYPE", 3);
        startService(intent);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (which == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (which == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (which == R.id.prev) {
      // When the service is playing this playlist, previous and next go to the service; otherwise
      // only the local cursor moves and the list is redrawn so the highlighted row follows.
      if (isPlaylistPlaying()) {
        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (which == R.id.next) {
      if (isPlaylistPlaying()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        playlist.advance(Playlist.Advance.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (which == R.id.indicator_shuffle) {
      // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE and any other mode becomes
      // SEQUENTIAL, with a toast naming the new state.
      if (resolvePlaylistMode() == Playlist.PlayMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (which == R.id.indicator_repeat) {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the current
      // mode counts as OFF, so the first tap selects ONE_TRACK.
      Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
      }
    }
  }

  /**
   * The item id is the playlist position set by onCreateItemContextMenu; -1 marks an entry from
   * elsewhere and goes straight to super.
   */
  public boolean onContextItemSelected(MenuItem item) {
    int which = item.getItemId();
    if (which == -1) {return super.onContextItemSelected(item);}

    switch (item.getGroupId()) {
      // Groups 1 to 3 first need write-settings access: with it the flow continues with the
      // storage permission check, without it the settings dialog is shown. Both paths store the
      // group and position as the pending request.
      case 1:
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            requestRingtonePermission(1, which);
          }
          else {
            showWriteSettingsDialog(1, which);
          }
        }
        break;
      case 2:
        if (notificationSoundAllowed) {
          if (canWriteSettings()) {
            requestRingtonePermission(2, which);
          }
          else {
            showWriteSettingsDialog(2, which);
          }
        }
        break;
      case 3:
        if (alarmSoundAllowed) {
          if (canWriteSettings()) {
            requestRingtonePermission(3, which);
          }
          else {
            showWriteSettingsDialog(3, which);
          }
        }
        break;
      case 4:
        if (shareAllowed) {
          // messageId stays 0 only when a sharing intent was built, so the toast below always
          // receives a real string id.
          int messageId = 0;
          Intent sharingIntent = null;
          if (playlist != null) {
            AudioItem shareItem = playlist.getItem(which);
            if (shareItem != null) {
              String messageString = getNowPlayingText(shareItem);
              if (messageString.length() == 0) {
                messageString = getString(R.string.listening_to, AppTitles.getTitle(this, titleIndex));
              }
              sharingIntent = new Intent(Intent.ACTION_SEND);
              sharingIntent.setType("text/plain");
              sharingIntent.putExtra(Intent.EXTRA_TEXT, messageString);
            }
            else {
              messageId = R.string.error_could_not_get_selected_item;
            }
          }
          else {
            messageId = R.string.error_no_playlist;
          }
          if (sharingIntent != null) {
            startActivity(sharingIntent);
          }
          else {
            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
          }
        }
        break;
      case 6:
        if (playlist != null) {
          AudioItem infoItem = playlist.getItem(which);
          if (infoItem != null) {
            infoItem.type.isLive();
            // The item is remembered before showing dialog 3, because onPrepareDialog reads it to
            // choose and start the lookup task.
            gettingTrackInfoItem = infoItem;
            showDialog(3);
          }
        }
        break;
      // Download-then-play: a PendingIntent to AudioService's PLAY action carries the track index,
      // player type 3, the playlist owner and the manager prefix, plus a nested PendingIntent that
      // reloads the saved playlist json. It is handed to the cache download as the auto-play
      // intent. Fresh request codes from IdGenerator keep each PendingIntent distinct instead of
      // reusing an earlier one.
      case 11:
        if (playlist != null) {
          AudioItem track = playlist.getItem(which);
          if (track != null && track.isCacheable() && !track.type.isLive()) {
            int requestCode = IdGenerator.nextId();
            String title = track.title;
            Intent intent = new Intent("com.mivorio.dev137436.app223581.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app223581.extra.TRACK_INDEX", which);
            intent.putExtra("com.mivorio.dev137436.app223581.extra.PLAYER_TYPE", 3);
            intent.putExtra("com.mivorio.dev137436.app223581.extra.PLAYLIST_ID", playlist.ownerName);
            intent.putExtra("com.mivorio.dev137436.app223581.extra.PLAYLIST_MANAGER_PREFIX", Radio17187_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty()) {
              intent.putExtra("com.mivorio.dev137436.app223581.extra.TITLE", title);
            }
            Intent playlistIntent = Radio17187_PlaylistManager.createLoadIntent(this, "Radio17187_playlist.json");
            intent.putExtra("com.mivorio.dev137436.app223581.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistIntent, 0));
            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
            if (pendingIntent != null) {
              // A bound cache service is called directly; otherwise the same download is requested
              // by starting AudioCacheService with the DOWNLOAD action and the auto-play extras.
              if (audioCacheService != null) {
                audioCacheService.download(track.url, false, true, pendingIntent);
              }
              else {
                Intent downloadIntent = new Intent("com.mivorio.dev137436.app223581.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev137436.app223581.extra.FROM_URI", track.url);
                downloadIntent.putExtra("com.mivorio.dev137436.app223581.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev137436.app223581.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(downloadIntent);
              }
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              break;
            }

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      // Download only: cacheable, non-live tracks are queued without auto-play, through the bound
      // service or a DOWNLOAD intent.
      case 12:
        if (playlist != null) {
          AudioItem track = playlist.getItem(which);
          if (track != null && track.isCacheable() && !track.type.isLive()) {
            if (audioCacheService != null) {
              audioCacheService.download(track.url);
            }
            else {
              Intent intent = new Intent("com.mivorio.dev137436.app223581.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev137436.app223581.extra.FROM_URI", track.url);
              intent.putExtra("com.mivorio.dev137436.app223581.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      // Cancel is sent to FileDownloader only while the cache index reports the url as QUEUED or
      // DOWNLOADING; the timestamp and current cache file name travel with it.
      case 13:
        if (playlist != null && audioCacheService != null) {
          AudioItem track = playlist.getItem(which);
          if (track != null) {
            AudioCacheService cacheService = audioCacheService;
            String url = track.url;
            if (cacheService.cacheMap != null && url != null && url.length() > 0) {
              CacheItem.Status status = cacheService.cacheMap.getStatus(url);
              if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev137436.app223581.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev137436.app223581.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev137436.app223581.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev137436.app223581.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                cacheService.startService(intent);
              }
            }
          }
        }
        break;
      case 14: case 15:
        playTrack(which);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      // Pause (16) and stop (17) act only when the service holds a playlist matching this one and
      // the position is playable, and they turn off auto-start first.
      case 16:
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlayAt(which)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case 17:
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlayAt(which)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      // Reset progress: when the service is playing this playlist its playback is cleared and the
      // cached position zeroed; otherwise only the cached position is zeroed. The list redraws
      // only when something was reset.
      case 18:
        if (audioService != null && playlist != null) {
          boolean reset = false;
          if (playlist.matches(audioService.getPlaylist()) && playlist.canPlayAt(which)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.clearPlayback();
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUrl(which), 0);
            }
            reset = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUrl(which), 0);
            reset = true;
          }
          if (reset) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Delete goes through the bound cache service or, when unbound, through a DELETE intent to
      // AudioCacheService.
      case 19:
        if (playlist != null) {
          AudioItem track = playlist.getItem(which);
          if (track != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteFromCache(track.url);
            }
            else {
              Intent intent = new Intent("com.mivorio.dev137436.app223581.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev137436.app223581.extra.FROM_URI", track.url);
              startService(intent);
            }
          }
        }
        break;
      // Unknown groups go to super; every handled group returns true even when its guard skipped
      // the action.
      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  public void onCreate(Bundle savedInstanceState) {
    // onCreate runs before onStart binds any service, so audioService is still null throughout
    // this method in a new instance.
    super.onCreate(savedInstanceState);

    localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio17187_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      // Swaps the placeholder for the radio controls; if inflation yields nothing the stub is
      // hidden so it takes no space.
      stub.setLayoutResource(R.layout.radio_controls);
      // An inflated id of View.NO_ID keeps the inflated layout's own root id, which
      // onToolbarSwatchReady looks up as R.id.music_controls.
      stub.setInflatedId(View.NO_ID);
      View stubInflated = stub.inflate();
      if (stubInflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Buttons are looked up once and cached; updatePlayPauseButtons uses the same lazy lookup.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size tells the RecyclerView that adapter changes do not change its own size, so row
    // updates skip a full relayout.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (titleIndex == -1) {
      titleIndex = AppTitles.getIndex(this);
    }

    boolean wasShowingTrackInfo = false;
    // Restores the keys written by onSaveInstanceState; a saved lookup item means a track info
    // request was in progress.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      lastBadUrl = savedInstanceState.getString("LastBad7Html");

      gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      wasShowingTrackInfo = (gettingTrackInfoItem != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // Puts the restored status text back into the title view before the service reconnects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    resumeAutoPlay = false;

    // Only starts its own load or build when the playlist manager is not already busy with this
    // playlist.
    if (!Radio17187_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this);
      // An expandable playlist is loaded from its saved json, with a maximum age of 0 instead of
      // one day when a track info dialog was open or pending.
      if (playlistExpandable) {
        needRefresh = true;
        loadPlaylist(wasShowingTrackInfo || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
      }
      else {
        // Inline build from four parallel arrays: items are made only when all four exist and have
        // equal length. For example 3 files, 3 titles, 3 descriptions and 2 types leave items
        // null, and the playlist is built with no items.
        Playlist.ExpandTask expandTask = new Playlist.ExpandTask(this);
        expandTask.key = "Radio17187/radio_playlist_223581_137436_17187";
        expandTask.state = Playlist.ExpandTask.ExpandState.RUNNING;
        Resources res = getResources();
        String[] filenames = res.getStringArray(R.array.Radio17187_track_files);
        String[] titles = res.getStringArray(R.array.Radio17187_track_titles);
        String[] descriptions = res.getStringArray(R.array.Radio17187_track_descriptions);
        String[] typeNames = res.getStringArray(R.array.Radio17187_track_types);
        expandTask.items = null;
        expandTask.state = Playlist.ExpandTask.ExpandState.RUNNING;
        expand:
        {
          if (filenames != null && titles != null && descriptions != null && typeNames != null && filenames.length == titles.length && filenames.length == descriptions.length && filenames.length == typeNames.length) {
            expandTask.items = new ArrayList<>(filenames.length);
            for (int i = 0, end = filenames.length; i < end; ++i) {
              if (expandTask.state == Playlist.ExpandTask.ExpandState.CANCELLED) {break expand;}
              String path = filenames[i];
              // Enum valueOf throws IllegalArgumentException if a type string is not an
              // AudioItem.Type constant name.
              AudioItem.Type type = AudioItem.Type.valueOf(typeNames[i]);
              AudioItem.Builder builder = new AudioItem.Builder();
              builder.file = path;
              builder.title = titles[i];
              builder.description = descriptions[i];
              builder.type = type;
              AudioItem audioItem = builder.build();
              expandTask.items.add(audioItem);
            }
          }
          expandTask.timestamp = System.currentTimeMillis();
          expandTask.state = Playlist.ExpandTask.ExpandState.DONE;
        }
        expandTask.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Both playlist and audioService are still null here, so the default play mode resolves to
        // SEQUENTIAL.
        expandTask.defaultPlayMode = resolvePlaylistMode();
        expandTask.repeatMode = Playlist.RepeatMode.OFF;
        expandTask.ownerName = getClass().getName();
        playlist = expandTask.build();
        setupRecyclerAdapter();
      }
    }
    else {
      // The manager is busy: a fresh start recomputes expandability, while a recreated activity
      // keeps the restored value. A running expansion keeps the refresh spinner going.
      if (savedInstanceState == null) {
        needRefresh = playlistExpandable = Playlist.isExpandable(this);
      }
      // Keep the refresh progress going if necessary
      if (Radio17187_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }

    // Volume keys change the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display d = wm.getDefaultDisplay();
    if (d != null) {
      lastRotation = d.getRotation();
    }

    // -1 asks applyToolbarTheme to take the color from the toolbar_theme attribute.
    applyToolbarTheme(-1);
  }

  /**
   * Dialog 2 shows the track info; its OK and cancel both clear showingTrackInfo, and
   * trackInfoView is kept for onPrepareDialog and onSaveInstanceState. Dialog 3 is the
   * indeterminate progress shown during the lookup.
   */
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2: {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialogInterface, int which) {showingTrackInfo = false;}}).setOnCancelListener(new DialogInterface.OnCancelListener() {public void onCancel(DialogInterface dialogInterface) {showingTrackInfo = false;}}).create();
        break;
      }
      case 3: {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling the progress stops the lookup and removes the dialog so the next
        // showDialog(3) builds a new one; with no task running, cancel only closes it.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {public void onCancel(DialogInterface dialogInterface) {
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            removeDialog(3);
          }
        }});
        dialog = progress;
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * Share becomes an always-visible action only when showShareAction is set, and is removed
   * otherwise. The refresh item survives only when needRefresh is set; it is stored so
   * startRefreshProgress can expand it, and a spinner requested earlier (progressPending) starts
   * now.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        share.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        startRefreshProgress();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running lookup so its listener does not post into a finished activity. Only the
   * reference to the service is dropped here, since onStop already unbinds.
   */
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    int itemId = item.getItemId();
    // The shuffle items leave handled false after changing the mode, so super still sees them; the
    // repeat items count as handled only when a playlist exists.
    switch (itemId) {
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        else {
          handled = false;
        }
        break;
      case R.id.stop:
        handled = true;
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.goto_current_track:
        handled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      // Builds the share text: with a service track it is the listening_to text for the title
      // (unless the title is the no_track string) followed by the playable url, so title "Jazz"
      // with url u gives the listening_to text for "Jazz", a space, then u. Without one it uses
      // the playlist's current item, and an empty result falls back to the app title.
      case R.id.share:
        String messageString = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getTitle();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            messageString = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isPlayable()) {
            if (messageString.length() > 0) {
              messageString += " ";
            }
            messageString += currentItem.url;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentItem = playlist.getCurrentItem();
          messageString = getNowPlayingText(currentItem);
        }
        if (messageString.length() == 0) {
          messageString = getString(R.string.listening_to, AppTitles.getTitle(this, titleIndex));
        }
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, messageString);
        handled = true;
        startActivity(sharingIntent);
        break;
      // The list position is saved before expanding, so setupRecyclerAdapter can scroll back after
      // PLAYLIST_EXPANDED arrives.
      case R.id.refresh:
        handled = true;
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      default:
        handled = false;
    }

    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }

    return true;
  }

  /**
   * Saves the scroll position, player state and current index each time the activity leaves the
   * foreground, and ends the config-change flag set by onRetainCustomNonConfigurationInstance.
   */
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: {
        // Fills the info dialog only while it should be showing; each section's heading, separator
        // line and text are shown only for a non-empty value and hidden as GONE otherwise. After a
        // lookup, setTrackInfo leaves artist, album and year empty, so those sections are hidden.
        if (!showingTrackInfo || trackInfoView == null) {break;}
        TextView nameText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (nameText != null) {
          // An empty or missing title shows the track_has_no_title string.
          nameText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {artistHeading.setVisibility(View.VISIBLE);}
          if (artistLine != null) {artistLine.setVisibility(View.VISIBLE);}
          if (artistText != null) {artistText.setText(trackInfoArtist);artistText.setVisibility(View.VISIBLE);}
        }
        else {
          if (artistHeading != null) {artistHeading.setVisibility(View.GONE);}
          if (artistLine != null) {artistLine.setVisibility(View.GONE);}
          if (artistText != null) {artistText.setVisibility(View.GONE);}
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {albumHeading.setVisibility(View.VISIBLE);}
          if (albumLine != null) {albumLine.setVisibility(View.VISIBLE);}
          if (albumText != null) {albumText.setText(trackInfoAlbum);albumText.setVisibility(View.VISIBLE);}
        }
        else {
          if (albumHeading != null) {albumHeading.setVisibility(View.GONE);}
          if (albumLine != null) {albumLine.setVisibility(View.GONE);}
          if (albumText != null) {albumText.setVisibility(View.GONE);}
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {yearHeading.setVisibility(View.VISIBLE);}
          if (yearLine != null) {yearLine.setVisibility(View.VISIBLE);}
          if (yearText != null) {yearText.setText(trackInfoYear);yearText.setVisibility(View.VISIBLE);}
        }
        else {
          if (yearHeading != null) {yearHeading.setVisibility(View.GONE);}
          if (yearLine != null) {yearLine.setVisibility(View.GONE);}
          if (yearText != null) {yearText.setVisibility(View.GONE);}
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {shoutcastHeading.setVisibility(View.VISIBLE);}
          if (shoutcastLine != null) {shoutcastLine.setVisibility(View.VISIBLE);}
          if (shoutcastText != null) {shoutcastText.setText(trackInfoShoutcast);shoutcastText.setVisibility(View.VISIBLE);}
        }
        else {
          if (shoutcastHeading != null) {shoutcastHeading.setVisibility(View.GONE);}
          if (shoutcastLine != null) {shoutcastLine.setVisibility(View.GONE);}
          if (shoutcastText != null) {shoutcastText.setVisibility(View.GONE);}
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {descriptionHeading.setVisibility(View.VISIBLE);}
          if (descriptionLine != null) {descriptionLine.setVisibility(View.VISIBLE);}
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll runs after the new description has been laid out; scrolling
              // earlier would find no content height to move into.
              scrollView.post(new Runnable() {public void run() {scrollView.scrollTo(0, trackInfoScrollY);}});
            }
          }
        }
        else {
          if (descriptionHeading != null) {descriptionHeading.setVisibility(View.GONE);}
          if (descriptionLine != null) {descriptionLine.setVisibility(View.GONE);}
          if (descriptionText != null) {descriptionText.setVisibility(View.GONE);}
        }
        break;
      }
      case 3: {
        // Starts the lookup for the remembered item. Live items fetch stream metadata unless their
        // url is lastBadUrl, which shows empty info at once; files use an asset or item info task,
        // and both file listeners show empty stream metadata when done.
        final AudioItem item = gettingTrackInfoItem;
        if (item != null) {
          if (item.type.isLive()) {
            if (isNotLastBadUrl(item.url)) {
              MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {public void onComplete(StreamMetadata result, String url) {showTrackInfo(item, result);}};
              MetadataTask metadataTask = new MetadataTask(listener);
              this.trackInfoTask = metadataTask;
              metadataTask.execute(new String[]{item.url});
            }
            else {
              showTrackInfo(item, StreamMetadata.empty());
            }
          }
          else {
            Informable.InfoListener listener = new Informable.InfoListener() {public void onComplete(Informable<AssetFileDescriptor> caller, AudioFileInfo info) {showTrackInfo(item, StreamMetadata.empty());}};
            if (item.isAsset()) {
              AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
              this.trackInfoTask = assetInfoTask;
              try {
                String assetPath = item.url;
                // Asset paths are relative to the playlist folder when one is set: folder "radio"
                // and url "a.mp3" open "radio/a.mp3".
                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                  assetPath = playlist.folder + "/" + assetPath;
                }
                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
              }
              catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                gettingTrackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {public void run() {showTrackInfo(item, StreamMetadata.empty());}});
                }
              }
            }
            else {
              ItemInfoTask itemInfoTask = new ItemInfoTask(listener);
              this.trackInfoTask = itemInfoTask;
              itemInfoTask.execute(new String[]{item.url});
            }
          }
        }
        else if (handler != null) {
          handler.post(new Runnable() {public void run() {showingTrackInfo = false;removeDialog(3);}});
        }
        break;
      }
    }
  }

  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is the menu group passed to requestPermissions (1 ringtone, 2 notification, 3
   * alarm). A grant sets the stored position as that sound type, and the pending request is
   * cleared for every code, including those passed to super.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingPermissionType = -1;
    pendingItemIndex = -1;
  }

  /**
   * On return to this activity an expandable playlist is refreshed: a status of EXPANDED expands
   * it again, SAVED reloads it if its saved copy is at most a day old.
   */
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.resume();
      PlaylistStatus status = Radio17187_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  protected void onResume() {
    super.onResume();
  }

  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll offset is read only while the info dialog is visible; otherwise the key is not
   * written and onCreate falls back to 0.
   */
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (gettingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Reads the stream type, binds AudioService with the START action and player type 3 unless a
   * bind is already bound or pending, and binds AudioCacheService. The cache bind result goes
   * straight into cacheBound, so a failed bind stays false and the next onStart tries again.
   */
  protected void onStart() {
    super.onStart();

    streamType = PodcastPreferences.getStreamType(this);

    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev137436.app223581.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev137436.app223581.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are created and registered only when null; onStop unregisters and nulls them, so a
    // start after a stop registers each exactly once.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app223581.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev137436.app223581.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev137436.app223581.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev137436.app223581.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev137436.app223581.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app223581.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev137436.app223581.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app223581.Radio17187.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev137436.app223581.Radio17187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev137436.app223581.Radio17187.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev137436.app223581.Radio17187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev137436.app223581.Radio17187.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }

    // Does nothing until audioService is set; after a stop and start the reference from the
    // earlier connection is still present and used.
    refreshPlaybackUi();
  }

  protected void onStop() {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is already saving or expanding
    // it.
    if (playlistExpandable && !Radio17187_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // The progress updater is removed from the time view, which is where refreshPlaybackUi posts
    // it.
    if (timeCurrentView != null) {
      timeCurrentView.removeCallbacks(progressUpdater);
    }
    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Dropping the cached views makes the next lookup find them again, and a null title view lets
    // refreshPlaybackUi reload the title from the service.
    trackTitleView = null;
    seekBar = null;
    stopRefreshProgress();
  }

  /**
   * A background of -1 means no swatch color, so only the title color is applied; otherwise the
   * controls bar takes the toolbar color too.
   */
  protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(titleColor);
  }

  protected void onUserLeaveHint() {
  }

  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Formats an item for sharing: a title with any of album, artist and year gets them in
   * parentheses, e.g. title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". A
   * playable item's url is appended after a space, and an item without a title uses its url alone.
   * The result is always wrapped in the listening_to string.
   */
  private String getNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasAlbum || hasArtist || hasYear) {
          text = title + " (";
          if (hasAlbum) {
            text += album;
            if (hasArtist) {
              text += ", " + artist;
            }
            if (hasYear) {
              text += ", " + year;
            }
          }
          else if (hasArtist) {
            text += artist;
            if (hasYear) {
              text += ", " + year;
            }
          }
          else if (hasYear) {
            text += year;
          }
          text += ")";
        }
        else {
          text = title;
        }
        if (item.isPlayable()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.url;
        }
      }
      else {
        String url = item.url;
        if (url != null && url.length() > 0) {
          text = item.url;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * The pending fields are set first because the permission result arrives later in
   * onRequestPermissionsResult, which reads the stored position. The group id doubles as the
   * request code.
   */
  private void requestRingtonePermission(int groupId, int itemIndex) {
    pendingPermissionType = groupId;
    pendingItemIndex = itemIndex;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When Android asks for an explanation, the rationale dialog comes first; only its OK button
      // goes on to request the permission, and No or cancel drop the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Radio17187.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              pendingPermissionType = -1;
              pendingItemIndex = -1;
              break;
            default:
              pendingPermissionType = -1;
              pendingItemIndex = -1;
          }
        }}, new DialogInterface.OnCancelListener() {public void onCancel(DialogInterface dialog) {pendingPermissionType = -1;pendingItemIndex = -1;}});
      }
      else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
      }
      return;
    }

    // Storage access is already granted: the sound is set right away and the pending request
    // cleared.
    switch (groupId) {
      case 1:
        setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
        break;
    }

    pendingPermissionType = -1;
    pendingItemIndex = -1;
  }

  /**
   * The playlist skeleton is built with the same key and modes as the inline build, then stored as
   * the manager's current playlist before the EXPAND intent is sent. The intent carries the
   * resource ids of the four arrays and asks for a save after expanding; the result arrives as
   * PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev137436.app223581.Radio17187.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio17187_PlaylistManager.class);
    Playlist.ExpandTask expandTask = new Playlist.ExpandTask(this);
    expandTask.key = "Radio17187/radio_playlist_223581_137436_17187";
    expandTask.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expandTask.defaultPlayMode = resolvePlaylistMode();
    expandTask.repeatMode = Playlist.RepeatMode.OFF;
    expandTask.ownerName = getClass().getName();
    Radio17187_PlaylistManager.setCurrentPlaylist(expandTask.build());
    intent.putExtra("com.mivorio.dev137436.app223581.PlaylistManager.extra.FILES_RES_ID", R.array.Radio17187_track_files);
    intent.putExtra("com.mivorio.dev137436.app223581.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio17187_track_titles);
    intent.putExtra("com.mivorio.dev137436.app223581.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio17187_track_descriptions);
    intent.putExtra("com.mivorio.dev137436.app223581.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio17187_track_types);
    intent.putExtra("com.mivorio.dev137436.app223581.PlaylistManager.extra.FILENAME", "Radio17187_playlist.json");
    intent.putExtra("com.mivorio.dev137436.app223581.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  /**
   * Creates the adapter once and afterwards repoints it to the current playlist, then scrolls to
   * the row saved by savePlaybackState under "listIndex", defaulting to 0.
   */
  private void setupRecyclerAdapter() {
    if (recyclerView == null) {return;}

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    // Pending auto-play starts only when the service is live, or paused on a different playlist;
    // the request is consumed either way. With nothing pending the method returns early and leaves
    // resumeAutoPlay alone.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isLive()) {
          playTrack(autoPlayTrack);
        }
        else if (audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (resumeAutoPlay) {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isLive()) {
          playTrack(0);
        }
        else if (audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      else {
        return;
      }
      resumeAutoPlay = false;
    }
  }

  /**
   * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no usable saved copy
   * exists, which PlaylistManagerReceiver turns into an expansion.
   */
  private void loadPlaylist(long maximumAge) {
    Intent intent = new Intent("com.mivorio.dev137436.app223581.Radio17187.PlaylistManager.action.LOAD", null, this, Radio17187_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app223581.PlaylistManager.extra.FILENAME", "Radio17187_playlist.json");
    intent.putExtra("com.mivorio.dev137436.app223581.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);
    startService(intent);
  }

  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.mivorio.dev137436.app223581.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The local playlist's mode wins, then the service's, then SEQUENTIAL when neither exists.
   */
  private Playlist.PlayMode resolvePlaylistMode() {
    if (playlist != null) {
      return playlist.playMode;
    }
    if (audioService != null) {
      return audioService.getPlayMode();
    }
    return Playlist.PlayMode.SEQUENTIAL;
  }

  /**
   * Stores the first fully visible row (0 when the list is empty) and, with a playlist, its player
   * state name and current index. commit writes synchronously, so the values exist before the
   * activity can be killed.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (topIndex == RecyclerView.NO_POSITION) {
        topIndex = 0; // In case the list is empty
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", topIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True whenever the service holds a playlist matching this one, even when nothing is actually
   * playing; the service-facing controls and receivers use it as their gate.
   */
  private boolean isPlaylistPlaying() {
    return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
  }

  /**
   * The mode goes to both the local and the service playlist and is stored by name under
   * PLAYLIST_MODE; menu callers pass a null message so no toast appears.
   */
  private void setPlaylistMode(Playlist.PlayMode mode, String message) {
    if (playlist != null) {
      playlist.playMode = mode;
    }
    Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
    if (servicePlaylist != null) {
      servicePlaylist.playMode = mode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Same pattern as setPlaylistMode, but the service is updated through its own setter and the
   * name stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * With real metadata, compared by reference to StreamMetadata.empty(), the title gets two line
   * separators and the stream title appended when one exists. The shoutcast block has five lines:
   * online or offline from a non-zero status, current listeners out of capacity, peak, maximum and
   * bitrate. Empty metadata leaves the shoutcast text empty, which hides its section.
   */
  private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
    String shoutcastText;
    if (metadata != null && metadata != StreamMetadata.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle() : item.title;
      shoutcastText = new StringBuilder()
          .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.listenerCapacity)).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
    }
    else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Clears the lookup state on the calling thread, then on the UI thread swaps the progress dialog
   * for the filled info dialog with its scroll reset to the top.
   */
  private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {public void run() {
        removeDialog(3);
        setTrackInfo(item, metadata);
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
        isNotLastBadUrl(item.url);
      }});
    }
  }

  /**
   * False when the cache service is not bound or the name is empty; otherwise checks the file at
   * the cache service's path for that name.
   */
  private boolean cacheFileExists(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
  }

  // Merges the freshly loaded playlist with the state of the playlist held by the AudioService.
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    // Callers assign the new playlist to the field first, so this compares the service's playlist
    // with the new one field by field. When they are the same, only the player state is copied
    // across before the service gets the new playlist.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.normalize();
        Playlist current = playlist;
        boolean same = true;
        if (current != servicePlaylist) {
          if (current != null) {
            if (!ObjectUtils.equal(servicePlaylist.defaultPlayMode, current.defaultPlayMode) || !ObjectUtils.equal(servicePlaylist.ownerName, current.ownerName)
                || !ObjectUtils.equal(servicePlaylist.expandMode, current.expandMode) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                || !ObjectUtils.equal(servicePlaylist.playMode, current.playMode) || !ObjectUtils.equal(servicePlaylist.expansionState, current.expansionState)
                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.extraState, current.extraState)
                || !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.key, current.key)) {
              same = false;
            }
          }
          else {
            same = false;
          }
        }
        if (!same) {
          // A differing service playlist that does not match the new one is left alone and the
          // service keeps it.
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          int newIndex = servicePlaylist.getCurrentIndex();
          search:
          {
            if (newIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
              AudioItem currentItem = audioService.getCurrentItem();
              if (currentItem != null) {
                byItem:
                {
                  if (newPlaylist.items != null) {
                    int size = newPlaylist.items.size();
                    for (newIndex = 0; newIndex < size; newIndex++) {
                      if (currentItem.equals(newPlaylist.items.get(newIndex))) {
                        break byItem;
                      }
                    }
                  }
                  newIndex = -1;
                }
                if (newIndex == -1) {
                  String url = currentItem.url;
                  if (newPlaylist.items != null && url != null) {
                    int size = newPlaylist.items.size();
                    for (int i = 0; i < size; i++) {
                      if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                        newIndex = i;
                        break search;
                      }
                    }
                    newIndex = -1;
                  }
                  else {
                    newIndex = -1;
                  }
                }
              }
              else {
                newIndex = -1;
              }
            }
          }
          // An index of -1 or out of range leaves the new playlist's current index unchanged.
          if (newPlaylist.isValidIndex(newIndex)) {
            newPlaylist.setCurrentIndex(newIndex);
          }
        }
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE, as on devices
   * without one, returns false.
   */
  private boolean hasCellularService() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * A single Toast is reused so rapid taps replace its text instead of queueing several toasts.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * OK and Cancel share one listener, which tells them apart by the button code it receives.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Write-settings access is a runtime grant only from API 23 (M); earlier versions grant it at
   * install, so true is returned.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    else {
      return true;
    }
  }

  /**
   * OK opens the system write-settings screen for this package with request code 50, whose result
   * returns to onActivityResult to retry the pending request.
   */
  private void showWriteSettingsDialog(int groupId, int itemIndex) {
    pendingPermissionType = groupId;
    pendingItemIndex = itemIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
      switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.mivorio.dev137436.app223581"));
          startActivityForResult(intent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
          pendingPermissionType = -1;
          pendingItemIndex = -1;
          break;
        default:
          pendingPermissionType = -1;
          pendingItemIndex = -1;
      }
    }}, new DialogInterface.OnCancelListener() {public void onCancel(DialogInterface dialog) {pendingPermissionType = -1;pendingItemIndex = -1;}});
  }

  /**
   * statusText is recorded even when the view cannot be found, so it can still be saved and
   * restored.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * With -1 the color comes from the toolbar_theme attribute, and when that attribute is missing
   * themeColor keeps its previous value. Play, pause, stop, the title and the time text are tinted
   * with themeColor.
   */
  private void applyToolbarTheme(int color) {
    if (color == -1) {
      int attr = ThemeUtils.findThemeAttr(this, R.attr.toolbar_theme);
      if (attr != 0) {
        color = ThemeUtils.getThemeColor(ThemeUtils.getThemeResource(this, attr));
        themeColor = color;
      }
    }
    else {
      themeColor = color;
    }
    toolbarIconColor = themeColor;

    int attr = ThemeUtils.findThemeAttr(this, R.attr.toolbar_theme);
    if (attr != 0) {
      toolbarIconColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemeResource(this, attr), themeColor);
    }

    ImageView icon = (ImageView) findViewById(R.id.play);
    if (icon != null) {icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);}

    icon = (ImageView) findViewById(R.id.pause);
    if (icon != null) {icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);}

    TextView text = (TextView) findViewById(R.id.track_title);
    if (text != null) {text.setTextColor(themeColor);}

    text = (TextView) findViewById(R.id.time_current);
    if (text != null) {text.setTextColor(themeColor);}

    icon = (ImageView) findViewById(R.id.stop);
    if (icon != null) {icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);}
  }

  private void setTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * The chosen index is set on the playlist first so the list shows the selection even if nothing
   * can play yet. The item is read from the adapter's playlist, and only then is the play intent
   * sent with the index.
   */
  private void playTrack(int itemIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(itemIndex); // Always set the user-chosen index
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(itemIndex) : null) : null);
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev137436.app223581.extra.TRACK_INDEX", itemIndex);
      startService(intent);

      // Clearing the cached title view makes refreshPlaybackUi fetch the new track's title; an
      // unbound service is bound with the same play intent, and a bound one refreshes at once.
      trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Acts only while the service holds this playlist. The title is reloaded only when the cached
   * view is null, a position of -1 shows "0:00", and while playing the updater is removed before
   * posting so only one one-second tick is pending.
   */
  private void refreshPlaybackUi() {
    if (audioService != null && isPlaylistPlaying()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getTitle());
        }
        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.removeCallbacks(progressUpdater);
          timeCurrentView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
        }
      }
      else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  /**
   * The running flag prevents a second posting while one is pending; only stopHideTimer clears it.
   */
  private void startHideTimer() {
    if (hideTimer != null) {
      if (!hideTimer.running) {
        hideTimer.handler.postDelayed(hideTimer.task, hideTimer.delay);
        hideTimer.running = true;
      }
    }
  }

  /**
   * Skipped when the time view has never been found, in which case the running flag also stays as
   * it was.
   */
  private void stopHideTimer() {
    if (hideTimer != null && timeCurrentView != null) {
      hideTimer.handler.removeCallbacks(hideTimer.task);
      hideTimer.running = false;
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private static String getAnalyticsEventName() {
    return "radio_event";
  }

  /**
   * A null url returns false, so items without a url are treated like the last bad url and skip
   * the metadata request.
   */
  private boolean isNotLastBadUrl(String url) {
    return (url != null && !url.equals(lastBadUrl));
  }

  /**
   * A play request counts only while the service holds this playlist: playRequested true with the
   * service on another playlist still shows play and hides pause.
   */
  private void updatePlayPauseButtons(boolean playRequested) {
    boolean playing = (playRequested && isPlaylistPlaying());
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Checks in order: storage mounted, valid item, not a live stream, and for ringtones a phone
   * radio. The item, playlist folder and RingtoneManager type then go to SetRingtoneService, whose
   * result is broadcast to SetRingtoneReceiver.
   */
  private void setAsSound(int itemIndex, int mediaType) {
    String storageState = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(mediaType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      AudioItem item = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);
      if (item != null) {
        if (item.type.isLive()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(mediaType)), Toast.LENGTH_LONG).show();
          return;
        }

        if (!hasCellularService() && mediaType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev137436.app223581.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev137436.app223581.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev137436.app223581.SetRingtoneService.RINGTONE_TYPE", mediaType);
        startService(intent);
      }
      else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types used by the menu have names; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int mediaType) {
    String name;
    switch (mediaType) {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + mediaType);
    }
    return name;
  }

  /**
   * The playlist is handed to the manager through its static current playlist before the SAVE
   * intent is sent.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev137436.app223581.Radio17187.PlaylistManager.action.SAVE", null, this, Radio17187_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app223581.PlaylistManager.extra.FILENAME", "Radio17187_playlist.json");
    Radio17187_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Updates the seek bar and time text from the service position, using "0:00" for -1, and
   * reschedules itself one second later while playing, on the seek bar when present and otherwise
   * on the time view.
   */
  private final Runnable progressUpdater = new Runnable() {public void run() {
    if (audioService != null) {
      if (seekBar != null) {
        int position = audioService.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        }
        else {
          seekBar.setProgress(position);
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
        }
      }
      else {
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        }
        else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          timeCurrentView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
        }
      }
    }
  }};

  /**
   * Before onCreateOptionsMenu has created the refresh item, the request is kept in
   * progressPending and replayed there.
   */
  private void startRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressPending = false;
    }
    else {
      progressPending = true;
    }
  }

  private void stopRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressPending = false;
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Broadcasts are ignored unless the service holds this playlist, so a track from another
     * screen does not change these controls.
     */
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlaylistPlaying()) {return;}

      if ("com.mivorio.dev137436.app223581.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.mivorio.dev137436.app223581.extra.STATE");

        // Enum valueOf throws if the STATE extra is missing or not a PlayerState name.
        switch (AudioService.PlayerState.valueOf(stateString)) {
          // Preparing shows the new title and the pause button and resets the bar and time; Paused
          // starts the blinking time; Stopped clears the progress and the title unless it already
          // shows the no_track text.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getTitle());
            }
            updatePlayPauseButtons(true);
            stopHideTimer();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          }
          case Playing: {
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopHideTimer();
            break;
          }
          case Paused: {
            updatePlayPauseButtons(false);
            startHideTimer();
            break;
          }
          case Stopped: {
            resetProgress();
            updatePlayPauseButtons(false);
            stopHideTimer();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          default:
            break;
        }
        // Every state change redraws the list so row indicators follow the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev137436.app223581.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates default to 0 when the SEEK_POSITION extra is missing and always refresh
        // the time text.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev137436.app223581.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        }
        else {
          int position = intent.getIntExtra("com.mivorio.dev137436.app223581.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev137436.app223581.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Empty now-playing text becomes the no_track string; a real text arriving while stopped
        // with a real title shown blanks the title instead.
        String text = intent.getStringExtra("com.mivorio.dev137436.app223581.extra.NOW_PLAYING_TEXT");
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }
        setTrackTitle(text);
      }
      else if ("com.mivorio.dev137436.app223581.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev137436.app223581.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev137436.app223581.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev137436.app223581.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.mivorio.dev137436.app223581.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * LOADED and EXPANDED replace the playlist while keeping the user's repeat and play modes,
     * sync it with the service and rebind the adapter. Whether to push it to the service is
     * decided before the replacement: the service has no playlist or holds one matching the old
     * one.
     */
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev137436.app223581.Radio17187.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean updateService = false;
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
          updateService = true;
        }
        Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.PlayMode currentPlayMode = resolvePlaylistMode();
        Playlist newPlaylist = Radio17187_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = currentMode;
          playlist.playMode = currentPlayMode;
          syncWithServicePlaylist(playlist);
          setupRecyclerAdapter();
          // Only a loaded playlist is saved here; the EXPAND intent already asks the manager to
          // save after expanding.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          // Matches onServiceConnected: refresh the controls and blink the time when the service
          // is paused on this playlist.
          refreshPlaybackUi();
          if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
            startHideTimer();
          }
        }
      }
      else if ("com.mivorio.dev137436.app223581.Radio17187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("com.mivorio.dev137436.app223581.Radio17187.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean updateService = false;
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
          updateService = true;
        }
        Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.PlayMode currentPlayMode = resolvePlaylistMode();
        Playlist newPlaylist = Radio17187_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = currentMode;
          playlist.playMode = currentPlayMode;
          syncWithServicePlaylist(playlist);
          setupRecyclerAdapter();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshProgress();
      }
      else if (!"com.mivorio.dev137436.app223581.Radio17187.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev137436.app223581.Radio17187.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.mivorio.dev137436.app223581.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws IllegalArgumentException if the STATUS extra is not a
          // PlaylistStatus name.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          // Only an expansion error stops the refresh spinner; load and save errors are ignored
          // here.
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
          }
        }
      }
    }
  }

  /**
   * Reconciles each playlist item's cache entry with the files on storage and with the player, off
   * the UI thread. The activity field must be set before execute, and onStop cancels the task,
   * which ends the loops early.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Radio17187 activity;

    protected Boolean doInBackground(Void... voids) {
      boolean changed = false;
      Playlist playlist = activity.playlist;
      if (playlist != null && activity.audioCacheService != null) {
        final AudioCacheService cacheService = activity.audioCacheService;

        String state = Environment.getExternalStorageState();
        // Read-only storage counts as mounted, because only file existence is checked.
        boolean mounted = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
        boolean allowed = NetworkUtil.isDownloadAllowed();
        if (activity.audioService != null) {
          // Only when the service holds this playlist does its current item count; otherwise a
          // placeholder item stands in.
          boolean same = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem current;
          if (same) {
            current = activity.audioService.getCurrentItem();
          }
          else {
            current = AudioItem.empty();
          }
          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              // The current item is found by comparing normalized urls without regard to case.
              boolean isCurrentItem = (current != null && item.url != null && current.url != null && AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(current.url)));
              if (cacheService.hasItem(url)) {
                CacheItem cacheItem = cacheService.getItem(url);
                // A kept entry whose file is gone loses its kept mark; a DOWNLOADED entry becomes
                // kept if its file exists and NONE if not. Each such change sets the return value.
                if (cacheItem.kept) {
                  boolean exists = (mounted && activity.cacheFileExists(cacheItem.fileName));
                  if (!exists) {
                    cacheService.setKept(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  boolean exists = (mounted && activity.cacheFileExists(cacheItem.fileName));
                  if (exists) {
                    cacheService.setKept(url, true);
                  }
                  else {
                    cacheService.setStatus(url, CacheItem.Status.NONE);
                  }
                  changed = true;
                }
                CacheItem.Status status = cacheItem.status;
                // While downloads are allowed, QUEUED cacheable non-live items are handed to the
                // downloader again; PLAYING or STREAMING entries that are not the service's
                // current track become STOPPED.
                if (allowed && status == CacheItem.Status.QUEUED) {
                  if (item.isCacheable() && !item.type.isLive()) {
                    cacheService.download(item.url);
                  }
                }
                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!same || !isCurrentItem)) {
                  cacheService.setStatus(url, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }
              // The service's current track gets STREAMING or PLAYING while playing and PAUSED
              // while paused.
              if (same && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    cacheService.setStatus(url, CacheItem.Status.STREAMING);
                  }
                  else {
                    cacheService.setStatus(url, CacheItem.Status.PLAYING);
                  }
                  changed = true;
                }
                else if (activity.audioService.isPaused()) {
                  cacheService.setStatus(url, CacheItem.Status.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // Without a service only the file checks run, since there is no current track to mark.
          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              if (cacheService.hasItem(url)) {
                CacheItem cacheItem = cacheService.getItem(url);
                if (cacheItem.kept) {
                  boolean exists = (mounted && activity.cacheFileExists(cacheItem.fileName));
                  if (!exists) {
                    cacheService.setKept(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  boolean exists = (mounted && activity.cacheFileExists(cacheItem.fileName));
                  if (exists) {
                    cacheService.setKept(url, true);
                  }
                  else {
                    cacheService.setStatus(url, CacheItem.Status.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }

      return changed;
    }

    protected void onCancelled() {
    }

    protected void onPostExecute(Boolean result) {
      // The list redraws only for a finished, uncancelled pass that changed something.
      if (!isCancelled() && result && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

}
