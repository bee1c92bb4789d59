/*
 * Keeps an in-memory map of audio downloads for the currently selected cache file, runs the
 * downloads, and saves and loads that map through helper services. Results travel back as local
 * broadcasts. Requests arrive through onStartCommand or the binder, and work is handed to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Four inner receivers
 * turn the replies into cacheMap updates and outward BROADCAST_* intents. The receivers share
 * state: currentFilename names the active map, loadingFilename and savingFilename block duplicate
 * helper requests, pendingDownloads and activeDownloads track this service's own downloads and its
 * foreground notification, and lastUpdateTime against lastSaveTime decides whether saving is
 * needed. onCreate must run before any of this, because it creates the broadcast manager, the
 * notification channel and the receivers; onDestroy unregisters them, saves if anything changed
 * and drops the map.
 */
package com.mivorio.dev546104.app989479;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev546104.app989479.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheBinding so that bound clients can call the public final methods directly
 * through the ServiceBinder that onBind returns, instead of sending intents.
 */
public class AudioCacheService extends Service implements AudioCacheBinding {
    /**
     * Carries the cache file name in requests to the saver and loader, in their reply broadcasts,
     * and in the outward SAVED, LOADED and CANCELLED broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app989479.extra.FILENAME";

    /**
     * The receivers match replies by joining these prefixes with a suffix such as "SAVED",
     * "LOADED" or "ERROR", so the helper services must send exactly those joined action strings.
     */
    private static final String SAVER_MESSAGE_PREFIX = "com.mivorio.dev546104.app989479.AudioCacheSaver.broadcast.";
    private static final String LOADER_MESSAGE_PREFIX = "com.mivorio.dev546104.app989479.AudioCacheLoader.broadcast.";
    private static final String UPDATER_MESSAGE_PREFIX = "com.mivorio.dev546104.app989479.AudioCacheUpdater.broadcast.";

    /**
     * Key and path of a finished download; read from AudioCacheUpdater's SAVED reply and also put
     * on the SET_DOWNLOADED request sent to it.
     */
    private static final String EXTRA_KEY = "com.mivorio.dev546104.app989479.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev546104.app989479.extra.PATH";

    /**
     * Prefix shared by every broadcast this service sends to the rest of the app.
     */
    public static final String AUDIOCACHE_MESSAGE_PREFIX = "com.mivorio.dev546104.app989479.AudioCache.broadcast.";

    protected static final String BROADCAST_STATUS_CHANGE = AUDIOCACHE_MESSAGE_PREFIX + "STATUS_CHANGE";

    // Extras for broadcasts
    public static final String STATUS_EXTRA = "com.mivorio.dev546104.app989479.extra.STATUS";
    public static final String FILE_EXTRA = "com.mivorio.dev546104.app989479.extra.FILE";
    /**
     * FROM_EXTRA and TO_EXTRA hold the same strings as EXTRA_FROM_URI and EXTRA_TO_PATH. The
     * DOWNLOADING broadcast uses the EXTRA_ pair and DOWNLOADED uses this pair, yet a listener
     * reading either constant gets the same value.
     */
    public static final String FROM_EXTRA = "com.mivorio.dev546104.app989479.extra.FROM_URI";
    public static final String TO_EXTRA = "com.mivorio.dev546104.app989479.extra.TO_PATH";
 
    /**
     * Actions handled in onStartCommand; START and SET_ITEM do nothing beyond starting the
     * service.
     */
    public static final String ACTION_START =
            "com.mivorio.dev546104.app989479.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE =
            "com.mivorio.dev546104.app989479.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE =
            "com.mivorio.dev546104.app989479.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM =
            "com.mivorio.dev546104.app989479.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD =
            "com.mivorio.dev546104.app989479.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE =
            "com.mivorio.dev546104.app989479.AudioCache.action.DELETE";

