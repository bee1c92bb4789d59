/*
 * Runs playlist work on an IntentService worker thread: a load request reads a playlist file and
 * checks its age, an expand request builds a larger playlist from four string-array resources, and
 * a save request writes the current playlist to a file. The result of each step is kept in the
 * static currentPlaylist. Progress is recorded as a PlaylistStatus, both in a field and in private
 * SharedPreferences, and announced through LocalBroadcastManager intents. Other classes start work
 * with intents such as the one from createLoadIntent, and poll progress through the static status
 * readers. A cancel intent is caught in onStartCommand on the calling thread, so it can flag the
 * loader and expander while a queued request is still running.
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

public class Audio547257_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev546104.app989479.Audio547257.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extras use a different prefix from actions and broadcasts, so senders must use these
	 * constants rather than build keys from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app989479.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String PREFS_FILENAME = "com.mivorio.dev546104.app989479.Audio547257.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives each service instance and can be read through
	 * getCurrentPlaylist; expand and save both work on whatever it holds.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name, so it must be set before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; once set, it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * The loader and expander in use, held so onStartCommand and onDestroy can mark them cancelled
	 * from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio547257_PlaylistManager()
	{
		super(Audio547257_PlaylistManager.class.getSimpleName());
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted value rather than the field, so callers without a service instance can
	 * see it; missing preferences or an absent key give UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(
										  Audio547257_PlaylistManager.PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(Audio547257_PlaylistManager.PREFS_STATUS))
			{
				// A stored name that matches no PlaylistStatus constant makes valueOf throw
				// IllegalArgumentException.
				ps = PlaylistStatus.valueOf(prefs.getString(Audio547257_PlaylistManager.PREFS_STATUS,
													PlaylistStatus.UNKNOWN.name()));
			}
		}

		return ps;
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return Audio547257_PlaylistManager.readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		final PlaylistStatus s = Audio547257_PlaylistManager.readStatus(cw);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		final PlaylistStatus s = Audio547257_PlaylistManager.readStatus(cw);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit; a LOAD
	 * intent without that extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(Audio547257_PlaylistManager.ACTION_LOAD,
										 null, context, Audio547257_PlaylistManager.class);
		intent.putExtra(Audio547257_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio547257_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns a playlist only when the load succeeds and the file is young enough; it then sets
	 * FRESH and notifies AudioService. Every other outcome returns null and leaves its reason in
	 * status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist p = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				final long currentTimeMilliSecs = System.currentTimeMillis();

				loader.load(this, filename);

				// If the loader reports cancellation, null is returned and the status stays LOADING.
				// An error returns null with ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					boolean isNew = true;
					// A maxAge of 0 or less skips the check. Example: with maxAge 86400000 and a
					// file timestamp 3600000 ms before now, age is 3600000, so isNew is true; a
					// timestamp later than now makes age negative and the result STALE.
					if (maxAge > 0)
					{
						final long age = currentTimeMilliSecs - loader.timestamp;
						isNew = (age >= 0 && age <= maxAge);
					}

					if (isNew)
					{
						p = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(p);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch has to come before the broader IOException catch, which Java
				// enforces; it lets a missing file report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	/**
	 * On success it sets SAVED and broadcasts the filename. A null playlist, a null or empty
	 * filename, or an IOException ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean ok = false;

		if (playlist != null && filename != null && !("".equals(filename)))
		{
			try
			{
				setStatus(PlaylistStatus.SAVING);

				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null)
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);

					ok = true;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (!ok)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the preferences in step, so readStatus in other components sees the same
	 * value as this service.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the current status name, so callers set the failure status first; filename and
	 * playlistId are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running load or save is flagged CANCELLED unless status is SAVING, which lets a save
		// in progress finish; a pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles one queued intent at a time on the worker thread; LOAD, EXPAND and SAVE each set a
	 * starting status first, so readStatus shows the work in progress.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to 86400000 ms, which is one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
														86400000L);
				if (filename != null && !"".equals(filename))
				{
					final Playlist p = loadPlaylist(filename, maxAge);

					// Checked before the result, so a cancel during loading wins even if a
					// playlist was read; a cancelled expander left from an earlier EXPAND in this
					// instance also ends the load here.
					if (cancelled || (loader != null && loader.isCancelled()) || (
								expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (p != null)
					{
						if (p != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							Audio547257_PlaylistManager.currentPlaylist = p;

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Covers STALE, NOT_FOUND and ERROR_LOADING; the status extra tells
						// receivers which one applies.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				boolean saveAfterExpanding = false;

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion always starts from currentPlaylist; with none loaded, it fails at once
				// with ERROR_EXPANDING and no playlist id.
				final Playlist p = Audio547257_PlaylistManager.currentPlaylist;
				Playlist expandedPlaylist = null;
				if (p != null)
				{
					String playlistId = p.id;
					// Missing resource-id extras default to 0, which getStringArray cannot
					// resolve, so it throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
													  EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
													EXTRA_TRACK_TYPES_RES_ID, 0);

					// Only an empty filename turns saving off; with a null filename the flag is
					// still read, and savePlaylist then ends in ERROR_SAVING.
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					if (!("".equals(filename)))
					{
						saveAfterExpanding = intent.getBooleanExtra(
												 EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// Checked once before the arrays are read; a cancel that arrives during expand
					// is caught through expander.isCancelled below.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
					else if (p != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(p.id,
									p.name);
							if (expander != null)
							{
								final String filesInputArray[] = res.getStringArray(
																	 filesResId);
								final String titlesInputArray[] = res.getStringArray(
																	  titlesResId);
								final String descriptionsInputArray[] =
									res.getStringArray(descriptionsResId);
								final String trackTypesInputArray[] = res.getStringArray(
										trackTypesResId);

								// These fields are copied from the current playlist; id and name
								// go in through the constructor.
								expander.author = p.author;
								expander.imageUrl = p.imageUrl;
								expander.album = p.album;
								expander.genre = p.genre;
								expandedPlaylist = expander.expand(filesInputArray, titlesInputArray,
												descriptionsInputArray,
												trackTypesInputArray).build();
							}
						}
					}

					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// The listener receives the expanded playlist. currentPlaylist
							// becomes the expanded one below.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								Audio547257_PlaylistManager.currentPlaylist = expandedPlaylist;

								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							// Saving starts only after EXPANDED has been broadcast, so status then
							// moves on to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVING is set again inside savePlaylist when its inputs are valid; with no
				// current playlist the save ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist p = Audio547257_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(p, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
	 * expander while onHandleIntent is still busy; other actions pass straight through.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				// stopSelf asks the system to stop the service, which leads to onDestroy.
				this.stopSelf();
			}
		}

		// The intent is still queued; for CANCEL, onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
