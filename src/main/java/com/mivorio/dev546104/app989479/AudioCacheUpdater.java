/*
 * Records a finished download in a cache file and saves it, on the worker thread of a foreground
 * IntentService. onHandleIntent takes the live map that AudioCacheService has registered under the
 * filename. Without one, it reads the file, or starts an empty map of the default size when there
 * is no file. It then sets the key's path, cached flag and DOWNLOADED state and writes the map
 * through AudioCacheSaver.write. The reply echoes the request's key, path and autoplay extras, so
 * a listener can act on the downloaded file.
 */
package com.mivorio.dev546104.app989479;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev546104.app989479.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a downloaded file in a cache file other than AudioCacheService's current one: SET_DOWNLOADED
 * sets KEY cached and DOWNLOADED with PATH in the cache AUDIO_CACHE_FILENAME (the registered map, or
 * else the file) and saves it, in the foreground. It broadcasts SAVED with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT, or CANCELLED or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev546104.app989479.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev546104.app989479.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev546104.app989479.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev546104.app989479.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev546104.app989479.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev546104.app989479.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev546104.app989479.extra.AUTOPLAY_INTENT";

    /**
     * Set by onDestroy; a save that completes after that is reported as CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // It uses AudioCacheSaver's notification look but its own notification id.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";
        try {
            // A registered map is changed in place, so its holder sees the new entry as well.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                    cache = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the entry goes into a fresh map, and the
                    // write below creates the file. Other read failures fall to the outer catch
                    // and give ERROR.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            cache.setPath(key, path);
            cache.setCached(key, true);
            cache.setStatus(key, CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
            // Reaching this line means the map was written; cancelled only changes how that is
            // reported.
            result = cancelled ? "CANCELLED" : "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The reply is sent on every outcome and carries the same extras whatever its action.
        Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_KEY, key);
        reply.putExtra(EXTRA_PATH, path);
        // AUTOPLAY defaults to false and AUTOPLAY_INTENT is null when the request lacks them; both
        // are passed on unchanged.
        reply.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        reply.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
