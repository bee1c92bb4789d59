/*
 * Runs playlist jobs in the background: it loads a playlist from a file, expands the current
 * playlist with tracks from string-array resources, and saves it, reporting each outcome as a
 * local broadcast. Each job records a PlaylistStatus both in a field and in shared preferences, so
 * the static status checks can read it from other components. The playlist produced by a load or
 * expand is held in a static field, and later expand and save jobs start from it. Queued intents
 * run one at a time on the IntentService worker thread, while a cancel intent is caught on the
 * main thread in onStartCommand and flags the running loader or expander.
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

public class Audio547263_PlaylistManager extends IntentService {
    private static final String ACTION_PACKAGE_TAG = "com.mivorio.dev546104.app989479.";
    private static final String EXTRA_PACKAGE_TAG = ACTION_PACKAGE_TAG;
    private static final String TYPE_TAG = "Audio547263.PlaylistManager";
    /**
     * Broadcast names end in ".broadcast." plus a suffix, for example
     * "com.mivorio.dev546104.app989479.Audio547263.PlaylistManager.broadcast.PLAYLIST_LOADED".
     */
    private static final String BROADCAST_PREFIX = ACTION_PACKAGE_TAG + TYPE_TAG + ".broadcast.";
    private static final String ACTION_PREFIX = ACTION_PACKAGE_TAG + TYPE_TAG + ".action.";
    /**
     * Load and expand actions are package-visible, while cancel and save are private to this
     * class.
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys leave out TYPE_TAG, for example
     * "com.mivorio.dev546104.app989479.PlaylistManager.extra.STATUS".
     */
    private static final String EXTRA_PREFIX = EXTRA_PACKAGE_TAG + "PlaylistManager.extra.";
    /**
     * These public keys are read from incoming intents and also written into outgoing broadcasts,
     * so senders and receivers share one set of names.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 1000 * 3600 * 24 = 86,400,000 ms, one day. This fits in int arithmetic before widening to
     * long, and it is used when a load intent carries no max-age extra.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = 1000 * 3600 * 24;

    private static final String PLAYLIST_STATUS_PREFS = "com.mivorio.dev546104.app989479.Audio547263.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist survives this service instance being destroyed and recreated between
     * jobs, and the static accessors can reach it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Hold the job objects in use, so that cancel and onDestroy can reach them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio547263_PlaylistManager() {
        super("Audio547263_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, so a file of any age is loaded.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio547263_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error, and sets a
     * matching status for every case except cancel. Cancel leaves the status at LOADING for
     * onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return result;
        }
        try {
            // The time is taken before loading, so the time spent reading the file is not counted
            // against the file's age.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            }
            long timeSinceModified = now - loader.timestamp;
            // Example: with maxAgeMillis 3,600,000 and a file stamped 7,200,000 ms before now, the
            // age exceeds the limit and the playlist is STALE. A negative age, meaning a timestamp
            // in the future, is also treated as stale.
            if (maxAgeMillis > 0 && (timeSinceModified < 0 || timeSinceModified > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return result;
            }

            result = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(result);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Action and broadcast names share this prefix,
     * "com.mivorio.dev546104.app989479.Audio547263.PlaylistManager.", so a receiver can match
     * both.
     */
    public static String getActionPrefix() {
        return ACTION_PACKAGE_TAG + TYPE_TAG + ".";
    }

    /**
     * Replaces the playlist that the next expand or save job will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or an empty filename fails at once with ERROR_SAVING. Otherwise the status
     * moves from SAVING to SAVED or ERROR_SAVING, and a saved or error broadcast follows each
     * outcome.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        PlaylistStatus errorStatus = PlaylistStatus.ERROR_SAVING;
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the loader field, so a cancel can reach the save. onDestroy leaves the save
        // alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(errorStatus);
            broadcastError(filename, null);
        }
    }


    /**
     * The status is written to shared preferences as well as the field, so the static
     * isLoadingOrExpanding/isSavingOrExpanding/isExpanding checks can read it from other components. commit() writes
     * synchronously, so the value is stored before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The enum is stored by name, and readStatus turns the name back into an enum with valueOf.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(Audio547263_PlaylistManager.PLAYLIST_STATUS_PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been written. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences(PLAYLIST_STATUS_PREFS, Context.MODE_PRIVATE);
        String nameValue;
        if (settings != null && settings.contains(STATUS_KEY)) {
            nameValue = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(nameValue);
        }
        return result;
    }

    /**
     * The broadcast carries the current status name, for example ERROR_LOADING or
     * CANCELLED_EXPANDING, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored value rather than the field, so any Activity or other
     * ContextWrapper can call them without a service instance.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, so every broadcast helper has a manager to send
        // through.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is loading or saving is marked cancelled on teardown, unless the status
        // shows a save in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();
        // The load sequence sets LOADING before validating the filename, so isLoadingOrExpanding() reports
        // true from the first moment the job runs. Every exit path then replaces it with a final
        // status.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is absent, the default age limit of one day applies. createLoadIntent
            // always sends 0.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after loading returns and overrides whatever status
            // loadPlaylist set. A fully loaded playlist is thrown away if the cancel flag was
            // raised in the meantime.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast, so a receiver that calls getCurrentPlaylist sees
                    // the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded, such as STALE, NOT_FOUND or
                // ERROR_LOADING, or LOADING if the loader was cancelled.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding works on the static current playlist, so a load or a setCurrentPlaylist
            // call must come first. Without one, the job ends with ERROR_EXPANDING.
            Playlist playlistToExpand = Audio547263_PlaylistManager.currentPlaylist;
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlistToExpand.id;
            Playlist expanded = null;
            // Each of the four ids goes straight to Resources.getStringArray, so each must name a
            // string-array resource.
            int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The flag must be true and the filename non-empty. A null filename passes this test,
            // and savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            } else if (playlistToExpand != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesRes);
                        String[] titles = resources.getStringArray(titlesRes);
                        String[] descriptions = resources.getStringArray(descriptionsRes);
                        String[] trackTypes = resources.getStringArray(trackTypesRes);
                        // The current playlist's metadata is copied into the expander, so the
                        // expanded playlist is built with the same author, info, description and
                        // image URL.
                        expander.author = playlistToExpand.author;
                        expander.info = playlistToExpand.info;
                        expander.description = playlistToExpand.description;
                        expander.imageUrl = playlistToExpand.imageUrl;
                        expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel that arrives while expanding is checked before the result is used.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                // Order: status EXPANDED, then AudioService is told, then the static playlist is
                // replaced and the broadcast sent, then an optional save moves the status on to
                // SAVING and then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves the static current playlist under the given filename. savePlaylist sets SAVING
            // again, or ERROR_SAVING if the input is invalid.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(Audio547263_PlaylistManager.currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here, on the main thread, because onHandleIntent would only see it
            // after the running job finished. Setting the flags here reaches the job while it
            // runs.
            if (ACTION_CANCEL.equals(action)) {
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
        // Every intent, cancel included, is still queued for onHandleIntent, which ignores the
        // cancel action.
        return super.onStartCommand(intent, flags, startId);
    }
}
