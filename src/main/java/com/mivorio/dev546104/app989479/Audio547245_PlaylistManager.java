/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * the static getters without binding. The playlist being worked on lives in a static field shared
 * across instances. A successful LOAD or EXPAND, or setCurrentPlaylist, sets it, and EXPAND and
 * SAVE act on whatever it holds. CANCEL is handled in onStartCommand on the main thread, which
 * flags the running loader and expander that onHandleIntent checks after each long step.
 */
package com.mivorio.dev546104.app989479;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio547245_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every broadcast goes through it, so only receivers registered with
     * LocalBroadcastManager see them.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it survives the service being destroyed and recreated between requests in the
     * same process.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the main thread, in onStartCommand and onDestroy, marks for cancellation
     * the loader and expander that the worker thread created.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

	public Audio547245_PlaylistManager() {
		super("Audio547245_PlaylistManager");
	}

    /**
     * A MAX_AGE of 0 turns off the age check in loadPlaylist, so a file of any age is accepted; an
     * intent lacking the extra gets onHandleIntent's default of one day (86400 * 1000 ms).
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent("com.mivorio.dev546104.app989479.Audio547245.PlaylistManager.action.LOAD", null, context, Audio547245_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when loading is cancelled, fails, finds a stale or missing file, or hits an
     * IOException. Status records stale, missing, failed and IO errors. A cancelled load leaves it
     * at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // Taken before the load, so time spent reading the file does not count towards its
                // age.
                long currentTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    if (this.loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: a maxAge of 86,400,000 with a timestamp two days back gives an age of
                // 172,800,000, which is too old, so the status is STALE. A negative age, a
                // timestamp in the future, is also STALE unless maxAge is 0 or less.
                long age = currentTime - this.loader.timestamp;
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = this.loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent checks for
                    // cancellation or sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }

            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads what putStatus stored and returns UNKNOWN when nothing was stored; a stored name
     * matching no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = ctx.getSharedPreferences("com.mivorio.dev546104.app989479.Audio547245.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Every action and broadcast name below starts with this prefix; the extra keys do not.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev546104.app989479.Audio547245.PlaylistManager.";
    }


    /**
     * In-memory copy of the last status, used for the STATUS extra in broadcasts; the static
     * getters read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL on the main thread and read by LOAD and EXPAND on the worker thread.
     */
    private volatile boolean cancelled;
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an ERROR
	 * broadcast, without touching storage. An IOException from save falls through to the same
	 * ending.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null
        ||  filename == null
        ||  filename.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wrapping the playlist in the loader field lets onDestroy and CANCEL reach a save the
        // same way they reach a load.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every state change goes through here, which keeps the field and the stored value in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app989479.Audio547245.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev546104.app989479.Audio547245.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows.
                prefsEditor.commit();
            }
        }

    }

    /**
     * STATUS comes from the field, so callers set the status first, as every caller here does.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app989479.Audio547245.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save under way is not cancelled when the service is destroyed; otherwise a loader
        // still loading or saving is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null
                    && (this.loader.isLoading() || this.loader.isSaving())) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (this.expander != null
                && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

 	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev546104.app989479.Audio547245.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so a missing or empty name
                // goes straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400L * 1000L);

   	    		if (filename != null && !filename.equals("")) {
    	    		final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after the load returns: any of the three cancel signals wins over
                    // the result, even a playlist that loaded.
                    if (this.cancelled
                    ||  (this.loader != null && this.loader.isCancelled())
                    ||  (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev546104.app989479.Audio547245.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The shared current playlist is replaced only when a load succeeds.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                    else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev546104.app989479.Audio547245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // STATUS tells receivers why nothing loaded, e.g. STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if ("com.mivorio.dev546104.app989479.Audio547245.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // With no current playlist there is nothing to expand, so the request ends in
                // ERROR_EXPANDING and an ERROR broadcast with no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // The ids default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so all four must be supplied.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME");
                    // Saving needs SAVE_AFTER_EXPANDING set to true and a filename that is not
                    // empty; a null filename passes this test and savePlaylist then rejects it
                    // with ERROR_SAVING.
                    final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander = this.expander;
                                // Copies the display fields so the expanded playlist keeps the
                                // current one's title, description, subtitle and image.
                                expander.title = playlist.title;
                                expander.description = playlist.description;
                                expander.subtitle = playlist.subtitle;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion discards whatever was built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and
                        // PLAYLIST_EXPANDED is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev546104.app989479.Audio547245.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev546104.app989479.Audio547245.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev546104.app989479.Audio547245.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
                ;
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while another
     * intent is still being handled. The CANCEL intent is still passed to super and queued, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev546104.app989479.Audio547245.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
