/*
 * Runs playlist load, expand and save jobs one at a time on the worker thread of an IntentService,
 * and reports each outcome as a local broadcast. A load reads a playlist file, may reject it by
 * age and publishes it as the shared current playlist. An expand builds a larger playlist from
 * that current playlist plus string-array resources, and can save it afterwards. A save writes the
 * current playlist to a file. Each step records a status both in a field and in private
 * SharedPreferences, so the static query helpers can check progress without a service instance. A
 * CANCEL intent is acted on in onStartCommand, before queued jobs run.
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

public class Audio547260_PlaylistManager extends IntentService {

	/**
	 * Ends with a dot so the action and broadcast names can be appended; the SharedPreferences
	 * file name is this prefix with that last dot removed.
	 */
	private static final String		PLAYLIST_MANAGER_ACTION_PREFIX					= "com.mivorio.dev546104.app989479.Audio547260.PlaylistManager.";

	public static final String		PLAYLIST_MANAGER_ACTION_LOAD					= PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
	public static final String		PLAYLIST_MANAGER_ACTION_EXPAND					= PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
	public static final String		PLAYLIST_MANAGER_ACTION_SAVE					= PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
	public static final String		PLAYLIST_MANAGER_ACTION_CANCEL					= PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

	public static final String		PLAYLIST_MANAGER_EXTRA_FILENAME				= "com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME";
	public static final String		PLAYLIST_MANAGER_EXTRA_FILES_RES_ID			= "com.mivorio.dev546104.app989479.PlaylistManager.extra.FILES_RES_ID";
	public static final String		PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID			= "com.mivorio.dev546104.app989479.PlaylistManager.extra.TITLES_RES_ID";
	public static final String		PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID		= "com.mivorio.dev546104.app989479.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String		PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID		= "com.mivorio.dev546104.app989479.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String		PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING	= "com.mivorio.dev546104.app989479.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String		PLAYLIST_MANAGER_EXTRA_STATUS					= "com.mivorio.dev546104.app989479.PlaylistManager.extra.STATUS";
	public static final String		PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID				= "com.mivorio.dev546104.app989479.PlaylistManager.extra.PLAYLIST_ID";
	public static final String		PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS		= "com.mivorio.dev546104.app989479.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Broadcast action strings.
	public static final String		PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED		= PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String		PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED	= PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String		PLAYLIST_MANAGER_BROADCAST_ERROR				= PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";
	public static final String		PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED	= PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String		PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED		= PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * These four fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander	expander;
	private volatile Playlist.PlaylistLoader	loader;
	private volatile PlaylistStatus		status					= PlaylistStatus.UNKNOWN;
	private volatile boolean			cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it is shared by every instance and outlives a single run of the service while the
	 * process lives; LOAD and EXPAND replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist				currentPlaylist;

	public Audio547260_PlaylistManager() {
		super("Audio547260_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which turns off the staleness check, unlike an intent without this
	 * extra, which gets the 24-hour default in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(Audio547260_PlaylistManager.PLAYLIST_MANAGER_ACTION_LOAD, null, context, Audio547260_PlaylistManager.class);
		intent.putExtra(Audio547260_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		intent.putExtra(Audio547260_PlaylistManager.PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the cache is stale, the file is missing or an I/O error occurs, and status
	 * records which one. If the loader reports cancelled after opening, null is returned and status
	 * is left as the caller set it; failed gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms
					// before now, the age exceeds the limit and the result is STALE; a timestamp
					// later than now gives a negative age and is also treated as stale.
					final long ageOfCachedPlaylist = now - loader.timestamp;
					// A max age of zero or less disables the staleness check.
					if (maxAgeMilliseconds > 0L) {
						if (ageOfCachedPlaylist < 0L || ageOfCachedPlaylist > maxAgeMilliseconds) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before onHandleIntent stores
					// it as the current playlist and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Static and reads only the persisted value, so other components can query status without a
	 * running service; UNKNOWN is returned when no status was ever written.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// saveStatus must use this same file name.
		final SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_ACTION_PREFIX.substring(0, PLAYLIST_MANAGER_ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// The stored string always comes from saveStatus, which writes an enum name, so
				// valueOf maps it back to the same constant.
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty file name and an IOException all end in ERROR_SAVING and an
	 * error broadcast; only a completed save returns early with SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null) {
			if (fileName != null) {
				if (!"".equals(fileName)) {
					setStatus(PlaylistStatus.SAVING);
					// This replaces the shared loader field, so a CANCEL or onDestroy arriving
					// during the save acts on this saving loader.
					loader = new Playlist.PlaylistLoader(playlist);
					if (loader == null) {
						return;
					}
					try {
						loader.save(this, fileName);
						setStatus(PlaylistStatus.SAVED);
						sendPlaylistSaved(fileName);
						return;
					}
					catch (final IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(fileName, null);
	}

	/**
	 * Updates the in-memory status, which the broadcasts read, and the persisted copy, which
	 * readStatus reads, so both stay equal.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void sendPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(Audio547260_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(final String key, final PlaylistStatus newStatus) {
		final SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_ACTION_PREFIX.substring(0, PLAYLIST_MANAGER_ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// already sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the current field, so callers set the failure status before
	 * calling this; the file name and playlist id are added only when not null.
	 */
	private void sendError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Audio547260_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last status any instance wrote.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so they may only run after onCreate, which
		// holds for onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is not marked cancelled, so a save in progress is
		// allowed to finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
				// LOADING is written first, so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// Without the extra, the max age defaults to 24 hours, that is 86,400,000 ms.
				final long maxAgeMilliseconds = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename != null) {
					if (!"".equals(filename)) {
						final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
						// A CANCEL from onStartCommand can set any of these three flags during the
						// load; in that case nothing is published and the result becomes
						// CANCELLED_LOADING.
						if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
							if (loadedPlaylist != null) {
								if (loadedPlaylist != null) {
									final Intent newIntent = new Intent();
									newIntent.setAction(Audio547260_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
									newIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The current playlist is replaced only when a playlist was
									// loaded and no cancel was seen.
									currentPlaylist = loadedPlaylist;
									newIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
									newIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
									broadcastManager.sendBroadcast(newIntent);
								}
								return;
							}
							final Intent newIntent = new Intent();
							newIntent.setAction(Audio547260_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// When loadPlaylist returned null, the status holds STALE, NOT_FOUND
							// or ERROR_LOADING, and that reason travels in this extra.
							newIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
							newIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(newIntent);
							return;
						}
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
						return;
					}
				}
				// Reached only for a null or empty file name.
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
				return;
			}
			else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The current playlist is read once into a local, so a concurrent
				// setCurrentPlaylist cannot change the template part way through.
				final Playlist templatePlaylist = currentPlaylist;
				if (templatePlaylist != null) {
					final String originalPlaylistId = templatePlaylist.id;
					// Missing resource ids default to 0.
					final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
					// Saving needs a non-empty file name and the flag set; a null file name passes
					// the empty-string test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, templatePlaylist.id);
						return;
					}
					else if (templatePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expanded playlist keeps the template's id and name and copies
							// its author, info, description and image URL, then adds entries from
							// the four resource arrays.
							expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypesStrings = res.getStringArray(trackTypesResId);
								expander.author = templatePlaylist.author;
								expander.info = templatePlaylist.info;
								expander.description = templatePlaylist.description;
								expander.imageUrl = templatePlaylist.imageUrl;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypesStrings).build();
							}
						}
					}
					// Cancellation is checked after expand returns, and the id captured before
					// expanding is reported.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, originalPlaylistId);
						return;
					}
					if (expandedPlaylist != null) {
						// The order is status, then AudioService, then the new current playlist
						// and its broadcast, and only then the optional save, so PLAYLIST_EXPANDED
						// is sent before PLAYLIST_SAVED.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent newIntent = new Intent();
							newIntent.setAction(Audio547260_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							newIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, originalPlaylistId);
					}
					return;
				}
				// Reached when no current playlist exists, so neither a file name nor an id is
				// sent.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
				return;
			}
			else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this job runs, for example the result of
				// an earlier EXPAND.
				savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));
				return;
			}
			else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread when each intent arrives, so a CANCEL takes effect on the job
	 * already in progress instead of waiting in the queue behind it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if (Audio547260_PlaylistManager.PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
					// The flag, the loader state and the expander's cancel together cover a job in
					// any phase; onHandleIntent checks them after the load or expand returns.
					cancelled = true;
					if (loader != null) {
						loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
					}
					if (expander != null) {
						expander.cancel();
					}
					stopSelf();
				}
			}
		}
		// The CANCEL intent is still handed to the superclass and queued, and onHandleIntent then
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
