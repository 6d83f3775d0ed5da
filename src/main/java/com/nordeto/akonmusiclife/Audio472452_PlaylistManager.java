/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * loaded playlist from string-array resources, and saving it back to a file. Each step writes a
 * PlaylistStatus both to a volatile field and to SharedPreferences, so the static helpers can
 * report progress to other components. Results go out as local broadcasts whose action is
 * ACTION_PREFIX plus one of the broadcast constants. The static loadedPlaylist links the steps:
 * LOAD fills it, EXPAND reads and replaces it, and SAVE writes it out. CANCEL is handled on the
 * main thread in onStartCommand, before earlier queued intents finish.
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

public class Audio472452_PlaylistManager extends IntentService {
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. It is the default max age when a
	 * LOAD intent carries no max-age extra.
	 */
	private static final int MAX_AGE = 24 * 60 * 60 * 1000; // 24 hours

	/**
	 * Every broadcast is sent with ACTION_PREFIX prepended, so receivers must register for the
	 * full string. For example, ACTION_PREFIX + PLAYLIST_LOADED ends in
	 * "PlaylistManager.broadcast.PLAYLIST_LOADED".
	 */
	private static final String BROADCAST_ACTION_PREFIX =
		"broadcast.";  //$NON-NLS-1$
	public static final String PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX +
		"PLAYLIST_LOADED"; //$NON-NLS-1$
	public static final String PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX +
		"PLAYLIST_SAVED"; //$NON-NLS-1$
	public static final String PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX +
		"PLAYLIST_EXPANDED"; //$NON-NLS-1$
	public static final String PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX +
		"PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	public static final String ERROR = BROADCAST_ACTION_PREFIX +
		"ERROR"; //$NON-NLS-1$

	private static final String ACTION_PREFIX =
		"com.nordeto.akonmusiclife.Audio472452.PlaylistManager."; //$NON-NLS-1$
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$

	private static final String EXTRA_PREFIX =
		"com.nordeto.akonmusiclife.PlaylistManager.extra."; //$NON-NLS-1$
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; //$NON-NLS-1$
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; //$NON-NLS-1$
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; //$NON-NLS-1$
	/**
	 * Private, so within this class only createLoadIntent sets it.
	 */
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; //$NON-NLS-1$
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

	private static final String PREFS_NAME =
		"com.nordeto.akonmusiclife.Audio472452.PlaylistManager"; //$NON-NLS-1$
	private static final String STATUS_KEY = "STATUS"; //$NON-NLS-1$

