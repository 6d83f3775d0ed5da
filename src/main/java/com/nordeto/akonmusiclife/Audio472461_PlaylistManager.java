/*
 * Runs playlist load, expand and save jobs on a background worker and reports each outcome through
 * in-process local broadcasts. Every step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so the static status checks can read it from any ContextWrapper
 * without a running service. A load either produces a playlist that becomes the static current
 * playlist, or leaves nothing when it is stale or fails. An expand needs that current playlist,
 * rebuilds it from four string-array resources, replaces it, and can then save it. A cancel
 * request sets flags from onStartCommand on the main thread, which the worker checks between
 * steps.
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

public class Audio472461_PlaylistManager extends IntentService {
     /**
      * Every action and broadcast name below starts with this string.
      */
     private static final String ACTION_PREFIX =
          "com.nordeto.akonmusiclife.Audio472461.PlaylistManager.";
     private static final String ACTION_LOAD_PLAYLIST =
          "com.nordeto.akonmusiclife.Audio472461.PlaylistManager.action.LOAD";
     private static final String ACTION_EXPAND_PLAYLIST =
          "com.nordeto.akonmusiclife.Audio472461.PlaylistManager.action.EXPAND";
     private static final String ACTION_SAVE_PLAYLIST =
          "com.nordeto.akonmusiclife.Audio472461.PlaylistManager.action.SAVE";
     private static final String ACTION_CANCEL_OPERATIONS =
          "com.nordeto.akonmusiclife.Audio472461.PlaylistManager.action.CANCEL";

     /**
      * Broadcast actions sent through the LocalBroadcastManager, so only receivers inside this
      * process see them.
      */
     private static final String BCAST_PLAYLIST_LOADED =
          "com.nordeto.akonmusiclife.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED";
     private static final String BCAST_PLAYLIST_NOT_LOADED =
          "com.nordeto.akonmusiclife.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
     private static final String BCAST_PLAYLIST_EXPANDED =
          "com.nordeto.akonmusiclife.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
     private static final String BCAST_PLAYLIST_SAVED =
          "com.nordeto.akonmusiclife.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED";
     private static final String BCAST_ERROR =
          "com.nordeto.akonmusiclife.Audio472461.PlaylistManager.broadcast.ERROR";

     /**
      * Intent extra keys shared by incoming requests and outgoing broadcasts; EXTRA_STATUS carries
      * a PlaylistStatus name.
      */
     private static final String EXTRA_FILENAME =
          "com.nordeto.akonmusiclife.PlaylistManager.extra.FILENAME";
     private static final String EXTRA_MAX_AGE =
          "com.nordeto.akonmusiclife.PlaylistManager.extra.MAX_AGE_MILLISECS";
     private static final String EXTRA_STATUS =
          "com.nordeto.akonmusiclife.PlaylistManager.extra.STATUS";
     private static final String EXTRA_PLAYLIST_ID =
          "com.nordeto.akonmusiclife.PlaylistManager.extra.PLAYLIST_ID";
     private static final String EXTRA_FILES_RES_ID =
          "com.nordeto.akonmusiclife.PlaylistManager.extra.FILES_RES_ID";
     private static final String EXTRA_TITLES_RES_ID =
          "com.nordeto.akonmusiclife.PlaylistManager.extra.TITLES_RES_ID";
     private static final String EXTRA_DESCRIPTIONS_RES_ID =
          "com.nordeto.akonmusiclife.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
     private static final String EXTRA_TRACK_TYPES_RES_ID =
          "com.nordeto.akonmusiclife.PlaylistManager.extra.TRACK_TYPES_RES_ID";
     private static final String EXTRA_SAVE_AFTER_EXPANDING =
          "com.nordeto.akonmusiclife.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

     /**
      * The status is stored under PREFS_KEY_STATUS so that it outlives this service instance.
      */
     private static final String PREFS_NAME =
          "com.nordeto.akonmusiclife.Audio472461.PlaylistManager";
     private static final String PREFS_KEY_STATUS = "STATUS";

     /**
      * These fields are volatile because the worker thread writes them while onStartCommand and
      * onDestroy read them on the main thread.
      */
     private volatile PlaylistStatus status       = PlaylistStatus.UNKNOWN;
     private volatile Playlist.PlaylistExpander expander   = null;
     private volatile boolean          cancelled  = false;
     /**
      * Holds the loader of the latest load or save, so that a cancel or onDestroy can mark it
      * CANCELLED.
      */
     private volatile Playlist.PlaylistLoader fileStore = null;

     /**
      * Static so the loaded or expanded playlist stays readable through getCurrentPlaylist after
      * this service stops, and is shared by every instance.
      */
     private static Playlist currentPlaylist = null;
     private        LocalBroadcastManager broadcaster = null;

     public Audio472461_PlaylistManager() {
          super("Audio472461_PlaylistManager");
     }

     /**
      * Returns UNKNOWN when nothing has been stored yet; otherwise it maps the stored enum name
      * back to a constant.
      */
     static PlaylistStatus getStatus(ContextWrapper cw) {
          PlaylistStatus status = PlaylistStatus.UNKNOWN;
          SharedPreferences preferences = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

          // setStatus is the only writer shown, and it stores newStatus.name(), so valueOf gets
          // back the same constant.
          if ((preferences != null) && preferences.contains(PREFS_KEY_STATUS))
               status = PlaylistStatus.valueOf(preferences.getString(
                    PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

          return status;
     }

     /**
      * EXPANDING counts as loading because an expand builds a new playlist that replaces the
      * current one.
      */
     static boolean isLoading(ContextWrapper cw) {
          PlaylistStatus status = getStatus(cw);
          return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
     }

     static boolean isExpanding(ContextWrapper cw) {
          PlaylistStatus status = getStatus(cw);
          return status == PlaylistStatus.EXPANDING;
     }

     /**
      * EXPANDING also counts as saving because an expand may end with a save when
      * SAVE_AFTER_EXPANDING is set.
      */
     static boolean isSaving(ContextWrapper cw) {
          PlaylistStatus status = getStatus(cw);
          return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
     }

     /**
      * Updates the in-memory field first, then persists it, so broadcastError and the static
      * getters report the same value.
      */
     private void setStatus(PlaylistStatus newStatus) {
          status = newStatus;

          SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

          if (preferences != null) {
               SharedPreferences.Editor editor = preferences.edit();

               if (editor != null) {
                    editor.putString(PREFS_KEY_STATUS, newStatus.name());
                    // commit writes synchronously, so a caller of getStatus on another thread sees
                    // the new value once this returns.
                    editor.commit();
               }
          }
     }

     /**
      * Lets other code build or match the action and broadcast names without reaching the private
      * constants.
      */
     public static String getActionPrefix() {
          return ACTION_PREFIX;
     }

     @Override
     public void onCreate() {
          super.onCreate();
          // Created once per service instance; every broadcast method below depends on it.
          broadcaster = LocalBroadcastManager.getInstance(this);
     }

     /**
      * Runs on the main thread before the intent is queued, so a cancel takes effect while the
      * worker is still busy with an earlier job.
      */
     @Override
     public int onStartCommand(Intent intent, int flags, int startId) {
          if (intent != null) {
               String action = intent.getAction();

               // Marks the active loader and expander as cancelled; the worker sees these flags
               // only at its next check.
               if (ACTION_CANCEL_OPERATIONS.equals(action)) {
                    cancelled = true;

                    if (fileStore != null) {
                         fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }

                    if (expander != null) {
                         expander.cancel();
                    }

                    // Stopping the service triggers onDestroy, which cancels any work still
                    // pending or running.
                    stopSelf();
               }
          }

          // The cancel intent is still queued; onHandleIntent reaches it later and does nothing.
          return super.onStartCommand(intent, flags, startId);
     }

     @Override
     public void onDestroy() {
          // If we are in the middle of saving, we don't want to cancel.
          if ((status != PlaylistStatus.SAVING) && (fileStore != null) &&
               (fileStore.isRunning() || fileStore.isPending())
          ) {fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;}

          // The expander is cancelled whatever the status, unlike the loader above.
          if ((expander != null) && (expander.isRunning() || expander.isPending()))
               expander.cancel();

          super.onDestroy();
     }

     /**
      * Runs on the worker thread, one intent at a time, so load, expand and save never overlap.
      */
     @Override
     protected void onHandleIntent(Intent intent) {
          if (intent != null) {
               final String action = intent.getAction();

               if (ACTION_LOAD_PLAYLIST.equals(action)) {
                    setStatus(PlaylistStatus.LOADING);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Defaults to 24 hours (24 × 60 × 60 × 1000 = 86,400,000 ms) when the extra is
                    // absent; createLoadIntent always passes 0, which turns the age check off.
                    final long maxAgeMs   = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);

                     // A null or empty filename fails at once without touching storage.
                     if ((filename == null) || "".equals(filename)) {
                         setStatus(PlaylistStatus.ERROR_LOADING);
                         broadcastError(filename, null);
                    } else {
                               // loadPlaylist sets the status itself: FRESH, STALE, NOT_FOUND or
                               // ERROR_LOADING, or it leaves LOADING when the loader was
                               // cancelled.
                               final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMs);

                               // Bail if we have been cancelled.
                               if (cancelled || ((fileStore != null) && (fileStore.isCancelled()))
                                           || ((expander != null) && (expander.isCancelled()))) {
                                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                                    broadcastError(filename, null);
                               }
                               // If the loading has failed, broadcast not loaded.
                               else if (loadedPlaylist == null) {
                                    // Receivers learn the reason from EXTRA_STATUS, for example
                                    // STALE or NOT_FOUND.
                                    final Intent broadcast = new Intent();
                                    broadcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    broadcast.putExtra(EXTRA_STATUS, status.name());
                                    broadcast.putExtra(EXTRA_FILENAME, filename);
                                    broadcaster.sendBroadcast(broadcast);
                               }
                               // Success.  Set the current Playlist.  Broadcast.
                               else if (loadedPlaylist != null) {
                                    // Set before the broadcast, so a receiver calling
                                    // getCurrentPlaylist sees the new playlist.
                                    setCurrentPlaylist(loadedPlaylist);
                                    final Intent broadcast = new Intent();
                                    broadcast.setAction(BCAST_PLAYLIST_LOADED);
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    broadcast.putExtra(EXTRA_FILENAME, filename);
                                    broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                    broadcaster.sendBroadcast(broadcast);
                               }
                    }
               }
               else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);

                    // Expanding works only on the playlist that an earlier load or expand left in
                    // the static field.
                    Playlist expandingPlaylist  = getCurrentPlaylist();

                    // Nothing to expand without a current Playlist.
                    if (expandingPlaylist == null) {
                         setStatus(PlaylistStatus.ERROR_EXPANDING);
                         broadcastError(null, null);
                    }
                    else {
                         Playlist expandedPlaylist   = null;
                         // All four resource ids must name string arrays; a missing extra falls
                         // back to 0, which getStringArray cannot resolve.
                         final int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID,        0);
                         final int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID,       0);
                         final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                         final int typesResId        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);
                         final String filename       = intent.getStringExtra(EXTRA_FILENAME);
                         final String playlistId     = expandingPlaylist.id;
                         // An empty filename turns the save off; a null filename passes through,
                         // and savePlaylist then ends with ERROR_SAVING.
                         final boolean saveAfter     = (("".equals(filename)) ? false :
                                   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                         // Bail if we have been cancelled.
                         if (cancelled) {
                              // Returns early because no expander exists yet that the later checks
                              // could inspect.
                              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                              broadcastError(null, expandingPlaylist.id);
                              return;
                         }
                         else if ((expandingPlaylist != null)) {
                              final Resources res = getResources();

                              if (res != null) {
                                   // Expand the Playlist.
                                   expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.title);

                                   if (expander != null) {
                                        // The four arrays are passed to the expander together,
                                        // which pairs their entries into tracks.
                                        final String[] files        = res.getStringArray(filesResId);
                                        final String[] titles       = res.getStringArray(titlesResId);
                                        final String[] descriptions = res.getStringArray(descriptionsResId);
                                        final String[] trackTypes = res.getStringArray(typesResId);
                                        expander.description = expandingPlaylist.description;
                                        expander.creator = expandingPlaylist.creator;
                                        expander.artwork = expandingPlaylist.artwork;
                                        expander.category = expandingPlaylist.category;
                                        // The copied fields carry the playlist metadata over, so
                                        // only the track list differs in the rebuilt playlist.
                                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                   }
                              }
                         }

                         // Bail if we have been cancelled.
                         if ((expander != null) && expander.isCancelled()) {
                              // Cancellation takes precedence over any result the expander may
                              // have produced.
                              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                              broadcastError(null, playlistId);
                         }
                         // If the expansion has failed, set the status and broadcast failure.
                         else if (expandedPlaylist == null) {
                              // This also covers getResources returning null, which leaves
                              // expandedPlaylist null.
                              setStatus(PlaylistStatus.ERROR_EXPANDING);
                              broadcastError(null, playlistId);
                         }
                         // Success.  Set the current playlist and broadcast.
                         else {
                              setStatus(PlaylistStatus.EXPANDED);
                              // AudioService receives the expanded playlist. The current playlist
                              // is replaced only after this call.
                              AudioService.onPlaylistExpanded(expandedPlaylist);
                              setCurrentPlaylist(expandedPlaylist);
                              final Intent broadcast = new Intent();
                              broadcast.setAction(BCAST_PLAYLIST_EXPANDED);
                              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                              broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                              broadcaster.sendBroadcast(broadcast);

                              // Runs after the EXPANDED broadcast, so the status moves on to
                              // SAVING and then SAVED or ERROR_SAVING.
                              if (saveAfter)
                                   savePlaylist(expandedPlaylist, filename);
                         }
                    }
               }
               else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                    // The playlist saved is whatever getCurrentPlaylist holds at this moment; a
                    // null one makes savePlaylist report ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    final Playlist playlistToSave = getCurrentPlaylist();
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    savePlaylist(playlistToSave, filename);
               }
               else if (ACTION_CANCEL_OPERATIONS.equals(action)) {
                    // Cancellation is handled in onStartCommand.
               }
          }

     }

     /**
      * Assigns fileStore before loading so that a cancel arriving mid-load can reach this loader.
      */
     private Playlist loadPlaylist(String filename, long maxAgeMillis) {
          fileStore = new Playlist.PlaylistLoader();
          long now = -1;

          Playlist loadedPlaylist = null;

          if (fileStore != null) {
               try {
                    // The time is taken before the load starts, so the age is measured from the
                    // start of the read.
                    now = System.currentTimeMillis();
                    fileStore.load(this, filename);
                    // A cancelled load without an exception leaves the status at LOADING, a failed
                    // one sets ERROR_LOADING; both return null.
                    if (fileStore.isCancelled() || fileStore.isFailed()) {
                         // Cancelled or failed: nothing is loaded.
                         if (fileStore.isFailed())
                              setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    else {
                         // Age is the gap between now and the saved timestamp; for example a
                         // timestamp of 1,000 ms read at 5,000 ms gives an age of 4,000 ms.
                         long age = now - fileStore.timestamp;

                         // A max age of 0 or less skips this check; otherwise a future timestamp
                         // (negative age) or one older than the limit makes the playlist STALE, as
                         // in 4,000 > 3,000.
                         if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                              setStatus(PlaylistStatus.STALE);
                              loadedPlaylist = null;
                         }
                         else {
                              // The status reaches FRESH and AudioService is told before the
                              // caller stores the playlist as current.
                              loadedPlaylist = fileStore.toPlaylist(this);

                              setStatus(PlaylistStatus.FRESH);

                              AudioService.onPlaylistLoaded(loadedPlaylist);
                         }

                    }
               } catch (FileNotFoundException e) {
                    // This catch must come before the IOException one because
                    // FileNotFoundException is a subclass of it; a missing file becomes NOT_FOUND
                    // rather than ERROR_LOADING.
                    loadedPlaylist = null;
                    setStatus(PlaylistStatus.NOT_FOUND);
               } catch (IOException e) {
                    loadedPlaylist = null;
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
               }

          }

          return loadedPlaylist;
     }

     /**
      * Needs a non-null playlist and a non-empty filename; anything else goes straight to
      * ERROR_SAVING and an error broadcast.
      */
     private void savePlaylist(Playlist playlist, String filename) {
          if ((playlist != null) && (filename != null) && !"".equals(filename)) {
               setStatus(PlaylistStatus.SAVING);
               // Replaces fileStore, so onDestroy checks the saver, and the SAVING status exempts
               // it from cancellation there.
               fileStore = new Playlist.PlaylistLoader(playlist);

                if (fileStore != null) {
                     try {
                          // SAVED is set and broadcast only when save returns without an
                          // IOException.
                          fileStore.save(this, filename);
                          setStatus(PlaylistStatus.SAVED);
                         final Intent broadcast = new Intent();
                         broadcast.setAction(BCAST_PLAYLIST_SAVED);
                         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                         broadcast.putExtra(EXTRA_FILENAME, filename);
                         broadcaster.sendBroadcast(broadcast);
                     } catch (IOException e) {
                         e.printStackTrace();
                         setStatus(PlaylistStatus.ERROR_SAVING);
                         broadcastError(filename, null);
                     }
                }

          }
          else {
              // The filename is still attached to the error broadcast when it is non-null, so
              // receivers can tell which request failed.
              setStatus(PlaylistStatus.ERROR_SAVING);
              broadcastError(filename, null);
          }
     }

     /**
      * Every failure and cancel path reports through here; EXTRA_STATUS carries whatever status
      * the caller has just set.
      */
     private void broadcastError(String filename, String playlistId) {
         final Intent broadcast = new Intent();
         broadcast.setAction(BCAST_ERROR);
         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
         broadcast.putExtra(EXTRA_STATUS, status.name());
         // Null values are left out, so receivers find the filename or playlist id extra absent
         // rather than holding null.
         if (filename != null)
             broadcast.putExtra(EXTRA_FILENAME, filename);
         if (playlistId != null)
             broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
         broadcaster.sendBroadcast(broadcast);
     }

     /**
      * Builds an explicit intent that targets this service directly.
      */
     static Intent createLoadIntent(Context context, String filename) {
          Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio472461_PlaylistManager.class);
          intent.putExtra(EXTRA_FILENAME,  filename);
          // A max age of 0 makes loadPlaylist skip the staleness check, so any readable file
          // loads.
          intent.putExtra(EXTRA_MAX_AGE,   0L);
          return intent;
     }

     /**
      * Writes a static field with no locking; the worker thread in onHandleIntent calls this.
      */
     static void setCurrentPlaylist(Playlist playlist) {
          currentPlaylist = playlist;
     }

     /**
      * Returns null until a load or expand succeeds in this process.
      */
     static Playlist getCurrentPlaylist() {
          return currentPlaylist;
     }
}