    /**
     * Also the input key for the DOWNLOAD and DELETE actions in onStartCommand.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev546104.app989479.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev546104.app989479.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev546104.app989479.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev546104.app989479.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev546104.app989479.extra.AUTOPLAY_INTENT";
    /**
     * With this flag set, a SAVE_CACHE request is skipped unless hasUnsavedChanges reports newer
     * updates than the last completed save.
     */
    private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev546104.app989479.extra.ONLY_IF_CHANGED";
    /**
     * Set by requestMergeAndDelete and read from loader replies, so that a merge load is told
     * apart from an ordinary load of the current file.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev546104.app989479.extra.MERGE_AND_DELETE";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev546104.app989479.extra.ERROR_MESSAGE";

    protected static final String BROADCAST_SAVED = AUDIOCACHE_MESSAGE_PREFIX + "SAVED";
    protected static final String BROADCAST_LOADED = AUDIOCACHE_MESSAGE_PREFIX + "LOADED";
    protected static final String BROADCAST_DOWNLOADED = AUDIOCACHE_MESSAGE_PREFIX + "DOWNLOADED";
    protected static final String BROADCAST_DOWNLOADING = AUDIOCACHE_MESSAGE_PREFIX + "DOWNLOADING";
    protected static final String BROADCAST_DELETED = AUDIOCACHE_MESSAGE_PREFIX + "DELETED";
    protected static final String BROADCAST_ERROR = AUDIOCACHE_MESSAGE_PREFIX + "ERROR";
    protected static final String BROADCAST_ALREADY_IN_CACHE = AUDIOCACHE_MESSAGE_PREFIX + "ALREADY_IN_CACHE";
    protected static final String BROADCAST_CANCELLED = AUDIOCACHE_MESSAGE_PREFIX + "CANCELLED";

    /**
     * Assigned in onCreate; every broadcast helper and every receiver registration goes through
     * it, so none of them can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

   /**
    * Static registry of maps keyed by cache file name, shared by all instances in the process.
    * registerCache creates it lazily, so it stays null until the first registration; getCache
    * returns null for any name never registered.
    */
   private static Map<String,AudioCacheMap> audioCaches;

   /**
    * Keys of downloads counted as this service's own. The set is null whenever it is empty: every
    * removal nulls it once it empties, and addPendingDownload recreates it.
    */
   private Set<String> pendingDownloads;

