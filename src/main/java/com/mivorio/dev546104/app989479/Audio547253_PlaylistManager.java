/*
 * Runs playlist loading, expansion and saving as a queued background service that handles one
 * intent at a time, and reports each outcome by local broadcast. A LOAD reads a file through a
 * PlaylistLoader and may reject it as stale. An EXPAND builds a new playlist from the current one
 * plus four string-array resources. A SAVE writes the current playlist to a file. The loaded or
 * expanded playlist is kept in a static field that the later actions and the static accessors
 * share. Every status change is written to private SharedPreferences, so other components can
 * check progress through the static status checks without a service instance. A CANCEL intent is
 * acted on in onStartCommand on the main thread, so it can flag work that is already running.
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

public class Audio547253_PlaylistManager extends IntentService
{
	/**
	 * Obtained in onCreate, and every broadcast helper uses it, so no broadcast may be sent before
	 * onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;

	/// The current playlist loaded or created by this service
	private static Playlist currentPlaylist;

	/// Reference to the playlist store
	private volatile Playlist.PlaylistLoader playlistStore;
	/// Reference to the playlist builder
	private volatile Playlist.PlaylistExpander playlistBuilder;

	/**
	 * Set only by a CANCEL in onStartCommand on the main thread and read by onHandleIntent on the
	 * worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status written by setStatus. broadcastError and the PLAYLIST_NOT_LOADED broadcast send
	 * its name, and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio547253_PlaylistManager()
	{
		super("Audio547253_PlaylistManager");
	}

	/**
	 * MAX_AGE is put as 0, and loadPlaylist checks age only when maxAge is above 0, so a load from
	 * this intent never reports STALE. The 24-hour default in onHandleIntent applies only to
	 * intents that leave the extra out.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent
			intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio547253_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns the playlist, or null when it is stale, cancelled, not found or unreadable, and
	 * records the reason in status. A fresh playlist is also passed to
	 * AudioService.onPlaylistLoaded before this returns.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist
			playlist = null;
		PlaylistStatus
			status = PlaylistStatus.UNKNOWN;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
		{
			try
			{
				// Taken before load, so the age is measured from when the load started.
				long
					now = System.currentTimeMillis();

				playlistStore.load(Audio547253_PlaylistManager.this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed())
				{
					long age = now - playlistStore.timestamp;

					// A timestamp in the future, which gives a negative age, also counts as stale.
					// Example: with maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms
					// before now, age is 90,000,000, which is above maxAge, so STALE and null are
					// returned.
					if (maxAge > 0L && (age < 0L || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);

						return playlist;
					}
					else
					{
						playlist = playlistStore.createPlaylist(Audio547253_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}

				// If the store was cancelled, this returns null and leaves the status as LOADING. A
				// failed store returns null with ERROR_LOADING.
				if (playlistStore.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				// Not-found and I/O failures return null after the status is set below; the caller
				// then broadcasts PLAYLIST_NOT_LOADED carrying that status.
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}

		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus and defaults to UNKNOWN when none was ever written.
	 * The stored value must be a PlaylistStatus constant name, as saveStatus writes it with
	 * name().
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus
			status = PlaylistStatus.UNKNOWN;
		SharedPreferences
			sharedPreferences =
				wrapper.getSharedPreferences("com.mivorio.dev546104.app989479.Audio547253.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev546104.app989479.Audio547253.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist plist)
	{
		currentPlaylist = plist;
	}

	/**
	 * Writes playlist to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
	 * filename, or an IOException from save ends instead with ERROR_SAVING and an error broadcast
	 * carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null ||
			filename == null || "".equals(filename))
		{
			/// Error. Fall through to set error status and broadcast
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
			{
				return;
			}

			try
			{
				// noinspection ConstantConditions
				if (false)
				{
					throw (IOException) null;
				}

				playlistStore.save(Audio547253_PlaylistManager.this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);

				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Reached only on bad input or an IOException, since a successful save returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Status is kept both in the volatile field, for this instance, and in SharedPreferences, for
	 * callers of readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		/// Set instance status
		status = newStatus;

		/// Write out status
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename)
	{
		Intent
			intent = new Intent();

		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences
			sharedPreferences =
				getSharedPreferences("com.mivorio.dev546104.app989479.Audio547253.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			SharedPreferences.Editor
				editor = sharedPreferences.edit();

			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes the change synchronously on the calling worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers must set the failure status before calling this;
	 * filename and playlistId are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent
			intent = new Intent();

		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the instance field, so any component with
	 * a context can call them even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus
			status = readStatus(wrapper);

		return status == PlaylistStatus.LOADING ||
				   status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus
			status = readStatus(wrapper);

		return status == PlaylistStatus.SAVING ||
				   status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(Audio547253_PlaylistManager.this);
	}

	@Override
	public void onDestroy()
	{
		// A load still in progress is cancelled by setting its state directly, unless the service
		// status is SAVING, which lets a running save go on.
		if (status != PlaylistStatus.SAVING &&
			playlistStore != null &&
			(playlistStore.isLoading() || playlistStore.isSaving()))
		{
			/// A load is in progress. Cancel it
			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistBuilder != null &&
			(playlistBuilder.isPending() || playlistBuilder.isRunning()))
		{
			/// An expansion is in progress. Cancel it.
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		/// @note Called on background thread - synchronous

		if (intent != null)
		{
			final String
				action = intent.getAction();

			// A missing or empty filename skips loading and ends with ERROR_LOADING below.
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String
					filename =
						intent.getStringExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME");
				long
					maxAge =
						intent.getLongExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.MAX_AGE_MILLISECS",
							1000L * 60 * 60 * 24);

				if (filename == null || "".equals(filename))
				{
					/// Error. Fall through to set error status and broadcast
				}
				else
				{
					Playlist
						playlist = loadPlaylist(filename, maxAge);

					// Cancellation takes priority over any result: a playlist loaded before the
					// CANCEL arrived is not stored as current, and CANCELLED_LOADING is broadcast
					// instead.
					if (cancelled ||
						(playlistStore != null && playlistStore.isCancelled()) ||
						(playlistBuilder != null && playlistBuilder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// Null covers stale, not found, read error and a failed store; receivers
						// tell these apart by the STATUS extra.
						if (playlist == null)
						{
							Intent
								broadcastIntent = new Intent();

							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.STATUS",
								status.name());
							broadcastIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME",
								filename);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else if (playlist != null)
						{
							Intent
								broadcastIntent = new Intent();

							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							/// Save loaded playlist
							currentPlaylist = playlist;

							broadcastIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME",
								filename);
							broadcastIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}

					/// Done
					return;
				}

				// Reached only when the filename was missing or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				final
				Playlist
					inputPlaylist = currentPlaylist;

				if (inputPlaylist == null)
				{
					/// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					Playlist
						playlist;
					final
					String
						inputPlaylistId = inputPlaylist.id;
					// Each id defaults to 0 when absent, and all four must name string arrays,
					// since each is read with getStringArray below.
					final
					int
						filesResId =
							intent.getIntExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILES_RES_ID", 0),
						titlesResId =
							intent.getIntExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.TITLES_RES_ID", 0),
						descriptionsResId =
							intent
								.getIntExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0),
						trackTypesResId =
							intent
								.getIntExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final
					String
						saveFilename =
							intent.getStringExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a filename other than the empty string. A null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final
					boolean
						saveAfterExpansion =
							intent.getBooleanExtra(
								"com.mivorio.dev546104.app989479.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false) &&
								!"".equals(saveFilename);

					// A CANCEL that has already been received stops the work here, before any
					// resources are read.
					if (cancelled)
					{
						playlist = null;

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					}
					else if (inputPlaylist != null)
					{
						final Resources resources = getResources();

						playlist = null;

						if (resources != null)
						{
							this.playlistBuilder =
								new Playlist.PlaylistExpander(inputPlaylist.id,
									inputPlaylist.name);

							if (this.playlistBuilder != null)
							{
								// The builder takes the author, image, description and items of
								// the current playlist, then expand receives the four arrays and
								// build returns the new playlist.
								String[]
									filenames = resources.getStringArray(filesResId),
									titles = resources.getStringArray(titlesResId),
									descriptions = resources.getStringArray(descriptionsResId),
									trackTypeStrings = resources.getStringArray(trackTypesResId);

								// Use information from supplied playlist
								this.playlistBuilder.author = inputPlaylist.author;
								this.playlistBuilder.imageUrl = inputPlaylist.imageUrl;
								this.playlistBuilder.description = inputPlaylist.description;
								this.playlistBuilder.items = inputPlaylist.items;
								// Do the expansion
								playlist =
									this.playlistBuilder
										.expand(filenames,
											titles,
											descriptions,
											trackTypeStrings)
										.build();
							}
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}

					// Checked before the null test, so a cancelled expansion is reported as
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (this.playlistBuilder != null && this.playlistBuilder.isCancelled())
					{
						/// Expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
					else if (playlist == null)
					{
						/// Error. Set error status and broadcast
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
					else
					{
						// AudioService is told before the broadcast is sent and before
						// currentPlaylist is replaced.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							Intent
								broadcastIntent = new Intent();

							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							/// Save expanded playlist
							currentPlaylist = playlist;

							broadcastIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers get that
						// broadcast first and then PLAYLIST_SAVED or an error.
						if (saveAfterExpansion)
						{
							savePlaylist(playlist, saveFilename);
						}
					}
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				// Writes the shared currentPlaylist, which holds whatever the last load or
				// expansion left there; savePlaylist sets SAVING again when its input is valid.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(
					"com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME"));
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				/// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can flag a load or
	 * expansion that onHandleIntent is running at that moment.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String
				action = intent.getAction();

			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;

				if (playlistStore != null)
				{
					/// A load is in progress. Cancel it
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistBuilder != null)
				{
					/// An expansion is in progress. Cancel it.
					playlistBuilder.cancel();
				}

				// The CANCEL intent is still passed to super below and queued, and onHandleIntent
				// does nothing with it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
