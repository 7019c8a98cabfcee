package com.mivorio.dev137436.app223581;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file of the app's files folder into a new AudioCacheMap, registers it with
 * AudioCacheService under the file name and broadcasts the result.
 */
public class AudioCacheLoader extends IntentService {

    // Broadcast intent actions sent by this class.
    private static final String BROADCAST_LOADED = "com.mivorio.dev137436.app223581.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev137436.app223581.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app223581.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app223581.AudioCacheLoader.broadcast.ERROR";

    // Intent extras.
    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app223581.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev137436.app223581.extra.MERGE_AND_DELETE";

    // Set when the service is stopped while a load runs; the loaded map is then dropped.
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        if (fileName == null || fileName.length() == 0) {
            broadcast(BROADCAST_ERROR, fileName, mergeAndDelete);
            return;
        }
        try {
            AudioCacheMap map = AudioCacheMap.load(this, fileName);
            if (cancelled) {
                broadcast(BROADCAST_CANCELLED, fileName, mergeAndDelete);
            } else {
                // Registered before the broadcast, so the service's receiver finds the map by name.
                AudioCacheService.registerMap(fileName, map);
                broadcast(BROADCAST_LOADED, fileName, mergeAndDelete);
            }
        } catch (FileNotFoundException e) {
            broadcast(BROADCAST_FILE_NOT_FOUND, fileName, mergeAndDelete);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, fileName, mergeAndDelete);
        }
    }

    private void broadcast(String action, String fileName, boolean mergeAndDelete) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
