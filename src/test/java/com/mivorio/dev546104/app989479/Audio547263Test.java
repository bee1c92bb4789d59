/*
 * Drives the Audio547263 screen through its own views and menus and checks how the AudioService
 * and AudioCacheService held by ScreenHarness respond. setUp builds the harness and opens the
 * activity, then waits until the playlist RecyclerView shows its four rows. The helpers read
 * views, long-press a row to pick a context menu entry by its shown text, and ask the harness's
 * audio service which track is playing. Every asynchronous step is awaited through
 * device.runUntil, and tearDown hands all cleanup to the harness.
 */
package com.mivorio.dev546104.app989479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

/** Audio547263 started as the host starts it, with the device of {@link ScreenHarness} around it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio547263Test {
    /**
     * The URL of the playlist's third row (index 2, "Remote 2"); cache keys, cache paths and
     * shared text are all checked against it.
     */
    private static final String REMOTE = "http://127.0.0.1:8089/audio/remote2.ogg";
    private ScreenHarness device;
    /**
     * Replaced on every open(), so a test that reopens the screen works with the new activity and
     * its controller.
     */
    private ActivityController<Audio547263> controller;
    private Audio547263 screen;

    @Before
    public void setUp() throws Exception {
        device = new ScreenHarness();
        open();
    }

    @After
    public void tearDown() {
        device.tearDown();
    }

    private void open() throws Exception {
        // setup() takes the activity through create, start and resume, but the playlist rows fill
        // in asynchronously, so open() must wait before any row is read.
        controller = Robolectric.buildActivity(Audio547263.class).setup();
        screen = controller.get();
        // Both conditions are needed: the adapter count proves the playlist arrived, and a child
        // count above zero proves layout ran, so row(0) to row(3) have view holders on the tall
        // h1000dp screen.
        device.runUntil(() -> list().getChildCount() > 0 && list().getAdapter().getItemCount() == 4);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so this
        // throws a NullPointerException rather than failing an assertion.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Static because it reads from the given dialog rather than from the activity.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    /** The track the service plays, or null while it plays none. */
    private String playing() {
        // While the current item is only preparing or paused this gives null, so waiting on a
        // title also waits until the track has really started.
        return device.audio.get().isPlaying() ? device.audio.get().getCurrentItem().title : null;
    }

    /** The track info dialog (2) while it shows. */
    private static Dialog trackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be the context menu AlertDialog that choose opened; only a showing
        // dialog with a title_text view counts as the track info dialog.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    private int repeatIcon() {
        // Gives the drawable resource id the indicator image was created from, so the repeat mode
        // can be compared against R.drawable constants.
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    /** Long-presses the row and picks the context menu entry with this title. */
    private void choose(int position, int title) {
        row(position).performLongClick();
        // The long press shows the row's context menu as an AlertDialog, and its entries are read
        // from that dialog's ListView.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // Entries are matched by their displayed string, so the resource text of title must
            // equal the entry text exactly.
            if (entries.getAdapter().getItem(i).toString().equals(screen.getString(title))) {
                shadowOf(entries).performItemClick(i);
                return;
            }
        }
        // Reached only when no entry matched, naming the missing text in the failure.
        fail("no entry " + screen.getString(title));
    }

    @Test
    public void listsItsPlaylist() {
        // The expected row order, which is also the playlist order the service receives.
        String[] titles = {"Low Hum", "Two Notes", "Remote 2", "Live Stream"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        // The idle service was handed the list when it connected.
        assertEquals(4, device.audio.get().getPlaylist().size());
        // With nothing played yet, the controls show the no_track string in place of a title.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void playsTheTappedTrackUnderTheControls() throws Exception {
        row(0).performClick();
        device.runUntil(() -> "Low Hum".equals(playing()));
        assertEquals("Low Hum", text(R.id.track_title));
        // The harness gives each track a 5000 ms duration, shown as m:ss, so "0:05"; the seek
        // bar's maximum is that duration in milliseconds.
        assertEquals("0:05", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());

        click(R.id.pause);
        device.runUntil(() -> device.audio.get().isPaused());
        // Pausing swaps the controls so that the play button becomes visible again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        device.runUntil(() -> "Low Hum".equals(playing()));
        click(R.id.next);
        device.runUntil(() -> "Two Notes".equals(playing()));
        assertEquals("Two Notes", text(R.id.track_title));
        click(R.id.prev);
        device.runUntil(() -> "Low Hum".equals(playing()));

        // Calling the listener with fromUser true acts like a drag to 3000 ms; the screen must
        // pass it on as a seek, and 3000 ms then shows as "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        device.runUntil(() -> device.audio.get().getPosition() >= 3000);
        assertEquals("0:03", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        device.runUntil(() -> device.audio.get().getState() == AudioService.PlaybackState.Stopped);
        // After stop, the elapsed time is reset to "0:00" and the play button shows again.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void switchesShuffleAndRepeatAndKeepsThemWhenReopened() throws Exception {
        // Each tap on the indicator toggles shuffle and shows a toast, so two taps bring the
        // service back to SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audio.get().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, device.audio.get().getShuffleMode());
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Three taps on the repeat indicator walk ONE_TRACK, ALL_TRACKS, OFF in turn, each with
        // its own toast, so the cycle ends where it began.
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], device.audio.get().getRepeatMode());
        }

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // After the menu turns shuffle on, the rows must show the service's playlist in its new
        // order, as the harness checks row by row.
        ScreenHarness.assertRowsShow(screen, device.audio.get().getPlaylist());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audio.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, device.audio.get().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());

        // The activity is fully destroyed and a new one opened on the same harness, so the repeat
        // icon and the checked menu items must come back from state kept outside the old activity.
        controller.pause().stop().destroy();
        open();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Called directly so that the menu's check marks are recomputed for the new activity
        // before they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    @Config(qualifiers = "h360dp")
    public void goesToTheCurrentTrackAndSharesIt() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // With nothing playing, going to the current track only shows a toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // This test narrows the screen to h360dp; the harness's check is handed row 2, and
        // afterwards the service must be playing that row's track.
        device.assertGoesToPlayingRow(screen, 2);
        device.runUntil(() -> "Remote 2".equals(playing()));

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The options-menu share appends a space and the URL after the formatted listening_to
        // text.
        assertEquals(screen.getString(R.string.listening_to, "Remote 2") + " " + REMOTE,
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackMenuShowsInfoSetsSoundsAndShares() throws Exception {
        // Registers the test's MediaStore provider under MediaStore.AUTHORITY, and the grant below
        // lets the screen write sounds through it.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        choose(0, R.string.audio_context_menu_track_info);
        device.runUntil(() -> trackInfo() != null);
        Dialog info = trackInfo();
        // The info dialog for row 0 shows the tag values read from the file.
        assertEquals("Tag hum.ogg", text(info, R.id.title_text));
        assertEquals("Harness", text(info, R.id.artist_text));
        assertEquals("Album hum.ogg", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("A steady low tone", text(info, R.id.description_text));
        // Robolectric prepares a managed dialog only when it creates it: remove it, as a new one is prepared.
        info.dismiss();
        // The track info dialog is managed under id 2, which is what removeDialog takes here.
        screen.removeDialog(2);
        choose(3, R.string.audio_context_menu_track_info);
        device.runUntil(() -> trackInfo() != null);
        // For the live stream only the first line of the title text is compared, and the status
        // line must begin with the online text.
        assertEquals("Live Stream", text(trackInfo(), R.id.title_text).split("\n")[0]);
        assertTrue(text(trackInfo(), R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        trackInfo().dismiss();

        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            final int type = types[i];
            // Row i % 2 picks rows 0, 1, 0, so for i = 2 the alarm sound is set from row 0; each
            // step waits until RingtoneManager reports a default URI for that type.
            choose(i % 2, entries[i]);
            device.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(device.app, type) != null);
        }
        // A live stream can't be a sound: the screen says so.
        choose(3, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());

        choose(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The context-menu share differs from the options-menu share: the title, a space and the
        // URL all go into the listening_to argument.
        assertEquals(screen.getString(R.string.listening_to, "Remote 2 " + REMOTE), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackMenuDownloadsResetsAndDeletes() throws Exception {
        AudioCacheService cache = device.cache.get();
        choose(2, R.string.audio_context_menu_download);
        // The download runs in the background, so the test waits for the cache mark before it
        // reads the path.
        device.runUntil(() -> cache.isCached(REMOTE));
        File file = new File(cache.getCachePath(REMOTE));
        // A non-empty file shows that data was actually written, not just an empty file created.
        assertTrue(file.length() > 0);
        choose(2, R.string.audio_context_menu_delete);
        // Both the file and the cache mark must be gone.
        device.runUntil(() -> !file.exists() && !cache.isCached(REMOTE));
        assertFalse(cache.isCached(REMOTE));

        // Download and play: the service plays the cached file once it is there.
        choose(2, R.string.audio_context_menu_download_and_play);
        // The media player needs media info for the local cache path before the service can
        // prepare it; it is registered before runUntil lets the download finish.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getCachePath(REMOTE)),
                new ShadowMediaPlayer.MediaInfo(ScreenHarness.DURATION, 0));
        device.runUntil(() -> "Remote 2".equals(playing()));
        assertTrue(cache.isCached(REMOTE));
        // Playing from the cached file means the service is not streaming.
        assertFalse(device.audio.get().isStreaming());

        // Reset: back to the start of the playing track, and the stored value is cleared.
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        device.runUntil(() -> device.audio.get().getPosition() >= 3000);
        // A non-zero stored size makes the reset observable: afterwards the entry's size must be
        // 0.
        cache.setFileSize(REMOTE, 1234);
        choose(2, R.string.audio_context_menu_reset);
        // A position below 3000 shows the playing track went back toward its start.
        device.runUntil(() -> device.audio.get().getPosition() < 3000);
        assertEquals(0, cache.getCacheItem(REMOTE).size);

        // A queued download is cancelled at the downloader.
        choose(2, R.string.audio_context_menu_delete);
        device.runUntil(() -> !file.exists() && !cache.isCached(REMOTE));
        choose(2, R.string.audio_context_menu_download);
        // The cancel follows the download request right away, and it must reach the FileDownloader
        // as a cancel intent carrying REMOTE.
        choose(2, R.string.audio_context_menu_cancel_download);
        List<Intent> started = shadowOf(device.app).getAllStartedServices();
        Intent cancel = started.get(started.size() - 1);
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        assertEquals(REMOTE, cancel.getStringExtra(AudioCacheService.FROM_EXTRA));
    }

    @Test
    public void bindsTheCacheAndRefreshesItsStatesOnConnect() throws Exception {
        // An entry marked downloaded whose file is gone falls back to NONE when the screen connects.
        device.cache.get().setFileStatus(REMOTE, CacheItem.CacheState.DOWNLOADED);
        controller.pause().stop();
        // Stopping the activity releases two service connections, one to the audio service and one
        // to the cache service.
        assertEquals(2, shadowOf(device.app).getUnboundServiceConnections().size());
        // Restarting binds again, and that new connection is what runs the refresh under test.
        controller.restart().resume();
        device.runUntil(() -> device.cache.get().getCacheItem(REMOTE).state == CacheItem.CacheState.NONE);
    }
}
