/*
 * Tests the offline cache jobs, AudioCacheService, FileDownloader, AudioCacheLoader and
 * AudioCacheSaver, against a MediaServer started once for the class. Services here do not run on
 * their own: runUntil takes each intent the app started and delivers it, through startCommand, to
 * a lazily built controller when the class is an AudioCache service or FileDownloader. Any other
 * intent is recorded in others, and the main looper is idled so broadcasts arrive, until a
 * condition holds and no started intent is left. Controllers are kept per class name, so cache()
 * returns the same service until a test destroys it to play a new process. destroyServices clears
 * the static receivers and caches after each test.
 */
package com.mivorio.dev546104.app989479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev546104.app989479.CacheItem.CacheState;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The offline cache jobs: AudioCacheService with FileDownloader and the loader, saver and updater. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix for the action and extra names that the tests spell out as strings.
     */
    private static final String P = "com.mivorio.dev546104.app989479.";
    private static final String REMOTE = MediaServer.BASE_URL + "/audio/remote1.ogg";
    private static final String EPISODE = MediaServer.BASE_URL + "/audio/episode1.ogg";
    /**
     * Used as the download that is still running when a test cancels it.
     */
    private static final String LIVE = MediaServer.BASE_URL + "/live";
    /**
     * A page the server answers as text/html, which the cache must refuse.
     */
    private static final String HTML = MediaServer.BASE_URL + "/7.html";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, created on first use by service().
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents started for services outside the cache job (the autoplay's AudioService). */
    private final List<Intent> others = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Raised before every startCommand, so every delivered start gets a distinct id.
     */
    private int startId;

    @BeforeClass
    public static void startServer() throws Exception {
        MediaServer.start();
    }

    @AfterClass
    public static void stopServer() {
        MediaServer.stop();
    }

    @Before
    public void mountStorage() {
        // Every test sees external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The broadcast manager and the cache registry are static: leave no service, receiver or cache behind. */
    @After
    public void destroyServices() {
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // Clears the registered map for audio_cache.dat so the next test starts with no cache.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    @Test
    public void downloadIntentCachesFileAndFiresAutoplay() throws Exception {
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        // The PendingIntent targets AudioService, which runUntil never runs, so firing it only
        // adds the play intent to others.
        PendingIntent autoplay = PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
        Intent download = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", REMOTE)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        app.startService(download);
        runUntil(() -> cache().getCacheItem(REMOTE).state == CacheState.DOWNLOADED);

        File file = new File(cache().getCachePath(REMOTE));
        assertTrue(cache().isCached(REMOTE));
        assertEquals(new File(cache().getCacheDirectory()), file.getParentFile());
        // The stored file must match the server's source file byte count.
        assertEquals(new File("stubs/server/media/remote1.ogg").length(), file.length());
        assertEquals(1, others.size());
        assertEquals(P + "audio.action.PLAY", others.get(0).getAction());

        // Asked again once stored: no new download, and the play request goes on all the same.
        app.startService(download);
        // The second request only needs the autoplay to fire again, and the stored entry is left
        // in state READY.
        runUntil(() -> others.size() == 2);
        assertEquals(CacheState.READY, cache().getCacheItem(REMOTE).state);
        assertEquals(P + "audio.action.PLAY", others.get(1).getAction());
        cache().download(REMOTE);
        // runUntil always runs at least one round, so this drains any pending intents and
        // broadcasts; others staying at 2 shows a plain download() fires no autoplay.
        runUntil(() -> true);
        assertEquals(2, others.size());
    }

    @Test
    public void downloadWithOverwriteReplacesStoredFile() throws Exception {
        cache().download(REMOTE);
        runUntil(() -> cache().isCached(REMOTE));
        File file = new File(cache().getCachePath(REMOTE));
        // Opening the stream and closing it truncates the stored file to zero length, so the
        // restored length proves the overwrite happened.
        new FileOutputStream(file).close();

        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", REMOTE)
                .putExtra(P + "extra.OVERWRITE", true));
        runUntil(() -> cache().getCacheItem(REMOTE).state == CacheState.DOWNLOADED);
        assertEquals(new File("stubs/server/media/remote1.ogg").length(), file.length());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        cache().download(LIVE);
        // Waiting for some bytes makes sure the download is running, not queued, when it is
        // cancelled.
        runUntil(() -> new File(cache().getCachePath(LIVE)).length() > 0);
        File file = new File(cache().getCachePath(LIVE));

        cache().cancelDownload(LIVE);
        // Cancelling a running download removes its partial file.
        runUntil(() -> !file.exists());
        // The downloader's queue has run dry, so nothing that follows the cancel is still to come.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only the IntentService thread named after FileDownloader is idled, so its queued
            // work finishes before the state is read.
            if (looper.getThread().getName().equals("IntentService[FileDownloader]")) {
                shadowOf(looper).idle();
            }
        }
        runUntil(() -> true);
        // After the cancel the entry ends as CANCELLED and never as cached.
        assertEquals(CacheState.CANCELLED, cache().getCacheItem(LIVE).state);
        assertFalse(cache().isCached(LIVE));
    }

    @Test
    public void cancelLeavesQueuedDownloadToRun() throws Exception {
        cache().download(LIVE);
        runUntil(() -> new File(cache().getCachePath(LIVE)).length() > 0);
        // REMOTE queues behind the running LIVE download before LIVE is cancelled.
        cache().download(REMOTE);
        cache().cancelDownload(LIVE);
        Intent intent;
        // Intents are delivered here by hand, not by runUntil, so the stop check below runs before
        // anything else.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
        }
        // The system ends a service that stops itself with no start id, and its queue with it.
        ShadowService downloader = shadowOf(service(FileDownloader.class.getName()).get());
        // A stop id of 0 means the service stopped itself with no start id; destroying it plays
        // that ending, and REMOTE must still be downloaded after it.
        if (downloader.isStoppedBySelf() && downloader.getStopSelfId() == 0) {
            services.remove(FileDownloader.class.getName()).destroy();
        }
        runUntil(() -> cache().getCacheItem(REMOTE).state == CacheState.DOWNLOADED);
        assertTrue(cache().isCached(REMOTE));
        assertEquals(CacheState.CANCELLED, cache().getCacheItem(LIVE).state);
    }

    @Test
    public void deleteIntentRemovesFileAndMark() throws Exception {
        cache().download(REMOTE);
        runUntil(() -> cache().isCached(REMOTE));
        File file = new File(cache().getCachePath(REMOTE));
        assertTrue(file.exists());

        app.startService(new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", REMOTE));
        runUntil(() -> !cache().isCached(REMOTE));
        assertFalse(file.exists());
        // A delete drops the file and the cached mark but leaves the entry in state READY.
        assertEquals(CacheState.READY, cache().getCacheItem(REMOTE).state);
    }

    @Test
    public void deleteEndingAfterServiceIsDestroyedIsReported() throws Exception {
        cache().download(REMOTE);
        runUntil(() -> cache().isCached(REMOTE));
        File file = new File(cache().getCachePath(REMOTE));
        List<String> deleted = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                deleted.add(intent.getStringExtra(AudioCacheService.FROM_EXTRA));
            }
        };
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DELETED);
        // The broadcast carries the default category, so the filter must list it or nothing would
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        cache().deleteCacheFile(REMOTE);
        // The service is destroyed before any delivery, so the broadcast can only come from a
        // delete that outlives it.
        services.remove(AudioCacheService.class.getName()).destroy();
        runUntil(() -> deleted.contains(REMOTE));
        assertFalse(file.exists());
    }

    @Test
    public void cacheIsSavedMergedAndLoadedBackByNewService() throws Exception {
        // A screen's old cache file, with one downloaded episode.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        old.setPath(EPISODE, "episode1.ogg");
        old.setStatus(EPISODE, CacheState.DOWNLOADED);
        AudioCacheSaver.write(app, "Audio547245_cache.dat", old);
        // Registered before the merge so that every later save is recorded.
        List<String> saved = savedFiles();

        // What a screen's cache connection does.
        cache().setCurrentFile("audio_cache.dat");
        cache().requestMergeAndDelete("Audio547245_cache.dat");
        // The merge must mark the episode downloaded in the current cache and delete the old file.
        runUntil(() -> cache().isDownloaded(EPISODE) && !app.getFileStreamPath("Audio547245_cache.dat").exists());
        cache().download(REMOTE);
        // A new download must save audio_cache.dat.
        runUntil(() -> saved.contains("audio_cache.dat"));

        // A new process: no registered caches, a new service.
        services.remove(AudioCacheService.class.getName()).destroy();
        // Clearing the registration and destroying the service forces the next service to load the
        // cache from the saved file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        cache().setCurrentFile("audio_cache.dat");
        // The old file no longer exists, so this merge can only record that it was not found.
        cache().requestMergeAndDelete("Audio547245_cache.dat");
        runUntil(() -> cache().isCached(REMOTE));

        // The entry's filename must map to an existing file in the cache directory.
        assertTrue(new File(cache().getCachePath(cache().getCacheItem(REMOTE).filename)).exists());
        assertEquals(CacheState.DOWNLOADED, cache().getCacheItem(EPISODE).state);
        // The missing merge source is recorded in the service's preferences under a notfound_ key.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audio547245_cache.dat", false));
    }

    @Test
    public void downloadEndingAfterCacheSwitchIsMarkedInItsFileByUpdater() throws Exception {
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        PendingIntent autoplay = PendingIntent.getService(app, 2, play, PendingIntent.FLAG_IMMUTABLE);
        cache().setCurrentFile("audio_cache.dat");
        cache().startDownload(REMOTE, false, true, autoplay);
        // The current file changes while the download is still running; the wait ends when
        // autoplay fires.
        cache().setCurrentFile("other_cache.dat");
        runUntil(() -> others.size() == 1);

        // The finished download must not show in other_cache.dat.
        assertFalse(cache().isCached(REMOTE));
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Loading audio_cache.dat afresh through AudioCacheLoader shows the download was written
        // into the file it started under.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        runUntil(() -> AudioCacheService.getCache("audio_cache.dat") != null);
        assertTrue(AudioCacheService.getCache("audio_cache.dat").isCached(REMOTE));
    }

    @Test
    public void textHtmlAnswerEndsInError() throws Exception {
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", HTML));
        // A text/html answer ends in ERROR with no mark and no file left.
        runUntil(() -> cache().getCacheItem(HTML).state == CacheState.ERROR);
        assertFalse(cache().isCached(HTML));
        assertFalse(new File(cache().getCachePath(HTML)).exists());
    }

    @Test
    public void requestForCachedTrackLeavesLaterDownloadsSaved() throws Exception {
        List<String> saved = savedFiles();
        cache().setCurrentFile("audio_cache.dat");
        cache().download(REMOTE);
        // The first download sends one SAVED broadcast.
        runUntil(() -> saved.size() == 1);

        cache().download(REMOTE);
        assertEquals(CacheState.READY, cache().getCacheItem(REMOTE).state);
        // A request for a stored track stops the service's foreground state at once.
        assertTrue(shadowOf(cache()).isForegroundStopped());
        cache().download(EPISODE);
        // A later download must still be saved after that early stop.
        runUntil(() -> saved.size() == 2);
    }

    @Test
    public void downloadRequestedBeforeScreenBindsStaysInCache() throws Exception {
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", REMOTE));
        // No current file is set yet; the download is requested before any screen binds.
        runUntil(() -> cache().isCached(REMOTE));

        cache().setCurrentFile("audio_cache.dat");
        runUntil(() -> true);
        // Setting the current file afterwards must keep the entry cached.
        assertTrue(cache().isCached(REMOTE));
    }

    /** The cache files AudioCacheService reports saved. */
    private List<String> savedFiles() {
        List<String> saved = new ArrayList<>();
        IntentFilter filter = new IntentFilter(AudioCacheService.AUDIOCACHE_MESSAGE_PREFIX + "SAVED");
        // The SAVED broadcast carries the default category, so the filter needs it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saved.add(intent.getStringExtra(P + "extra.FILENAME"));
            }
        };
        // Kept in receivers so destroyServices unregisters it from the static manager.
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        return saved;
    }

    private AudioCacheService cache() {
        // Building it through service() means the first call creates the AudioCacheService.
        return (AudioCacheService) service(AudioCacheService.class.getName()).get();
    }

    private ServiceController<? extends Service> service(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                // A class name that cannot be loaded fails the test instead of being skipped.
                throw new AssertionError(e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    /**
     * Plays the system: hands each started intent to its cache service and delivers the main
     * looper's broadcasts, until done holds.
     */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // Ten seconds of wall time, since downloads run against a real server on other threads.
        long deadline = System.currentTimeMillis() + 10000;
        do {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String className = intent.getComponent().getClassName();
                // Matches class names ending in AudioCache plus word characters, or in
                // FileDownloader: "...AudioCacheLoader" is delivered, "...AudioService" goes to
                // others.
                if (className.matches(".*\\.(AudioCache\\w*|FileDownloader)")) {
                    service(className).withIntent(intent).startCommand(0, ++startId);
                } else {
                    others.add(intent);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Fails with "timed out" once the deadline passes.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // A short sleep gives download threads time to make progress between rounds.
            Thread.sleep(10);
        } while (!done.getAsBoolean() || shadowOf(app).peekNextStartedService() != null);
    }
}