   /**
    * Handles AudioCacheSaver replies, and only for the name in savingFilename, so replies for
    * older saves are ignored. All three outcomes clear savingFilename, so startSaving accepts the
    * same name again, and then start any load held in pendingFilename.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename;
            if (SAVER_MESSAGE_PREFIX.concat("SAVED").equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Setting lastSaveTime after lastUpdateTime makes hasUnsavedChanges false
                    // until the next status change or load moves lastUpdateTime forward again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent bm = new Intent();
                    bm.setAction(BROADCAST_SAVED);
                    bm.addCategory(Intent.CATEGORY_DEFAULT);
                    bm.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(bm);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if (SAVER_MESSAGE_PREFIX.concat("CANCELLED").equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if (SAVER_MESSAGE_PREFIX.concat("ERROR").equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    };

    /**
     * Handles AudioCacheLoader replies. Merge requests (EXTRA_MERGE_AND_DELETE) are folded into
     * the current map through mergeCache. Ordinary loads are applied only if the loaded name is
     * still currentFilename, so a load that finishes after the user has switched files is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename;
            if (LOADER_MESSAGE_PREFIX.concat("LOADED").equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // The broadcast and the timestamp update happen only when mergeCache
                        // actually adopted a registered map; a merge reply for an unregistered or
                        // current name changes nothing.
                        if (mergeCache(filename)) {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // A second switchToFile call finds the map registered under filename. If
                        // the loader registered a different map than the one now in use, the
                        // in-memory cacheMap is merged into it, keeping entries added while the
                        // load ran. If it is the same map, no merge happens and loadFile is not
                        // called again.
                        switchToFile(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only on this ordinary-load path; merge loads never set
                        // loadingFilename, so they leave it alone.
                        loadingFilename = "";
                    }
                }
            } else if (LOADER_MESSAGE_PREFIX.concat("CANCELLED").equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if (LOADER_MESSAGE_PREFIX.concat("FILE_NOT_FOUND").equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A merge reply saying the file is missing records the name in preferences, so
                // requestMergeAndDelete stops asking the loader for it; no error broadcast is sent
                // for merges.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if (LOADER_MESSAGE_PREFIX.concat("ERROR").equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors on merge loads are dropped without a broadcast; only a failed load of the
                // tracked loadingFilename is reported and cleared.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    };

    /**
     * Handles AudioCacheUpdater replies for downloads that finished after their cache stopped
     * being current. SAVED fires the autoplay PendingIntent if asked and always broadcasts
     * DOWNLOADED. If the key was one of this service's own downloads, SAVED, CANCELLED and ERROR
     * also release its slot in the download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String key;
            if (UPDATER_MESSAGE_PREFIX.concat("SAVED").equals(action)) {
                key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // discard
                            }
                        }
                    }
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Clamping at zero keeps extra completions from driving the count
                        // negative. Example: two downloads raise it to 2, the first finish drops
                        // it to 1 and nothing else happens, and the second drops it to 0, which
                        // saves the map if it changed and removes the foreground notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if (UPDATER_MESSAGE_PREFIX.concat("CANCELLED").equals(action)) {
                key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (UPDATER_MESSAGE_PREFIX.concat("ERROR").equals(action)) {
                key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    };

    /**
     * Handles FileDownloader broadcasts. The cache file name sent back is the currentFilename
     * captured when startDownload ran, so activeCache is true only while that file is still
     * current. Events for any other cache are applied to cacheMap only if it already holds the
     * key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String AUDIO_CACHE_FILENAME_EXTRA =
                    "com.mivorio.dev546104.app989479.extra.AUDIO_CACHE_FILENAME";
            String filename = intent.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA);
            // A null name, which the filename check treats like a mismatch, makes activeCache
            // false, so such events fall back to the cacheMap.contains test.
            boolean activeCache = (filename != null && filename.equals(currentFilename));
            String key;
            if ("com.mivorio.dev546104.app989479.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev546104.app989479.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (activeCache || cacheMap.contains(key))) {
                    String path = intent.getStringExtra("com.mivorio.dev546104.app989479.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheState.DOWNLOADING);
                    // Marks the key as this service's own, so the later DOWNLOADED, CANCELLED or
                    // ERROR event decrements activeDownloads.
                    addPendingDownload(key);
                    Intent bm = new Intent();
                    bm.setAction(BROADCAST_DOWNLOADING);
                    bm.addCategory(Intent.CATEGORY_DEFAULT);
                    bm.putExtra(EXTRA_FROM_URI, key);
                    bm.putExtra(EXTRA_TO_PATH, path);
                    localBroadcastManager.sendBroadcast(bm);
                }
            }
            if ("com.mivorio.dev546104.app989479.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev546104.app989479.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (activeCache || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev546104.app989479.extra.TO_PATH");
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev546104.app989479.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra(
                                            "com.mivorio.dev546104.app989479.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // discard
                                }
                            }
                        }
                        // Worked out before the key is removed from pendingDownloads below; after
                        // the removal isPendingDownload would always report false.
                        boolean ownDownload = activeCache
                                || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (ownDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // If not the current cache then update that cache via the utility service.
                    if (!activeCache) {
                        String path = intent.getStringExtra(
                                "com.mivorio.dev546104.app989479.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent skm = new Intent(
                                    "com.mivorio.dev546104.app989479.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                skm.putExtras(intent.getExtras());
                            }
                            skm.putExtra(AUDIO_CACHE_FILENAME_EXTRA, filename);
                            skm.putExtra(EXTRA_KEY, key);
                            skm.putExtra(EXTRA_PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, skm);
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app989479.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev546104.app989479.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (activeCache || cacheMap.contains(key))) {
                    long progress = intent.getLongExtra(
                            "com.mivorio.dev546104.app989479.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra(
                            "com.mivorio.dev546104.app989479.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev546104.app989479.extra.TO_PATH");
                    String message = "";
                    if (path != null) {
                        message = fileNameOf(path);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(message)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev546104.app989479.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev546104.app989479.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (activeCache || cacheMap.contains(key)) {
                        // The status changes for any key the map holds, but the download count is
                        // released only when the download belongs to the active cache or was
                        // recorded as pending.
                        cacheMap.setStatus(key, CacheState.CANCELLED);
                        if (activeCache || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app989479.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev546104.app989479.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (activeCache || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheState.ERROR);
                        String message = intent.getStringExtra(
                                "com.mivorio.dev546104.app989479.extra.ERROR_MESSAGE");
                        // A non-empty message from FileDownloader is passed on together with the
                        // key; otherwise broadcastError sends a generic error with an empty
                        // FILE_EXTRA.
                        if (message != null && message.length() > 0) {
                            Intent bm = new Intent();
                            bm.setAction(BROADCAST_ERROR);
                            bm.addCategory(Intent.CATEGORY_DEFAULT);
                            bm.putExtra(EXTRA_ERROR_MESSAGE, message);
                            bm.putExtra(FILE_EXTRA, key);
                            localBroadcastManager.sendBroadcast(bm);
                        } else {
                            broadcastError();
                        }
                        if (activeCache || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Built once and shared by startDownload and the progress updates. Values set on it persist
     * between builds: startDownload resets the text to "" but leaves the last progress values in
     * place.
     */
    private android.support.v4.app.NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;

