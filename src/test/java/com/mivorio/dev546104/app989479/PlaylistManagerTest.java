/*
 * Exercises the per-screen playlist manager services through their intents. Each test registers a
 * local broadcast receiver for one manager's action prefix and starts the service with a
 * Robolectric service controller. It then drains the worker and main loopers and checks the
 * broadcast names, the STATUS extra and the status kept in shared preferences. Expansion turns
 * resource arrays of files, titles, descriptions and track types into a Playlist and fetches
 * podcast feeds from the media server that setUp starts; the result is saved under a file name and
 * loaded back. The last test drives Playlist's own advance, previous, indexOf and shuffle rules
 * without any service.
 */
package com.mivorio.dev546104.app989479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The playlist managers' LOAD, EXPAND and SAVE jobs, driven by their intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra is keyed under this prefix of the base PlaylistManager's name, including for the
     * per-screen managers, whose actions and broadcasts use their own prefixes.
     */
    private static final String EXTRA = "com.mivorio.dev546104.app989479.PlaylistManager.extra.";

    private Context context;
    /**
     * Every broadcast heard by any receiver that listen registers, in arrival order; tests clear
     * it between jobs so each actions() call sees only the latest job's broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        try {
            // The podcast feed and remote tracks that expansion fetches come from this server.
            MediaServer.start();
        } catch (java.net.BindException e) {
            // another test run on this machine serves the same files
        }
    }

    @After
    public void tearDown() {
        MediaServer.stop();
    }

    /**
     * Registers a new receiver for the five result broadcasts of one manager, each named prefix +
     * "broadcast." + NAME. CATEGORY_DEFAULT is added so that broadcasts carrying that category
     * still match. Receivers are never unregistered, so in the looped tests the earlier managers'
     * receivers stay on, but they listen to other prefixes.
     */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The broadcast names, once the IntentService's worker and the main looper are idle. */
    private List<String> actions() {
        // Robolectric's loopers run only when idled. The worker looper must go first, because it
        // runs the job that sends the broadcasts. LocalBroadcastManager then delivers them through
        // the main looper, so the main looper is idled last.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent i : broadcasts) {
            // Keeps only the text after the last dot, e.g. prefix + "broadcast.PLAYLIST_SAVED"
            // becomes "PLAYLIST_SAVED".
            names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    @Test
    public void expandsPodcastFeedThenSavesAndLoadsItBack() {
        String prefix = Audio547245_PlaylistManager.getActionPrefix();
        listen(prefix);
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
        template.name = "Audio547245/playlist_0";
        template.id = "com.mivorio.dev546104.app989479.Audio547245";
        // Before EXPAND runs, the manager's current playlist is a template holding only a name and
        // an id.
        Audio547245_PlaylistManager.setCurrentPlaylist(template.build());
        // The test relies on this screen's arrays counting as expandable; the tracks asserted
        // below show they include a podcast feed.
        assertTrue(Playlist.isExpandable(context, R.array.Audio547245_track_types, R.array.Audio547245_track_files));

        Intent expand = new Intent(prefix + "action.EXPAND", null, context, Audio547245_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio547245_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio547245_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio547245_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio547245_track_types);
        expand.putExtra(EXTRA + "FILENAME", "Audio547245_playlist.json");
        // SAVE_AFTER_EXPANDING makes the same job write FILENAME once expansion ends, so exactly
        // two broadcasts arrive, EXPANDED then SAVED.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // startCommand hands the intent to the service with start id 1; the job itself runs only
        // when actions() idles the worker looper.
        Robolectric.buildService(Audio547245_PlaylistManager.class, expand).create().startCommand(0, 1);

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        // The stored status is SAVED after the save and FRESH after the later load, so each job
        // records its own outcome.
        assertEquals(PlaylistStatus.SAVED, Audio547245_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
        Playlist expanded = Audio547245_PlaylistManager.getCurrentPlaylist();
        // three assets, the url track, the live stream, then the feed's two episodes
        assertEquals(7, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(expanded.getItem(4).source.isLive());
        // Index 6 is the last of the seven items, the feed's second episode; its uri, title and
        // downloadable flag all come from the feed.
        AudioItem episode = expanded.getItem(6);
        assertEquals("http://127.0.0.1:8089/audio/episode2.ogg", episode.uri);
        assertEquals("Episode 2", episode.title);
        assertTrue(episode.isDownloadable());

        // the saved file is loaded back as the same playlist with the same tracks
        broadcasts.clear();
        // Clearing the current playlist ensures that whatever LOAD leaves there was read from the
        // file, not left over from EXPAND.
        Audio547245_PlaylistManager.setCurrentPlaylist(null);
        Robolectric.buildService(Audio547245_PlaylistManager.class,
                Audio547245_PlaylistManager.createLoadIntent(context, "Audio547245_playlist.json")).create().startCommand(0, 2);
        assertEquals(List.of("PLAYLIST_LOADED"), actions());
        assertEquals(PlaylistStatus.FRESH, Audio547245_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
        Playlist loaded = Audio547245_PlaylistManager.getCurrentPlaylist();
        // isSameAs and isSameOrder together require that the file kept both the tracks and their
        // order.
        assertTrue(loaded.isSameAs(expanded));
        assertTrue(loaded.isSameOrder(expanded));
        assertEquals("audio", loaded.folder);
    }

    @Test
    public void missingFileIsNotFound() {
        String prefix = Audio547262_PlaylistManager.getActionPrefix();
        listen(prefix);
        // Nothing in this test writes this file, so LOAD ends with PLAYLIST_NOT_LOADED and STATUS
        // NOT_FOUND, and readStatus returns the same value.
        Robolectric.buildService(Audio547262_PlaylistManager.class,
                Audio547262_PlaylistManager.createLoadIntent(context, "Audio547262_playlist.json")).create().startCommand(0, 1);
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), actions());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio547262_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void unreadableFileIsAnErrorInEachManager() throws Exception {
        // Each suffix completes a manager's class and prefix, e.g. "45" gives class
        // Audio547245_PlaylistManager and actions under Audio547245.PlaylistManager.; the class is
        // found by reflection from that name.
        for (String screen : new String[]{"45", "49", "53", "55", "57", "60", "62", "63"}) {
            String name = "com.mivorio.dev546104.app989479.Audio5472" + screen;
            String filename = "Audio5472" + screen + "_playlist.json";
            Class<? extends Service> manager = Class.forName(name + "_PlaylistManager").asSubclass(Service.class);
            // The file exists but does not hold a playlist, which is what separates ERROR_LOADING
            // from NOT_FOUND.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write("not a playlist".getBytes("UTF-8"));
            }
            broadcasts.clear();
            // Receivers from earlier rounds stay registered but listen under other prefixes, so
            // clearing broadcasts keeps each round's list to its own manager.
            listen(name + ".PlaylistManager.");
            Intent load = new Intent(name + ".PlaylistManager.action.LOAD", null, context, manager);
            load.putExtra(EXTRA + "FILENAME", filename);
            Robolectric.buildService(manager, load).create().startCommand(0, 1);
            assertEquals(List.of("PLAYLIST_NOT_LOADED"), actions());
            // The suffix is the assertion message, so a failure names the manager; each manager
            // also keeps the status under key STATUS in shared preferences named after it.
            assertEquals(screen, "ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(screen, "ERROR_LOADING", context.getSharedPreferences(name + ".PlaylistManager", 0)
                    .getString("STATUS", null));
        }
    }

    @Test
    public void expandAfterCancelEndsCancelledInEachManager() throws Exception {
        for (String screen : new String[]{"45", "49", "53", "55", "57", "60", "62", "63"}) {
            String name = "com.mivorio.dev546104.app989479.Audio5472" + screen;
            Class<? extends Service> manager = Class.forName(name + "_PlaylistManager").asSubclass(Service.class);
            Playlist template = new Playlist();
            template.id = name;
            // setCurrentPlaylist is called by reflection because the manager class is known only
            // by name; the template carries just the manager's id.
            Method setCurrentPlaylist = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
            setCurrentPlaylist.setAccessible(true);
            setCurrentPlaylist.invoke(null, template);
            broadcasts.clear();
            listen(name + ".PlaylistManager.");
            Intent expand = new Intent(name + ".PlaylistManager.action.EXPAND", null, context, manager);
            // Every manager gets the same Audio547249 arrays, so only the earlier CANCEL decides
            // the outcome.
            expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio547249_track_files);
            expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio547249_track_titles);
            expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio547249_track_descriptions);
            expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio547249_track_types);
            // One controller gets CANCEL with start id 1 and then EXPAND with id 2, so the
            // expansion starts after the cancel and must end with a single ERROR broadcast whose
            // STATUS is CANCELLED_EXPANDING.
            Robolectric.buildService(manager).create()
                    .withIntent(new Intent(name + ".PlaylistManager.action.CANCEL", null, context, manager)).startCommand(0, 1)
                    .withIntent(expand).startCommand(0, 2);
            assertEquals(screen, List.of("ERROR"), actions());
            assertEquals(screen, "CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(screen, "CANCELLED_EXPANDING", context.getSharedPreferences(name + ".PlaylistManager", 0)
                    .getString("STATUS", null));
        }
    }

    @Test
    public void advancesByTheRepeatRulesAndFindsTracks() {
        // This expander is built without a context; the same array is passed as files, titles and
        // descriptions, so each track's title equals its file name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        String[] files = {"a.ogg", "b.ogg", "http://127.0.0.1:8089/audio/remote1.ogg"};
        String[] types = {"asset", "asset", "url"};
        Playlist p = expander.expand(files, files, files, types).build();
        p.setCurrentIndex(2);
        // From the last of three tracks with repeat off, a completed track has no successor, so
        // advance returns -1. ONE_TRACK repeats only on COMPLETED: a MANUAL skip from index 2
        // still runs off the end. ALL_TRACKS wraps 2 to 0, and previous wraps 0 back to 2. With
        // repeat OFF, previous at index 0 stays at 0.
        assertEquals(-1, p.advance(Playlist.AdvanceReason.COMPLETED));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(-1, p.advance(Playlist.AdvanceReason.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.previous());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        assertEquals(0, p.previous());

        // by item: a copy of a track is found; by uri when only the uri is known
        AudioItem copy = new AudioItem("b.ogg", AudioItem.TrackType.ASSET, "b.ogg", "");
        assertEquals(1, p.indexOf(copy));
        assertEquals(2, p.indexOf("http://127.0.0.1:8089/audio/remote1.ogg"));
        // The same file with type URL is not found, so the track type is part of the match, not
        // just the uri.
        assertEquals(-1, p.indexOf(new AudioItem("b.ogg", AudioItem.TrackType.URL, "b.ogg", "")));

        // a list built with SHUFFLE comes out shuffled, with the same tracks
        String[] many = new String[20];
        String[] assets = new String[20];
        for (int i = 0; i < many.length; i++) {
            many[i] = i + ".ogg";
            assets[i] = "asset";
        }
        Playlist.PlaylistExpander built = new Playlist.PlaylistExpander("id", "name").expand(many, many, many, assets);
        Playlist inOrder = built.build();
        // Setting shuffleMode on the same expander and building again gives the shuffled list;
        // with 20 tracks, an unchanged order after shuffling is very unlikely.
        built.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist shuffled = built.build();
        assertEquals(20, shuffled.size());
        assertFalse(shuffled.isSameOrder(inOrder));
        for (AudioItem item : inOrder.items) {
            assertTrue(shuffled.indexOf(item) >= 0);
        }

        // a feed that can't be fetched fails the expansion
        Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("id", "name");
        String[] feed = {"http://127.0.0.1:8089/missing.xml"};
        assertNull(failing.expand(feed, feed, feed, new String[]{"podcast"}).build());
    }
}
