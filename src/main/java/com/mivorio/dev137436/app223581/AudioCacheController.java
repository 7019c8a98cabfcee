package com.mivorio.dev137436.app223581;

/**
 * Marks the service that keeps the audio cache index; AudioCacheService implements it, and its
 * clients reach the service's methods through the service itself.
 */
public interface AudioCacheController {
}