    /**
     * Must match the id of the channel created in onCreate; on Android O and later, a notification
     * posted to a channel that does not exist is not shown.
     */
    private static final String CHANNEL_ID = "audio_cache";

    private android.support.v4.app.NotificationCompat.Builder getNotificationBuilder()
    {
        if (null == notificationBuilder) {
            notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(
                    getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Name currently being written by AudioCacheSaver, or "" when idle. It stays null until
     * onCreate sets it, and startSaving refuses a second request for the same name while a save is
     * in progress.
     */
    private String savingFilename;

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Name currently being read by AudioCacheLoader, or "" when idle; loadFile skips a request
     * that repeats this name.
     */
    private String loadingFilename;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file whose entries are in cacheMap; "" until setCurrentFile picks one.
     * Downloads stamp it into their request so replies can be routed correctly.
     */
    private String currentFilename = "";

    private String pendingFilename = "";

    /**
     * One count per call to showForegroundNotification, that is, per download queued in
     * startDownload. The receivers decrement it, and reaching zero ends foreground mode and
     * triggers saveIfChanged.
     */
    private int activeDownloads;

    /**
     * Each call posts the same notification id again, so any number of concurrent downloads share
     * one foreground notification.
     */
    private void showForegroundNotification(Notification notification)
    {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns true when the URL is already pending, when it is already cached with the file
     * present and overwrite is off, or after queuing a new download. Returns false when there is
     * no map, the URL is empty, or CachePrefs reports no storage. A repeated call for a pending
     * URL neither re-queues it nor counts it twice.
     */
    public final boolean startDownload(String url, boolean overWrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(url)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (cacheMap != null && url != null && url.length() > 0) {
            // If not overwrite and in cache then abort download, broadcast as already in cache
            // and hand on the play request, as a finished download does.
            if (!overWrite && cacheMap.isCached(url)) {
                String toPath = cacheMap.getPath(url);
                File dest = new File(toPath);
                if (dest.exists()) {
                    cacheMap.setStatus(url, CacheState.READY);
                    broadcastAlreadyInCache(url, toPath);
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // discard
                        }
                    }
                    return true;
                }
            }
            // createPath builds the destination, setPath stores it, and getPath below reads back
            // that stored path, so FileDownloader and the map always agree on where the file goes.
            if (CachePrefs.isStorageAvailable()) {  // check storage available
                cacheMap.setStatus(url, CacheState.QUEUED);
                // make sure directory exists
                new File(cacheMap.getDirectory()).mkdirs();
                // get filename
                String toPath = cacheMap.createPath(url);
                // set path into the hash map
                cacheMap.setPath(url, toPath);
                // Start FileDownloader
                Intent intent = new Intent(
                        this,
                        FileDownloader.class);
                intent.putExtra(
                        "com.mivorio.dev546104.app989479.extra.FROM_URI",
                        url);
                intent.putExtra(
                        "com.mivorio.dev546104.app989479.extra.TO_PATH",
                        cacheMap.getPath(url));
                intent.putExtra(
                        "com.mivorio.dev546104.app989479.extra.ACCEPT_HEADER",
                        "audio/*");
                intent.putExtra(
                        "com.mivorio.dev546104.app989479.extra.AUTOPLAY",
                        autoplay);
                // Sent back on every FileDownloader broadcast and compared with currentFilename
                // there; it lets a result reach the right cache even after the user has switched
                // files.
                intent.putExtra(
                        "com.mivorio.dev546104.app989479.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                intent.putExtra(
                        "com.mivorio.dev546104.app989479.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(
                            "com.mivorio.dev546104.app989479.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                }
                intent.putExtra(
                        "com.mivorio.dev546104.app989479.extra.OVERWRITE",
                        overWrite);
                ArrayList<String> badMimeTypes = new ArrayList<String>();
                badMimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.mivorio.dev546104.app989479.extra.UNACCEPTABLE_MIME_TYPES",
                        badMimeTypes);
                // The counter increment in showForegroundNotification is paired with the decrement
                // in whichever receiver sees this download finish, cancel or fail.
                showForegroundNotification(notification);
                startService(intent);
                addPendingDownload(url);
                return true;
            }
        }
        return false;
    }

    public final boolean download(String url) {
        return startDownload(url,
                false /* overwrite */,
                false /* autoplay */,
                null /* autoplay intent */);
    }

    /**
     * Acts only while the entry is QUEUED or DOWNLOADING. It asks FileDownloader to cancel; the
     * status change and the count release happen later, when the CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheState existingState = cacheMap.getStatus(key);
            if (existingState == CacheState.QUEUED || existingState == CacheState.DOWNLOADING) {

                Intent intent = new Intent(
                        "com.mivorio.dev546104.app989479.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra(
                        "com.mivorio.dev546104.app989479.extra.FROM_URI",
                        key);
                intent.putExtra(
                        "com.mivorio.dev546104.app989479.extra.TIMESTAMP",
                        System.currentTimeMillis());
                intent.putExtra(
                        "com.mivorio.dev546104.app989479.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any cached key while storage is available, even when the stored path is
     * empty or the deletion has not finished yet; the result comes later as a DELETED or ERROR
     * broadcast. If the file is already gone, the flags are reset at once and nothing is
     * broadcast.
     */
    public final boolean deleteCacheFile(final String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            if (CachePrefs.isStorageAvailable()) {
                if (cacheMap.isCached(key)) {
                    String existingPath = cacheMap.getPath(key);
                    if (existingPath != null && existingPath.length() > 0) {
                        File toDelete = new File(existingPath);
                        if (toDelete.exists()) {
                            FileDeleter deleteTask = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    // This runs after the delete finishes and uses whatever
                                    // cacheMap is current at that time, none once destroyed.
                                    if (success) {
                                        if (cacheMap != null) {
                                            cacheMap.setCached(key, false);
                                            cacheMap.setStatus(key, CacheState.READY);
                                        }
                                        broadcastDeleted(key, existingPath);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, existingPath));
                                    }
                                }
                            });
                            deleteTask.execute(existingPath);
                        } else {
                            cacheMap.setCached(key, false);
                            cacheMap.setStatus(key, CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * filename must be non-null; an empty name is ignored. Choosing a new name while a named cache
     * is open saves that cache first and switches without merging, so its entries stay with the
     * old file. On the very first choice (current name empty), entries already in memory are
     * merged into the new file's map.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap == null || !filename.equals(currentFilename)) {
                boolean requested = false;
                if (cacheMap != null) {
                    String oldname = currentFilename;
                    // User selected a different file, so save existing data.
                    if (oldname != null && oldname.length() > 0) {
                        saveCurrentCache();
                    } else {
                        requested = true;
                    }
                }
                switchToFile(filename, requested);
            }
        }
    }

