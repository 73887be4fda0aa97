package com.dradatec.karamna;

/**
 * Told when the cache state of an item changes.
 */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
