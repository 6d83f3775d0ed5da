/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step persists a PlaylistStatus to
 * SharedPreferences, so other components can poll it through the static readers. Load reads a file
 * through Playlist.PlaylistLoader and checks its age. Expand builds a new playlist from the static
 * current playlist and four string-array resources through Playlist.PlaylistExpander, and can save
 * the result afterwards. A successful load or expand replaces the shared static current playlist.
 * Cancel intents are acted on in onStartCommand on the main thread, which flags the running loader
 * or expander through volatile fields that the worker checks after loading and after expanding.
 */
package com.nordeto.akonmusiclife;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio472455_PlaylistManager extends IntentService {
    /**
     * Set in onCreate and used for every result broadcast, so results stay inside this process.
     */
    private LocalBroadcastManager broadcaster;

    // active playlist instance
    private static Playlist currentPlaylist;
    /**
     * Loader for the load or save now running, replaced by each loadPlaylist or savePlaylist call;
     * volatile because onStartCommand and onDestroy mark it cancelled from the main thread while
     * the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Expander for the current expand request; it can be cancelled from onStartCommand or
     * onDestroy while expand runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * In-memory copy of the last value given to setStatus; broadcastError and the not-loaded
     * broadcast report it, and onDestroy reads it so that a save in progress is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never cleared here, so any load or expand handled later by the
     * same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Broadcast actions are built from this prefix too, so a receiver can use getActionPrefix to
     * match them.
     */
    private static final String ACTION_PREFIX =
            "com.nordeto.akonmusiclife.Audio472455.PlaylistManager.";
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // extras use a prefix without the "Audio472455." part
    private static final String EXTRA_PREFIX =
            "com.nordeto.akonmusiclife.PlaylistManager.";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * createLoadIntent sends 0, which disables the age check; an intent without this extra gets
     * one day (86400000 ms) in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Each of these four extras holds the id of a string-array resource read during expand, and
     * each defaults to 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * The status lives under this preferences file and key, so readStatus can see it from any
     * ContextWrapper without access to the service instance.
     */
    private static final String PREFS_NAME = "com.nordeto.akonmusiclife.Audio472455.PlaylistManager";
    private static final String PREFS_FIELD_STATUS = "STATUS";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX +
            "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX +
            "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +
            "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +
            "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +
            "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
            "PLAYLIST_NOT_LOADED";
    private static final String EXTRA_STATUS = EXTRA_PREFIX +
            "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +
            "extra.PLAYLIST_ID";


    public Audio472455_PlaylistManager() {
        super("Audio472455_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing is stored; otherwise the stored name is parsed with valueOf,
     * which throws IllegalArgumentException for a name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREFS_FIELD_STATUS)) {
                String name = settings.getString(PREFS_FIELD_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    /**
     * Based on the persisted value, so it stays true until a later setStatus overwrites LOADING or
     * EXPANDING, including after the process has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status =  readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING or EXPANDING both count, since an expand can end in a save when the
     * save-after-expanding extra is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status =  readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper method to build the intent to load a playlist.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // Explicit intent aimed at this service; the max age of 0 makes any stored playlist count
        // as fresh, whatever its timestamp.
        Intent load = new Intent(ACTION_LOAD, null, context, Audio472455_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, fileName);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /**
     * Loads a {@link Playlist} from the specified file and records the resulting
     * {@link PlaylistStatus}.
     *
     * @param path   The {@link String} object containing the file name and/or
     *               path of the {@link Playlist} to load.
     * @param maxAge The maximum age in milliseconds of the stored {@link Playlist}.
     *               A value of zero or less disables the age check.
     * @return The {@link Playlist} instance corresponding with the specified
     * path. Returns null if the {@link Playlist} object could not be
     * loaded.
     */
    private Playlist loadPlaylist(String path, long maxAge) {
        // reset
        store = new Playlist.PlaylistLoader();

        // Only the fresh path returns a playlist. Stale, missing, failed or cancelled reads return
        // null. A cancelled read without an exception leaves the status unchanged, normally
        // LOADING; a failed one sets ERROR_LOADING.
        Playlist playlist = null;
        if (store != null) {
            try {
                // Now is read before the load, so the time the load takes does not count toward
                // the age. Example: maxAge 86400000 and a timestamp 90000000 ms before now gives
                // an age above maxAge, so the status becomes STALE and null is returned. A
                // timestamp in the future gives a negative age and is also treated as stale.
                long now = System.currentTimeMillis();
                store.load(this, path);
                if (!store.isCancelled() && !store.isFailed()) {
                    long age = now - store.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent runs its cancellation
                        // check and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Sets the {@link Playlist} instance to a new {@link Playlist} instance.
     *
     * @param playlist The {@link Playlist} instance that becomes the new {@link Playlist}
     *                 instance. Set this value to null to bring the {@link Playlist} back to
     *                 its initial state (i.e., null). WARNING: This call is not thread-safe.
     */
    /* package local */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified {@link Playlist} to the specified filename. On failure the
     * status is set to {@link PlaylistStatus#ERROR_SAVING} and an error is broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name skips the save and ends in ERROR_SAVING with an
        // error broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // The status is also set here so that the save-after-expand path records SAVING, which
            // stops onDestroy from cancelling the loader mid-save.
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                // Sent only after save returns without throwing.
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException ioe) {
                // After an IOException, control falls through to the ERROR_SAVING status and the
                // error broadcast below.
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Assigns a {@link PlaylistStatus} code to internal state and persists
     * it to <code>PREFS_NAME</code> storage. WARNING: This call is not
     * thread-safe.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first, and commit writes synchronously, so readStatus in another
        // component sees the new value once this returns.
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_FIELD_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so every caller sets the failing status before calling;
     * the file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save that is under way is left to finish; any other pending or running loader is
        // flagged cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time, so load, expand and save never
        // overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file name is checked, so a missing name still
                // passes through LOADING before it reaches ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked after the load returns. It is true if the cancel
                    // flag is set, the loader is flagged or an earlier expander was cancelled. In
                    // that case the request ends as CANCELLED_LOADING and currentPlaylist is left
                    // unchanged, even if the load itself succeeded.
                    if (cancelled ||
                            (store != null && store.isCancelled()) ||
                            (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only after a successful load that
                            // was not cancelled, just before the loaded broadcast carrying its id.
                            Audio472455_PlaylistManager.currentPlaylist = playlist;
                            loadIntent.putExtra(EXTRA_FILENAME, fileName);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadIntent);
                        }
                        return;
                    } else {
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        loadIntent.putExtra(EXTRA_STATUS, status.name());
                        loadIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(loadIntent);
                        return;
                    }
                }
                // Reached only when the file name extra is missing or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                // Expands whatever playlist the last successful load or expand stored; if there is
                // none, the request ends as ERROR_EXPANDING with no file name or id.
                playlist = Audio472455_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                    String fileName;
                    // The id is kept here because a successful expand replaces currentPlaylist,
                    // and the error broadcasts below must name the source playlist.
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    {
                        filesResId =
                                intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        titlesResId =
                                intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        descriptionsResId =
                                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        trackTypesResId =
                                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        fileName = intent.getStringExtra(EXTRA_FILENAME);
                        // A save happens only when requested and the name is not empty; a null
                        // name still passes this test, and savePlaylist then reports ERROR_SAVING.
                        saveAfterExpanding = !"".equals(fileName) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist newPlaylist = null;
                    // The cancel flag is checked before any resources are read, so a cancel that
                    // arrived earlier skips the expand entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expandTask = new
                                        Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expandTask != null) {

                                    // The four parallel arrays go to expand unchanged; how their
                                    // entries are paired is up to PlaylistExpander.
                                    String[] files =
                                            resources.getStringArray(filesResId);
                                    String[] titles =
                                            resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);
                                    // Copied from the source so the expanded playlist keeps its
                                    // description, creator, artwork and category.
                                    expandTask.description = playlist.description;
                                    expandTask.creator = playlist.creator;
                                    expandTask.artwork = playlist.artwork;
                                    expandTask.category = playlist.category;
                                    newPlaylist = expandTask.
                                            expand(files, titles, descriptions, trackTypes).
                                            build();
                                }
                            }
                        }
                    }
                    // The expander may have been cancelled by onStartCommand while expand was
                    // running, so this overrides any result it produced.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // On success the steps run in this order: status EXPANDED, AudioService
                    // notified, shared playlist replaced and broadcast, then the optional save
                    // moves the status on to SAVED or ERROR_SAVING.
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent expandIntent = new Intent();
                            expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio472455_PlaylistManager.currentPlaylist = newPlaylist;
                            expandIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(expandIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; an invalid playlist or name
                // then becomes ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio472455_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // try to shut down the background work
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // stopSelf stops the service, which leads to onDestroy and a second round of
                // cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent,flags,startId);
    }
}
