/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts whose actions and extras share one
 * prefix. onHandleIntent dispatches on the intent action: LOAD reads a file into a Playlist,
 * EXPAND rebuilds the current playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Each status change goes through setStatus, which keeps a volatile
 * field and a SharedPreferences entry in step so the static helpers can read progress from other
 * components. The static sharedPlaylist carries the latest loaded or expanded playlist across
 * requests, and a CANCEL intent handled in onStartCommand flags and cancels work that is already
 * running.
 */
package com.mivorio.dev546104.app989479;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio547249_PlaylistManager extends IntentService {
  /**
   * Mirrors the persisted STATUS entry for this instance; broadcastError and the not-loaded
   * broadcast read it to fill their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
   * checked after a load and before an expansion.
   */
  private volatile boolean cancelled;
  
  /**
   * Static, so it outlives each service instance; a successful load or expand replaces it, and
   * SAVE writes whatever it holds.
   */
  private static Playlist sharedPlaylist;
  
  /**
   * Replaced by each load or save; onStartCommand and onDestroy mark it CANCELLED from the main
   * thread while the worker may still be using it.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  
  private volatile Playlist.PlaylistExpander playlistExpander;
  
  public Audio547249_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super(Audio547249_PlaylistManager.class.getSimpleName());
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
   * accepted; an intent without this extra gets the 86,400,000 ms (one day) default instead.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio547249_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null on cancel, failure, staleness or a missing file. A cancelled store leaves the
   * status unchanged.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    this.playlistStore = new Playlist.PlaylistLoader();
    if (this.playlistStore != null)
      try {
        // Holds the start time; after the load it becomes start time minus the file's timestamp.
        // Example: start 1,000,000, timestamp 400,000 and max age 500,000 give an age of 600,000,
        // which exceeds the limit and yields STALE.
        long age = System.currentTimeMillis();
        this.playlistStore.load(this, fileName);
        if (this.playlistStore.isCancelled() || this.playlistStore.isFailed()) {
          if (this.playlistStore.isFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
          return null; 
        }
        age -= this.playlistStore.timestamp;
        // A negative age means the stored timestamp is later than the start time, and that also
        // counts as stale.
        if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        } 
        Playlist playlist = this.playlistStore.createPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService hears of the playlist before onHandleIntent stores it in sharedPlaylist and
        // broadcasts.
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
        return null;
      } catch (IOException e) {
        // Falls through to the final return null with ERROR_LOADING set.
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }  
    return null;
  }
  
  /**
   * Reads the persisted value rather than the instance field, so callers without a reference to
   * the running service can query it; a stored name must match a PlaylistStatus constant, because
   * valueOf throws IllegalArgumentException otherwise.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev546104.app989479.Audio547249.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
    return playlistStatus;
  }
  
  public static String getActionPrefix() {
    return "com.mivorio.dev546104.app989479.Audio547249.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }
  
  /**
   * A null or empty file name skips the write and lands on the ERROR_SAVING path, as does an
   * IOException from save.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);
      this.playlistStore = new Playlist.PlaylistLoader(playlist);
      if (this.playlistStore == null)
        return; 
      try {
        this.playlistStore.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      } 
    } 
    // Reached only on invalid input or a failed write, since the success path returns early.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  private void setStatus(PlaylistStatus playlistStatus) {
    this.status = playlistStatus;
    putStatus("STATUS", playlistStatus);
  }
  
  private void broadcastPlaylistSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * commit() writes synchronously, so a getStatus call made after setStatus returns sees the new
   * value.
   */
  private void putStatus(String key, PlaylistStatus playlistStatus) {
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev546104.app989479.Audio547249.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, playlistStatus.name());
        editor.commit();
      } 
    } 
  }
  
  /**
   * Either identifier may be null and is then left out; the STATUS extra carries whatever status
   * was set just before the call.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", fileName); 
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.PLAYLIST_ID", playlistId); 
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return sharedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    // Same as the status being LOADING or EXPANDING.
    return !(playlistStatus != PlaylistStatus.LOADING && playlistStatus != PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return !(playlistStatus != PlaylistStatus.SAVING && playlistStatus != PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any broadcast; IntentService calls onCreate before it delivers intents.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A store is not marked cancelled while the status is SAVING, so a destroy during a save lets
    // the write finish.
    if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isLoading() || this.playlistStore.isSaving()))
      this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
    if (this.playlistExpander != null && (this.playlistExpander
      .isPending() || this.playlistExpander.isRunning()))
      this.playlistExpander.cancel(); 
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    // IntentService calls this on its single worker thread, so load, expand and save requests
    // never overlap within one instance.
    if (intent != null) {
      String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // Checked before any file access, so an empty or absent name is reported without touching
        // the store.
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        } 
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // Any of the three cancellation signals overrides the load result, even a playlist that
        // loaded successfully.
        if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        } 
        // STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
        if (playlist == null) {
          Intent broadcast = new Intent();
          broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.STATUS", this.status.name());
          broadcast.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(broadcast);
        } else if (playlist != null) {
          Intent broadcast = new Intent();
          broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          // Stored before the broadcast so receivers can fetch it through getCurrentPlaylist.
          sharedPlaylist = playlist;
          broadcast.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", fileName);
          broadcast.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(broadcast);
        } 
        return;
      } 
      if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Snapshot of the shared playlist; expansion builds a separate playlist and sharedPlaylist
        // changes only on success.
        Playlist current = sharedPlaylist;
        if (current != null) {
          Playlist playlist;
          Resources resources;
          String playlistId = current.id;
          // The four resource IDs name string arrays that are read together and handed to the
          // expander in this order.
          int filesResId = intent.getIntExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // A null file name also passes this check; savePlaylist then rejects it and reports
          // ERROR_SAVING.
          if (!"".equals(fileName)) {
            saveAfterExpanding = (intent.getBooleanExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? true : false;
          } else {
            saveAfterExpanding = false;
          } 
          // Checked once before expanding; a cancel that arrives during expansion is caught by the
          // expander check further down.
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            playlist = null;
            return;
          } else {
            playlist = current;
            if (current != null) {
              resources = getResources();
              playlist = null;
              if (resources != null) {
                this
                  .playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
                playlist = null;
                if (this.playlistExpander != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  // Copies the current playlist's metadata so the rebuilt playlist keeps it.
                  this.playlistExpander.description = current.description;
                  this.playlistExpander.imageUrl = current.imageUrl;
                  this.playlistExpander.author = current.author;
                  this.playlistExpander.source = current.source;
                  playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                } 
              } 
            } 
          } 
          // The expander is cancelled from onStartCommand or onDestroy, possibly while expand()
          // was running.
          if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          } 
          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the expanded playlist; sharedPlaylist is replaced only afterward.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              sharedPlaylist = playlist;
              broadcast.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            } 
            // Runs after the EXPANDED broadcast, so receivers hear of the expansion before the
            // save result.
            if (saveAfterExpanding)
              savePlaylist(playlist, fileName); 
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          } 
          return;
        } 
        // Reached when there is no current playlist to expand.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      } 
      if ((getActionPrefix() + "action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // savePlaylist sets SAVING again itself and reports its own success or error.
        savePlaylist(sharedPlaylist, intent.getStringExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME"));
        return;
      } 
      if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        // cancellation is handled in onStartCommand
      } 
    } 
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
    // while the worker is still busy with an earlier request.
    if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
      this.cancelled = true;
      if (this.playlistStore != null)
        this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
      if (this.playlistExpander != null)
        this.playlistExpander.cancel(); 
      // stopSelf leads to onDestroy, which repeats the cancel checks; the intent is still passed
      // on to IntentService below.
      stopSelf();
    } 
    return super.onStartCommand(intent, flags, startId);
  }
}
