package com.mivorio.dev137436.app223581;

/**
 * Told when the cache status of a url changes.
 */
public interface StatusListener {
    void onStatusChanged(String url, CacheItem.Status status);
}
