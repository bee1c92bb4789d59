/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step's status is written both to a field and
 * to a private SharedPreferences entry, so other components can query it through the static
 * readStatus helpers. Load reads a file with Playlist.PlaylistLoader and accepts it only if its
 * saved timestamp is within the requested maximum age. Expand and save act on the static current
 * playlist, so a load or setCurrentPlaylist must come first. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the volatile fields the worker checks.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * background thread and reports the results through local broadcasts.
 */
public class Audio547262_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file holding the single STATUS_KEY entry; putStatus writes it and
	 * readStatus reads it, so the last status outlives this service instance.
	 */
	private static final String preferencesName = "com.mivorio.dev546104.app989479.Audio547262.PlaylistManager";
	
	private static final String STATUS_KEY = "STATUS";
	
	public static final String ACTION_LOAD = "com.mivorio.dev546104.app989479.Audio547262.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev546104.app989479.Audio547262.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev546104.app989479.Audio547262.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev546104.app989479.Audio547262.PlaylistManager.action.CANCEL";
	
	public static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev546104.app989479.Audio547262.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev546104.app989479.Audio547262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev546104.app989479.Audio547262.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev546104.app989479.Audio547262.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST = "com.mivorio.dev546104.app989479.Audio547262.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app989479.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app989479.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app989479.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app989479.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app989479.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app989479.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app989479.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev546104.app989479.PlaylistManager.extra.STATUS";	
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Shared by every instance and by static callers; replaced by setCurrentPlaylist,
	 * broadcastLoaded and broadcastExpanded.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set when a cancel intent arrives; the load and expand paths check it.
	 */
	private volatile boolean cancelled;
	
	public Audio547262_PlaylistManager() {
		super("Audio547262_PlaylistManager");
	}

	/**
	 * Returns an intent to load a playlist with the specified filename.
	 * The loaded playlist is never considered stale.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component targets this service, and a maximum age of 0 makes loadPlaylist
		// accept a file of any age.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio547262_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; putStatus stores enum names, so valueOf
	 * maps them back to constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = contextWrapper.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The action and broadcast constants share this prefix; the EXTRA_ keys use a different one.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev546104.app989479.Audio547262.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The last playlist loaded or created.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * onDestroy cancels the active loader only when this instance is not saving, and cancels the
	 * expander only if it is pending or running.
	 */
	@Override
	public void onDestroy() {
		// Stop a running load, but not a running save.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
			cancelStore();

		if (playlistExpander != null && (playlistExpander.isPending() ||
				playlistExpander.isRunning())) {
				
			cancelExpandPlaylist();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {			
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The field feeds the status extra of this instance's broadcasts, and the
				// preference serves readStatus callers.
				status = PlaylistStatus.LOADING;
				putStatus(STATUS_KEY, PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if (filename != null && ! "".equals(filename)) {
					// On a null result, status is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked after loading and overrides the result, so
					// CANCELLED_LOADING is reported even if loadPlaylist already set FRESH and
					// notified AudioService.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						status = PlaylistStatus.CANCELLED_LOADING;
						putStatus(STATUS_KEY, PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null)
						broadcastLoaded(playlist, filename);
					else
						broadcastNotLoaded(filename);
				} else {
					// A null or empty filename skips loading; a null filename also leaves the
					// error broadcast without a filename extra.
					status = PlaylistStatus.ERROR_LOADING;
					putStatus(STATUS_KEY, PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				status = PlaylistStatus.EXPANDING;
				putStatus(STATUS_KEY, PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// A resource ID missing from the intent defaults to 0 and is passed unchanged
					// to getStringArray.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist still runs, rejects the null name and reports ERROR_SAVING.
					boolean saveAfterwards = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// An early cancel returns before any expander is created.
					if (cancelled) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						putStatus(STATUS_KEY, PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						expandedPlaylist = expandPlaylist(playlist, filesId, titlesId, descriptionsId, trackTypesId);
					}
					
					// Checked after expansion, so a cancel that arrives mid-expansion discards the
					// result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						putStatus(STATUS_KEY, PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							status = PlaylistStatus.EXPANDED;
							putStatus(STATUS_KEY, PlaylistStatus.EXPANDED);
							// AudioService and the broadcast both get the expanded playlist.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							broadcastExpanded(expandedPlaylist);
							if (saveAfterwards) {
								// The save runs after the expanded broadcast, so listeners see
								// EXPANDED before SAVED or an ERROR_SAVING error.
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							status = PlaylistStatus.ERROR_EXPANDING;
							putStatus(STATUS_KEY, PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist, playlistId is still null, so the error broadcast
					// carries neither filename nor playlist id.
					status = PlaylistStatus.ERROR_EXPANDING;
					putStatus(STATUS_KEY, PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				status = PlaylistStatus.SAVING;
				putStatus(STATUS_KEY, PlaylistStatus.SAVING);
				// The save writes the static current playlist, not anything carried in the intent;
				// a null playlist ends in ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else {
				if (ACTION_CANCEL.equals(action)) {
					// Cancelling is handled in onStartCommand.
				}
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a busy worker at once. The intent is still passed to super and later reaches
		// onHandleIntent, which does nothing with it.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				cancelStore();
				cancelExpandPlaylist();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * playlistLoader may be a saving loader, because savePlaylist replaces it, so this can mark a
	 * save as cancelled too.
	 */
	private void cancelStore() {
		if (playlistLoader != null)
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	}
	
	private void cancelExpandPlaylist() {
		if (playlistExpander != null)
			playlistExpander.cancel();
	}

	/**
	 * Load a playlist.
	 * 
	 * If the playlist is found and its saved date and time
	 * doesn't exceed the maximum age, the playlist is loaded.
	 * A maximum age of zero or less means any age is accepted.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		// A new loader is created for each load and stored in the field so that cancelStore and
		// onDestroy can reach it.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
			try {				
				// The current time is taken before reading, so the time spent loading does not add
				// to the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (! playlistLoader.isCancelled() && ! playlistLoader.isFailed()) {
					long age = now - playlistLoader.timestamp;
					// age below zero, a saved time in the future, counts as stale. Example:
					// saved two hours ago gives 7,200,000 ms, within the one-day 86,400,000 ms, so
					// the playlist is fresh.
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						playlist = playlistLoader.createPlaylist(this);
						status = PlaylistStatus.FRESH;
						putStatus(STATUS_KEY, PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					} else {
						status = PlaylistStatus.STALE;
						putStatus(STATUS_KEY, PlaylistStatus.STALE);
					}
				} else if (playlistLoader.isFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
					putStatus(STATUS_KEY, PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				putStatus(STATUS_KEY, PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {	
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				putStatus(STATUS_KEY, PlaylistStatus.ERROR_LOADING);
			}

		return playlist;
	}
	
	/**
	 * Any failure—a null playlist, a null or empty filename, or an IOException—falls through to
	 * ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			status = PlaylistStatus.SAVING;
			putStatus(STATUS_KEY, PlaylistStatus.SAVING);
			// Replacing playlistLoader lets a later cancelStore or onDestroy reach this save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			
			try {
				playlistLoader.save(this, filename);
				status = PlaylistStatus.SAVED;
				putStatus(STATUS_KEY, PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		status = PlaylistStatus.ERROR_SAVING;
		putStatus(STATUS_KEY, PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The expander takes the source playlist's id, name and path fields plus four parallel string
	 * arrays from resources. build turns the expansion into a new Playlist and leaves the source
	 * unchanged.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
		Playlist expandedPlayList = null;
		
		Resources resources = getResources();
		if (resources != null) {
			playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			if (playlistExpander != null) {
				String[] files = resources.getStringArray(filesId);
				String[] titles = resources.getStringArray(titlesId);
				String[] descriptions = resources.getStringArray(descriptionsId);
				String[] trackTypes = resources.getStringArray(trackTypesId);
				playlistExpander.basePath = playlist.basePath;
				playlistExpander.titlePath = playlist.titlePath;
				playlistExpander.descriptionPath = playlist.descriptionPath;
				playlistExpander.trackTypePath = playlist.trackTypePath;
				expandedPlayList = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
			}
		}

		return expandedPlayList;
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * broadcastLoaded also makes the loaded playlist current, so later expand or save intents act
	 * on it.
	 */
	private void broadcastLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
	    intent.setAction(PLAYLIST_LOADED_BROADCAST);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    if (playlist != null) {
	    	currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}

	    broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
	    intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart from this extra.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

	    broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastExpanded(Playlist playlist) {
		Intent intent = new Intent();
	    intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    if (playlist != null) {
	    	// The expanded playlist replaces the current one, so a later save writes the expanded
	    	// version.
	    	currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}

	    broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
	    intent.setAction(PLAYLIST_SAVED_BROADCAST);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);

	    broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * The status extra is always present; the filename and playlist id are added only when
	 * non-null, and callers pass just one of them.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
	    intent.setAction(ERROR_BROADCAST);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null)
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    if (playlistId != null)
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

	    broadcaster.sendBroadcast(intent);
	}
}
