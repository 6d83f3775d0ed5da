package com.nordeto.akonmusiclife;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/**
 * What AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater share: each handles a request on
 * its worker thread and answers with a local broadcast
 * "com.nordeto.akonmusiclife.NAME.broadcast.RESULT" carrying the request's extras, or CANCELLED
 * when it is destroyed before the request is done. Map files are JSON in the app's private files.
 */
abstract class AudioCacheFileService extends IntentService {
    static final String EXTRA_FILENAME = "com.nordeto.akonmusiclife.extra.FILENAME";

    private final String broadcastPrefix;
    private final boolean foreground;
    private final AtomicReference<Intent> working = new AtomicReference<>();

    AudioCacheFileService(String name, boolean foreground) {
        super(name);
        this.broadcastPrefix = "com.nordeto.akonmusiclife." + name + ".broadcast.";
        this.foreground = foreground;
    }

    /** Does the request's work and returns the result's name, such as SAVED or ERROR. */
    abstract String handle(Intent intent);

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so the service must go to the foreground.
        if (foreground) {
            startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setContentTitle(getString(R.string.status_saving_cache))
                            .setSmallIcon(android.R.drawable.stat_sys_download).build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        working.set(intent);
        String result = handle(intent);
        if (working.compareAndSet(intent, null)) {
            reply(result, intent);
        }
    }

    @Override
    public void onDestroy() {
        Intent request = working.getAndSet(null);
        if (request != null) {
            reply("CANCELLED", request);
        }
        super.onDestroy();
    }

    private void reply(String result, Intent request) {
        Intent intent = new Intent(broadcastPrefix + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The map file's content, or null when there is no such file. */
    JSONObject readMap(String filename) throws IOException, JSONException {
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            return null;
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                content.write(buffer, 0, count);
            }
        }
        return new JSONObject(content.toString(StandardCharsets.UTF_8.name()));
    }

    void writeMap(String filename, AudioCacheMap map) throws IOException, JSONException {
        try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
