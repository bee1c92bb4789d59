/*
 * Runs on the IntentService worker thread, one request at a time. Each request reads a saved cache
 * map and hands it to AudioCacheService, then reports the outcome by local broadcast.
 */
package com.mivorio.dev546104.app989479;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file named by FILENAME from the app's files, registers it with
 * {@link AudioCacheService#registerCache} and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR with FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.mivorio.dev546104.app989479.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app989479.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev546104.app989479.extra.MERGE_AND_DELETE";

    /**
     * This is set from onDestroy on the main thread and read by the worker, hence volatile. A load
     * already underway finishes reading but is then not registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // try-with-resources closes the stream on every outcome, including a failed read.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            AudioCacheMap map = AudioCacheMap.read(in);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The action is the prefix plus the outcome, for example BROADCAST_PREFIX + "LOADED". The
        // MERGE_AND_DELETE flag is echoed back, and is false when the request lacked it.
        Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
