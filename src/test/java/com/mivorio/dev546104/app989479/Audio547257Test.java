/*
 * Drives Audio547257, whose seven-entry playlist is built and saved by its PlaylistManager,
 * through a ScreenHarness that supplies AudioService, AudioCacheService and a media server. setUp
 * opens the screen before every test and waits until the list holds all seven rows and the
 * playlist status reads SAVED. Tests then act through row clicks, the options menu and the row
 * menu, which here is an AlertDialog list picked by entry title. The private playlist field and
 * cacheConnection are read by reflection. Asynchronous effects are awaited with h.run or
 * h.runUntil before they are asserted.
 */
package com.mivorio.dev546104.app989479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio547257 as the app joins it: its podcast list comes from its PlaylistManager, the tracks
 * play in the real AudioService, and the row menu reaches SetRingtoneService and AudioCacheService
 * (see {@link ScreenHarness}).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio547257Test {
    /**
     * The remote file entry at row 3, used as the cache key throughout the download test.
     */
    private static final String REMOTE1 = MediaServer.BASE_URL + "/audio/remote1.ogg";

    private ScreenHarness h;
    private ActivityController<Audio547257> controller;
    private Audio547257 screen;

    @Before
    public void setUp() throws Exception {
        h = new ScreenHarness();
        // Opening in setUp means every test starts from a loaded list, and tearDown can always
        // destroy the controller.
        open();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        h.tearDown();
    }

    /** Starts the screen and waits for its list: 3 assets, a remote file, a live stream, 2 episodes. */
    private void open() throws Exception {
        controller = Robolectric.buildActivity(Audio547257.class).setup();
        screen = controller.get();
        // The item count alone is not enough: the saved status also has to be in place before a
        // test starts changing modes or refreshing.
        h.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 7
                && Audio547257_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private Playlist playlist() {
        // Read fresh each time, because a refresh replaces the playlist object held in the private
        // field.
        return ReflectionHelpers.getField(screen, "playlist");
    }

    private View row(int position) {
        // Scrolling and idling the main looper lays the row out. Without it,
        // findViewHolderForAdapterPosition would return null for an off-screen position.
        list().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        h.run(200);
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
    }

    /** The titles of a row's context menu, opened by a long press. */
    private List<String> rowMenu(int position) {
        row(position).performLongClick();
        // The long press shows an AlertDialog, and its list adapter items give the entry titles in
        // display order.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(items.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    /** Picks an entry from a row's context menu. */
    private void rowMenu(int position, int titleRes) {
        int index = rowMenu(position).indexOf(screen.getString(titleRes));
        // The failure message names the missing entry when the row does not offer it.
        assertTrue(screen.getString(titleRes), index >= 0);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
    }

    @Test
    public void listsThePodcastPlaylistAndRefreshReExpandsIt() throws Exception {
        TextView title = (TextView) row(0).findViewById(R.id.row_title);
        assertEquals("Low Hum", title.getText().toString());
        // Index 4 is the live stream and index 6 the second episode, matching the listing order in
        // open().
        assertEquals(AudioItem.TrackType.LIVE, playlist().getItem(4).source);
        assertTrue(playlist().getItem(6).uri.endsWith("/audio/episode2.ogg"));

        Playlist before = playlist();
        menu(R.id.refresh);
        // While the refresh runs, the refresh item carries an action view. The view is cleared
        // once the new playlist is saved.
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
        // Waits for a different playlist object and the SAVED status, so the list has really been
        // rebuilt.
        h.runUntil(() -> playlist() != before && Audio547257_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        assertEquals(7, list().getAdapter().getItemCount());
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void playsTheTappedTrackAndTheControlsDriveIt() throws Exception {
        AudioService audio = h.audio.get();
        row(0).performClick();
        // Playback starts asynchronously, so the title and times are checked only after the
        // service reports playing.
        h.runUntil(audio::isPlaying);
        assertEquals("Low Hum", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(ScreenHarness.DURATION, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());

        click(R.id.next);
        h.runUntil(audio::isPlaying);
        assertEquals("Two Notes", text(R.id.track_title));
        click(R.id.prev);
        h.runUntil(audio::isPlaying);
        assertEquals("Low Hum", text(R.id.track_title));

        // Simulates a user drag to 3000 ms. After 100 ms the service position has moved there and
        // the label reads 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        h.run(100);
        assertTrue(audio.getPosition() >= 3000);
        assertEquals("0:03", text(R.id.time_current));

        menu(R.id.stop);
        h.run(200);
        // Stopping resets the title to the no-track text and brings back the play button.
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatModesAreSetShownAndKept() throws Exception {
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        menu(R.id.shuffle_mode_on);
        // With shuffle on, the rows must follow the service's reordered playlist.
        ScreenHarness.assertRowsShow(screen, h.audio.get().getPlaylist());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist().shuffleMode);
        // Tapping the indicator turns shuffle back on, which is why the toast announces it on.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Each tap advances the repeat mode in a fixed cycle, and the toast and mode are checked
        // at every step.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], playlist().repeatMode);
        }
        menu(R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // Reopening checks that both modes were kept, and that the icon and the menu check marks
        // show them.
        controller.pause().stop().destroy();
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist().repeatMode);
        repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        Menu options = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void goesToTheCurrentTrackAndSharesWhatIsPlaying() throws Exception {
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // The harness plays row 1 and checks that the screen scrolls to it. The share text then
        // names Two Notes.
        h.assertGoesToPlayingRow(screen, 1);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Two Notes"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowMenuShowsTrackInfoSetsSoundsAndShares() throws Exception {
        // Row 0 is not a remote file, so its menu has no download entry.
        assertFalse(rowMenu(0).contains(screen.getString(R.string.audio_context_menu_download)));
        rowMenu(0, R.string.audio_context_menu_track_info);
        h.runUntil(() -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Low Hum", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Harness", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.run(50);
        assertFalse(screen.showingTrackInfo);
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on each show.
        screen.removeDialog(2);

        rowMenu(4, R.string.audio_context_menu_track_info);
        h.runUntil(() -> screen.showingTrackInfo);
        TextView status = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
        // The live stream's info reports it as online.
        assertTrue(status.getText().toString().startsWith(screen.getString(R.string.metadata_status_online)));
        ShadowDialog.getLatestDialog().dismiss();

        // A track info request that lost its item says so.
        screen.showDialog(3);
        h.run(100);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Both permissions are granted up front, so the sound entries never detour to the settings
        // screen.
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Sets row 2 as the ringtone, the notification sound and the alarm in turn, waiting for
        // each default URI to appear.
        for (int i = 0; i < 3; i++) {
            rowMenu(2, entries[i]);
            final int type = types[i];
            h.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(h.app, type) != null);
        }
        // A live stream is refused with a message that names the sound type.
        rowMenu(4, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());

        rowMenu(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Two Notes"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowMenuDownloadsPlaysResetsCancelsAndDeletesTheCachedFile() throws Exception {
        AudioCacheService cache = h.cache.get();
        rowMenu(3, R.string.audio_context_menu_download);
        // The download is complete once the cache entry reaches DOWNLOADED.
        h.runUntil(() -> cache.getCacheItem(REMOTE1).state == CacheItem.CacheState.DOWNLOADED);
        File file = new File(cache.getCachePath(REMOTE1));
        assertTrue(file.exists());
        // What the player will read when the track plays from the cache.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(ScreenHarness.DURATION, 0));
        cache.setFileSize(REMOTE1, 1234);
        // Reset zeroes the size that was just set to 1234.
        rowMenu(3, R.string.audio_context_menu_reset);
        assertEquals(0, cache.getCacheItem(REMOTE1).size);
        rowMenu(3, R.string.audio_context_menu_delete);
        h.runUntil(() -> !file.exists() && !cache.isCached(REMOTE1));

        // Download-and-play fetches the file again and plays Remote 1 from the cache.
        rowMenu(3, R.string.audio_context_menu_download_and_play);
        h.runUntil(() -> h.audio.get().isPlaying());
        assertEquals(REMOTE1, h.audio.get().getCurrentItem().uri);
        assertTrue(cache.isCached(REMOTE1));
        assertEquals("Remote 1", text(R.id.track_title));

        rowMenu(3, R.string.audio_context_menu_delete);
        h.runUntil(() -> !cache.isCached(REMOTE1));
        rowMenu(3, R.string.audio_context_menu_download);
        rowMenu(3, R.string.audio_context_menu_cancel_download);
        // The first queued service start is passed over, and the one after it must be the cancel
        // carrying the remote URI.
        shadowOf(h.app).getNextStartedService();
        Intent cancel = shadowOf(h.app).getNextStartedService();
        assertEquals(ScreenHarness.P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(REMOTE1, cancel.getStringExtra(FileDownloader.EXTRA_FROM_URI));
    }

    @Test
    public void bindsTheCacheServiceAndRefreshesItsStatesOnConnect() throws Exception {
        AudioCacheService cache = h.cache.get();
        cache.setFileStatus(REMOTE1, CacheItem.CacheState.PLAYING);
        // Stopping the activity must unbind the cache connection held in its cacheConnection
        // field.
        controller.pause().stop();
        assertTrue(shadowOf(h.app).getUnboundServiceConnections()
                .contains(ReflectionHelpers.getField(screen, "cacheConnection")));
        // Restarting and resuming binds the cache again, and on connect the screen moves the
        // PLAYING entry back to STOPPED.
        controller.restart().resume();
        h.runUntil(() -> cache.getCacheItem(REMOTE1).state == CacheItem.CacheState.STOPPED);
    }
}
