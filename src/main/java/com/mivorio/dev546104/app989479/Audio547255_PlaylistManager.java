/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread. It reports each
 * outcome through LocalBroadcastManager broadcasts and stores a PlaylistStatus in
 * SharedPreferences, so other components can poll it through readStatus and the is* helpers.
 * onHandleIntent dispatches on the action: load reads a file through Playlist.PlaylistLoader and
 * checks its age, expand builds a new Playlist from string-array resources and the static
 * currentPlaylist, and save writes currentPlaylist to a file. Cancel is handled in onStartCommand,
 * which sets flags on the loader and expander that the worker checks after each step.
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

public class Audio547255_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives each service instance. Expand and save read it, and successful load
	 * and expand broadcasts replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy write loader.state from the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Once set by a cancel intent it stays true for this service instance, so any later load or
	 * expand handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Holds the last value passed to updateStatus, so broadcasts can attach it without re-reading
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;

	public Audio547255_PlaylistManager() {
		super("Audio547255_PlaylistManager");
	}

	/**
	 * SharedPreferences file in which storeStatus keeps the status under the key "STATUS".
	 */
	private static final String PREFS_NAME = "com.mivorio.dev546104.app989479.Audio547255.PlaylistManager";

	// prefix of all actions and broadcasts
	public static String getActionPrefix() {
		// Action and broadcast names are built from this prefix, while the extras use their own
		// fixed strings.
		return "com.mivorio.dev546104.app989479.Audio547255.PlaylistManager.";
	}
	// actions received
	private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST = getActionPrefix() + "action.CANCEL";

	// extras sent along with ACTION_LOAD_PLAYLIST, ACTION_EXPAND_PLAYLIST, ACTION_SAVE_PLAYLIST - all are optional
	// the max age (in milliseconds) of a saved playlist that can be loaded
	private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app989479.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// the name of the playlist file
	private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME";
	// if expanding, whether to save playlist afterwards (only saves if filename is not empty)
	private static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app989479.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// if expanding - the string arrays used to expand the playlist
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app989479.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app989479.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app989479.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app989479.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// broadcast
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
	// status, sent along with error and not-loaded broadcasts
	private static final String BROADCAST_EXTRA_STATUS = "com.mivorio.dev546104.app989479.PlaylistManager.extra.STATUS";
	// id of the playlist concerned
	private static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app989479.PlaylistManager.extra.PLAYLIST_ID";
	// file name of the playlist concerned
	private static final String BROADCAST_EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME";

	/**
	 * Creates an intent that loads the playlist stored in the given file, whatever its age.
	 * 
	 * @param context
	 * @param filename the name of the file to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit component intent, so it reaches this service whatever the action string is.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio547255_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist; without this extra,
		// onHandleIntent falls back to one day.
		intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist file on the background thread; a max age of 0 or less means any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;

		// Assigned to the field before loading so that a cancel arriving in onStartCommand can
		// mark this loader as cancelled.
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before the load. For example, a timestamp 1000 ms before now
				// with a max age of 86,400,000 is accepted, while a timestamp later than now gives
				// a negative age and counts as stale unless the max age is 0 or less.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load updates no status here and returns null; a failed one returns
				// null with ERROR_LOADING.
				if(!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					if(maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						result = loader.createPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is told before any broadcast; currentPlaylist itself is set
						// later in broadcastPlaylistLoaded.
						AudioService.onPlaylistLoaded(result);
					}
					else {
						// The result stays null, so onHandleIntent sends the not-loaded broadcast
						// carrying STALE.
						updateStatus(PlaylistStatus.STALE);
					}
				}
				else if(loader.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Gets status from preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		// Stays UNKNOWN when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			// Enum valueOf throws IllegalArgumentException if the stored name matches no constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename ends with ERROR_SAVING; broadcastError leaves out a null
		// filename.
		if(playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);				
		}
		else {
			updateStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. onDestroy leaves a loader alone while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);				
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);				
			}
		}
	}

	private void updateStatus(PlaylistStatus newStatus) {
		// The field is set before the preference write, so a broadcast sent right after sees the
		// new value.
		status = newStatus;
		storeStatus("STATUS", newStatus);				
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}

	@Override 
	public void onDestroy () {
		// Loaders are not cancelled during SAVING, so destroying the service does not mark a
		// running save as cancelled.
		if(status != PlaylistStatus.SAVING &&
				loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(this.expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * handle incoming intents
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService runs these one at a time on a single worker thread, so loader and expander
		// belong to the current request.
		if(intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) when the extra is
				// absent.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				Playlist p = null;
				if(filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else {
					p = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is read from three places, including an expander left from an
					// earlier expand on this instance.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(this.expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if(p != null) {
						broadcastPlaylistLoaded(p, filename);
						return;
					}
				}
				// Reached when the load returned null without being cancelled; status then holds
				// STALE, NOT_FOUND or ERROR_LOADING.
				broadcastPlaylistNotLoaded(filename);
			}
			else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
				Playlist p = null;
				final Resources resources;
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;

				updateStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the static field, so a concurrent setCurrentPlaylist does
				// not change the playlist mid-expand.
				final Playlist playlist = Audio547255_PlaylistManager.currentPlaylist;
				if(playlist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String oldPlaylistId = playlist.id;
				// Each id defaults to 0. Resources.getStringArray throws NotFoundException for an
				// invalid id, so callers must supply all four arrays.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false);

				if(cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else {
					if(playlist != null && 
							(resources = getResources()) != null) {
						// Stored in the field so that onStartCommand and onDestroy can cancel it
						// while expand runs.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if(expander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);

							expander.title = playlist.title;
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							// The new playlist keeps the old id and name and takes the title,
							// author, description and image from the current playlist.
							p = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation takes priority over a built result, and the error carries the id of
				// the playlist that was being expanded.
				if(expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);				   		
				}
				else if(p != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(p);

					// The broadcast replaces currentPlaylist before the optional save, so a SAVED
					// status always follows EXPANDED.
					broadcastPlaylistExpanded(p);
					if(save) {
						savePlaylist(p, filename);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);				   		
				}
			}
			else if(ACTION_SAVE_PLAYLIST.equals(action)) {
				// Set here and again inside savePlaylist; an invalid playlist or filename moves it
				// straight to ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = Audio547255_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL_PLAYLIST.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so cancel acts
			// at once instead of waiting behind the running request.
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(this.expander != null) {
					expander.cancel();
				}
				// Leads to onDestroy, which cancels any loader or expander that is still active.
				stopSelf();
			}
		}

		// The superclass queues the intent for onHandleIntent, where a cancel action does nothing.
		return super.onStartCommand(intent, flags, startId);
	}	

	/**
	 * Stores status value into preferences
	 * 
	 * @param key
	 * @param value
	 */
	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	/** broadcast a successfully loaded Playlist
	 * 
	 * @param p
	 * @param filename
	 */
	private void broadcastPlaylistLoaded(Playlist p, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The static playlist is updated before sending, so receivers calling getCurrentPlaylist
		// get the new one.
		setCurrentPlaylist(p);
		intent.putExtra(BROADCAST_EXTRA_PLAYLIST_FILENAME, filename);
		intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, p.id);
		broadcaster.sendBroadcast(intent);
	}

	/** broadcast that we're unable to load a playlist
	 * 
	 * @param filename
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why the load failed, for example STALE or NOT_FOUND.
		intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
		intent.putExtra(BROADCAST_EXTRA_PLAYLIST_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/** broadcast a successfully expanded playlist
	 * 
	 * @param playlist
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(BROADCAST_EXTRA_PLAYLIST_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String oldPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
		// Filename and id are each optional, so receivers must handle either being absent.
		if(filename != null) {
			intent.putExtra(BROADCAST_EXTRA_PLAYLIST_FILENAME, filename);
		}
		if(oldPlaylistId != null) {
			intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, oldPlaylistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		// Read from preferences rather than the instance field, so it gives the last stored status
		// even after the service has stopped.
		PlaylistStatus currentStatus = Audio547255_PlaylistManager.readStatus(cw);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus currentStatus = Audio547255_PlaylistManager.readStatus(cw);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus currentStatus = Audio547255_PlaylistManager.readStatus(cw);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
}
