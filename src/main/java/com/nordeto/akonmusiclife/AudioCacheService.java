/*
 * Keeps an in-memory map of cached audio items, keyed by source URI, for one cache file at a time,
 * and hands loading, saving, downloading and per-entry updates to separate services. Four local
 * broadcast receivers, registered in onCreate, match each reply to the work in flight. They match
 * by the file name the reply carries and by the fields savingFile, loadingFile, pendingDownloads
 * and activeDownloads. A static registry of maps by file name lets the saver and loader reach a
 * map by name, and lets an earlier map be reused when a file is selected again. Item state changes
 * stamp lastChangeTime, and saveIfChanged compares that stamp with lastSaveTime. onCreate must run
 * first because it sets broadcastManager, notificationManager and the receivers that every other
 * path relies on.
 */
package com.nordeto.akonmusiclife;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service driven by the actions in onStartCommand and as a bound one whose
 * binder wraps this instance. Both kinds of caller therefore work on the same fields that the
 * receivers update.
 */
public class AudioCacheService
    extends Service
    implements AudioCacheApi {
    /**************************
     * Receivers and handlers *
     **************************/
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is created and registered once in onCreate and set back to null in onDestroy
     * after it is unregistered, so the null checks stop a second registration.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Millisecond stamp of the last item state change or merged load. Together with lastSaveTime
     * it decides whether saveIfChanged writes anything.
     */
    private long lastChangeTime;
    /**
     * Set only when a SAVED reply arrives for the current file. Example: a change at 1000 and a
     * save reply at 1200 count as saved, and a further change at 1300 makes the map dirty again.
     */
    private long lastSaveTime;
    /**
     * Name of the cache file whose save is in flight. startSaver refuses a second save under the
     * same name, and any saver reply for this name resets it to an empty string.
     */
    private String savingFile;
    /**
     * Name of the file whose plain load is in flight. loadFile skips a request for this same name,
     * and the loader replies clear it.
     */
    private String loadingFile;
    /**
     * A non-empty value names a file waiting for the current save to end. Any saver reply loads it
     * and clears it, and loadFile clears it when it starts that same name.
     */
    private String pendingFile = "";

    /********************************
     * Private broadcast management *
     ********************************/

    LocalBroadcastManager broadcastManager;

    /**
     * Tells in-app listeners that a key now has a local file. It uses the same FROM_URI and
     * TO_PATH extras as the deleted broadcast, so one listener can parse both.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent broadIntent = new Intent();
        broadIntent.setAction("com.nordeto.akonmusiclife.AudioCache.broadcast.DOWNLOADED");
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadIntent.putExtra("com.nordeto.akonmusiclife.extra.FROM_URI", key);
        broadIntent.putExtra("com.nordeto.akonmusiclife.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadIntent);
    }

    /**
     * Generic failure with no ERROR_MESSAGE extra and an empty FILE extra. broadcastErrorFile
     * sends the same action with the key and a message.
     */
    final void broadcastError() {
        Intent broadIntent = new Intent();
        broadIntent.setAction("com.nordeto.akonmusiclife.AudioCache.broadcast.ERROR");
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadIntent.putExtra("com.nordeto.akonmusiclife.extra.FILE", "");
        broadcastManager.sendBroadcast(broadIntent);
    }

    /**
     * Used for delete failures and for downloader errors that come with a message.
     */
    final void broadcastErrorFile(String key, String msg) {
        Intent broadIntent = new Intent();
        broadIntent.setAction("com.nordeto.akonmusiclife.AudioCache.broadcast.ERROR");
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadIntent.putExtra("com.nordeto.akonmusiclife.extra.ERROR_MESSAGE", msg);
        broadIntent.putExtra("com.nordeto.akonmusiclife.extra.FILE", key);
        broadcastManager.sendBroadcast(broadIntent);
    }

    /**
     * Sent for both cancelled loads and cancelled saves, with the cache file name as the only
     * extra.
     */
    final void broadcastCancelled(String filename) {
        Intent broadIntent = new Intent();
        broadIntent.setAction("com.nordeto.akonmusiclife.AudioCache.broadcast.CANCELLED");
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadIntent.putExtra("com.nordeto.akonmusiclife.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadIntent);
    }

    /**
     * Sent when a loader reply has been applied, after lastChangeTime was stamped.
     */
    final void broadcastLoaded(String filename) {
        Intent broadIntent = new Intent();
        broadIntent.setAction("com.nordeto.akonmusiclife.AudioCache.broadcast.LOADED");
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadIntent.putExtra("com.nordeto.akonmusiclife.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadIntent);
    }

    /**
     * Sent from both the map's own deletions and deleteItem's callback once the file is gone.
     */
    final void broadcastDeleted(String from, String path) {
        Intent broadIntent = new Intent();
        broadIntent.setAction("com.nordeto.akonmusiclife.AudioCache.broadcast.DELETED");
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadIntent.putExtra("com.nordeto.akonmusiclife.extra.FROM_URI", from);
        broadIntent.putExtra("com.nordeto.akonmusiclife.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadIntent);
    }

    /*****************
     * File mappings *
     *****************/

    private String currentFile = "";
    /**
     * Static registry from cache file name to its map, created on first put. ConcurrentHashMap
     * accepts neither null keys nor null values, and putCacheMap guards against both.
     */
    private static Map<String, AudioCacheMap> sCaches;

    /**
     * Turns the map's deletion results into DELETED or ERROR broadcasts. It is reattached to every
     * map that becomes current, because maps can come from the registry.
     */
    private AudioCacheMap.MapEventListener mapListener = new AudioCacheMap.MapEventListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorFile(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Map in use for currentFile. It starts empty with mapListener only, selectCacheFile or a
     * merge reply replaces it, and onDestroy sets it to null, which is why each proxy method
     * checks for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Null or empty names are ignored. A null map removes the entry, and any other map replaces
     * whatever was stored under that name.
     */
    public static void putCacheMap(String file, AudioCacheMap cachemap) {
        if (file == null || file.length() <= 0) {
            return;
        }
        if (sCaches == null) {
            sCaches = new ConcurrentHashMap<>();
        }
        if (sCaches != null) {
            if (cachemap != null) {
                sCaches.put(file, cachemap);
            } else {
                sCaches.remove(file);
            }
        }
    }

    /**
     * Returns null for an empty name or before anything was registered, and callers read null as
     * "not loaded yet".
     */
    public static AudioCacheMap getCacheMap(String file) {
        if (file == null || file.length() <= 0 || sCaches == null) {
            return null;
        } else {
            return sCaches.get(file);
        }
    }

    /************************************
     * AudioCacheApi implementation     *
     * + AudioCacheMap proxy management *
     ************************************/

    @Override
    public final void setCurrentFile(String filename) {
        // Expects a non-null name, because length() is called first. If a current file exists, its
        // map is registered and saved under the old name before the switch, with no merge. If no
        // file was chosen yet, selectCacheFile is asked to copy, so entries gathered before any
        // file was set can be merged into an already registered map. Example: current "a", call
        // with "b": "a" is saved, then "b" is taken from the registry or loaded.
        if (filename.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (filename.equals(currentFile)) {
                return;
            }
            if (currentFile != null && currentFile.length() > 0) {
                // Save the current map before switching
                putCacheMap(currentFile, cacheMap);
                saveCache(currentFile);
            } else {
                // Returns here so that the copy variant is the only selection made in the
                // first-file case.
                selectCacheFile(filename, true);
                return;
            }
        }
        selectCacheFile(filename, false);
    }

    /**
     * If the name is not registered, a fresh empty map is registered before the load starts. The
     * loader reply for the current name then calls this method again and finds that registered
     * map.
     */
    private void selectCacheFile(String filename, boolean copy) {
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.itemListener = itemListener;
            putCacheMap(filename, cacheMap);
            // loadFile runs before currentFile changes, but the loader's reply arrives later as a
            // broadcast, by which time currentFile names this file.
            loadFile(filename);
        } else {
            // Already loaded
            newMap.mapListener = mapListener;
            newMap.itemListener = itemListener;
            // Merging happens only when asked for and when the registered map is a different
            // object. Otherwise a map would merge into itself.
            if (copy && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        // Set last, so both branches finish with cacheMap and currentFile describing the same
        // file.
        currentFile = filename;
    }

    @Override
    public final void requestLoad(String filename) {
        // Imports another cache file into the current one. Names stored as not found and the
        // current name are skipped. MERGE_AND_DELETE makes the loader's LOADED reply merge the
        // current entries into the loaded map, adopt it under the current name, and delete the
        // source file.
        if (filename.length() <= 0) {
            return;
        }
        boolean notFound = false;
        // The "notfound_" plus name flag is written by markNotFound after a merge or a not-found
        // reply, so a file is imported or probed at most until that flag is set.
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            notFound = prefs.getBoolean("notfound_" + filename, false);
        }
        if (notFound || filename.equals(currentFile)) {
            // Marked as not found or already current: do nothing
            return;
        }
        // loadingFile is not set for this request, so the loader's replies for it are told apart
        // by the MERGE_AND_DELETE extra they carry back.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.nordeto.akonmusiclife.extra.FILENAME", filename);
        intent.putExtra("com.nordeto.akonmusiclife.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Skips null, empty and already loading names. loadingFile is recorded before the start so
     * that a repeat call made before the reply arrives is ignored.
     */
    private void loadFile(String filename) {
        if (filename == null
            || filename.length() <= 0
            || filename.equals(loadingFile)) {
            // Already loading: do nothing
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.nordeto.akonmusiclife.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        // A file that was waiting for a save is taken off the queue once its load actually starts.
        if (filename.equals(pendingFile)) pendingFile = "";
    }

    @Override
    public final boolean isCached(String from) {
        // This and the proxies that follow return neutral defaults (false, an empty string,
        // CacheItem.empty()) once onDestroy has set the map to null.
        if (cacheMap != null) {
            return cacheMap.isCached(from);
        }
        return false;
    }

    @Override
    public final String getFilePath(String from) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(from);
        }
        return "";
    }

    /*****************************************
     * AudioCacheApi item operations         *
     * + AudioCacheMap proxy state management *
     *****************************************/

    @Override
    public final boolean hasItem(String from) {
        if (cacheMap != null) {
            return cacheMap.contains(from);
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String from) {
        if (cacheMap != null) {
            return cacheMap.getItem(from);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean deleteItem(String from) {
        // Returns false without changing anything when there is no map, the key is empty,
        // NetworkChecker reports no network, or the key is not cached.
        if (cacheMap == null
            || from == null
            || from.length() <= 0
            || !NetworkChecker.isAvailable()
            || !cacheMap.isCached(from)) {
            return false;
        }
        final String path = cacheMap.getFilePath(from);
        // A cached key with no stored path is reported as handled without touching the map.
        if (path == null || path.length() <= 0) {
            return true;
        }
        final File file = new File(path);
        // When the file is already gone, the entry is marked not cached and READY right away, and
        // no broadcast is sent.
        if (!file.exists()) {
            cacheMap.setFlag(from, false);
            cacheMap.setState(from, CacheItem.State.READY);
            return true;
        }
        // The deletion runs through FileDeleter, and the flag and state change only in its
        // callback. The true returned below means the deletion was started, not that it finished.
        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public final void onDeleted(boolean success) {
                if (success) {
                    cacheMap.setFlag(from, false);
                    cacheMap.setState(from, CacheItem.State.READY);
                    broadcastDeleted(from, path);
                } else {
                    broadcastErrorFile(from, getString(R.string.unable_to_delete_file, path));
                }
            }
        }).execute(new String[]{ path });
        return true;
    }

    /**
     * Set in onCreate and used to replace the foreground notification with progress updates under
     * the same id.
     */
    private NotificationManager notificationManager;

    @Override
    public final void cancelDownload(String from) {
        // Nothing happens for empty keys or for states other than QUEUED and DOWNLOADING. The
        // state change itself waits for the downloader's CANCELLED reply, which also releases the
        // download counter.
        if (cacheMap == null || from == null || from.length() <= 0) {
            return;
        }
        // Send cancel signal only if the file is queued or being downloaded
        CacheItem.State state = cacheMap.getState(from);
        if (state == CacheItem.State.QUEUED
            || state == CacheItem.State.DOWNLOADING) {
            // The current cache file name goes with the request so that the reply can be matched
            // to this file in FileDownloaderReceiver.
            Intent intent = new Intent("com.nordeto.akonmusiclife.FileDownloader.action.CANCEL",
                null,
                getApplicationContext(),
                FileDownloader.class);
            intent.putExtra("com.nordeto.akonmusiclife.extra.FROM_URI", from);
            intent.putExtra("com.nordeto.akonmusiclife.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.nordeto.akonmusiclife.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    @Override
    public final boolean downloadItem(String from) {
        // Plain download with no overwrite and no autoplay.
        return this.download(from, false, false, null);
    }

    /**
     * Keys whose downloads this service counts and whose final reply has not been handled yet. It
     * is created lazily and set back to null whenever it empties, so isPending checks for null
     * first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of accepted download calls still holding the foreground notification. Every decrement
     * clamps at zero, and reaching zero saves changed data and stops the foreground state.
     */
    private int activeDownloads;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once on the "audio_cache" channel, which onCreate creates on Android O and later.
     * Progress updates reuse this builder and change only its text and progress bar.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already pending returns true before the counter is raised, so repeated requests
        // for one key add nothing to activeDownloads.
        if (isPending(from)) {
            return true;
        }

        // The text is cleared because the shared builder may still show the title of an earlier
        // download.
        Notification downloadNotification = getNotificationBuilder().setContentText("").build();
        // Each call past the pending check raises the counter, which the receivers lower on
        // completion, cancellation or error, and the two returns below that start no download
        // lower at once. The foreground notification is shown before any checks run.
        activeDownloads++;
        // Uses the same id as the progress notifications, so they update this foreground
        // notification instead of adding another one.
        startForeground(R.id.audio_download_notification, downloadNotification);

        if (cacheMap != null && from != null && from.length() > 0) {
            // Without overwrite, a cached key is reused only if its file still exists. A missing
            // file falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(from)) {
                String path = cacheMap.getFilePath(from);
                if (new File(path).exists()) {
                    cacheMap.setState(from, CacheItem.State.READY);

                    Intent broadIntent = new Intent();
                    broadIntent.setAction("com.nordeto.akonmusiclife.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadIntent.putExtra("com.nordeto.akonmusiclife.extra.FROM_URI", from);
                    broadIntent.putExtra("com.nordeto.akonmusiclife.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadIntent);
                    // No download starts on this path, so the increment made above is undone.
                    // Example: with a count of 1 it drops to 0 and the foreground notification is
                    // removed.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        stopForeground(true);
                    }
                    return true;
                }
            }

            // Reached with a valid key. Without network, control drops to the undo below and
            // returns false.
            if (NetworkChecker.isAvailable()) {
                cacheMap.setState(from, CacheItem.State.QUEUED);
                // Makes sure the map's directory exists; mkdirs returns false when the directory
                // is already there, and that result is not needed.
                File newDir = new File(cacheMap.getDir());
                newDir.mkdirs();

                // The path is stored in the map before the download starts, so getFilePath for
                // this key already points at the target file while the transfer runs.
                String path = cacheMap.makePath(from);
                cacheMap.setPath(from, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.nordeto.akonmusiclife.extra.FROM_URI", from);
                intent.putExtra("com.nordeto.akonmusiclife.extra.TO_PATH", cacheMap.getFilePath(from));
                intent.putExtra("com.nordeto.akonmusiclife.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.nordeto.akonmusiclife.extra.AUTOPLAY", autoplay);

                // The replies carry this name back, and FileDownloaderReceiver compares it with
                // currentFile to decide whether the reply belongs to the current map.
                intent.putExtra("com.nordeto.akonmusiclife.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.nordeto.akonmusiclife.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.nordeto.akonmusiclife.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                intent.putExtra("com.nordeto.akonmusiclife.extra.OVERWRITE", false);

                // MIME types that are never accepted as audio
                ArrayList<String> unacceptableMimes = new ArrayList<>();
                // Responses of this type are listed as unacceptable for the downloader.
                unacceptableMimes.add("text/html");
                intent.putStringArrayListExtra("com.nordeto.akonmusiclife.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);

                startService(intent);
                // Registered after the start request; the downloader's replies arrive later as
                // broadcasts, so they find the key already pending.
                addPendingDownload(from);
                return true;
            }
        }
        // Reached for a null map, an empty key or no network. The increment is undone and false
        // tells the caller that nothing started.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }

    /**
     * Also called on DOWNLOADING replies, so downloads started through the downloader by other
     * paths for keys in this map become tracked too. ArraySet keeps a key only once.
     */
    private void addPendingDownload(String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from);
    }

    /**
     * A null key or an empty tracker yields false.
     */
    final boolean isPending(String from) {
        if (pendingDownloads != null) {
            if (from != null) {
                return pendingDownloads.contains(from);
            }
        }
        return false;
    }

    /*****************************************
     * CacheItem proxy management            *
     *****************************************/

    @Override
    public final void setItemFlag(String key, boolean flag) {
        // This setter and the two below forward to the current map and do nothing after onDestroy.
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    @Override
    public final void setItemState(String key, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    @Override
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /************************************
     * Cache saving                     *
     * + Cache saving operation mapping *
     ************************************/

    private void saveCache(String filename) {
        // Saves unconditionally, under the given name, whatever map is current.
        startSaver(filename, cacheMap);
    }

    /**
     * Saves the current map under currentFile only when it has changed since the last confirmed
     * save. An empty currentFile is ignored in startSaver.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFile, cacheMap);
        }
    }

    private boolean hasChangedSinceSave() {
        // True only when the last change is strictly later than the last save. Both stamps start
        // at 0, so a new instance reports no change until something is stamped.
        return !(lastChangeTime <= lastSaveTime);
    }

    /**
     * Static and given a context, so it needs no instance state. apply() updates the preferences
     * in memory at once and writes them to disk in the background, so requestLoad sees the flag
     * right away.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * The saver intent carries only the file name, so the map is first put in the static registry
     * under that name. A later save for a different name replaces savingFile, after which replies
     * for the earlier name are ignored.
     */
    private void startSaver(String filename, AudioCacheMap cachemap) {
        if (filename != null && filename.length() > 0) {
            if (cachemap != null && !filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, cachemap);
                intent.putExtra("com.nordeto.akonmusiclife.extra.FILENAME", filename);
                savingFile = filename;
                // ContextCompat uses startForegroundService on Android O and later, which lets the
                // save start while the app is in the background.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /************************************
     * Cache loading                    *
     * + Cache loading operation mapping *
     ************************************/

    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver {
        /**
         * Handles AudioCacheLoader replies. Each reply carries the cache file name, and replies to
         * requestLoad also carry MERGE_AND_DELETE true.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nordeto.akonmusiclife.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.akonmusiclife.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean success = true;
                    boolean mergeAndDelete = intent.getBooleanExtra("com.nordeto.akonmusiclife.extra.MERGE_AND_DELETE", false);
                    // Merge replies for requestLoad. They need a name other than the current one
                    // and a map registered under it; otherwise success becomes false and nothing
                    // is stamped or broadcast.
                    if (mergeAndDelete) {
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(currentFile)) {
                                AudioCacheMap newMap = getCacheMap(filename);
                                if (newMap != null) {
                                    if (newMap != null) {
                                        newMap.mapListener = mapListener;
                                        newMap.itemListener = itemListener;
                                        if (newMap != cacheMap && cacheMap != null) {
                                            // The loaded map absorbs the current entries and then
                                            // replaces the current map. Example: with "main"
                                            // current and "old" loaded, sCaches["main"] becomes
                                            // the former "old" map holding the entries of both.
                                            newMap.mergeFrom(cacheMap);
                                        }

                                        cacheMap = newMap;
                                        putCacheMap(currentFile, cacheMap);
                                    }
                                    //Now delete
                                    File file = getFileStreamPath(filename);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        new FileDeleter(new FileDeleter.DeleteCallback() {
                                            @Override
                                            public final void onDeleted(boolean success) {
                                                // no-op
                                            }
                                        }).execute(new String[]{ path });
                                    }
                                    // Mark as not-existing
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0) {
                                        if (sCaches != null) {
                                            sCaches.remove(filename);
                                        }
                                    }
                                } else success = false;
                            } else success = false;
                        } else success = false;
                        if (success) {
                            // The merged map exists only in memory, so stamping a change lets the
                            // next saveIfChanged write it to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only if its file is still current;
                        // selectCacheFile then picks up the registered map and reattaches both
                        // listeners. A load for a file switched away from clears loadingFile and
                        // sends no broadcast.
                        if (filename.equals(currentFile)) {
                            selectCacheFile(filename, true);
                        } else {
                            success = false;
                            if (filename.equals(loadingFile)) loadingFile = "";
                        }
                        if (success) {
                            if (filename.equals(pendingFile)) pendingFile = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.nordeto.akonmusiclife.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.akonmusiclife.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.nordeto.akonmusiclife.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.akonmusiclife.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.nordeto.akonmusiclife.extra.MERGE_AND_DELETE", false);
                // A missing import source is flagged quietly, while a missing file for the plain
                // load in flight becomes a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.nordeto.akonmusiclife.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.akonmusiclife.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.nordeto.akonmusiclife.extra.MERGE_AND_DELETE", false);
                // Errors for import requests are dropped without a broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /****************************************
     * File download transaction management *
     ****************************************/

    public class FileDownloaderReceiver
        extends BroadcastReceiver {
        /**
         * Handles FileDownloader replies. "same" means the reply was tagged with the current file,
         * and replies for other files still update this map when it holds the key.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.nordeto.akonmusiclife.extra.AUDIO_CACHE_FILENAME");
            boolean same = filename != null && filename.equals(currentFile);
            // Marks the key as downloading and tracks it as pending, then forwards the event as
            // the service's own DOWNLOADING broadcast.
            if ("com.nordeto.akonmusiclife.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.nordeto.akonmusiclife.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (same || cacheMap.contains(from)) {
                        String path = intent.getStringExtra("com.nordeto.akonmusiclife.extra.TO_PATH");
                        cacheMap.setState(from, CacheItem.State.DOWNLOADING);
                        addPendingDownload(from);

                        Intent broadIntent = new Intent();
                        broadIntent.setAction("com.nordeto.akonmusiclife.AudioCache.broadcast.DOWNLOADING");
                        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadIntent.putExtra("com.nordeto.akonmusiclife.extra.FROM_URI", from);
                        broadIntent.putExtra("com.nordeto.akonmusiclife.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadIntent);
                    }
                }
            }
            // Marks the key as cached and downloaded in the current map when it belongs here.
            if ("com.nordeto.akonmusiclife.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.nordeto.akonmusiclife.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (same || cacheMap.contains(from)) {
                        String path = intent.getStringExtra("com.nordeto.akonmusiclife.extra.TO_PATH");
                        cacheMap.setFlag(from, true);
                        cacheMap.setState(from, CacheItem.State.DOWNLOADED);
                        // For another cache file, the updater's reply autoplays and broadcasts.
                        if (same && intent.getBooleanExtra("com.nordeto.akonmusiclife.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.nordeto.akonmusiclife.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the key is removed from pendingDownloads, because
                        // isPending would be false once the key is gone.
                        boolean isOwn = same || isPending(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        // Because the key has been removed from pendingDownloads, a later updater
                        // SAVED reply for it only broadcasts and does not lower the counter a
                        // second time.
                        if (same) broadcastDownloaded(from, path);
                        if (isOwn) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download made for another cache file is recorded in that file through
                    // AudioCacheUpdater. Missing names, keys or paths stop here. If the key was
                    // not in the current map, it is still pending, and the updater's reply
                    // releases the counter.
                    if (!same) {
                        // Record the download in the cache file it belongs to
                        String path = intent.getStringExtra("com.nordeto.akonmusiclife.extra.TO_PATH");
                        if (filename == null || filename.isEmpty() || from == null || from.isEmpty() || path == null || path.isEmpty()) {
                            return;
                        }
                        Intent updateIntent = new Intent("com.nordeto.akonmusiclife.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null,
                            AudioCacheService.this.getApplicationContext(),
                            AudioCacheUpdater.class);
                        if (intent != null) {
                            // All extras of the reply are copied, including the autoplay ones,
                            // before the file name, key and path are set explicitly.
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.nordeto.akonmusiclife.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("com.nordeto.akonmusiclife.extra.KEY", from);
                        updateIntent.putExtra("com.nordeto.akonmusiclife.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            } else if ("com.nordeto.akonmusiclife.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.nordeto.akonmusiclife.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (same || cacheMap.contains(from)) {
                        // A missing TOTAL_BYTES reads as 0, and setProgress with a maximum of 0
                        // and no indeterminate flag shows no progress bar.
                        long progress = intent.getLongExtra("com.nordeto.akonmusiclife.extra.PROGRESS_BYTES", 0);
                        long length = intent.getLongExtra("com.nordeto.akonmusiclife.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.nordeto.akonmusiclife.extra.TO_PATH");
                        String filetitle = "";
                        if (path != null) {
                            // Shows only the last path segment, split on '/' or else '\'. Example:
                            // "/music/cache/song.mp3" gives "song.mp3", and a path with no
                            // separator is shown whole.
                            int pathSeparatorIndex = path.lastIndexOf('/');
                            if (pathSeparatorIndex < 0) pathSeparatorIndex = path.lastIndexOf('\\');
                            if (pathSeparatorIndex >= 0) filetitle = path.substring(pathSeparatorIndex + 1);
                            else filetitle = path;
                        }
                        Notification downloadNotification = getNotificationBuilder()
                            .setContentText(filetitle)
                            .setProgress((int) length, (int) progress, false).build();

                        notificationManager.notify(R.id.audio_download_notification, downloadNotification);
                    }
                }
            } else if ("com.nordeto.akonmusiclife.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.nordeto.akonmusiclife.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (same || cacheMap.contains(from)) {
                        // The state is recorded for any key in this map, but the counter is
                        // released only for downloads this service counted.
                        cacheMap.setState(from, CacheItem.State.CANCELLED);
                        if (same || isPending(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.nordeto.akonmusiclife.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.nordeto.akonmusiclife.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (same || cacheMap.contains(from)) {
                        // A message from the downloader is forwarded with the key; otherwise a
                        // generic error is sent.
                        cacheMap.setState(from, CacheItem.State.ERROR);
                        String msg = intent.getStringExtra("com.nordeto.akonmusiclife.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0) {
                            broadcastErrorFile(from, msg);
                        } else {
                            broadcastError();
                        }
                        if (same || isPending(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**************************************
     * Cache saving operations management *
     **************************************/

    public class AudioCacheSaverReceiver
        extends BroadcastReceiver {
        /**
         * Handles AudioCacheSaver replies. Only a reply naming the save in flight is acted on.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nordeto.akonmusiclife.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.akonmusiclife.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The save time is taken when the reply arrives, not when the save started, so
                    // changes stamped while the save ran count as saved. A save of a file switched
                    // away from does not cover the current file's changes.
                    if (filename.equals(currentFile)) lastSaveTime = System.currentTimeMillis();

                    Intent broadIntent = new Intent();
                    broadIntent.setAction("com.nordeto.akonmusiclife.AudioCache.broadcast.SAVED");
                    broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadIntent.putExtra("com.nordeto.akonmusiclife.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadIntent);
                    // Cleared before the waiting file is loaded, so a save started by that load's
                    // path is not refused as a duplicate.
                    savingFile = "";
                    // Load the file that waited for the save to finish
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.nordeto.akonmusiclife.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.akonmusiclife.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    // A cancelled save leaves lastSaveTime unchanged, so the data still counts as
                    // changed and saveIfChanged will try again.
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.nordeto.akonmusiclife.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.akonmusiclife.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Like a cancellation, except that a generic error is sent. The waiting file
                    // is still loaded.
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /****************************************
     * Cache updater operations management *
     ****************************************/

    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver {
        /**
         * Handles AudioCacheUpdater replies for downloads recorded in cache files other than the
         * current one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nordeto.akonmusiclife.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.nordeto.akonmusiclife.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.nordeto.akonmusiclife.extra.PATH");
                    // Autoplay reads the extras returned in the updater's reply, which is where a
                    // non-current download's autoplay request ends up.
                    if (intent.getBooleanExtra("com.nordeto.akonmusiclife.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.nordeto.akonmusiclife.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Keys still pending were not released in FileDownloaderReceiver, so the
                    // counter is lowered here; other keys only get the DOWNLOADED broadcast.
                    if (isPending(key)) {
                        // This was part of this set

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.nordeto.akonmusiclife.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.nordeto.akonmusiclife.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancelled and failed updates send nothing and only release a download this
                    // service still counts.
                    if (isPending(key)) {
                        // This was part of this set
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.nordeto.akonmusiclife.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.nordeto.akonmusiclife.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        //This was part of this set
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * When non-null, it receives each state change after the local broadcast has been sent.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * Attached to each map made current. Stamping lastChangeTime here is what marks the map as
     * needing a save, and the STATUS_CHANGE broadcast carries the enum name and the key.
     */
    private AudioCacheApi.StatusListener itemListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStateChanged(String key, CacheItem.State state) {
            lastChangeTime = System.currentTimeMillis();

            Intent broadIntent = new Intent();
            broadIntent.setAction("com.nordeto.akonmusiclife.AudioCache.broadcast.STATUS_CHANGE");
            broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadIntent.putExtra("com.nordeto.akonmusiclife.extra.STATUS", state.name());
            broadIntent.putExtra("com.nordeto.akonmusiclife.extra.FILE", key);
            //Direct
            broadcastManager.sendBroadcast(broadIntent);
            //Indirect
            if (listener != null) {
                listener.onStateChanged(key, state);
            }
        }
    };

    /**************************************
     * Android service standard interface *
     **************************************/

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance, through which callers use the
        // AudioCacheApi methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, since the broadcast helpers and receiver registration below need it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later, notifications posted to a channel that does not exist are not
        // shown, so the channel is created before any download can call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Never work on a missing or the shared empty map
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // itemListener is declared after cacheMap, so it is attached here rather than in
        // cacheMap's field initializer.
        cacheMap.itemListener = itemListener;

        // Registered with the default category, matching the category that the replies are
        // filtered on.
        if (downloaderReceiver == null) {
            IntentFilter broadFilter = new IntentFilter("com.nordeto.akonmusiclife.FileDownloader.broadcast.DOWNLOADED");
            broadFilter.addAction("com.nordeto.akonmusiclife.FileDownloader.broadcast.DOWNLOADING");
            broadFilter.addAction("com.nordeto.akonmusiclife.FileDownloader.broadcast.PROGRESS");
            broadFilter.addAction("com.nordeto.akonmusiclife.FileDownloader.broadcast.CANCELLED");
            broadFilter.addAction("com.nordeto.akonmusiclife.FileDownloader.broadcast.ERROR");

            broadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, broadFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saveBroadFilter = new IntentFilter("com.nordeto.akonmusiclife.AudioCacheSaver.broadcast.SAVED");
            saveBroadFilter.addAction("com.nordeto.akonmusiclife.AudioCacheSaver.broadcast.CANCELLED");
            saveBroadFilter.addAction("com.nordeto.akonmusiclife.AudioCacheSaver.broadcast.ERROR");

            saveBroadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saveBroadFilter);
                // The in-flight guards are reset when their receiver is registered, so no name
                // from an earlier state blocks new work.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loadBroadFilter = new IntentFilter("com.nordeto.akonmusiclife.AudioCacheLoader.broadcast.LOADED");
            loadBroadFilter.addAction("com.nordeto.akonmusiclife.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadBroadFilter.addAction("com.nordeto.akonmusiclife.AudioCacheLoader.broadcast.CANCELLED");
            loadBroadFilter.addAction("com.nordeto.akonmusiclife.AudioCacheLoader.broadcast.ERROR");

            loadBroadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loadBroadFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updateBroadFilter = new IntentFilter("com.nordeto.akonmusiclife.AudioCacheUpdater.broadcast.SAVED");
            updateBroadFilter.addAction("com.nordeto.akonmusiclife.AudioCacheUpdater.broadcast.CANCELLED");
            updateBroadFilter.addAction("com.nordeto.akonmusiclife.AudioCacheUpdater.broadcast.ERROR");

            updateBroadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updateBroadFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the map is dropped, so no reply can reach a null cacheMap.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cacheMap is still set; startSaver registers the map statically, so the saver
        // can still reach it after this instance lets it go.
        saveIfChanged();
        if (cacheMap != null) {
            // Avoid unuseful callbacks
            cacheMap.itemListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Expects a non-null intent with an action, because getAction().equals is called directly.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.nordeto.akonmusiclife.AudioCache.action.START")) {
            // Start request only: nothing to do
        } else if (action.equals("com.nordeto.akonmusiclife.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.nordeto.akonmusiclife.extra.FILENAME");
            // Falls back to the current file when no name is given. If both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.nordeto.akonmusiclife.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, a save happens only when a change was stamped after the last
            // confirmed save.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.nordeto.akonmusiclife.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.nordeto.akonmusiclife.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            // Loads without switching the current file. The loader reply applies the data only if
            // this name is current by then.
            loadFile(filename);
        } else if (action.equals("com.nordeto.akonmusiclife.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.nordeto.akonmusiclife.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.nordeto.akonmusiclife.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.nordeto.akonmusiclife.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.nordeto.akonmusiclife.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.nordeto.akonmusiclife.extra.AUTOPLAY_INTENT");
            // The result is not used; download keeps the counter and the foreground state balanced
            // itself.
            this.download(key, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.nordeto.akonmusiclife.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.nordeto.akonmusiclife.extra.FROM_URI");
            this.deleteItem(key);
        }

        // Not sticky: if the process is killed, the system does not recreate the service unless
        // start requests are still waiting to be delivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // later.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
