/*
 * Runs file downloads one at a time on the IntentService worker thread and reports each stage
 * through LocalBroadcastManager. onHandleIntent reads the request extras, downloadFile resolves
 * the destination, holds a Wi-Fi lock and hands the transfer to Downloader, and a
 * ProgressBroadcaster turns progress callbacks into PROGRESS broadcasts. Cancellation crosses
 * threads: onStartCommand, on the main thread, sets the volatile cancelled flags on the service
 * and on the current listener. The worker sees them at the next progress callback and again after
 * the download returns. Outgoing broadcasts copy the caller's extras and add the URI and
 * stage-specific values.
 */
package com.mivorio.dev546104.app989479;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A service that downloads files.
 * <br>
 * You can easily start a download:
 * <pre>
 * Intent intent = new Intent(context, FileDownloader.class);
 * intent.putExtra(FileDownloader.EXTRA_FROM_URI, "http://www.google.com/images/srpr/logo3w.png");
 * intent.putExtra(FileDownloader.EXTRA_TO_PATH, "/storage/sdcard0/images");
 * startService(intent);
 * </pre>
 * To be able to receive intents when it's done,
 * register a broadcast receiver for {@link #ACTION_DOWNLOADED} and {@link #ACTION_ERROR} actions
 * (and {@link #ACTION_PROGRESS} if you want to receive progress information)
 * with the app broadcast receiver manager (android.support.v4.content.LocalBroadcastManager):
 * <pre>final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
 * final IntentFilter downloadFilter = new IntentFilter();
 * downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
 * downloadFilter.addAction(FileDownloader.ACTION_DOWNLOADING);
 * downloadFilter.addAction(FileDownloader.ACTION_DOWNLOADED);
 * downloadFilter.addAction(FileDownloader.ACTION_ERROR);
 * downloadFilter.addAction(FileDownloader.ACTION_PROGRESS);
 * downloadFilter.addAction(FileDownloader.ACTION_CANCELLED);
 * broadcastManager.registerReceiver(mReceiver, downloadFilter);
 * </pre>
 * For cancelling a download:
 * <pre>
 * context.startService(
 *      new Intent(context, FileDownloader.class)
 *          .setAction(FileDownloader.ACTION_CANCEL)
 *          .putExtra(FileDownloader.EXTRA_FROM_URI, "http://www.google.com/images/srpr/logo3w.png"));
 * </pre>
 *
 * @see Downloader
 */
public class FileDownloader extends IntentService {
    /**
     * Request extras: the source URI, the destination (a file, or an existing directory), an
     * optional Accept header, MIME types passed to Downloader as unacceptable, and whether an
     * existing file may be replaced (default true).
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev546104.app989479.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev546104.app989479.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev546104.app989479.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev546104.app989479.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev546104.app989479.extra.OVERWRITE";
    /**
     * Outgoing broadcast actions; ACTION_CANCEL is the only incoming action and is handled in
     * onStartCommand.
     */
    public static final String ACTION_DOWNLOADING = "com.mivorio.dev546104.app989479.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev546104.app989479.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_CANCELLED = "com.mivorio.dev546104.app989479.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.mivorio.dev546104.app989479.FileDownloader.broadcast.ERROR";
    public static final String ACTION_PROGRESS = "com.mivorio.dev546104.app989479.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_CANCEL = "com.mivorio.dev546104.app989479.FileDownloader.action.CANCEL";
    /**
     * EXTRA_TIMESTAMP tags a request so a cancel can be matched against the running download; the
     * remaining extras are added to outgoing broadcasts.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev546104.app989479.extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev546104.app989479.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev546104.app989479.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev546104.app989479.extra.ERROR_MESSAGE";
    /**
     * Set in onCreate, before any intent is handled, and used by every broadcast helper.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Listener of the current download, kept in a field so the main thread can flag it cancelled
     * while Downloader runs on the worker thread.
     */
    volatile ProgressBroadcaster listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because the worker is busy with the current download
            // and would only reach this intent after it finished.
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long extraTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero timestamp on either side matches anything. Otherwise the cancel must not
                // be older than the running request: running 1000, cancel 900 is ignored; cancel
                // 1000 or 1200 cancels.
                final boolean validTimestamp = extraTimestamp == 0 || this.timestamp == 0 || extraTimestamp >= this.timestamp;
                // Parsed as fromUri == null || (non-empty && same URI && valid timestamp), so a
                // cancel without a URI stops whatever is running and an empty URI never matches.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && validTimestamp) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    // onHandleIntent reports the cancel once the download has stopped. The service
                    // stays for the downloads queued behind it.
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Flags the running download so its next progress callback returns true and no further
        // progress is broadcast.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Downloads the requested file and reports the result through local broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was already handled in onStartCommand; its queued copy has nothing to download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // These fields are written on the worker thread and read by onStartCommand on the main
        // thread, so they are volatile. A cancel of an earlier download does not carry over.
        cancelled = false;
        // Kept in fields rather than locals so onStartCommand can compare an incoming cancel
        // against this request.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        File savedFile = null;
        // Missing URI or destination is reported as an error without touching Wi-Fi or the
        // network.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            savedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before savedFile, so a download cancelled mid-transfer reports only
            // CANCELLED even when a file was returned. A null file without cancellation means
            // downloadFile already broadcast the error, so nothing more is sent.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (savedFile != null) {
                broadcastDownloaded(fromUri, savedFile.getAbsolutePath(), intent);
            }
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File destinationFile = new File(toPath);
        // For a directory the file name comes from the URI: "/storage/sdcard0/images" with
        // ".../logo3w.png" becomes "/storage/sdcard0/images/logo3w.png".
        if (destinationFile.isDirectory()) {
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null) {
                destinationFile = new File(destinationFile, filename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }
        // An existing file is returned untouched, so onHandleIntent reports DOWNLOADED with no
        // DOWNLOADING or PROGRESS broadcast.
        if (!overwrite && destinationFile.exists()) {
            return destinationFile;
        }

        final WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Keeps the Wi-Fi radio active for the length of the transfer.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so one release frees the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquiring is unsupported the download still proceeds, only without the
                    // lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            // Carries the resolved file path, which may differ from the directory the caller
            // passed.
            broadcastDownloading(fromUri, destinationFile.getAbsolutePath(), originalIntent);
            // The listener gets its own copy of the request intent for the extras of its PROGRESS
            // broadcasts.
            listener = new ProgressBroadcaster(fromUri, new Intent(originalIntent));
            Downloader.download(fromUri, destinationFile, acceptHeader, unacceptableMimeTypes, listener);
            return destinationFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // isHeld avoids releasing a lock whose acquire failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Bridges Downloader callbacks to PROGRESS broadcasts and answers Downloader with the cancel
     * flag that the main thread may set.
     */
    final class ProgressBroadcaster implements Downloader.ProgressListener {

        private long totalBytes;
        private String fromUri;
        volatile boolean cancelled;
        private Intent sourceIntent;

        ProgressBroadcaster(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            this.totalBytes = bytes;
        }

        /**
         * Example: 100,000,000 total bytes gives 5,000,000; 10,000,000 gives 500,000, raised to
         * 2,097,152. Before setTotalBytes is called totalBytes is 0, so the minimum is used.
         */
        @Override
        public final int getBufferSize() {
            // 5% of the total size, but at least 2 MiB
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }

        /**
         * Returns the cancel flag to Downloader; once cancelled, progress broadcasts stop.
         */
        @Override
        public final boolean onProgress(long downloadedBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, downloadedBytes, totalBytes, sourceIntent);
            }
            return cancelled;
        }
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_DOWNLOADING);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // The caller's extras are copied first so the URI and resolved path put afterwards
            // replace the caller's values.
            localIntent.putExtras(originalIntent.getExtras());
        }
        localIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_DOWNLOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            localIntent.putExtras(originalIntent.getExtras());
        }
        localIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_CANCELLED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras are copied only when present.
        if (originalIntent != null && originalIntent.getExtras() != null) {
            localIntent.putExtras(originalIntent.getExtras());
        }
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            localIntent.putExtras(originalIntent.getExtras());
        }
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastProgress(final String fromUri, final long currentBytes, final long totalBytes, final Intent originalIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PROGRESS);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Progress broadcasts carry the caller's extras too, so receivers can tell concurrent
            // requests apart by their own keys.
            localIntent.putExtras(originalIntent.getExtras());
        }
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_PROGRESS_BYTES, currentBytes);
        localIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(localIntent);
    }
}
