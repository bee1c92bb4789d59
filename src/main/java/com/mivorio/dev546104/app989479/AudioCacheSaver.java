/*
 * Saves one registered audio cache map to a private app file on the IntentService worker thread
 * and reports the outcome by local broadcast. onCreate puts the service in the foreground before
 * any intent is handled. onHandleIntent looks the map up by FILENAME in AudioCacheService, hands
 * it to write, and picks the reply action from the outcome. The static write and
 * foregroundNotification are also used by AudioCacheUpdater, so both services write files the same
 * way and share one notification look.
 */
package com.mivorio.dev546104.app989479;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache registered under FILENAME ({@link AudioCacheService#getCache}) to that file in
 * the app's files, in the foreground, and broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * SAVED, CANCELLED or ERROR is appended to this to form the reply's action.
     */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev546104.app989479.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app989479.extra.FILENAME";

    /**
     * Set in onDestroy and read on the worker thread after a write, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service is foreground from creation, before the first intent reaches the worker
        // thread.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
    }

    /** The notification AudioCacheSaver and AudioCacheUpdater run under, on AudioCacheService's channel. */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR stays the result when no map is registered under the name or when the write
        // throws.
        String result = "ERROR";
        if (cache != null) {
            try {
                write(this, filename, cache);
                // cancelled is checked only after write returns, so a file fully written while the
                // service was being destroyed is still reported as CANCELLED.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename goes out on every outcome, ERROR included, so a listener can tell which
        // save the reply answers.
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces any existing file. Try-with-resources closes the stream, which
        // flushes the buffer, and an IOException from the write or the close reaches the caller.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, MODE_PRIVATE)))) {
            cache.write(out);
        }
    }
}
