package com.dradatec.karamna;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries, by key (a track's uri): the state, download progress and file of
 * each. Files live in one directory on external storage.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String cacheKey, String path, boolean deleted);
    }

    /** Stands for no map; AudioCacheService replaces it with its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheStatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.items = new LinkedHashMap<String, CacheItem>(Math.max(capacity, 16));
        this.deleteListener = deleteListener;
    }

    public synchronized boolean containsKey(String key) {
        return key != null && items.containsKey(key);
    }

    /** The entry for the key, or CacheItem.empty(). */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /** Tells the status listener of each change of state. */
    public void setState(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.state != state;
            item.state = state;
        }
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized int getProgress(String key) {
        return getItem(key).progress;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setState(key, state);
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).fileName = path;
    }

    public synchronized String getFileName(String key) {
        return new File(getItem(key).fileName).getName();
    }

    public static String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dradatec.karamna/cache/audio").getPath();
    }

    /**
     * The path of the key's file. A key that is not an entry is taken as a file name in the cache
     * directory, or as a path when it is absolute.
     */
    public synchronized String getFilePath(String key) {
        String name = containsKey(key) && getItem(key).fileName.length() > 0 ? getItem(key).fileName : key;
        if (name == null) {
            return "";
        }
        return name.startsWith("/") ? name : new File(getDirectory(), name).getPath();
    }

    /** A file name in the cache directory for the uri: its last segment after a hash of the uri. */
    public static String createFilePath(String uri) {
        String name = uri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /** Adds the other map's entries that this one lacks. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName).put("state", item.state.name())
                    .put("downloaded", item.downloaded).put("pinned", item.pinned).put("progress", item.progress));
        }
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(json.length(), null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = map.obtain(key);
            item.fileName = entry.optString("fileName");
            item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
            item.downloaded = entry.optBoolean("downloaded");
            item.pinned = entry.optBoolean("pinned");
            item.progress = entry.optInt("progress", -1);
        }
        return map;
    }
}
