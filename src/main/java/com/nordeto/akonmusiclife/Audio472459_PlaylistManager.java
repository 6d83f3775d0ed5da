/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus in the volatile
 * field and in private SharedPreferences, so the static readStatus and isXxx helpers can check
 * progress from other components, and broadcastError sends the current status along. The latest
 * loaded or expanded playlist sits in a static field shared with callers through getLoadedPlaylist
 * and setLoadedPlaylist; EXPAND and SAVE work on that field, so a playlist must be loaded or set
 * first. Cancellation happens in onStartCommand, on the main thread, which flags the service and
 * the current loader or expander while the worker may still be busy.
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

public class Audio472459_PlaylistManager extends IntentService {

    /**
     * Action names and the preference file name are built from this prefix, while extras use
     * EXTRA_PREFIX, so receivers should match on these constants rather than rebuild the strings.
     */
    protected static final String CLASS_NAME_PREFIX = "com.nordeto.akonmusiclife.Audio472459.PlaylistManager.";
    protected static final String EXTRA_PREFIX = "com.nordeto.akonmusiclife.PlaylistManager.";

    protected static final String EVT_CANCEL = CLASS_NAME_PREFIX + "action.CANCEL";
    protected static final String EVT_LOAD = CLASS_NAME_PREFIX + "action.LOAD";
    protected static final String EVT_EXPAND = CLASS_NAME_PREFIX + "action.EXPAND";
    protected static final String EVT_SAVE = CLASS_NAME_PREFIX + "action.SAVE";
    protected static final String EVT_PLAYLIST_SAVED = CLASS_NAME_PREFIX + "broadcast.PLAYLIST_SAVED";
    protected static final String EVT_PLAYLIST_LOADED = CLASS_NAME_PREFIX + "broadcast.PLAYLIST_LOADED";
    protected static final String EVT_PLAYLIST_EXPANDED = CLASS_NAME_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    protected static final String EVT_PLAYLIST_NOT_LOADED = CLASS_NAME_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String EVT_ERROR = CLASS_NAME_PREFIX + "broadcast.ERROR";

    protected static final String EXT_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    protected static final String EXT_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    protected static final String EXT_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    protected static final String EXT_STATUS = EXTRA_PREFIX + "extra.STATUS";
    protected static final String EXT_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    protected static final String EXT_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    protected static final String EXT_DESCS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    protected static final String EXT_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    protected static final String EXT_SAVE_PLAYLIST = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Drops the trailing dot, so "...Audio472459.PlaylistManager." becomes
     * "...Audio472459.PlaylistManager".
     */
    protected static final String PREF_NAME = CLASS_NAME_PREFIX.substring(0, CLASS_NAME_PREFIX.length() - 1);
    protected static final String PREF_STATUS = "STATUS";

