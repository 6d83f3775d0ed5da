/*
 * Runs as a foreground IntentService worker that serializes an already registered map to the
 * private file of the same name.
 */
package com.nordeto.akonmusiclife;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/** Writes the map registered under the file name in AudioCacheService. Answers SAVED or ERROR. */
public class AudioCacheSaver extends AudioCacheFileService {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    String handle(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Unlike the loader, a missing map is not created here, because an empty one would
        // overwrite the file's content.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            return "ERROR";
        }
        try {
            writeMap(filename, map);
            return "SAVED";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }
}
