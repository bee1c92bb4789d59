/*
 * Runs Audio547249 under Robolectric against a ScreenHarness that supplies the media server,
 * AudioService and AudioCacheService. setUp builds the activity and waits until the audio service
 * holds a playlist, so every test starts from a loaded four-row list; tearDown destroys the
 * activity before the harness goes. The helpers turn view ids and rows into clicks, options-menu
 * picks and context-menu picks. device.runUntil and device.run advance time until the service
 * reaches the state the next step needs. Each test then checks both the views and the service or
 * cache state.
 */
package com.mivorio.dev546104.app989479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Audio547249 started as the host starts it, with the media server and the real services behind it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1024dp")
public class Audio547249Test {
    /**
     * Index 2 of the playlist, as listsItsPlaylist checks; the share, download and cache
     * assertions all key on this uri.
     */
    private static final String REMOTE = MediaServer.BASE_URL + "/audio/remote2.ogg";

    /**
     * Rebuilt for every test by setUp and torn down after the activity in tearDown.
     */
    private ScreenHarness device;
    private ActivityController<Audio547249> controller;
    private Audio547249 screen;

    @Before
    public void setUp() throws Exception {
        device = new ScreenHarness();
        // Also used again mid-test to reopen the screen after a destroy.
        open();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        device.tearDown();
    }

    private void open() throws Exception {
        // setup() takes the activity through create, start and resume, so the views and service
        // bindings exist before the wait below.
        controller = Robolectric.buildActivity(Audio547249.class).setup();
        screen = controller.get();
        // The tests read rows and the playlist straight away, so this waits for the list to arrive
        // rather than for layout alone.
        device.runUntil(() -> audio().getPlaylist() != null);
    }

    private AudioService audio() {
        // Read from the harness on every call instead of being kept in a field.
        return device.audio.get();
    }

    private AudioCacheService cache() {
        return device.cache.get();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
    }

