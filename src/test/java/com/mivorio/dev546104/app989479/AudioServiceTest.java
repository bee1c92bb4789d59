/*
 * Runs AudioService on its own, as the screens drive it. setUp registers media info for every
 * source the playlist can open and answers the service's bind with a real AudioCacheService. It
 * also records the service's local broadcasts, builds the four-track Audio547249 playlist from
 * resources and takes the service from its binder. Tests then call service methods or send action
 * intents through startCommand, idling the main looper after each so that preparing, completion
 * and broadcasts run. playTrack repeats what a screen does before a play, and states and last read
 * the broadcast record back in order.
 */
package com.mivorio.dev546104.app989479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService driven as the screens drive it: bound for its state, started with its actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev546104.app989479.";
    /**
     * The playlist id the deferred-play tests ask for.
     */
    private static final String SCREEN = P + "Audio547249";
    /**
     * Every registered source reports this duration in milliseconds.
     */
    private static final int DURATION = 5000;

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each data source the service may open: the asset tracks (told apart by their offset in
        // the package) and the URLs of the playlist.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String asset : new String[]{"audio/hum.ogg", "audio/notes.ogg"}) {
            AssetFileDescriptor afd = app.getAssets().openFd(asset);
            // A preparation delay of 0 lets the asset tracks prepare at once; the URLs below take
            // 100 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(DURATION, 0));
            afd.close();
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8089/audio/remote2.ogg"), new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8089/live"), new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        // Records the shadow of every player the service creates, so players.size() counts the
        // players made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        // The service binds the cache service: hand it a real one.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The service's bind to AudioCacheService with ACTION_START gets this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cache));

        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are recorded, in the order they were sent.
        for (String b : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        // The broadcasts carry the default category, which the filter must list.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // hum.ogg, notes.ogg (assets), remote2.ogg (url), live
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = SCREEN;
        expander.name = "Audio547249/playlist_0";
        playlist = expander.withResources(app, R.array.Audio547249_track_files, R.array.Audio547249_track_titles,
                R.array.Audio547249_track_descriptions, R.array.Audio547249_track_types).build();

        controller = Robolectric.buildService(AudioService.class).create();
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        // The binder's serviceRef gives the AudioService itself, so tests can call its methods
        // directly.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
        // Idling lets the bind to the cache service complete before any test runs.
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As a screen's playTrack does it. */
    private void playTrack(int index) {
        service.setPlaylist(playlist);
        // The playlist is handed over with start index 0 and no auto start, so only the index in
        // the play intent picks the track.
        service.startIndex = 0;
        service.setAutoStart(false);
        Intent play = new Intent(service.getPlayAction(), null, app, service.getClass());
        play.putExtra(P + "extra.TRACK_INDEX", index);
        send(play);
    }

    private void send(Intent intent) {
        // Every start uses id 1, and the idle after it runs whatever the service posted.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private void send(String action) {
        send(new Intent(action, null, app, AudioService.class));
    }

    /** Lets a track that is preparing or playing from its start (a URL prepares in 100 ms) finish. */
    private void finishTrack() {
        // The extra 100 ms covers a URL's preparation, so 5100 ms ends any track from its start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent i : broadcasts) {
            if ((P + "broadcast.STATE_CHANGED").equals(i.getAction())) {
                states.add(i.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Gives null when that broadcast was never sent.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent i : broadcasts) {
            if ((P + "broadcast." + broadcast).equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    @Test
    public void playsPausesResumesSeeksAndSkips() {
        assertTrue(service.isStopped());
        playTrack(0);
        // An asset track goes through Preparing to Playing within one idle.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Low Hum", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming() && !service.isStopped());
        assertEquals("Low Hum", service.getTrackTitle());
        assertEquals(DURATION, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        service.seekTo(1200);
        long seekedAt = SystemClock.uptimeMillis();
        idle();
        // The track plays on from there (the clock may move while the looper runs).
        assertEquals(1200 + SystemClock.uptimeMillis() - seekedAt, service.getPosition());
        assertEquals(1200, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));

        send(service.getPauseAction());
        assertTrue(service.isPaused());
        int pausedAt = service.getPosition();
        // The play button sends the current index: the paused track resumes where it was.
        long resumedAt = SystemClock.uptimeMillis();
        playTrack(playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Resuming reuses the paused player rather than creating a second one.
        assertEquals(1, players.size());
        assertEquals(pausedAt + SystemClock.uptimeMillis() - resumedAt, service.getPosition());

        send(service.getNextAction());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Two Notes", service.getTrackTitle());
        // The second next reaches index 2, the URL track.
        send(service.getNextAction());
        // The URL track is streamed, prepared asynchronously.
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        // The position is -1 while the stream is still preparing.
        assertEquals(-1, service.getPosition());
        // 100 ms is the URL's preparation delay, after which it is playing as a stream.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8089/audio/remote2.ogg"), players.get(players.size() - 1).getDataSource());
        assertEquals(playlist.getItem(2), service.getCurrentItem());

        send(service.getPrevAction());
        // Previous goes from index 2 back to 1, an asset track that is not streamed.
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying() && !service.isStreaming());

        send(service.getStopAction());
        assertTrue(service.isStopped() && !service.hasTrack());
        // After stop the position reads -1, there is no current item, and the last text broadcast
        // is empty.
        assertEquals(-1, service.getPosition());
        assertNull(service.getCurrentItem());
        assertEquals("", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals("Stopped", states().get(states().size() - 1));
    }

    @Test
    public void completionMovesOnByRepeatMode() {
        // OFF: the next track, and stop after the last.
        playTrack(2);
        // Track 2 ends and playback moves on to index 3, the last track; when that ends it stops
        // and keeps index 3.
        finishTrack();
        assertEquals(3, playlist.getCurrentIndex());
        finishTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(3, playlist.getCurrentIndex());

        // ONE_TRACK: the same track again.
        playTrack(1);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        int played = players.size();
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        // Repeating one track creates a new player for the same index.
        assertEquals(played + 1, players.size());
        assertTrue(service.isPlaying());

        // ALL_TRACKS: from the last track back to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The service writes the repeat mode into the playlist itself.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        playTrack(3);
        finishTrack();
        // With ALL_TRACKS, the end of index 3 wraps round to index 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void deferredPlayLoadsItsPlaylistAndPlaysWhenLoaded() throws Exception {
        // As the download-and-play menu builds it; AudioCacheService sends it once downloaded.
        Intent load = new Intent(P + "Audio547249.PlaylistManager.action.LOAD", null, app, Audio547249_PlaylistManager.class);
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYER_TYPE", 0);
        play.putExtra(P + "extra.PLAYLIST_ID", SCREEN);
        play.putExtra(P + "extra.TITLE", "Two Notes");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The service has no playlist yet, so it sends the load intent and waits.
        send(play);

        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!load.getAction().equals(started.getAction()));
        assertEquals("Two Notes", service.getTrackTitle());
        // The requested title is known, but nothing plays until the list arrives.
        assertTrue(service.isStopped());

        // Another screen's list is not the one asked for; the manager calls from its worker thread.
        Playlist other = new Playlist();
        other.id = P + "Audio547255";
        // Same items under another id, so only the id can tell the two lists apart.
        other.items = playlist.items;
        Thread worker = new Thread(() -> {
            AudioService.onPlaylistLoaded(other);
            AudioService.onPlaylistLoaded(playlist);
        });
        worker.start();
        // Joining first means both calls are done, and the idle then runs the work they posted to
        // the main looper.
        worker.join();
        idle();
        assertEquals(playlist, service.getPlaylist());
        // The deferred play then starts at the index it asked for, 1.
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void deferredPlayPlaysTheListEachManagerExpands() throws Exception {
        // These suffixes make up each manager's class name, for example "49" gives
        // Audio547249_PlaylistManager.
        for (String screen : new String[]{"45", "49", "53", "55", "57", "60", "62", "63"}) {
            String id = P + "Audio5472" + screen;
            Class<? extends Service> manager = Class.forName(id + "_PlaylistManager").asSubclass(Service.class);
            Playlist template = new Playlist();
            template.id = id;
            Method setCurrentPlaylist = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
            setCurrentPlaylist.setAccessible(true);
            // The template, holding only the id, is set through reflection as the manager's
            // current playlist.
            setCurrentPlaylist.invoke(null, template);
            Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
            play.putExtra(P + "extra.TRACK_INDEX", 1);
            play.putExtra(P + "extra.PLAYLIST_ID", id);
            send(play);

            // The manager expands the template into 49's tracks on its worker thread.
            Intent expand = new Intent(id + ".PlaylistManager.action.EXPAND", null, app, manager);
            // Every manager is handed Audio547249's resource arrays, so each expands into the same
            // four tracks.
            expand.putExtra(P + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio547249_track_files);
            expand.putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio547249_track_titles);
            expand.putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio547249_track_descriptions);
            expand.putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio547249_track_types);
            Robolectric.buildService(manager, expand).create().startCommand(0, 1);
            // Idling every looper lets the manager's worker thread finish, and the main looper
            // then runs what it posted.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            idle();
            // The service must play the list with the requested id, expanded to four tracks, at
            // index 1.
            assertEquals(id, service.getPlaylist().id);
            assertEquals(4, service.getPlaylist().size());
            assertEquals(1, service.getPlaylist().getCurrentIndex());
            assertTrue(service.isPlaying());
        }
    }

    @Test
    public void unplayableTrackReportsAnErrorAndStops() {
        // Opening the live stream now throws an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8089/live"), new java.io.IOException("unreachable"));
        playTrack(3);
        // The message comes last, so the screen's title is not blanked after it.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        // The message names the track's title.
        assertEquals("Unable to play Live Stream", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // The failed track is dropped, so the service ends stopped with no track.
        assertFalse(service.hasTrack());
    }
}
