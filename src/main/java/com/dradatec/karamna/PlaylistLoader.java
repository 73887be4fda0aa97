package com.dradatec.karamna;

/**
 * What a playlist row needs to know about the cache: the state and download progress of the item
 * stored under a key (its uri). AudioCacheService implements it.
 */
public interface PlaylistLoader {
    CacheItem.CacheState getState(String key);

    int getProgress(String key);
}
