package com.nordeto.akonmusiclife;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Reads a map file into the map registered under its name in AudioCacheService, registering a new
 * one when there is none. Answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends AudioCacheFileService {
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    String handle(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename == null || filename.isEmpty()) {
            return "ERROR";
        }
        try {
            JSONObject json = readMap(filename);
            if (json == null) {
                return "FILE_NOT_FOUND";
            }
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                AudioCacheService.putCacheMap(filename, map);
            }
            map.readJson(json);
            return "LOADED";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }
}
