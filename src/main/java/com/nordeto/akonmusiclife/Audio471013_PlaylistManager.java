/*
 * An IntentService that loads, expands and saves a playlist, handling one request at a time on its
 * worker thread and reporting each outcome by local broadcast. onHandleIntent dispatches on the
 * action. LOAD reads a file through a PlaylistLoader and checks its age. EXPAND builds a new
 * playlist from four string-array resources plus the static currentPlaylist. SAVE writes
 * currentPlaylist to a file. Every phase change goes through setStatus, which also persists the
 * status to shared preferences so static helpers such as isLoading can read it without the service
 * instance, while CANCEL is intercepted in onStartCommand to stop the request in progress.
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

public class Audio471013_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names use this prefix, while extra keys use EXTRA_PREFIX, so receivers
	 * must match each with the right constant.
	 */
	private static final String ACTION_PREFIX = "com.nordeto.akonmusiclife.Audio471013.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.nordeto.akonmusiclife.PlaylistManager.";

	public static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_STATUS   = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Shared preferences file holding the persisted status under PROP_STATUS; setStatus writes it
	 * and readStatus reads it, so a status set by the service is visible to any context of the
	 * app.
	 */
	private static final String STATUS_FILE = "com.nordeto.akonmusiclife.Audio471013.PlaylistManager";
	private static final String PROP_STATUS = "STATUS";

	// Intent with action LOAD
	static Intent createLoadIntent(Context context, String filename) {
		// The intent names this service class explicitly, so it is queued for onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio471013_PlaylistManager.class);
		 
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// A max age of 0 accepts the stored playlist however old it is
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread; volatile makes those writes visible across the threads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; LOAD and EXPAND check it after or before doing their work.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio471013_PlaylistManager() {
		super("Audio471013_PlaylistManager");
	}
	
	/**
	 * Returns null on cancellation, loader failure, a stale file or an I/O error. Cancellation
	 * leaves the status unchanged, so the caller decides how to report it; loader failure sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// now is taken just before the load starts, so the age compares the loader's timestamp
		// against the request time.
		long now = 0;
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			try {
				now = System.currentTimeMillis();
				this.loader.load(this, filename);

				if (this.loader.isCancelled() || this.loader.isFailed()) {
					// Error encountered or load cancelled.
					if (this.loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Example: a timestamp 1,000 ms before now gives age 1,000, which passes a one-day
				// limit of 86,400,000; a timestamp in the future gives a negative age and is
				// treated as stale unless maxAgeMillis is 0 or less.
				long age = now - this.loader.timestamp;

				if ((maxAgeMillis <= 0)
						|| ((age >= 0) && (age <= maxAgeMillis))) {

					// Playlist is as fresh as required
					
					playlist = this.loader.toPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					// The loaded playlist goes to AudioService here; currentPlaylist itself is set
					// later by onHandleIntent, and only if no cancellation was seen.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				} else {
					
					// Playlist is too old
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass;
				// NOT_FOUND then travels in the NOT_LOADED broadcast as the reason.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}				
		}
		return playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an ERROR
	 * broadcast; otherwise it wraps the playlist in a loader and writes it, broadcasting SAVED or
	 * ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Replacing this.loader lets onDestroy see the saving loader, which it deliberately leaves
		// running while the status is SAVING.
		this.loader = new Playlist.PlaylistLoader(playlist);

		if (this.loader != null) {
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field is updated first and then commit writes the preference synchronously, so a
	 * readStatus call right after this returns already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sharedPreferences =
				getSharedPreferences(STATUS_FILE, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if (editor != null) {
				editor.putString(PROP_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Receivers learn which phase failed from the status name, so every caller sets the status
		// before calling broadcastError.
		intent.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; valueOf throws for a string that is not a
	 * PlaylistStatus name, and setStatus only ever stores name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences =
				context.getSharedPreferences(STATUS_FILE, Context.MODE_PRIVATE);

		if ((sharedPreferences != null)
				&& (sharedPreferences.contains(PROP_STATUS))) {
			status = PlaylistStatus.valueOf(
					sharedPreferences.getString(PROP_STATUS, PlaylistStatus.UNKNOWN.name())
			);
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand request
	 * can end with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread as each intent arrives, so CANCEL acts while
			// an earlier request is still being handled; the CANCEL intent is still passed to
			// super and reaches onHandleIntent, where it does nothing.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				
				if (this.loader != null) {
					// Marks the loader cancelled; loadPlaylist checks isCancelled once load
					// returns and then yields null.
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (this.expander != null) {
					this.expander.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so an in-progress save can finish; otherwise a
		// pending or running loader is marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if ((this.loader.isPending()) || (this.loader.isRunning())) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (this.expander != null) {
			if ((this.expander.isPending()) || (this.expander.isRunning())) {
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A missing or empty filename fails at once with ERROR_LOADING, before any loader
				// is created.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Cancellation is checked before the result, so a playlist that loaded
				// successfully is still discarded and reported as CANCELLED_LOADING if a cancel
				// arrived meanwhile.
				if (this.cancelled
						|| ((this.loader != null) && (this.loader.isCancelled()))
						|| ((this.expander != null) && (this.expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					{
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							Audio471013_PlaylistManager.currentPlaylist = playlist;
							intent2.putExtra(EXTRA_FILENAME, filename);
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(intent2);
						}
					}
				} else {
					// The status carried here tells why nothing was loaded: NOT_FOUND, STALE or
					// ERROR_LOADING, as set inside loadPlaylist.
					Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra(EXTRA_STATUS, this.status.name());
					intent2.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(intent2);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = playlist.id;
				boolean saveAfterExpanding = false;
				// Resource IDs of the four string arrays handed to the expander; an absent extra
				// yields 0.
				int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saving is only considered when the filename is not empty; a null filename still
				// passes this test and is later rejected by savePlaylist with ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding =
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);
				}
				
				Playlist expandedPlaylist = null;
				
				// A cancel received before expansion starts skips the resource reads entirely.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					
					if (resources != null) {
						// The expander starts from the current playlist's id and title, and the
						// remaining descriptive fields are copied onto it below before expand
						// runs.
						this.expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.title);
						if (this.expander != null) {

							// Expand the playlist with the tracks
							// listed in the resource arrays

							final String[] audioFiles =
									resources.getStringArray(filesResId); 
							final String[] audioTitles =
									resources.getStringArray(titlesResId);
							final String[] audioDescriptions =
									resources.getStringArray(descriptionsResId);
							final String[] trackTypes =
									resources.getStringArray(trackTypesResId);

							// Copy a few remaining items of
							// info from the original playlist info

							this.expander.description = playlist.description;
							this.expander.creator = playlist.creator;
							this.expander.category = playlist.category;
							this.expander.artwork = playlist.artwork;

							expandedPlaylist = this.expander.expand(audioFiles,
									audioTitles, audioDescriptions,
									trackTypes).build();
						}
					}
				}
				
				// Cancellation and failure are told apart so receivers get CANCELLED_EXPANDING or
				// ERROR_EXPANDING; both use the playlistId captured before expansion.
				if (((this.expander != null) && (this.expander.isCancelled()))
						|| (expandedPlaylist == null)) {
					// Expansion encountered error or was cancelled
					if ((this.expander != null) && (this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the expanded playlist, which also replaces
					// currentPlaylist just below.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					{
						if (expandedPlaylist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							Audio471013_PlaylistManager.currentPlaylist = expandedPlaylist;
							intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(intent2);
						}
					}
				}
				
				// The save runs after the EXPANDED broadcast, so the status moves from EXPANDED
				// through SAVING to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and writes whatever currentPlaylist holds when
				// this request is handled, which may be the result of an earlier LOAD or EXPAND.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
}
