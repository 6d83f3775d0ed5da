package com.nordeto.akonmusiclife;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: track address (the key) to its CacheItem. itemListener is told of every state
 * change, mapListener of the files the map deletes itself.
 */
public class AudioCacheMap {
    interface MapEventListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheApi.StatusListener itemListener;
    public MapEventListener mapListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapEventListener mapListener) {
        this.mapListener = mapListener;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Takes the other map's items that this one lacks or has not downloaded. A key downloaded in
     * both to different files keeps this map's file, and the other's file is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            if (mine == null || (!mine.downloaded && theirs.downloaded)) {
                items.put(entry.getKey(), theirs);
            } else if (mine.downloaded && theirs.downloaded && !mine.path.equals(theirs.path)) {
                boolean success = new File(theirs.path).delete();
                if (mapListener != null) {
                    mapListener.onFileDeleted(entry.getKey(), theirs.path, success);
                }
            }
        }
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public boolean isCached(String key) {
        return contains(key) && items.get(key).downloaded;
    }

    public CacheItem getItem(String key) {
        return contains(key) ? items.get(key) : CacheItem.empty();
    }

    public String getFilePath(String key) {
        return getItem(key).path;
    }

    public void setPath(String key, String path) {
        item(key).path = path;
    }

    public void setFlag(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public void setState(String key, CacheItem.State state) {
        item(key).state = state;
        if (itemListener != null) {
            itemListener.onStateChanged(key, state);
        }
    }

    public CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /** The app's own music folder on external storage, where the downloaded tracks go. */
    public String getDir() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/files/"
                + Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /** A file in the cache folder named from the key. */
    public String makePath(String key) {
        return new File(getDir(), Integer.toHexString(key.hashCode()) + "-"
                + URLUtil.guessFileName(key, null, null)).getAbsolutePath();
    }

    /** The items' paths and downloaded flags, as kept in a map file. */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            json.put(entry.getKey(), new JSONObject().put("path", entry.getValue().path)
                    .put("downloaded", entry.getValue().downloaded));
        }
        return json;
    }

    /** Adds the items of a map file; a downloaded one is in state DOWNLOADED. */
    void readJson(JSONObject json) throws JSONException {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject value = json.getJSONObject(key);
            CacheItem item = item(key);
            item.path = value.getString("path");
            item.downloaded = value.getBoolean("downloaded");
            item.state = item.downloaded ? CacheItem.State.DOWNLOADED : CacheItem.State.READY;
        }
    }
}
