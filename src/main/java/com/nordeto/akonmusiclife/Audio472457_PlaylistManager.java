/*
 * Runs playlist loading, expansion and saving as an IntentService, so each request is handled in
 * turn on a worker thread and its outcome is announced by local broadcast. Every step records a
 * status both in a volatile field and in private SharedPreferences, which lets the static helpers
 * read it from any ContextWrapper. LOAD reads a file through Playlist.PlaylistLoader and, if it is
 * fresh enough, publishes it as the static currentPlaylist. EXPAND builds a larger playlist from
 * currentPlaylist plus four string-array resources, publishes it and can save it. SAVE writes
 * currentPlaylist. CANCEL is acted on in onStartCommand on the main thread, so it can flag the
 * loader or expander while onHandleIntent is still busy.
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

public class Audio472457_PlaylistManager
  extends IntentService
{
  /**
   * Set by a CANCEL intent and not cleared anywhere in this class; volatile because the main
   * thread writes it and the worker thread reads it.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  /**
   * The broadcasts read this field, and setStatus keeps it equal to the value stored in
   * preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced by each load and each save, so cancellation and onDestroy always act on the most
   * recent loader.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so it is shared across service instances and callers; successful loads and expansions
   * replace it, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  
  public Audio472457_PlaylistManager()
  {
    super("Audio472457_PlaylistManager");
  }
  
  /**
   * Matches the start of every action and broadcast string used below, e.g. the prefix followed by
   * action.LOAD.
   */
  public static String getActionPrefix()
  {
    return "com.nordeto.akonmusiclife.Audio472457.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(final Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * These helpers read the persisted status rather than the field, so they work from components
   * that have no reference to the service.
   */
  static boolean isExpanding(final ContextWrapper ctx)
  {
    return getStatus(ctx) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(final ContextWrapper ctx)
  {
    final PlaylistStatus s = getStatus(ctx);
    return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(final ContextWrapper ctx)
  {
    final PlaylistStatus s = getStatus(ctx);
    return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Runs before the intent is queued for onHandleIntent, which lets CANCEL reach a loader or
   * expander that is already running. The CANCEL intent is still passed to super and later reaches
   * onHandleIntent, which ignores it.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    if ((intent != null) && ("com.nordeto.akonmusiclife.Audio472457.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      
      if (expander != null) {
        expander.cancel();
      }
      
      stopSelf();
    }
    
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * A loader in use while the status is SAVING is left alone, so a save in progress is not cut
   * short; pending or running loads and expansions are cancelled.
   */
  @Override
  public void onDestroy()
  {
    if ((status != PlaylistStatus.SAVING) && (loader != null))
    {
      if ((loader.isRunning()) || (loader.isPending())) {
    	  loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(final Intent intent)
  {
    if (intent == null) {
      return;
    }
    
    final String action = intent.getAction();
    
    if ("com.nordeto.akonmusiclife.Audio472457.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      
      final String filename = intent.getStringExtra("com.nordeto.akonmusiclife.PlaylistManager.extra.FILENAME");
      // When the extra is absent the default is 86400000 ms, which is 24 hours; createLoadIntent
      // passes 0, which turns the age check off.
      final long maxAgeMillis = intent.getLongExtra("com.nordeto.akonmusiclife.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      
      // A null filename is sent on to broadcastError, which then leaves the FILENAME extra out.
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      
      final Playlist p = loadPlaylist(filename, maxAgeMillis);
      
      // The load counts as cancelled if the flag is set, if the loader is cancelled, or if the
      // expander left over from an earlier EXPAND is cancelled, and this holds even when p is
      // non-null.
      if (!((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!this.expander.isCancelled()))))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      }
      else if (p != null)
      {
        if (p != null)
        {
          final Intent broadcastIntent = new Intent();
          
          broadcastIntent.setAction("com.nordeto.akonmusiclife.Audio472457.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          
          // Published before the broadcast so that receivers calling getCurrentPlaylist see the
          // new playlist.
          currentPlaylist = p;
          
          broadcastIntent.putExtra("com.nordeto.akonmusiclife.PlaylistManager.extra.FILENAME", filename);
          broadcastIntent.putExtra("com.nordeto.akonmusiclife.PlaylistManager.extra.PLAYLIST_ID", p.id);
          
          broadcaster.sendBroadcast(broadcastIntent);
        }
      }
      else
      {
        // Reached when no cancellation applies but p is null; STATUS carries whatever loadPlaylist
        // recorded, e.g. STALE or NOT_FOUND.
        final Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction("com.nordeto.akonmusiclife.Audio472457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        
        broadcastIntent.putExtra("com.nordeto.akonmusiclife.PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.nordeto.akonmusiclife.PlaylistManager.extra.FILENAME", filename);
        
        broadcaster.sendBroadcast(broadcastIntent);
      }
      
    }
    else if ("com.nordeto.akonmusiclife.Audio472457.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      
      final Playlist p = currentPlaylist;
      
      Playlist xp = null;
      
      if (p == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      
      Resources res;
      
      // The caller must supply all four array IDs; 0 is only the default for a missing extra.
      final int filesResID = intent.getIntExtra("com.nordeto.akonmusiclife.PlaylistManager.extra.FILES_RES_ID", 0);
      final int titlesResID = intent.getIntExtra("com.nordeto.akonmusiclife.PlaylistManager.extra.TITLES_RES_ID", 0);
      final int descriptionsResID = intent.getIntExtra("com.nordeto.akonmusiclife.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      final int trackTypesResID = intent.getIntExtra("com.nordeto.akonmusiclife.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      
      final String filename = intent.getStringExtra("com.nordeto.akonmusiclife.PlaylistManager.extra.FILENAME");
      // Saving needs SAVE_AFTER_EXPANDING and a non-empty filename. A null filename passes this
      // test, but savePlaylist then rejects it and reports ERROR_SAVING.
      final boolean autoSave = ((!"".equals(filename)) && (intent.getBooleanExtra("com.nordeto.akonmusiclife.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
      
      // Checked before any resources are read, so an earlier CANCEL stops the expansion without
      // building anything.
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, p.id);
        return;
      }
      else if ((p != null) && ((res = getResources()) != null))
      {
        // A new expander is made for each expansion and takes the id, title and other metadata
        // from the current playlist.
        expander = new Playlist.PlaylistExpander(p.id, p.title);
        
        if (expander != null)
        {
          // Read as parallel arrays and handed to expand together.
          final String[] files = res.getStringArray(filesResID);
          final String[] titles = res.getStringArray(titlesResID);
          final String[] descriptions = res.getStringArray(descriptionsResID);
          final String[] trackTypes = res.getStringArray(trackTypesResID);
          
          expander.description = p.description;
          expander.category = p.category;
          expander.creator = p.creator;
          expander.artwork = p.artwork;
          
          xp = expander.expand(files, titles, descriptions, trackTypes).build();
        }
      }
      
      // An expander cancelled during expand or build reports CANCELLED_EXPANDING, even if build
      // returned a playlist.
      if ((expander != null) && (expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, p.id);
      }
      else
      {
        if (xp != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          
          // AudioService receives the expanded playlist xp, before currentPlaylist is switched to
          // it.
          AudioService.onPlaylistExpanded(xp);
          
          if (xp != null)
          {
            final Intent broadcastIntent = new Intent();
            
            broadcastIntent.setAction("com.nordeto.akonmusiclife.Audio472457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            
            // Replaced only after AudioService has been given xp and just before the broadcast
            // announces its id.
            currentPlaylist = xp;
            
            broadcastIntent.putExtra("com.nordeto.akonmusiclife.PlaylistManager.extra.PLAYLIST_ID", xp.id);
            
            broadcaster.sendBroadcast(broadcastIntent);
          }
          
          if (autoSave)
          {
            // Runs after the EXPANDED broadcast, so the status moves on to SAVED or ERROR_SAVING.
            savePlaylist(xp, filename);
          }
        }
        else
        {
          // Expansion finished without being cancelled but produced no playlist.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, p.id);
        }
      }
    }
    else if ("com.nordeto.akonmusiclife.Audio472457.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // A null current playlist or a missing filename leads to ERROR_SAVING and an error
      // broadcast.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.nordeto.akonmusiclife.PlaylistManager.extra.FILENAME"));
    }
    else if ("com.nordeto.akonmusiclife.Audio472457.PlaylistManager.action.CANCEL".equals(action))
    {
      // Cancellation is handled in onStartCommand.
    }
  }
  
  static Intent createLoadIntent(final Context context, final String filename)
  {
    final Intent intent = new Intent("com.nordeto.akonmusiclife.Audio472457.PlaylistManager.action.LOAD", null, context, Audio472457_PlaylistManager.class);
    intent.putExtra("com.nordeto.akonmusiclife.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.nordeto.akonmusiclife.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    
    return intent;
  }
  
  /**
   * Returns null on cancellation, failure, staleness or I/O error. Status records ERROR_LOADING
   * for a failure, and STALE, NOT_FOUND or ERROR_LOADING for the last three.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
  {
    loader = new Playlist.PlaylistLoader();
    
    if (loader == null) {
      return null;
    }
    
    Playlist p = null;
    
    try
    {
      // Taken before reading, so the time spent loading does not add to the computed age.
      final long timestamp = System.currentTimeMillis();
      
      loader.load(this, filename);
      
      // A cancelled load returns null and leaves the status at LOADING; onHandleIntent then sees
      // the cancelled loader and records CANCELLED_LOADING.
      if ((loader.isCancelled()) || (loader.isFailed())) {
        if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
      }
      
      // For example, with maxAgeMillis 86400000 an age of 90000000 gives STALE and an age of
      // 3600000 passes.
      final long age = timestamp - loader.timestamp;
      
      // A positive max age rejects files that are older, or dated in the future.
      if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      
      p = loader.toPlaylist(this);
      
      setStatus(PlaylistStatus.FRESH);
      
      // AudioService is told before onHandleIntent sets currentPlaylist.
      AudioService.onPlaylistLoaded(p);
    }
    catch (final FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (final IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    
    return p;
  }
  
  /**
   * Success returns early after a SAVED broadcast. Invalid arguments or an IOException fall
   * through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(final Playlist p, final String filename)
  {
    if ((p != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      
      // Stored in the shared loader field, so a CANCEL during saving can flag it, while onDestroy
      // skips it because the status is SAVING.
      loader = new Playlist.PlaylistLoader(p);
      
      if (loader == null) {
        return;
      }
      
      try
      {
        loader.save(this, filename);
        
        setStatus(PlaylistStatus.SAVED);
        
        final Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction("com.nordeto.akonmusiclife.Audio472457.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        
        broadcastIntent.putExtra("com.nordeto.akonmusiclife.PlaylistManager.extra.FILENAME", filename);
        
        broadcaster.sendBroadcast(broadcastIntent);
        
        return;
      }
      catch (final IOException e)
      {
        e.printStackTrace();
      }
    }
    
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(final PlaylistStatus s)
  {
    status = s;
    
    final SharedPreferences prefs = getSharedPreferences("com.nordeto.akonmusiclife.Audio472457.PlaylistManager", Context.MODE_PRIVATE);
    
    if (prefs == null) {
      return;
    }
    
    final SharedPreferences.Editor editor = prefs.edit();
    
    if (editor != null)
    {
      editor.putString("STATUS", s.name());
      // commit writes synchronously, so getStatus in the same process sees the new value as soon
      // as this returns.
      editor.commit();
    }
  }
  
  static PlaylistStatus getStatus(final ContextWrapper ctx)
  {
    // UNKNOWN is returned while nothing has been stored yet.
    PlaylistStatus s = PlaylistStatus.UNKNOWN;
    
    final SharedPreferences prefs = ctx.getSharedPreferences("com.nordeto.akonmusiclife.Audio472457.PlaylistManager", Context.MODE_PRIVATE);
    
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    
    return s;
  }
  
  /**
   * The STATUS extra comes from the current field, so each caller sets the failing status first,
   * and every call site here does so.
   */
  private void broadcastError(final String filename, final String playlistID)
  {
    final Intent intent = new Intent();
    
    intent.setAction("com.nordeto.akonmusiclife.Audio472457.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    
    intent.putExtra("com.nordeto.akonmusiclife.PlaylistManager.extra.STATUS", status.name());
    
    if (filename != null) {
      intent.putExtra("com.nordeto.akonmusiclife.PlaylistManager.extra.FILENAME", filename);
    }
    
    if (playlistID != null) {
      intent.putExtra("com.nordeto.akonmusiclife.PlaylistManager.extra.PLAYLIST_ID", playlistID);
    }
    
    broadcaster.sendBroadcast(intent);
  }
}