    /**
     * Shared by every instance and by callers through the static accessors; it is replaced only on
     * a successful load or expansion, or through setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Written by the worker thread in updateStatus and read on the main thread in onDestroy, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only in onStartCommand and never cleared in this class, so later LOAD and EXPAND intents
     * handled by the same instance report a cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio472459_PlaylistManager() {
        super(Audio472459_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
     * maxAgeMillis > 0; an intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Audio472459_PlaylistManager.EVT_LOAD, null, context, Audio472459_PlaylistManager.class);
        intent.putExtra(Audio472459_PlaylistManager.EXT_FILENAME, filename);
        intent.putExtra(Audio472459_PlaylistManager.EXT_MAX_AGE, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return Audio472459_PlaylistManager.CLASS_NAME_PREFIX;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = cw.getSharedPreferences(Audio472459_PlaylistManager.PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(Audio472459_PlaylistManager.PREF_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(Audio472459_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getLoadedPlaylist() {
        return Audio472459_PlaylistManager.loadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        Audio472459_PlaylistManager.loadedPlaylist = playlist;
    }

    static boolean isExpanding(final ContextWrapper cw) {
        return Audio472459_PlaylistManager.readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = Audio472459_PlaylistManager.readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = Audio472459_PlaylistManager.readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every result is reported through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone during SAVING because savePlaylist reuses the playlistLoader
        // field for its save.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null &&
                (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (Audio472459_PlaylistManager.EVT_LOAD.equals(action)) {
            // Persisted before the extras are read, so isLoadingOrExpanding is true for the whole
            // load.
            this.updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(Audio472459_PlaylistManager.EXT_FILENAME);
            // The default of 86400000 ms is 24 × 60 × 60 × 1000, one day.
            final long maxAgeMillis = intent.getLongExtra(Audio472459_PlaylistManager.EXT_MAX_AGE, 86400000L);
            if (null == filename || "".equals(filename)) {
                this.updateStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
            } else {
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // Checked before the null test because loadPlaylist also returns null when
                // cancelled; this reports CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
                if (this.cancelled || (null != this.playlistLoader && this.playlistLoader.isCancelled()) ||
                        (null != this.playlistExpander && this.playlistExpander.isCancelled())) {
                    this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                } else if (null != playlist) {
                    if (null != playlist) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(Audio472459_PlaylistManager.EVT_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers calling getLoadedPlaylist see
                        // the new playlist.
                        Audio472459_PlaylistManager.loadedPlaylist = playlist;
                        broadcast.putExtra(Audio472459_PlaylistManager.EXT_FILENAME, filename);
                        broadcast.putExtra(Audio472459_PlaylistManager.EXT_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(Audio472459_PlaylistManager.EVT_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // This carries the status that loadPlaylist() left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra(Audio472459_PlaylistManager.EXT_STATUS, this.status.name());
                    broadcast.putExtra(Audio472459_PlaylistManager.EXT_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            }
        } else if (Audio472459_PlaylistManager.EVT_EXPAND.equals(action)) {
            this.updateStatus(PlaylistStatus.EXPANDING);
            // Works on the last loaded playlist; if there is none, the outer else reports
            // ERROR_EXPANDING with no filename or id.
            final Playlist playlistToExpand = Audio472459_PlaylistManager.loadedPlaylist;
            if (null != playlistToExpand) {
                // Kept so that error broadcasts name the playlist that was being expanded.
                final String oldPlaylistId = playlistToExpand.id;
                // All four array ids are needed: 0 is never a valid resource id, and
                // Resources.getStringArray throws Resources.NotFoundException for an unknown id.
                final int filesResId = intent.getIntExtra(Audio472459_PlaylistManager.EXT_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(Audio472459_PlaylistManager.EXT_TITLES_RES_ID, 0);
                final int descsResId = intent.getIntExtra(Audio472459_PlaylistManager.EXT_DESCS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(Audio472459_PlaylistManager.EXT_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(Audio472459_PlaylistManager.EXT_FILENAME);
                // Saving after expansion happens only when the extra is true and the filename is
                // not the empty string.
                boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(Audio472459_PlaylistManager.EXT_SAVE_PLAYLIST, false);
                Playlist pl = null;
                if (this.cancelled) {
                    this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistToExpand.id);
                    return;
                } else if (null != playlistToExpand) {
                    final Resources res = this.getResources();
                    if (null != res) {
                        // The expander keeps the id and title; the lines below copy the rest of
                        // the metadata so the built playlist carries it over.
                        this.playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (null != this.playlistExpander) {
                            final String[] filenames = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descs = res.getStringArray(descsResId);
                            final String[] types = res.getStringArray(typesResId);
                            this.playlistExpander.description = playlistToExpand.description;
                            this.playlistExpander.creator = playlistToExpand.creator;
                            this.playlistExpander.category = playlistToExpand.category;
                            this.playlistExpander.artwork = playlistToExpand.artwork;
                            pl = this.playlistExpander.expand(filenames, titles, descs, types).build();
                        }
                    }
                }
                // Checked after expand() because a cancel from onStartCommand can reach the
                // expander while it is running.
                if (null != this.playlistExpander && this.playlistExpander.isCancelled()) {
                    this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, oldPlaylistId);
                } else if (null != pl) {
                    this.updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. The static is replaced with it
                    // just below.
                    AudioService.onPlaylistExpanded(pl);
                    if (null != pl) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(Audio472459_PlaylistManager.EVT_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio472459_PlaylistManager.loadedPlaylist = pl;
                        broadcast.putExtra(Audio472459_PlaylistManager.EXT_PLAYLIST_ID, pl.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                    // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the persisted
                    // status ends as the save's result, not EXPANDED.
                    if (savePlaylist) {
                        this.savePlaylist(pl, filename);
                    }
                } else {
                    this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, oldPlaylistId);
                }
            } else {
                this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        } else if (Audio472459_PlaylistManager.EVT_SAVE.equals(action)) {
            this.updateStatus(PlaylistStatus.SAVING);
            // Saves the static playlist; savePlaylist reports ERROR_SAVING if it is null or the
            // filename is null or empty.
            this.savePlaylist(Audio472459_PlaylistManager.loadedPlaylist, intent.getStringExtra(Audio472459_PlaylistManager.EXT_FILENAME));
        } else if (Audio472459_PlaylistManager.EVT_CANCEL.equals(action)) {
            // Doesn't do anything here. Actual cancellation happens in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread for each startService call while onHandleIntent
        // may still be working on an earlier intent, so a cancel takes effect at once instead of
        // waiting in the queue.
        if (intent != null && Audio472459_PlaylistManager.EVT_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or expander still
            // pending or running.
            this.stopSelf();
        }
        // The CANCEL intent is still queued and reaches onHandleIntent, which does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

// PRIVATE HELPER METHODS.

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Stays false on every path that misses a successful save (null playlist, null or empty
        // filename, IOException), and those paths end in ERROR_SAVING and an error broadcast.
        boolean saved = false;
        if (null != playlist && null != filename && !"".equals(filename)) {
            this.updateStatus(PlaylistStatus.SAVING);
            // Kept in the field so onStartCommand can reach it during the save.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (null == this.playlistLoader) {
                return;
            }
            try {
                this.playlistLoader.save(this, filename);
                saved = true;
                this.updateStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(Audio472459_PlaylistManager.EVT_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(Audio472459_PlaylistManager.EXT_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcast);
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            this.updateStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Returns null when cancelled, failed, stale, not found or on an I/O error, and sets the
     * matching status, except on cancel, where the status stays LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (null != this.playlistLoader) {
            try {
                // The time is taken before load(), so time spent loading does not add to the
                // measured age.
                final long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                // After a cancel nothing is read from the loader, and the timestamp check is
                // skipped.
                if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed()) {
                    if (this.playlistLoader.isFailed()) {
                        this.updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: maxAgeMillis 86400000 and a timestamp 1000 ms before now give elapsed
                // 1000, so the playlist is FRESH; a timestamp later than now gives a negative
                // elapsed and counts as STALE.
                final long elapsed = now - this.playlistLoader.timestamp;
                if (maxAgeMillis > 0 && (elapsed < 0 || elapsed > maxAgeMillis)) {
                    this.updateStatus(PlaylistStatus.STALE);
                } else {
                    playlist = this.playlistLoader.toPlaylist(this);
                    this.updateStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (final FileNotFoundException e) {
                this.updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                this.updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(Audio472459_PlaylistManager.EVT_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so the caller must call updateStatus first for the broadcast to
        // say which step failed.
        broadcast.putExtra(Audio472459_PlaylistManager.EXT_STATUS, status.name());
        // Filename and playlist id extras are added only when non-null, so receivers must allow
        // for either one being missing.
        if (null != filename) {
            broadcast.putExtra(Audio472459_PlaylistManager.EXT_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcast.putExtra(Audio472459_PlaylistManager.EXT_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void updateStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = this.getSharedPreferences(Audio472459_PlaylistManager.PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(Audio472459_PlaylistManager.PREF_STATUS, status.name());
                // commit() writes at once, so readStatus in another component sees the new value
                // as soon as this returns; blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }
}
