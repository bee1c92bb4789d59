/*
 * Drives Audio547262 through Robolectric, where the playlist is loaded and saved through
 * Audio547262_PlaylistManager. The list therefore appears asynchronously, and open() waits until
 * the adapter has rows. The tests cover listing and refresh, the transport controls, shuffle and
 * repeat persistence, going to and sharing the current track, and the row context menu. That menu
 * is driven by group id: 6 shows track info, 1 to 3 set sounds, 4 shares, 11 downloads and plays,
 * 12 downloads, 13 cancels, 18 resets the size and 19 deletes. The row helpers scroll a row into
 * view before long-pressing it. The track info sheet must be closed and removed between requests,
 * so the next request prepares it again.
 */
package com.mivorio.dev546104.app989479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Audio547262 as the app joins it: its podcast list comes through its PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class Audio547262Test {
    /**
     * The uri behind REMOTE_ROW. It is the cache key and the downloader's FROM_URI extra.
     */
    private static final String REMOTE = MediaServer.BASE_URL + "/audio/remote1.ogg";
    private static final int REMOTE_ROW = 3;
    /**
     * Row positions in the seven-row expanded list. The live stream row refuses sound settings and
     * download entries.
     */
    private static final int LIVE_ROW = 4;

    private ScreenHarness h;
    private ActivityController<Audio547262> controller;
    private Audio547262 screen;

    @Before
    public void setUp() throws Exception {
        h = new ScreenHarness();
        // The current playlist is held statically, so it is cleared to keep one test's list from
        // reaching the next.
        Audio547262_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // Only the harness is ended here. The controllers are left to Robolectric, apart from
        // those a test destroys itself.
        h.tearDown();
    }

    @Test
    public void listsTheExpandedPodcastListAndRefreshExpandsItAgain() throws Exception {
        open();
        // The podcast list is expanded into seven rows, with episode rows from position 5 on.
        assertEquals(7, adapter().getItemCount());
        assertEquals("Morning Chime", adapter().getItem(0).title);
        assertEquals("Episode 1", adapter().getItem(5).title);
        // The save runs in the background. The file is read only after the status reaches SAVED,
        // so a partial or earlier file is never read.
        h.runUntil(() -> Audio547262_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        // the saved list carries the screen's list name
        byte[] saved = Files.readAllBytes(screen.getFileStreamPath("Audio547262_playlist.json").toPath());
        assertEquals("Audio547262/playlist_6", new JSONObject(new String(saved, "UTF-8")).getString("name"));
        // Held by identity, so the wait below can tell when refresh has replaced the items, even
        // though the count stays seven.
        AudioItem first = adapter().getItem(0);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // While the refresh runs, the menu item carries an action view, which is cleared once the
        // new list is in.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        h.runUntil(() -> adapter().getItem(0) != first);
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(7, adapter().getItemCount());
    }

    @Test
    public void playsTheTappedTrackAndAnswersTheControls() throws Exception {
        open();
        AudioService service = h.audio.get();
        // row() scrolls first if the holder is not laid out, so the click always lands on a real
        // item view.
        row(0).performClick();
        h.runUntil(service::isPlaying);
        assertEquals("Morning Chime", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(ScreenHarness.DURATION, seekBar.getMax());

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        // The seek is applied asynchronously, so the test waits for the position rather than
        // running for a fixed time.
        h.runUntil(() -> service.getPosition() >= 3000);
        assertEquals("0:03", text(R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        h.runUntil(service::isPaused);
        screen.findViewById(R.id.play).performClick();
        h.runUntil(service::isPlaying);
        assertEquals("Morning Chime", service.getCurrentItem().title);

        screen.findViewById(R.id.next).performClick();
        // next moves from row 0 to row 1, "Low Hum". Waiting on both the state and the title keeps
        // the check from passing on the old track.
        h.runUntil(() -> service.isPlaying() && "Low Hum".equals(text(R.id.track_title)));
        screen.findViewById(R.id.prev).performClick();
        h.runUntil(() -> service.isPlaying() && "Morning Chime".equals(text(R.id.track_title)));

        shadowOf(screen).clickMenuItem(R.id.stop);
        h.runUntil(() -> service.getState() == AudioService.PlaybackState.Stopped);
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreKeptWhenReopened() throws Exception {
        open();
        // The indicator toggles shuffle on and then off. The menu then turns it on and the rows
        // follow the new order.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        ScreenHarness.assertRowsShow(screen, h.audio.get().getPlaylist());

        // Each tap of the repeat indicator moves off, then one track, then all songs, then off
        // again. The icon switches between the repeat-one and plain repeat drawables.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        // The modes are saved in the background, so the reopen waits for SAVED before destroying
        // the first screen.
        h.runUntil(() -> Audio547262_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        controller.pause().stop().destroy();

        open();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audio.get().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.get().getShuffleMode());
        Menu menu = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu is called directly so the check marks reflect the modes the
        // reopened screen loaded.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void goesToTheCurrentTrackAndSharesWhatIsPlaying() throws Exception {
        open();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Before anything plays, the entry only toasts.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        h.assertGoesToPlayingRow(screen, 1);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Row 1 is playing after the helper, so the share text names "Low Hum".
        assertEquals("Listening to Low Hum", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowMenuShowsTrackInfoSetsSoundsAndShares() throws Exception {
        open();
        // Group 6 opens the track info sheet. Its sections fill in asynchronously, so the test
        // waits until the artist section is visible.
        chooseFromRowMenu(0, 6);
        h.runUntil(() -> infoText(R.id.artist_text) != null);
        assertEquals("Morning Chime", infoText(R.id.title_text));
        assertEquals("Harness", infoText(R.id.artist_text));
        assertEquals("Album chime.ogg", infoText(R.id.album_text));
        assertEquals("2024", infoText(R.id.year_text));
        closeTrackInfo();

        // For the live row, the shoutcast section reports online status and a bitrate of 64.
        chooseFromRowMenu(LIVE_ROW, 6);
        h.runUntil(() -> infoText(R.id.shoutcast_text) != null);
        assertTrue(infoText(R.id.title_text).startsWith("Live Stream"));
        assertTrue(infoText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(infoText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 64)));
        closeTrackInfo();

        // A request with no item (as a restored spinner has) only takes the spinner down.
        screen.showDialog(3);
        // Dialog 3 is the spinner. It shows at once, and with no item the wait ends when it has
        // been taken down.
        assertNotNull(shadowOf(screen).getDialogById(3));
        h.runUntil(() -> shadowOf(screen).getDialogById(3) == null);

        // The storage permission is granted before the sound entries are used.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 3 on the live row is refused, and the toast names the alarm sound.
        chooseFromRowMenu(LIVE_ROW, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // Groups 1, 2 and 3 on row 1 send types 1, 2 and 4. The extras are read under their full
        // prefixed keys.
        int[] types = {1, 2, 4};
        for (int group = 1; group <= 3; group++) {
            chooseFromRowMenu(1, group);
            Intent set = shadowOf(screen.getApplication()).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            assertEquals(types[group - 1], set.getIntExtra(ScreenHarness.P + "SetRingtoneService.RINGTONE_TYPE", 0));
            assertEquals("hum.ogg", ((AudioItem) set.getParcelableExtra(ScreenHarness.P + "SetRingtoneService.AUDIO_ITEM")).uri);
        }

        // Group 4 on the remote row shares its title followed by its uri.
        chooseFromRowMenu(REMOTE_ROW, 4);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Remote 1 " + REMOTE, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowMenuDownloadsPlaysCancelsResetsAndDeletesTheCachedFile() throws Exception {
        open();
        // Rows 0 and LIVE_ROW offer no download (group 12). The remote row lists its first six
        // entries in this order.
        assertFalse(rowMenuGroups(0).contains(12));
        assertFalse(rowMenuGroups(LIVE_ROW).contains(12));
        assertEquals(List.of(6, 11, 12, 13, 18, 19), rowMenuGroups(REMOTE_ROW).subList(0, 6));
        AudioCacheService cache = h.cache.get();

        // Group 12 downloads only, and the test waits until the cache record says cached.
        chooseFromRowMenu(REMOTE_ROW, 12);
        h.runUntil(() -> cache.isCached(REMOTE));
        File file = new File(cache.getCachePath(REMOTE));
        assertTrue(file.exists());
        // The harness knows the server's tracks; the cached copy gets the same media info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(ScreenHarness.DURATION, 0));
        // A size is set so that group 18 (reset) can be seen bringing it back to 0.
        cache.setFileSize(REMOTE, 1234);
        chooseFromRowMenu(REMOTE_ROW, 18);
        assertEquals(0, cache.getCacheItem(REMOTE).size);
        // Group 19 deletes both the record and the file.
        chooseFromRowMenu(REMOTE_ROW, 19);
        h.runUntil(() -> !cache.isCached(REMOTE));
        assertFalse(file.exists());

        // Group 11 downloads and then plays from the cached file, not a stream.
        chooseFromRowMenu(REMOTE_ROW, 11);
        h.runUntil(() -> cache.isCached(REMOTE) && h.audio.get().isPlaying());
        assertEquals("Remote 1", h.audio.get().getCurrentItem().title);
        assertFalse(h.audio.get().isStreaming());
        // Playback is stopped before the delete. The wait covers both the file and the record
        // going away.
        shadowOf(screen).clickMenuItem(R.id.stop);
        chooseFromRowMenu(REMOTE_ROW, 19);
        h.runUntil(() -> !file.exists() && !cache.isCached(REMOTE));

        // The cancel goes to the downloader right behind the download; whether it comes in time
        // for so short a file depends on the downloader's thread.
        chooseFromRowMenu(REMOTE_ROW, 12);
        chooseFromRowMenu(REMOTE_ROW, 13);
        List<Intent> started = shadowOf(screen.getApplication()).getAllStartedServices();
        // The download and then the cancel are the last two started services, both keyed by
        // REMOTE.
        Intent download = started.get(started.size() - 2);
        Intent cancel = started.get(started.size() - 1);
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(REMOTE, download.getStringExtra(ScreenHarness.P + "extra.FROM_URI"));
        assertEquals(ScreenHarness.P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(REMOTE, cancel.getStringExtra(ScreenHarness.P + "extra.FROM_URI"));
        // Either end state is accepted, since the cancel may arrive after a short file has
        // finished.
        h.runUntil(() -> cache.getCacheItem(REMOTE).state == CacheItem.CacheState.CANCELLED
                || cache.getCacheItem(REMOTE).state == CacheItem.CacheState.DOWNLOADED);
    }

    @Test
    public void bindsTheCacheAndRefreshesItsRecordsWhenItConnects() throws Exception {
        open();
        AudioCacheService cache = h.cache.get();
        chooseFromRowMenu(REMOTE_ROW, 12);
        h.runUntil(() -> cache.isCached(REMOTE));
        // The file is removed behind the cache's back, so its record now claims a copy that is not
        // there.
        assertTrue(new File(cache.getCachePath(REMOTE)).delete());

        int bound = shadowOf(screen.getApplication()).getBoundServiceConnections().size();
        controller.pause().stop();
        // Stopping drops the screen's two bound connections.
        assertEquals(bound - 2, shadowOf(screen.getApplication()).getBoundServiceConnections().size());
        controller.restart().resume();
        // On rebinding, the screen syncs the records, clears the stale one and binds both
        // connections again.
        h.runUntil(() -> !cache.isCached(REMOTE));
        assertEquals(bound, shadowOf(screen.getApplication()).getBoundServiceConnections().size());
    }


    private void open() throws Exception {
        controller = Robolectric.buildActivity(Audio547262.class).setup();
        screen = controller.get();
        // setup() returns before the playlist has loaded, so callers can rely on rows only after
        // this wait.
        h.runUntil(() -> adapter() != null && adapter().getItemCount() > 0);
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) screen.recyclerView.getAdapter();
    }

    private android.view.View row(int position) throws Exception {
        // Rows outside the viewport have no holder. Scrolling and then waiting for layout gives
        // row() a view for any position.
        if (screen.recyclerView.findViewHolderForAdapterPosition(position) == null) {
            screen.recyclerView.scrollToPosition(position);
            h.runUntil(() -> screen.recyclerView.findViewHolderForAdapterPosition(position) != null);
        }
        return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int repeatIcon() {
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    /** The text of a shown section of the track info sheet, or null while the sheet is not up. */
    private static String infoText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A sheet that is not showing counts as absent, so waits on this method wait for the
        // dialog to be up.
        TextView view = (dialog != null && dialog.isShowing()) ? (TextView) dialog.findViewById(id) : null;
        // Sections that exist but are hidden also read as null, so a wait ends only when that
        // section is shown.
        return (view != null && view.getVisibility() == android.view.View.VISIBLE) ? view.getText().toString() : null;
    }

    /**
     * Presses OK on the track info sheet. Robolectric's showDialog prepares a managed dialog only
     * when it creates it, so the sheet is removed for the next request to be prepared again.
     */
    private void closeTrackInfo() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the dismissal callbacks before showingTrackInfo is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(screen.showingTrackInfo);
        // Dialog 2 is the track info sheet. Removing it makes the next showDialog create it anew,
        // and so prepare it again.
        screen.removeDialog(2);
    }

    /** Long-presses the row, as a user opens its context menu. */
    private ListView openRowMenu(int position) throws Exception {
        row(position).performLongClick();
        // Robolectric shows the context menu as an AlertDialog whose list holds the MenuItems.
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private List<Integer> rowMenuGroups(int position) throws Exception {
        ListView list = openRowMenu(position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            groups.add(((MenuItem) list.getAdapter().getItem(i)).getGroupId());
        }
        // The menu is dismissed so the next lookup of the latest dialog finds a fresh one.
        ShadowDialog.getLatestDialog().dismiss();
        return groups;
    }

    private void chooseFromRowMenu(int position, int group) throws Exception {
        ListView list = openRowMenu(position);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) list.getAdapter().getItem(i);
            if (item.getGroupId() == group) {
                // Each row menu entry carries the row's position as its item id, so the entry is
                // known to belong to the pressed row.
                assertEquals(position, item.getItemId());
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Reached only when the row offers no entry of that group, such as download on the live
        // row.
        fail("row " + position + " has no entry of group " + group);
    }
}
