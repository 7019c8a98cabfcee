package com.mivorio.dev137436.app223581;

/**
 * The cache record of one track: its status, whether its downloaded file is kept in the cache, the
 * path of that file and the saved playback progress.
 */
public class CacheItem {

    public enum Status {NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED}

    public Status status = Status.NONE;
    /** True while the downloaded file is kept in the cache. */
    public boolean kept;
    /** Path of the cached file; "" when nothing was downloaded. */
    public String fileName = "";
    /** Saved playback progress. */
    public int progress;

    /**
     * A fresh record for a url the cache does not know.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
