package com.mivorio.dev137436.app223581;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index of one cache file: a CacheItem per track url. Its methods are synchronized, so
 * the service and worker threads can share it; listeners are called outside the lock. getItem
 * gives a copy, never the stored record.
 */
public class AudioCacheMap {

    /** Told when a file of the cache is deleted. */
    public interface DeleteListener {
        void onDeleted(String url, String path, boolean success);
    }

    /** A map that stands for "no map"; AudioCacheService replaces it with a real one. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The folder downloaded files go to, set by AudioCacheService when it is created. */
    private static volatile File directory;

    private final Map<String, CacheItem> items = new HashMap<>();

    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Sets the cache folder to the app's external music folder, or to a folder of its internal
     * files when there is no external storage.
     */
    static void setDirectory(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        directory = dir != null ? dir : new File(context.getFilesDir(), "audio_cache");
    }

    /**
     * The path of the cache folder; "" before AudioCacheService has set it.
     */
    public static String getDirectory() {
        File dir = directory;
        return dir == null ? "" : dir.getPath();
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem result = new CacheItem();
        result.status = item.status;
        result.kept = item.kept;
        result.fileName = item.fileName;
        result.progress = item.progress;
        return result;
    }

    /** The record of the url, created when missing; call with the lock held. */
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /**
     * A copy of the url's record, or an empty record when the url is unknown.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item == null ? CacheItem.empty() : copy(item);
    }

    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    /**
     * True when the url's downloaded file is kept in the cache.
     */
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.kept;
    }

    /**
     * Sets whether the url's file is kept in the cache, creating its record when needed.
     */
    public synchronized void setCached(String url, boolean kept) {
        if (url != null) obtain(url).kept = kept;
    }

    public synchronized CacheItem.Status getStatus(String url) {
        CacheItem item = items.get(url);
        return item == null ? CacheItem.Status.NONE : item.status;
    }

    /**
     * Sets the url's status, creating its record when needed, and tells the status listener when
     * the status changed.
     */
    public void setStatus(String url, CacheItem.Status status) {
        if (url == null) return;
        CacheItem.Status old;
        synchronized (this) {
            CacheItem item = obtain(url);
            old = item.status;
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (old != status && listener != null) listener.onStatusChanged(url, status);
    }

    public synchronized void setProgress(String url, int progress) {
        if (url != null) obtain(url).progress = progress;
    }

    /**
     * The path of the url's cached file; "" when there is none.
     */
    public synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        return item == null ? "" : item.fileName;
    }

    public synchronized void setPath(String url, String path) {
        if (url != null) obtain(url).fileName = path == null ? "" : path;
    }

    /**
     * A path in the cache folder named after the url's file name. A number is added to the name
     * while a file of that name exists or another record uses the path, so a new download never
     * takes over an older or partial file.
     */
    public synchronized String generatePath(String url) {
        String name = URLUtil.guessFileName(url, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File dir = new File(getDirectory());
        File file = new File(dir, name);
        for (int i = 1; file.exists() || isUsedByOther(url, file.getPath()); i++) {
            file = new File(dir, base + "-" + i + extension);
        }
        return file.getPath();
    }

    private boolean isUsedByOther(String url, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(url) && path.equals(entry.getValue().fileName)) return true;
        }
        return false;
    }

    /**
     * Takes in copies of the other map's records for the urls this map lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                others.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                if (!items.containsKey(entry.getKey())) items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Reads the named file of the app's files folder into a new map; FileNotFoundException when
     * there is no such file. Loads and saves take turns, so a load never sees half a save.
     */
    static synchronized AudioCacheMap load(Context context, String fileName) throws IOException {
        InputStream in = context.openFileInput(fileName);
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.readFrom(in);
            return map;
        } finally {
            in.close();
        }
    }

    /**
     * Writes the map to the named file of the app's files folder, replacing its content.
     */
    static synchronized void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            map.writeTo(out);
        } finally {
            out.close();
        }
    }

    /**
     * Writes the records: their count, then for each the url, status name, kept flag, file path
     * and progress (DataOutputStream). The stream is flushed, not closed.
     */
    private void writeTo(OutputStream stream) throws IOException {
        List<String> urls = new ArrayList<>();
        List<CacheItem> records = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                urls.add(entry.getKey());
                records.add(copy(entry.getValue()));
            }
        }
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        out.writeInt(urls.size());
        for (int i = 0; i < urls.size(); i++) {
            CacheItem item = records.get(i);
            out.writeUTF(urls.get(i));
            out.writeUTF(item.status.name());
            out.writeBoolean(item.kept);
            out.writeUTF(item.fileName);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /**
     * Reads records written by writeTo into this map, replacing records of the same urls.
     */
    private void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        int count = in.readInt();
        Map<String, CacheItem> read = new HashMap<>();
        for (int i = 0; i < count; i++) {
            String url = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache status", e);
            }
            item.kept = in.readBoolean();
            item.fileName = in.readUTF();
            item.progress = in.readInt();
            read.put(url, item);
        }
        synchronized (this) {
            items.putAll(read);
        }
    }
}
