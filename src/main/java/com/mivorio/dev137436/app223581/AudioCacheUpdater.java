package com.mivorio.dev137436.app223581;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the index of a cache file that is not the current one: the key
 * (the url) is marked downloaded and kept at the given path, and the index is saved to its file.
 * The result broadcast carries all the extras of the request. It is started as a foreground
 * service, so it shows a notification while it works.
 */
public class AudioCacheUpdater extends IntentService {

    // Intent receiver actions
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev137436.app223581.AudioCacheUpdater.action.SET_DOWNLOADED";

    // Broadcast intent actions sent by this class.
    private static final String BROADCAST_SAVED = "com.mivorio.dev137436.app223581.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app223581.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app223581.AudioCacheUpdater.broadcast.ERROR";

    // Intent extras.
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev137436.app223581.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev137436.app223581.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev137436.app223581.extra.PATH";

    // Set when the service is stopped before an update has been made.
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        try {
            if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || fileName == null || fileName.length() == 0
                    || key == null || key.length() == 0 || path == null || path.length() == 0) {
                broadcast(BROADCAST_ERROR, intent);
                return;
            }
            // The registered map if the file's index is loaded, else the one in the file, else a
            // new one.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            if (cancelled) {
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }
            map.setPath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheMap.save(this, fileName, map);
            broadcast(BROADCAST_SAVED, intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, intent);
        } finally {
            stopForeground(true);
        }
    }

    private void broadcast(String action, Intent originator) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(originator);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
