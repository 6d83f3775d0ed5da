/*
 * Records one finished download in a map file on a foreground worker. It checks the request, takes
 * the registered map or rebuilds one from the file, marks the key downloaded at the given path,
 * and then writes the whole map back.
 */
package com.nordeto.akonmusiclife;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the map file AUDIO_CACHE_FILENAME (through its
 * registered map when it has one) and writes the file. Answers SAVED or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheFileService {
    static final String ACTION_SET_DOWNLOADED =
            "com.nordeto.akonmusiclife.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    String handle(Intent intent) {
        String filename = intent.getStringExtra("com.nordeto.akonmusiclife.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.nordeto.akonmusiclife.extra.KEY");
        String path = intent.getStringExtra("com.nordeto.akonmusiclife.extra.PATH");
        // A wrong action, a missing or empty file name or key, or a missing path answers ERROR; an
        // empty path passes.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || filename == null
                || filename.isEmpty() || key == null || key.isEmpty() || path == null) {
            return "ERROR";
        }
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A map built here is never registered, so only the file gets the update; a missing
            // file starts it empty.
            if (map == null) {
                map = new AudioCacheMap(null);
                JSONObject json = readMap(filename);
                if (json != null) {
                    map.readJson(json);
                }
            }
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            writeMap(filename, map);
            return "SAVED";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }
}
