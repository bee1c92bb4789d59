/*
 * Runs Audio547253 with a seven-entry list that Audio547253_PlaylistManager builds by expanding
 * podcasts, with AudioService and AudioCacheService coming from ScreenHarness. setUp builds only
 * the harness, and each test calls open() itself. This lets a test prepare the cache, a content
 * provider or permissions before the screen starts. tearDown therefore destroys the activity only
 * if one was opened and is still alive. pick() drives the real long-press context menu, and row()
 * scrolls first so a row has a holder. Several steps wait for the manager's status to read SAVED,
 * since the list and its modes are reloaded from what it stored.
 */
package com.mivorio.dev546104.app989479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Audio547253 as the app joins it: its podcast list expanded by its manager, AudioService and the cache behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio547253Test {
    /**
     * Row 3 of the expanded list; EPISODE1 and EPISODE2 are rows 5 and 6.
     */
    private static final String REMOTE = "http://127.0.0.1:8089/audio/remote1.ogg";
    private static final String EPISODE1 = "http://127.0.0.1:8089/audio/episode1.ogg";
    private static final String EPISODE2 = "http://127.0.0.1:8089/audio/episode2.ogg";

    /**
     * Holds the services, the app and the timing helpers used by every test.
     */
    private ScreenHarness h;
    private ActivityController<Audio547253> controller;
    private Audio547253 screen;

    @Before
    public void setUp() throws Exception {
        h = new ScreenHarness();
    }

    @After
    public void tearDown() {
        // controller stays null in a test that never opens the screen, and a screen already
        // destroyed must not be destroyed twice.
        if (controller != null && !screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        h.tearDown();
    }

    private PlaylistAdapter adapter() {
        // Stays null until the manager hands back the list, which is why open() checks for null
        // before counting.
        return (PlaylistAdapter) screen.recyclerView.getAdapter();
    }

    private void open() throws Exception {
        controller = Robolectric.buildActivity(Audio547253.class).setup();
        screen = controller.get();
        // Waits for a non-empty adapter, not just for one to be set.
        h.runUntil(() -> adapter() != null && adapter().getItemCount() > 0);
    }

    private View row(int position) throws Exception {
        // Rows 4 to 6 may be off screen; scrolling and running 100 ms lets layout bind a holder,
        // otherwise the lookup gives null.
        screen.recyclerView.scrollToPosition(position);
        h.run(100);
        return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void pick(int position, int group) throws Exception {
        pick(row(position), group);
    }

    /** Long-presses the row and picks the context menu entry of the group, as the user does. */
    private void pick(View row, int group) {
        // Under Robolectric the long press shows the context menu as an alert dialog whose list
        // items are the MenuItems, so the entry is chosen by index.
        row.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItem(i)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // Fails when the row has no entry of that group.
        fail("no context menu entry of group " + group);
    }

    @Test
    public void listsTheExpandedPodcastListAndRefreshExpandsItAgain() throws Exception {
        open();
        // The five fixed entries come first, then the two episodes the podcast expands to.
        String[] titles = {"Two Notes", "Morning Chime", "Low Hum", "Remote 1", "Live Stream", "Episode 1", "Episode 2"};
        assertEquals(titles.length, adapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], adapter().getItem(i).title);
        }
        // Waits until the first list is stored before asking for a refresh.
        h.runUntil(() -> Audio547253_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);

        // Kept by reference: the refresh replaces the item objects, so the wait below compares
        // identity, not content.
        AudioItem before = adapter().getItem(5);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        h.runUntil(() -> adapter().getItem(5) != before);
        assertEquals(EPISODE1, adapter().getItem(5).uri);
        // After the refresh, the service plays from the same list the manager now holds.
        assertTrue(h.audio.get().getPlaylist().isSameAs(Audio547253_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void playsTheTappedTrackAndTheControlsDriveIt() throws Exception {
        open();
        AudioService audio = h.audio.get();
        row(0).performClick();
        h.runUntil(audio::isPlaying);
        // Runs a little over a second so the current time passes 1000 ms and shows "0:01".
        h.run(1100);
        assertEquals("Two Notes", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals("0:01", text(R.id.time_current));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(ScreenHarness.DURATION, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        h.runUntil(audio::isPaused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        h.runUntil(audio::isPlaying);
        // A user seek to 3000 ms; after 100 ms the service position is at or past it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        h.run(100);
        assertTrue(audio.getPosition() >= 3000);

        screen.findViewById(R.id.next).performClick();
        // Waits on the shown title too, since isPlaying alone would already hold for the old
        // track.
        h.runUntil(() -> audio.isPlaying() && "Morning Chime".equals(text(R.id.track_title)));
        screen.findViewById(R.id.prev).performClick();
        h.runUntil(() -> audio.isPlaying() && "Two Notes".equals(text(R.id.track_title)));

        shadowOf(screen).clickMenuItem(R.id.stop);
        h.runUntil(() -> audio.getState() == AudioService.PlaybackState.Stopped);
        // Stop puts the placeholder title back and shows the play control.
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatComeFromTheMenuAndIndicatorsAndStayWhenReopened() throws Exception {
        open();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // Checks that the rows follow the shuffled playlist.
        ScreenHarness.assertRowsShow(screen, h.audio.get().getPlaylist());
        assertSame(Playlist.ShuffleMode.SHUFFLE, h.audio.get().getShuffleMode());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        // From ALL_TRACKS, two indicator clicks go to off and then to one track, each with its
        // toast.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertSame(Playlist.RepeatMode.ALL_TRACKS, h.audio.get().getRepeatMode());
        String[] toasts = {"Repeat is off", "Repeating the current song"};
        for (String toast : toasts) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        controller.pause().stop().destroy();
        // The destroyed screen's modes must be stored before reopening, or the new screen could
        // load the older list.
        h.runUntil(() -> Audio547253_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        open();
        // Waits again so the list read next is the one reloaded from storage.
        h.runUntil(() -> Audio547253_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        Playlist reopened = h.audio.get().getPlaylist();
        // Read straight from the playlist fields rather than through the service getters.
        assertSame(Playlist.ShuffleMode.SHUFFLE, reopened.shuffleMode);
        assertSame(Playlist.RepeatMode.ONE_TRACK, reopened.repeatMode);
        repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void goesToTheCurrentTrackAndSharesWhatIsPlaying() throws Exception {
        open();
        // With nothing playing, going to the current track only shows a toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        // Row 3 is REMOTE, whose title and uri make up the share text.
        h.assertGoesToPlayingRow(screen, 3);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote 1 " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuShowsTrackInfoSetsSoundsAndShares() throws Exception {
        // Registers a content provider under the MediaStore authority and grants both permissions
        // before open(), so setting sounds can write without prompting.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // Group 6 opens track info; the wait ends once the dialog has its title view.
        pick(0, 6);
        h.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tag notes.ogg", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Harness", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        // Robolectric prepares a managed dialog only when it creates it: drop the shown one.
        screen.removeDialog(2);

        // Row 4 is the live stream; the wait needs a new dialog that is showing, so the earlier
        // info dialog cannot satisfy it.
        pick(4, 6);
        h.runUntil(() -> ShadowDialog.getLatestDialog() != info && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog stream = ShadowDialog.getLatestDialog();
        // (The song title follows once the stream is playing somewhere.)
        assertTrue(((TextView) stream.findViewById(R.id.title_text)).getText().toString().startsWith("Live Stream"));
        String status = ((TextView) stream.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith("Stream is online"));
        // The artist line is hidden for the stream.
        assertEquals(View.GONE, stream.findViewById(R.id.artist_text).getVisibility());

        // A track info request with no item (as after a restart with the lookup done): the
        // progress dialog is just removed, with no message.
        String toast = ShadowToast.getTextOfLatestToast();
        // Asks for the dialog with no item pending; after 100 ms it is gone, and an unchanged
        // latest toast shows no message was added.
        screen.showDialog(3);
        h.run(100);
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());

        // Groups 1, 2 and 3 set ringtone, notification and alarm in that order; each wait ends
        // once that type's default uri is set.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            int type = types[group - 1];
            pick(1, group);
            h.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null);
        }
        pick(4, 1);
        // The stream cannot be set as a sound, so only a toast appears.
        assertEquals("A live stream can't be set as ringtone.", ShadowToast.getTextOfLatestToast());

        pick(1, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // For this track the share text has the title but no uri after it, unlike the remote track
        // above.
        assertEquals("Listening to Morning Chime", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoAskedForJustBeforeARotationIsShownWhileTheListLoadsAgain() throws Exception {
        open();
        pick(0, 6);
        // recreate() gives a new activity, so the screen field must be read again.
        controller.recreate();
        screen = controller.get();
        // The device restores the progress dialog, which asks again before the manager has handed
        // back the list (Robolectric restores no managed dialog: shown here as the device does).
        screen.showDialog(3);
        // The info still comes up for row 0 although the list was being loaded again, and the
        // dialog that asked is removed afterwards.
        h.runUntil(() -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tag notes.ogg", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void contextMenuDownloadsPlaysCancelsResetsAndDeletesCachedFiles() throws Exception {
        open();
        AudioService audio = h.audio.get();
        AudioCacheService cache = h.cache.get();
        // Group 12 downloads REMOTE; the cache entry and its file both appear.
        pick(3, 12);
        h.runUntil(() -> cache.isCached(REMOTE));
        assertTrue(new File(cache.getCachePath(REMOTE)).isFile());

        // Group 11 downloads and plays episode 1; the wait also checks the uri so an earlier track
        // cannot end it.
        pick(5, 11);
        h.runUntil(() -> audio.isPlaying() && EPISODE1.equals(audio.getCurrentItem().uri));
        assertTrue(cache.isCached(EPISODE1));
        assertFalse(audio.isStreaming());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        h.run(100);
        assertTrue(audio.getPosition() >= 3000);
        // Group 18 on the playing row brings the position back under 1000 ms from the 3000 ms
        // seek.
        pick(5, 18);
        h.run(100);
        assertTrue(audio.getPosition() < 1000);

        // Cancelling asks the downloader to stop the episode's download (it stops it only while it
        // runs, and a small file on the local server is soon done: the outcome is not checked).
        View episode2 = row(6);
        // The same row view is used for both picks, so the second one cannot scroll the list in
        // between.
        pick(episode2, 12);
        pick(episode2, 13);
        List<Intent> started = shadowOf(h.app).getAllStartedServices();
        Intent cancel = started.get(started.size() - 1);
        // The cancel is the last service start, with an action built from the harness prefix.
        assertEquals(ScreenHarness.P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EPISODE2, cancel.getStringExtra(ScreenHarness.P + "extra.FROM_URI"));
        // Gives the download and the cancel time to finish before the delete below.
        h.run(500);

        // The path is read while the entry still exists, so the file can be checked after it is
        // gone.
        String path = cache.getCachePath(REMOTE);
        pick(3, 19);
        // Group 19 removes the entry, and the file goes with it.
        h.runUntil(() -> !cache.isCached(REMOTE));
        assertFalse(new File(path).exists());
    }

    @Test
    public void bindsTheCacheWithTheAudioServiceAndSyncsItsEntriesOnConnect() throws Exception {
        AudioCacheService cache = h.cache.get();
        // The entry is marked downloaded and pinned with no file behind it, before the screen
        // binds.
        cache.setCurrentFile("audio_cache.dat");
        cache.setFileStatus(REMOTE, CacheItem.CacheState.DOWNLOADED);
        cache.setFileFlag(REMOTE, true);
        // Taken as a baseline, since the harness may already hold connections of its own.
        int bound = shadowOf(h.app).getBoundServiceConnections().size();
        open();
        // Opening binds two more connections, audio and cache, and stopping releases both.
        assertEquals(bound + 2, shadowOf(h.app).getBoundServiceConnections().size());
        controller.pause().stop();
        assertEquals(bound, shadowOf(h.app).getBoundServiceConnections().size());
        // Back on screen with its list: the cache connects again and its sync task finds the file of
        // the pinned entry gone.
        assertTrue(cache.isCached(REMOTE));
        controller.restart().resume();
        assertEquals(bound + 2, shadowOf(h.app).getBoundServiceConnections().size());
        // Restarting binds again, and the cache's sync drops the entry whose file is missing.
        h.runUntil(() -> !cache.isCached(REMOTE));
    }
}