    /** Opens the row's context menu and picks the entry of the group, as the host does. */
    private void rowMenu(int row, int group) throws Exception {
        // Lets pending posts and layout run first; findViewHolderForAdapterPosition gives null for
        // a row with no bound holder.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills the builder through the row's own context-menu code, as a long press would,
        // without showing a dialog.
        list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // The picked entry's item id must equal the row position, or the test fails here.
                assertEquals(row, item.getItemId());
                screen.onContextItemSelected(item);
                return;
            }
        }
        // Reached when the row offers no entry of that group.
        throw new AssertionError("no entry of group " + group + " for row " + row);
    }

    private void playRow(int row) throws Exception {
        // The tap alone is not enough to assert on: playback starts asynchronously, hence the
        // wait.
        list().findViewHolderForAdapterPosition(row).itemView.performClick();
        device.runUntil(() -> audio().isPlaying());
    }

    @Test
    public void listsItsPlaylist() {
        RecyclerView.Adapter adapter = list().getAdapter();
        // The playlist has four entries; row 0 shows the first title and index 3 is the stream.
        assertEquals(4, adapter.getItemCount());
        assertEquals("Low Hum", ((TextView) list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_title)).getText());
        Playlist playlist = audio().getPlaylist();
        assertEquals(Audio547249.class.getName(), playlist.id);
        assertEquals("Live Stream", playlist.getItem(3).title);
        assertEquals(REMOTE, playlist.uriAt(2));
        // Before anything plays, the title view shows the placeholder text.
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void playsThroughTheServiceFromTheControls() throws Exception {
        playRow(0);
        assertEquals("Low Hum", text(R.id.track_title));
        // Duration 5000 ms is shown as minutes:seconds, so 5000 gives "0:05" and the seek bar's
        // max is the same 5000.
        assertEquals("0:05", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        // Pause and play are separate views; only the one that applies is visible.
        device.runUntil(() -> audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        device.runUntil(() -> audio().isPlaying());
        assertEquals("Low Hum", audio().getCurrentItem().title);

        click(R.id.next);
        // The condition checks the new title as well, because isPlaying may still be true for the
        // old track.
        device.runUntil(() -> audio().isPlaying() && "Two Notes".equals(audio().getCurrentItem().title));
        assertEquals("Two Notes", text(R.id.track_title));
        click(R.id.prev);
        device.runUntil(() -> audio().isPlaying() && "Low Hum".equals(audio().getCurrentItem().title));

        // fromUser is true, so the listener treats it as a user seek; 3000 ms then shows as
        // "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        device.run(100);
        assertTrue(audio().getPosition() >= 3000);
        assertEquals("0:03", text(R.id.time_current));

        menu(R.id.stop);
        // Stop clears the track title back to the placeholder.
        device.runUntil(() -> audio().getState() == AudioService.PlaybackState.Stopped);
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void switchesShuffleAndRepeatAndKeepsThem() throws Exception {
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The menu switches shuffle on; assertRowsShow checks the rows follow the reordered
        // playlist.
        menu(R.id.shuffle_mode_on);
        ScreenHarness.assertRowsShow(screen, device.audio.get().getPlaylist());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // The repeat indicator cycles ONE_TRACK, then ALL_TRACKS, then off, then ONE_TRACK again,
        // with one toast per step; the shuffle indicator just toggles.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());

        // Reopened with a fresh service: the list takes its modes from what the screen stored.
        controller.pause().stop().destroy();
        // The service is left holding no playlist, so the reopened screen must build it anew.
        audio().setPlaylist(null);
        open();
        // The modes last chosen above (shuffle on, repeat one track) are expected to come back.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    /**
     * Runs on a shorter screen than the class's h1024dp.
     */
    @Test
    @Config(qualifiers = "h360dp")
    public void goesToTheCurrentTrackAndSharesWhatPlays() throws Exception {
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        // Row 2 is REMOTE, whose title and uri the share text then joins.
        device.assertGoesToPlayingRow(screen, 2);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // For this remote track the text is "Listening to ", the title, a space and the uri.
        assertEquals("Listening to Remote 2 " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowMenuShowsTrackInfo() throws Exception {
        // Group 6 is the entry this test expects to open track info; the flag is set once the
        // dialog is up.
        rowMenu(0, 6);
        device.runUntil(() -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tag hum.ogg", ((TextView) info.findViewById(R.id.title_text)).getText());
        assertEquals("Harness", ((TextView) info.findViewById(R.id.artist_text)).getText());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText());
        assertEquals("A steady low tone", ((TextView) info.findViewById(R.id.description_text)).getText());

        // Robolectric prepares a dialog only when it creates it: drop the first one.
        info.cancel();
        // Removing the managed dialog makes the next request create it again, so it is prepared
        // with row 3's data.
        screen.removeDialog(2);
        // Row 3 is the live stream; its dialog also carries a stream status line.
        rowMenu(3, 6);
        device.runUntil(() -> screen.showingTrackInfo);
        info = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().startsWith("Live Stream"));
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        // The status string is passed as the message, so a failure shows what was read.
        assertTrue(status, status.startsWith("Stream is online") && status.endsWith("Bit rate: 64 kbps"));
    }

    @Test
    public void rowMenuSetsSoundsAndShares() throws Exception {
        // The permission is granted first so the set-sound entry starts the service instead of
        // asking for it.
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // From row 0, group 3 starts SetRingtoneService as an alarm sound for that item, with the
        // folder name "audio".
        rowMenu(0, 3);
        Intent set = shadowOf(device.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        assertEquals("Low Hum", ((AudioItem) set.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
        assertEquals("audio", set.getStringExtra(SetRingtoneService.AUDIO_FOLDER));

        rowMenu(3, 1);
        // For the stream only a toast appears; no service start is checked.
        assertEquals("A live stream can't be set as ringtone.", ShadowToast.getTextOfLatestToast());

        rowMenu(2, 4);
        assertEquals("Listening to Remote 2 " + REMOTE, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowMenuDownloadsResetsDeletesAndCancels() throws Exception {
        // Group 12 downloads the track; the cache lists it once the file is stored.
        rowMenu(2, 12);
        device.runUntil(() -> cache().isCached(REMOTE));
        File file = new File(cache().getCachePath(REMOTE));
        assertTrue(file.exists());
        // Download and play on the stored track plays its file.
        rowMenu(2, 11);
        device.runUntil(() -> audio().isPlaying());
        assertEquals(REMOTE, audio().getCurrentItem().uri);
        // Played from the stored file, not streamed.
        assertFalse(audio().isStreaming());
        menu(R.id.stop);
        device.runUntil(() -> audio().getState() == AudioService.PlaybackState.Stopped);
        // Gives the entry a nonzero size so the reset by group 18 can be seen going back to 0.
        cache().setFileSize(REMOTE, 1234);
        rowMenu(2, 18);
        assertEquals(0, cache().getCacheItem(REMOTE).size);
        // Group 19 removes both the file and the cache entry.
        rowMenu(2, 19);
        device.runUntil(() -> !file.exists() && !cache().isCached(REMOTE));
        assertFalse(cache().isCached(REMOTE));

        // ShadowMediaPlayer prepares a data source only if it has media info for it: 5000 ms long
        // with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        rowMenu(2, 11);
        device.runUntil(() -> audio().isPlaying());
        assertEquals(REMOTE, audio().getCurrentItem().uri);
        assertFalse(audio().isStreaming());
        assertEquals("Remote 2", text(R.id.track_title));

        // A cancel goes to the downloader (this small file would be done before it could stop it).
        rowMenu(2, 19);
        device.runUntil(() -> !file.exists() && !cache().isCached(REMOTE));
        // The download is started and then cancelled straight away with group 13.
        rowMenu(2, 12);
        rowMenu(2, 13);
        List<Intent> started = shadowOf(device.app).getAllStartedServices();
        // The cancel is the most recent service start.
        Intent cancel = started.get(started.size() - 1);
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        assertEquals(REMOTE, cancel.getStringExtra(ScreenHarness.P + "extra.FROM_URI"));
    }

    @Test
    public void bindsTheCacheAndSyncsItsStates() throws Exception {
        // Marks the entry PLAYING while nothing plays, so the sync after reconnecting has a state
        // to correct.
        cache().setFileStatus(REMOTE, CacheItem.CacheState.PLAYING);
        controller.pause().stop();
        // Stopping drops both service connections, audio and cache.
        assertEquals(2, shadowOf(device.app).getUnboundServiceConnections().size());
        controller.restart().resume();
        // Back on screen, the cache binds again and the sync turns the PLAYING entry into STOPPED.
        device.runUntil(() -> cache().getCacheItem(REMOTE).state == CacheItem.CacheState.STOPPED);
    }
}
