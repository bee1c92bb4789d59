/*
 * Drives Audio547260 through Robolectric against a ScreenHarness that supplies the media server,
 * the AudioService and the AudioCacheService. The tests check the playlist rows, the transport
 * controls, shuffle and repeat persistence, the row context menu, and cache binding. Each test
 * builds a fresh activity through open(). Interaction goes through small helpers that click a
 * view, a menu item or a context entry and then run the harness, so the asserts see the result.
 * tearDown always ends the latest controller before the harness, so every test must call open() at
 * least once.
 */
package com.mivorio.dev546104.app989479;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Audio547260 started as the host starts it, with the media server and the real services behind it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio547260Test {
    /**
     * The uri of adapter position 2. It is used as the cache key, as the downloader's extra and
     * inside the share text.
     */
    private static final String REMOTE = MediaServer.BASE_URL + "/audio/remote2.ogg";
    private ScreenHarness h;
    /**
     * Reassigned by each open(). Tests that reopen the screen destroy the earlier controller
     * themselves, so tearDown only has to end this one.
     */
    private ActivityController<Audio547260> controller;
    private Audio547260 screen;

    @Before
    public void setUp() throws Exception {
        // One harness per test. Reopening within a test keeps it, which is why a reopened screen
        // sees the same services and the saved modes.
        h = new ScreenHarness();
    }

    @After
    public void tearDown() {
        // The activity is ended before the harness, so the screen lets go of its services before
        // they are torn down.
        controller.pause().stop().destroy();
        h.tearDown();
    }

    private void open() throws Exception {
        // setup() takes the activity through create, start and resume, so the menu and the views
        // exist before any test touches them.
        controller = Robolectric.buildActivity(Audio547260.class).setup();
        screen = controller.get();
        h.run(100);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Every click is followed by a harness run, so the screen's reaction to it has landed before
     * the caller asserts.
     */
    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        h.run(300);
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        h.run(100);
    }

    /** Long-presses the row and picks the context menu entry with that title. */
    private void contextItem(int row, int title) throws Exception {
        // The row must already be laid out, or findViewHolderForAdapterPosition returns null. The
        // assert fails if no long-click listener took the press.
        assertTrue(screen.recyclerView.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        // Robolectric shows the context menu as an AlertDialog whose list adapter yields
        // MenuItems.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched by their displayed title, so a renamed string resource changes
            // which entry is picked.
            if (screen.getString(title).equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail("no entry " + screen.getString(title) + " in row " + row);
    }

    @Test
    public void opensWithItsPlaylistListed() throws Exception {
        open();
        PlaylistAdapter adapter = (PlaylistAdapter) screen.recyclerView.getAdapter();
        assertEquals(4, adapter.getItemCount());
        assertEquals("Two Notes", adapter.getItem(0).title);
        assertEquals(REMOTE, adapter.getItem(2).uri);
        // The class-level h1000dp qualifier gives enough height for all four rows to be laid out,
        // so child 3 is the live stream row.
        assertEquals("Live Stream", ((TextView) screen.recyclerView.getChildAt(3).findViewById(R.id.row_title)).getText().toString());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void playsTheTappedTrackAndObeysTheControls() throws Exception {
        open();
        AudioService audio = h.audio.get();
        // Tapping row 0 starts it. The wait covers asynchronous preparation, and the extra run
        // lets the title and times refresh.
        screen.recyclerView.getChildAt(0).performClick();
        h.runUntil(audio::isPlaying);
        h.run(100);
        assertEquals("Two Notes", text(R.id.track_title));
        // The total time is shown as minutes and seconds of the harness track's duration, which
        // the seek bar also takes as its maximum.
        assertEquals("0:05", text(R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(ScreenHarness.DURATION, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());

        // The listener is called directly with fromUser true, as a drag would call it. 3000 lands
        // at or past position 3000 and shows as 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        h.run(50);
        assertTrue(audio.getPosition() >= 3000);
        assertEquals("0:03", text(R.id.time_current));

        // next moves from row 0 to row 1 and prev returns to row 0. Each waits until playback
        // restarts.
        click(R.id.next);
        h.runUntil(audio::isPlaying);
        assertEquals("Morning Chime", audio.getCurrentItem().title);
        assertEquals("Morning Chime", text(R.id.track_title));
        click(R.id.prev);
        h.runUntil(audio::isPlaying);
        assertEquals("Two Notes", text(R.id.track_title));

        menu(R.id.stop);
        // After stop, the current time drops back to 0:00.
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKeptWhenReopened() throws Exception {
        open();
        menu(R.id.shuffle_mode_on);
        // Shuffle reorders the service's playlist, and the rows must follow the new order.
        ScreenHarness.assertRowsShow(screen, h.audio.get().getPlaylist());
        menu(R.id.repeat_mode_single);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audio.get().getRepeatMode());

        // From ONE_TRACK, the repeat indicator moves on to repeating all songs.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // Two taps toggle shuffle off and back on, so shuffle is on when the screen is reopened.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The menu cycles all, off and then single, so ONE_TRACK is the mode that must survive the
        // reopen.
        menu(R.id.repeat_mode_all);
        menu(R.id.repeat_mode_off);
        menu(R.id.repeat_mode_single);
        controller.pause().stop().destroy();

        // The new screen reads back both modes and shows the repeat-one icon without any user
        // action.
        open();
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audio.get().getRepeatMode());
    }

    @Test
    @Config(qualifiers = "h360dp")
    public void goesToTheCurrentTrackAndSharesWhatIsPlaying() throws Exception {
        open();
        menu(R.id.goto_current_track);
        // With nothing playing yet, the menu entry only toasts.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        h.assertGoesToPlayingRow(screen, 1);
        menu(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text names row 1's title, because that is the track that is playing.
        assertEquals(screen.getString(R.string.listening_to, "Morning Chime"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsTrackInfo() throws Exception {
        open();
        contextItem(0, R.string.audio_context_menu_track_info);
        // Track info is filled asynchronously, so the test waits for the artist view before
        // reading the sheet.
        h.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Two Notes", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Harness", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Album notes.ogg", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        // a fresh screen: Robolectric prepares a managed dialog only when it first creates it
        controller.pause().stop().destroy();
        open();
        // Row 3 is the live stream. Its sheet carries a shoutcast section whose status reads
        // online.
        contextItem(3, R.string.audio_context_menu_track_info);
        h.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        info = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().startsWith("Live Stream"));
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString()
                .contains(screen.getString(R.string.metadata_status_online)));

        // a track info request with no item
        screen.showDialog(3);
        h.run(100);
        // Dialog 3 with no item selected yields the error toast instead of a sheet.
        assertEquals(screen.getString(R.string.error_unable_to_get_metadata), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsSoundsAndSharesFromTheRowMenu() throws Exception {
        // The permissions are granted before the screen opens, so the row menu entries can start
        // SetRingtoneService.
        shadowOf(h.app).grantPermissions("android.permission.WRITE_SETTINGS", "android.permission.WRITE_EXTERNAL_STORAGE");
        open();
        contextItem(0, R.string.audio_context_menu_ringtone);
        Intent set = shadowOf(h.app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // The ringtone entry sends type 1. The notification and alarm entries below send 2 and 4.
        assertEquals(1, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        h.run(300);
        contextItem(1, R.string.audio_context_menu_notification_sound);
        assertEquals(2, shadowOf(h.app).peekNextStartedService().getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        h.run(300);
        contextItem(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(4, shadowOf(h.app).peekNextStartedService().getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        h.run(300);

        // The live stream row refuses every sound setting, and the toast names the ringtone.
        contextItem(3, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());

        contextItem(2, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text for a remote row joins the title and the uri.
        assertEquals(screen.getString(R.string.listening_to, "Remote 2 " + REMOTE), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsPlaysResetsDeletesAndCancelsTheCachedFile() throws Exception {
        open();
        AudioCacheService cache = h.cache.get();
        AudioService audio = h.audio.get();
        contextItem(2, R.string.audio_context_menu_download_and_play);
        // Download-and-play both fills the cache and starts playback, so the test waits for both.
        h.runUntil(() -> cache.isCached(REMOTE) && audio.isPlaying());
        File file = new File(cache.getCachePath(REMOTE));
        assertTrue(file.exists());
        assertEquals(REMOTE, audio.getCurrentItem().uri);
        // Playback comes from the cached file, not a stream.
        assertFalse(audio.isStreaming());

        audio.seekTo(3000);
        h.run(50);
        // Reset moves playback back from 3000 to an earlier position.
        contextItem(2, R.string.audio_context_menu_reset);
        h.run(50);
        assertTrue(audio.getPosition() < 3000);

        // Playback is stopped before the delete.
        menu(R.id.stop);
        contextItem(2, R.string.audio_context_menu_delete);
        h.runUntil(() -> !cache.isCached(REMOTE));
        assertFalse(file.exists());

        // A plain download is only queued at first. The cancel then goes to FileDownloader as the
        // last started service, carrying the same uri.
        contextItem(2, R.string.audio_context_menu_download);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(REMOTE).state);
        contextItem(2, R.string.audio_context_menu_cancel_download);
        List<Intent> started = shadowOf(h.app).getAllStartedServices();
        Intent cancel = started.get(started.size() - 1);
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        assertEquals(REMOTE, cancel.getStringExtra(FileDownloader.EXTRA_FROM_URI));
    }

    @Test
    public void bindsTheCacheAndSyncsItsRecordsOnConnect() throws Exception {
        AudioCacheService cache = h.cache.get();
        // The cache record is marked as cached before any screen exists, with no download behind
        // it.
        cache.setFileFlag(REMOTE, true);
        assertTrue(cache.isCached(REMOTE));
        open();
        // Once the screen binds the cache, it syncs the records and clears the stale flag.
        h.runUntil(() -> !cache.isCached(REMOTE));
        controller.pause().stop();
        // Stopping unbinds both of the screen's service connections.
        assertEquals(2, shadowOf(h.app).getUnboundServiceConnections().size());
        // Started again so that tearDown's pause, stop and destroy act on a started activity.
        controller.start();
    }
}