    /**
     * This and the setters below delegate to cacheMap and do nothing once onDestroy has set it to
     * null.
     */
    public final void setFileFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, flag);
        }
    }

    public final void setFileState(String fromUri, int downloadStatus,
                             CacheState defaultStatus) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, downloadStatus, defaultStatus);
        }
    }

    public final void setFileSize(String fromUri, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(fromUri, size);
        }
    }

    public final void setFileStatus(String fromUri, CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map, so callers need no null
     * check.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Answers with cacheMap.contains, meaning the map has an entry for the key, which is a
     * different test from the cached flag that isCached reads.
     */
    public final boolean isDownloaded(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    public final String getCachePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    public final String getCacheKey(String path) {
        if (cacheMap != null) {
            return cacheMap.getKey(path);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Both hold System.currentTimeMillis values; comparing them in hasUnsavedChanges decides
     * whether a save is needed.
     */
    private long lastUpdateTime;

    private long lastSaveTime;

    // FileDeleter callback when deleting a file.
    private AudioCacheMap.FileDeleteListener fileDeleteListener =
            new AudioCacheMap.FileDeleteListener() {
                @Override
                public void onFileDeleted(String key, String path, boolean success) {
                    if (success) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Java runs field initializers in textual order, so fileDeleteListener, declared above,
     * already exists here; moving this line above it would hand the map a null listener. The
     * status listener is attached later, in onCreate.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    /**
     * Optional second listener, called after the STATUS_CHANGE broadcast for each status change.
     */
    private StatusListener statusListener;

    // Callback from AudioCacheMap
    private StatusListener cacheStatusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheState status) {
            lastUpdateTime = System.currentTimeMillis();
            Intent bm = new Intent();
            bm.setAction(BROADCAST_STATUS_CHANGE);
            bm.addCategory(Intent.CATEGORY_DEFAULT);
            bm.putExtra(STATUS_EXTRA, status.name());
            bm.putExtra(FILE_EXTRA, url);
            localBroadcastManager.sendBroadcast(bm);

            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    };

    private boolean hasUnsavedChanges() {
        // Example: an update at 5000 and a save at 4000 give true; another save at 6000 makes it
        // false until the next update.
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Always saves under currentFilename; startSaving ignores an empty name or a null map, so this
     * does nothing before a file is chosen or after onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service. Returning true from onUnbind asks
     * the system to call onRebind when clients bind again.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * When a SAVE or LOAD request has no filename, currentFilename is used instead.
     * START_NOT_STICKY means the system will not restart the service with a null intent after
     * killing it; any action that matches no branch is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // no action respond to startService
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            startDownload(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            deleteCacheFile(intent.getStringExtra(EXTRA_FROM_URI));
        }

        return START_NOT_STICKY;
    }

    /**
     * Used as the constructor argument for every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later. Low importance, no badge,
        // lights or vibration, and secret lockscreen visibility keep the download progress
        // notification quiet.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or EMPTY map, then attaches the status callback, which the map
        // created by the field initializer does not yet have.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
        }
        cacheMap.statusListener = cacheStatusCallback;

        if (downloaderReceiver == null) {
            IntentFilter skmFilter = new IntentFilter(
                    "com.mivorio.dev546104.app989479.FileDownloader.broadcast.DOWNLOADED");
            skmFilter.addAction(
                    "com.mivorio.dev546104.app989479.FileDownloader.broadcast.DOWNLOADING");
            skmFilter.addAction("com.mivorio.dev546104.app989479.FileDownloader.broadcast.PROGRESS");
            skmFilter.addAction(
                    "com.mivorio.dev546104.app989479.FileDownloader.broadcast.CANCELLED");
            skmFilter.addAction("com.mivorio.dev546104.app989479.FileDownloader.broadcast.ERROR");
            skmFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, skmFilter);
            }
        }

        // Setup listener for cache saver.
        if (saverReceiver == null) {
            IntentFilter skmFilter = new IntentFilter(SAVER_MESSAGE_PREFIX.concat("SAVED"));
            skmFilter.addAction(SAVER_MESSAGE_PREFIX.concat("CANCELLED"));
            skmFilter.addAction(SAVER_MESSAGE_PREFIX.concat("ERROR"));
            skmFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, skmFilter);
                // Set to "" rather than left null, so the filename comparisons in the receivers
                // and in startSaving start from an idle state.
                savingFilename = "";
            }
        }

        // Setup listener for cache loader.
        if (loaderReceiver == null) {
            IntentFilter skmFilter = new IntentFilter(LOADER_MESSAGE_PREFIX.concat("LOADED"));
            skmFilter.addAction(LOADER_MESSAGE_PREFIX.concat("FILE_NOT_FOUND"));
            skmFilter.addAction(LOADER_MESSAGE_PREFIX.concat("CANCELLED"));
            skmFilter.addAction(LOADER_MESSAGE_PREFIX.concat("ERROR"));
            skmFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, skmFilter);
                loadingFilename = "";
            }
        }

        // Setup listener for cache updater.
        if (updaterReceiver == null) {
            IntentFilter skmFilter = new IntentFilter(UPDATER_MESSAGE_PREFIX.concat("SAVED"));
            skmFilter.addAction(UPDATER_MESSAGE_PREFIX.concat("CANCELLED"));
            skmFilter.addAction(UPDATER_MESSAGE_PREFIX.concat("ERROR"));
            skmFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, skmFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The receivers are unregistered first, so no replies arrive while shutting down.
     * saveIfChanged must run before cacheMap is nulled, because startSaving needs the map. The
     * listeners are detached so that a map still held in the static registry no longer calls into
     * this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    // broadcast messages
    final void broadcastCancelled(String filename) {
        Intent bm = new Intent();
        bm.setAction(BROADCAST_CANCELLED);
        bm.addCategory(Intent.CATEGORY_DEFAULT);
        bm.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(bm);
    }

    final void broadcastLoaded(String filename) {
        Intent bm = new Intent();
        bm.setAction(BROADCAST_LOADED);
        bm.addCategory(Intent.CATEGORY_DEFAULT);
        bm.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(bm);
    }

    /**
     * Listeners read the source URL from FROM_EXTRA and the local file path from TO_EXTRA;
     * ALREADY_IN_CACHE and DELETED use the same two extras.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent bm = new Intent();
        bm.setAction(BROADCAST_DOWNLOADED);
        bm.addCategory(Intent.CATEGORY_DEFAULT);
        bm.putExtra(FROM_EXTRA, fromUri);
        bm.putExtra(TO_EXTRA, toPath);
        localBroadcastManager.sendBroadcast(bm);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent bm = new Intent();
        bm.setAction(BROADCAST_ALREADY_IN_CACHE);
        bm.addCategory(Intent.CATEGORY_DEFAULT);
        bm.putExtra(FROM_EXTRA, fromUri);
        bm.putExtra(TO_EXTRA, toPath);
        localBroadcastManager.sendBroadcast(bm);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent bm = new Intent();
        bm.setAction(BROADCAST_DELETED);
        bm.addCategory(Intent.CATEGORY_DEFAULT);
        bm.putExtra(FROM_EXTRA, fromUri);
        bm.putExtra(TO_EXTRA, toPath);
        localBroadcastManager.sendBroadcast(bm);
    }
    final void broadcastErrorMessage(String key, String message) {
        Intent bm = new Intent();
        bm.setAction(BROADCAST_ERROR);
        bm.addCategory(Intent.CATEGORY_DEFAULT);
        bm.putExtra(EXTRA_ERROR_MESSAGE, message);
        bm.putExtra(FILE_EXTRA, key);
        localBroadcastManager.sendBroadcast(bm);
    }

    /**
     * The empty FILE_EXTRA tells listeners that the error is not tied to one item;
     * broadcastErrorMessage sends the key and message instead.
     */
    final void broadcastError() {
        Intent bm = new Intent();
        bm.setAction(BROADCAST_ERROR);
        bm.addCategory(Intent.CATEGORY_DEFAULT);
        bm.putExtra(FILE_EXTRA, "");
        localBroadcastManager.sendBroadcast(bm);
    }

    // Tell the cache loader to merge the named cache and delete all material.
    public final void requestMergeAndDelete(String filename) {
        if (filename.length() > 0) {
            if (!isNotFound(this, filename)) {
                if (!filename.equals(currentFilename)) {
                    Intent skmLoad = new Intent(
                            this,
                            AudioCacheLoader.class);
                    skmLoad.putExtra(EXTRA_FILENAME, filename);
                    skmLoad.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(skmLoad);
                }
            }
        }
    }

    /**
     * Preference keys are NOTFOUND_PREFIX followed by the cache file name, for example "notfound_"
     * + "mix" gives "notfound_mix". Only the value true is ever written here.
     */
    private static String SHARED_PREFS_NAME = "AudioCacheService";
    private static String NOTFOUND_PREFIX = "notfound_";

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME,
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean(NOTFOUND_PREFIX.concat(filename), true);
                    // apply writes to disk asynchronously, but later reads through the same
                    // SharedPreferences object already see the value in memory.
                    edit.apply();
                }
            }
        }
    }

    /**
     * Passing a null cache removes the name; an empty or null filename is ignored. The registry is
     * a ConcurrentHashMap, so lookups from the helper services and from this service can run at
     * the same time.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (audioCaches != null) {
                if (cache != null) {
                    audioCaches.put(filename, cache);
                } else {
                    audioCaches.remove(filename);
                }
            }
        }
    }

    private static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME,
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(NOTFOUND_PREFIX.concat(filename), false);
            }
        }
        return notFound;
    }

    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (audioCaches != null) {
                result = audioCaches.get(filename);
            }
        }
        return result;
    }

    // Merge a simple cache into the current cache
    private boolean mergeCache(String filename) {
        boolean success = false;
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(currentFilename)) {
                AudioCacheMap cache = getCache(filename);
                if (cache != null) {
                    if (cache != null) {
                        cache.deleteListener = fileDeleteListener;
                        cache.statusListener = cacheStatusCallback;
                        if (cache != cacheMap && cacheMap != null) {
                            cache.merge(cacheMap);
                        }
                        cacheMap = cache;
                        // Re-registering under currentFilename makes later saves and getCache
                        // calls for the current name find the merged map; this does nothing while
                        // currentFilename is empty.
                        registerCache(currentFilename, cacheMap);
                    }
                    File cacheFile = getFileStreamPath(filename);
                    String cachePath = cacheFile.getAbsolutePath();
                    if (cacheFile.exists()) {
                        FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                            }
                        });
                        fileDeleter.execute(cachePath);
                    }
                    markNotFound(this, filename);
                    registerCache(filename, null);
                    success = true;
                }
            }
        }
        return success;
    }

    // set the current cache to the named one
    private void switchToFile(String filename, boolean merge) {
        AudioCacheMap oldMap = (merge ? cacheMap : null);
        AudioCacheMap newMap = getCache(filename);
        if (newMap == null) {
            newMap = new AudioCacheMap(defaultCacheSize(),
                    fileDeleteListener);
            if (oldMap != null) {
                newMap.merge(oldMap);
            }
            cacheMap = newMap;
            newMap.statusListener = cacheStatusCallback;
            registerCache(filename, newMap);
            loadFile(filename);
        } else {
            newMap.deleteListener = fileDeleteListener;
            newMap.statusListener = cacheStatusCallback;
            if (oldMap != null && newMap != oldMap) {
                newMap.merge(oldMap);
            }
            cacheMap = newMap;
        }
        currentFilename = filename;
    }

    /**
     * Skips a name that is already loading, so repeated requests cause one loader run.
     * loadingFilename is cleared again by the LOADED, CANCELLED, FILE_NOT_FOUND and ERROR replies.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            // Only request a reload if not currently loading this.
            if (!filename.equals(loadingFilename)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(i);
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    private void saveCurrentCache() {
        registerCache(currentFilename, cacheMap);
        saveCache(currentFilename);
    }

    /**
     * Registers the map under filename before starting AudioCacheSaver, so getCache(filename)
     * returns this map while the save runs. A second request for a name already being saved is
     * dropped until the saver replies.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent i = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                i.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, i);
            }
        }
    }

    // utility methods

    private static String fileNameOf(String filePath) {
        String result = filePath;
        if (result == null) {
            result = "";
        } else {
            int lastDivider = result.lastIndexOf('/');
            if (lastDivider < 0) {
                lastDivider = result.lastIndexOf('\\');
            }
            if (lastDivider >= 0)
                result = filePath.substring(lastDivider + 1);
        }
        return result;
    }

    /**
     * Recreates the set after it was nulled on emptying; ArraySet keeps the usually small number
     * of keys compact.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Safe to call with a null key or while the set is null; both give false.
     */
    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null && key != null &&
                pendingDownloads.contains(key));
    }
}