	/**
	 * Static, so it outlives any single service instance and is shared with getLoadedPlaylist and
	 * setLoadedPlaylist callers for as long as the process lives.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * The volatile fields are written on the worker thread and read on the main thread by
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Never reset once set, so any LOAD or EXPAND that this instance handles afterwards reports
	 * cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	// Load Intent
	static Intent createLoadIntent(Context context, String playlistFilename) {
	    Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio472452_PlaylistManager.class);
	    loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
	    // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist from this
	    // intent is never reported STALE.
	    loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
	    return loadIntent;
	}

	// Load the specified playlist
	private Playlist loadPlaylist(
		String playlistFilename, long maxPlaylistAgeMilliSecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so age is measured from the start of the load.
				long currentTimeMills = System.currentTimeMillis();

				loader.load(Audio472452_PlaylistManager.this, playlistFilename);
				if (loader.isCancelled() || loader.isFailed()) {
					playlist = null;
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// A negative age means the saved timestamp lies in the future; that case is
					// also treated as stale. Example: max 86,400,000 and a timestamp 90,000,000 ms
					// old give age 90,000,000, which exceeds the max, so the result is STALE and
					// null.
					long playlistAge = currentTimeMills - loader.timestamp;
					if ((maxPlaylistAgeMilliSecs > 0) &&
						((playlistAge < 0) ||
						 (playlistAge > maxPlaylistAgeMilliSecs))) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(Audio472452_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for cancellation
						// or sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	public Audio472452_PlaylistManager() {
		super("Audio472452_PlaylistManager"); //$NON-NLS-1$
	}

	/**
	 * Reads the committed status, so callers in other components see the worker's latest step. It
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;

	    SharedPreferences settings =
	        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

	    if (settings != null) {
	        if (settings.contains(STATUS_KEY)) {
	            String statusStr = settings.getString(
	                STATUS_KEY, PlaylistStatus.UNKNOWN.name());
	            status = PlaylistStatus.valueOf(statusStr);
	        }
	    }

	    return status;
	}

	public static String getActionPrefix() {
	    return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
	    Audio472452_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * The playlist and filename must both be non-null, and the filename non-empty. Otherwise
	 * ERROR_SAVING is recorded and an error is broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) ||
			(filename == null) ||
			("".equals(filename))) { //$NON-NLS-1$
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is set before the loader field is replaced, so onDestroy leaves this save alone
		// rather than marking it cancelled.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(Audio472452_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(ACTION_PREFIX + PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

	}

	/**
	 * commit() writes synchronously, so a getStatus call made right after this sees the new value.
	 * The field copy is what broadcastError and the NOT_LOADED broadcast send.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences settings =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus first. The filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These checks read the stored status, so they keep reporting LOADING, SAVING or EXPANDING
	 * until another setStatus overwrites it, even after the service stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
	    PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
			    (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
	    PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
		    (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in the middle of saving is not cancelled; any expander that is running or
		// pending is always cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename =
					intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs =
					intent.getLongExtra(EXTRA_MAX_AGE, MAX_AGE);

			    if ((playlistFilename == null) ||
			    	("".equals(playlistFilename))) { //$NON-NLS-1$
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				Playlist playlist = loadPlaylist(
					playlistFilename, maxAgeMilliSecs);
				// The expander check covers an expander left over from an earlier EXPAND in this
				// service instance.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent intent2 = new Intent();
						intent2.setAction(ACTION_PREFIX + PLAYLIST_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced only on success, so a failed or stale
						// load keeps the previous playlist.
						loadedPlaylist = playlist;
						intent2.putExtra(EXTRA_FILENAME, playlistFilename);
						intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(intent2);
					}
	    			return;
	    		}
				Intent intent2 = new Intent();
				intent2.setAction(ACTION_PREFIX + PLAYLIST_NOT_LOADED);
				intent2.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is STALE, NOT_FOUND or ERROR_LOADING.
				intent2.putExtra(EXTRA_STATUS, status.name());
				intent2.putExtra(EXTRA_FILENAME, playlistFilename);
				broadcaster.sendBroadcast(intent2);
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is recorded before any check, so isExpanding is true even while the
				// preconditions below are tested.
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist expandingPlaylist = loadedPlaylist;
				if (expandingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured now so that error broadcasts carry the source playlist's id.
				final String expandingPlaylistId = expandingPlaylist.id;

			    // Each resource id defaults to 0 when the extra is absent; callers must pass ids
			    // of string arrays.
			    final int filesResId = intent.getIntExtra(
			    	EXTRA_FILES_RES_ID, 0);
			    final int titlesResId = intent.getIntExtra(
			    	EXTRA_TITLES_RES_ID, 0);
			    final int descriptionsResId = intent.getIntExtra(
			    	EXTRA_DESCRIPTIONS_RES_ID, 0);
			    final int trackTypesResId = intent.getIntExtra(
			    	EXTRA_TRACK_TYPES_RES_ID, 0);
			    final String filename = intent.getStringExtra(
			    	EXTRA_FILENAME);
			    // A null filename passes the empty-string test. With the flag set, savePlaylist
			    // then rejects it with ERROR_SAVING after the expansion has already been
			    // broadcast.
			    final boolean saveAfterExpanding =
			    	((!"".equals(filename)) && (intent.getBooleanExtra(   //$NON-NLS-1$
			    	EXTRA_SAVE_AFTER_EXPANDING, false)));

				Playlist playlist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandingPlaylist.id);
					return;
				} else if (expandingPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(
							expandingPlaylist.id, expandingPlaylist.title);
						if (expander != null) {
							// Get the file and title information
						    String[] files = res.getStringArray(filesResId);
						    String[] titles = res.getStringArray(titlesResId);
						    String[] descriptions =
						    	res.getStringArray(descriptionsResId);
						    String[] trackTypeStrs =
						    	res.getStringArray(trackTypesResId);
							// The expanded playlist inherits these fields from the loaded one. The
							// id and title go to the constructor.
							expander.description =
								expandingPlaylist.description;
							expander.artwork =
								expandingPlaylist.artwork;
							expander.creator =
								expandingPlaylist.creator;
							expander.category =
								expandingPlaylist.category;

					    	// Expand the playlist
							playlist = expander.expand(files, titles,
								descriptions, trackTypeStrs).build();
						}
					}
				}
				// The check comes after expand returns, so a cancel that arrives during expansion
				// discards the result.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandingPlaylistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService and loadedPlaylist both take the expanded result.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent intent2 = new Intent();
						intent2.setAction(ACTION_PREFIX + PLAYLIST_EXPANDED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(intent2);
					}
					// The save runs only after EXPANDED has been broadcast and loadedPlaylist
					// replaced. A save failure therefore sends a separate ERROR broadcast.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, expandingPlaylistId);
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the static playlist holds; if nothing is loaded, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				final String playlistFilename =
					intent.getStringExtra(EXTRA_FILENAME);
			    savePlaylist(playlist, playlistFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() with no start id stops the service even if other intents are still
				// queued.
				stopSelf();
			}
		}

		// The CANCEL intent is still passed to super and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
