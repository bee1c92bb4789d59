/*
 * Gives Robolectric screen tests a device to play on. The constructor registers media info and
 * tags for every asset under "audio" and every remote path, both streamed from the server and read
 * from its cached copy, then creates the audio and cache services and routes binds to them. Tests
 * move time only through runUntil or run, which deliver started-service intents to controllers
 * kept in one map, drain the worker loopers and step the main looper's clock. The assert helpers
 * check the visible rows and the go-to-current-track menu item, and tearDown destroys every
 * controller made here and unloads the shared cache.
 */
package com.mivorio.dev546104.app989479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device around a screen under test: the stand-in media server runs, every asset and remote
 * track has media info (5 s, so MediaPlayer can play it) and tags (title "Tag FILE", artist
 * "Harness", album "Album FILE", date "2024"), external storage is mounted, the screens' binds of
 * AudioService (START and PLAY intents) and AudioCacheService are answered with the binders of real
 * services, and {@link #runUntil} hands each started-service intent to its real service and runs the
 * loopers. Call {@link #tearDown} in @After: services, receivers and caches are static here (and
 * destroy the screen too, or its receivers hear the next test's broadcasts).
 */
public class ScreenHarness {
    /**
     * Package prefix for action names built in code, e.g. P + "audio.action.START".
     */
    public static final String P = "com.mivorio.dev546104.app989479.";
    /**
     * Every registered track lasts 5000 ms, so a track started under runUntil ends after five
     * seconds of main-looper time.
     */
    public static final int DURATION = 5000;
    /**
     * Paths under MediaServer.BASE_URL; each is registered under the part after its last slash,
     * e.g. "/live" as "live".
     */
    public static final String[] REMOTE = {"/audio/remote1.ogg", "/audio/remote2.ogg", "/audio/episode1.ogg",
            "/audio/episode2.ogg", "/live"};

    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<AudioCacheService> cache;
    public final ServiceController<AudioService> audio;
    /**
     * Controllers keyed by service class name. runUntil and service() share this map, so every
     * intent for one class reaches one instance, and tearDown destroys all of them.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Goes up by one for each intent runUntil delivers, so every startCommand gets a new start id.
     */
    private int startId;

    public ScreenHarness() throws Exception {
        try {
            MediaServer.start();
        } catch (java.net.BindException inUse) {
            // another test run serves the same content
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Maps a file-descriptor source to the key "asset@" + offset, so an asset registered here
        // and the same asset opened later by a player, starting at the same offset, find the same
        // media info.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String file : app.getAssets().list("audio")) {
            AssetFileDescriptor afd = app.getAssets().openFd("audio/" + file);
            register(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), file, 0);
            afd.close();
        }
        for (String path : REMOTE) {
            // Remote tracks get a 100 ms preparation delay, while assets and cached copies prepare
            // at once; runUntil's 50 ms rounds cover that delay in two rounds.
            register(DataSource.toDataSource(MediaServer.BASE_URL + path), path.substring(path.lastIndexOf('/') + 1), 100);
            // the same track played from its downloaded copy in the cache
            register(DataSource.toDataSource(AudioCacheMap.EMPTY.createPath(MediaServer.BASE_URL + path)),
                    path.substring(path.lastIndexOf('/') + 1), 0);
        }
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Each answer pairs one intent with a real service's binder, so screens that bind with
        // START or PLAY reach the same AudioService instance that tests read through audio.
        answerBind(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class), cache.get());
        audio = Robolectric.buildService(AudioService.class).create();
        answerBind(new Intent(P + "audio.action.START", null, app, AudioService.class), audio.get());
        answerBind(new Intent(P + "audio.action.PLAY", null, app, AudioService.class), audio.get());
        // Both controllers are stored under their class names, so runUntil reuses them rather than
        // building second instances for started intents.
        services.put(AudioCacheService.class.getName(), cache);
        services.put(AudioService.class.getName(), audio);
    }

    /**
     * Adds playable media info and four tags for one source; name goes into the title and album
     * tags, e.g. "remote1.ogg" gives the title "Tag remote1.ogg".
     */
    private static void register(DataSource source, String name, int preparationDelay) {
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(DURATION, preparationDelay));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag " + name);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Harness");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album " + name);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2024");
    }

    private void answerBind(Intent intent, Service service) {
        // Robolectric answers a bindService call for this intent with the given component and a
        // ServiceBinder around the service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), new ServiceBinder<>(service));
    }

    /** The controller of the named service, created on first use (managers, downloader, cache file services...). */
    public ServiceController<? extends Service> service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return controller;
    }

    /**
     * Plays the device until done holds (60 s at most): started-service intents go to their services,
     * worker loopers and the main looper run, and the clock moves on by 50 ms a round (so players
     * finish preparing and AsyncTask results arrive).
     */
    public void runUntil(BooleanSupplier done) throws Exception {
        // The deadline is wall-clock time, not looper time, so a condition that never holds fails
        // the test after 60 s of real time.
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            Intent intent;
            // Drains every intent queued by startService, sending each to the controller for its
            // component's class with a fresh start id.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type).withIntent(intent).startCommand(0, ++startId);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Only loopers of live threads other than the main one are idled; this covers
                // IntentService workers and other handler threads.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // Moving the main clock 50 ms a round runs everything that falls due by then,
            // including players' preparation delays.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Returns only when no started-service intent is waiting either, so work queued in the
            // last round is not left undelivered.
            if (done.getAsBoolean() && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /** Runs the device for the given time of the main looper's clock. */
    public void run(long millis) throws Exception {
        // The end point is measured on SystemClock, which runUntil advances 50 ms a round, so
        // run(50) takes at least one round.
        long until = android.os.SystemClock.uptimeMillis() + millis;
        runUntil(() -> android.os.SystemClock.uptimeMillis() >= until);
    }

    /** Each row on show names the track at its position in the list that a tap plays. */
    public static void assertRowsShow(Activity screen, Playlist playlist) {
        // Idling first lets pending layout and binding finish before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row is matched to the track at its adapter position, not its child index,
            // because in a scrolled list the first child isn't position 0.
            assertEquals(playlist.getItem(list.getChildAdapterPosition(row)).title,
                    ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
    }

    /**
     * Plays the row, scrolls the list away from it and checks that "Go to current track" brings it
     * back into view, with no toast. The list must be longer than its view (h360dp shows under two rows).
     */
    public void assertGoesToPlayingRow(Activity screen, int row) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Scrolls the row into view first, because findViewHolderForAdapterPosition returns a
        // holder only for a laid-out row.
        list.scrollToPosition(row);
        run(50);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Waits until the AudioService that the screen is bound to reports that it is playing.
        runUntil(audio.get()::isPlaying);
        int size = list.getAdapter().getItemCount();
        // Scrolls to the far end from the row: a row in the first half sends the list to the last
        // item, and any other row sends it to the first, e.g. row 2 of 10 scrolls to 9.
        list.scrollToPosition(row < size / 2 ? size - 1 : 0);
        run(50);
        // A null holder proves the row has left the screen before the menu item is tried.
        assertNull(list.findViewHolderForAdapterPosition(row));
        // Resets the toast count so only a toast shown by the menu item would be counted.
        ShadowToast.reset();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        run(50);
        assertNotNull(list.findViewHolderForAdapterPosition(row));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    public void tearDown() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // Clearing the map lets a later service() call build fresh controllers.
        services.clear();
        // The loaded caches are static: the next test starts with the shared cache file unloaded.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }
}
