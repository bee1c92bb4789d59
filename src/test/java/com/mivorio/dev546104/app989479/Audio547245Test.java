/*
 * Robolectric tests that drive Audio547245 through its UI (list rows, context menus, option menu
 * items and control buttons) and check the effect on the real AudioService, AudioCacheService and
 * system state behind ScreenHarness. Work happens asynchronously, so each action is followed by
 * h.runUntil with a condition instead of a fixed wait. The int constants are the context menu
 * group ids that rowMenu matches, and open() waits for the seven-item playlist. Every test builds
 * its own harness and tears it down afterwards.
 */
package com.mivorio.dev546104.app989479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Audio547245 started as the host starts it, with the media server and the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio547245Test {
    /**
     * Item URIs served by the harness's media server, which tests compare with what the rows and
     * services report.
     */
    private static final String REMOTE = MediaServer.BASE_URL + "/audio/remote1.ogg";
    private static final String EPISODE = MediaServer.BASE_URL + "/audio/episode1.ogg";
    /**
     * Group ids that rowMenu compares with MenuItem.getGroupId; they must equal the ids the screen
     * gives its context menu entries.
     */
    private static final int TRACK_INFO = 6, RINGTONE = 1, NOTIFY = 2, ALARM = 3, SHARE = 4;
    private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, RESET = 18, DELETE = 19;

    private ScreenHarness h;
    private ActivityController<Audio547245> controller;
    private Audio547245 screen;

    @Before
    public void setUp() throws Exception {
        h = new ScreenHarness();
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so the harness is always torn down.
        h.tearDown();
    }

    /** Starts the screen and waits for its list: the podcast entry is expanded by the manager. */
    private void open() throws Exception {
        // setup() creates, starts, post-creates, resumes and shows the activity, so the screen is
        // fully up before the wait.
        controller = Robolectric.buildActivity(Audio547245.class).setup();
        screen = controller.get();
        // Seven is the length of the expanded playlist; waiting for it keeps the assertions from
        // running against a half-loaded list.
        h.runUntil(() -> adapter() != null && adapter().getItemCount() == 7);
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private View row(int position) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Only rows that are laid out have holders, so an off-screen position is scrolled to and
        // the looper is run briefly to bind it.
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.scrollToPosition(position);
            h.run(50);
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks the context menu entry of the group. */
    private void rowMenu(int position, int group) throws Exception {
        // Robolectric shows the context menu as an AlertDialog whose list adapter holds the
        // MenuItems.
        assertTrue(row(position).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView entries = menu.getListView();
        // Entries are found by group rather than by place in the list, and the first match is
        // clicked.
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (((MenuItem) entries.getAdapter().getItem(i)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // A missing group fails the test, for example when the screen leaves that entry out for
        // the row.
        throw new AssertionError("no entry of group " + group + " for row " + position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        assertTrue(screen.findViewById(id).performClick());
    }

    private void playRow(int position) throws Exception {
        row(position).performClick();
        // A tap starts playback asynchronously, so this waits until the service reports that it is
        // playing.
        h.runUntil(() -> h.audio.get().isPlaying());
    }

    @Test
    public void listsItsPlaylistAndRefreshReExpandsIt() throws Exception {
        open();
        assertEquals("Morning Chime", adapter().getItem(0).title);
        assertEquals(REMOTE, adapter().getItem(3).uri);
        assertEquals("Live Stream", adapter().getItem(4).title);
        assertEquals(EPISODE, adapter().getItem(5).uri);
        // Kept so that a reference comparison can show that the refresh replaced the items with
        // newly expanded ones.
        AudioItem before = adapter().getItem(0);

        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // Refresh must start the manager's EXPAND action; peekNextStartedService leaves the intent
        // in the queue.
        assertTrue(shadowOf(h.app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        // Items are compared by reference: a refreshed playlist holds new AudioItem objects even
        // for the same tracks.
        h.runUntil(() -> adapter().getItem(0) != before);
        assertEquals(7, adapter().getItemCount());
    }

    @Test
    public void playsTheTappedTrackWithTheControls() throws Exception {
        open();
        AudioService service = h.audio.get();
        playRow(0);
        assertEquals("Morning Chime", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(ScreenHarness.DURATION, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        h.runUntil(() -> service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        h.runUntil(() -> service.isPlaying());

        // Calls the screen's listener directly, with fromUser set to true as a user drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        h.runUntil(() -> service.getPosition() >= 3000);
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.next);
        // The track change and the restart of playback are both asynchronous, so both conditions
        // are awaited together.
        h.runUntil(() -> "Low Hum".equals(text(R.id.track_title)) && service.isPlaying());
        click(R.id.prev);
        h.runUntil(() -> "Morning Chime".equals(text(R.id.track_title)) && service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        h.runUntil(() -> service.getState() == AudioService.PlaybackState.Stopped);
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndIndicatorsAreKeptWhenReopened() throws Exception {
        open();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // The harness checks that the rows still match the service's playlist after shuffling.
        ScreenHarness.assertRowsShow(screen, h.audio.get().getPlaylist());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // The repeat indicator cycles through single, all, off and back to single, as the taps
        // here and after reopening show.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Destroys the screen, so the second open() builds a new one that must bring back the
        // shuffle and repeat modes.
        controller.pause().stop().destroy();

        open();
        // shuffle on and repeat all came back: the next taps switch them off
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goesToTheCurrentTrackAndSharesWhatIsPlaying() throws Exception {
        open();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        // Nothing has played yet, so there is no current track, and the screen shows a toast
        // instead of scrolling.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        h.assertGoesToPlayingRow(screen, 1);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Share's text names the track of row 1, Low Hum, the track playing at that moment.
        assertEquals(screen.getString(R.string.listening_to, "Low Hum"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowMenuShowsTrackInfo() throws Exception {
        open();
        rowMenu(0, TRACK_INFO);
        // Waits for the support AlertDialog, which appears only after the tag lookup has finished.
        h.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Morning Chime", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Harness", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Album chime.ogg", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        info.dismiss();
        // Robolectric prepares a managed dialog only when it creates it: a new one for the next item
        screen.removeDialog(2);

        rowMenu(4, TRACK_INFO);
        h.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog() != info);
        Dialog live = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) live.findViewById(R.id.title_text)).getText().toString().startsWith("Live Stream"));
        String shoutcast = ((TextView) live.findViewById(R.id.shoutcast_text)).getText().toString();
        // The live stream's info comes from its status page, so the shoutcast line starts with the
        // online label and the artist line is hidden.
        assertTrue(shoutcast, shoutcast.startsWith(screen.getString(R.string.metadata_status_online)));
        assertEquals(View.GONE, live.findViewById(R.id.artist_text).getVisibility());
        live.dismiss();

        // a request with no track gives up with the screen's message
        screen.showDialog(3);
        h.run(100);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuSetsSoundsAndShares() throws Exception {
        // WRITE_SETTINGS lets the service change the default sounds, and WRITE_EXTERNAL_STORAGE
        // covers the copy into shared folders before Android 10.
        shadowOf(h.app).grantPermissions("android.permission.WRITE_SETTINGS", "android.permission.WRITE_EXTERNAL_STORAGE");
        open();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] groups = {RINGTONE, NOTIFY, ALARM};
        for (int i = 0; i < types.length; i++) {
            // Copied into a local variable that the lambda can capture, since i changes on every
            // pass.
            int type = types[i];
            rowMenu(1, groups[i]);
            // Each type's default becomes non-null only after SetRingtoneService has finished its
            // copy and its media store insert.
            h.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(h.app, type) != null);
        }

        rowMenu(4, RINGTONE);
        // Asserted without waiting, so the screen's own check shows this toast before any service
        // runs.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());

        rowMenu(2, SHARE);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Two Notes"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowMenuDownloadsPlaysResetsCancelsAndDeletes() throws Exception {
        open();
        AudioCacheService cache = h.cache.get();
        AudioService service = h.audio.get();
        rowMenu(3, DOWNLOAD);
        h.runUntil(() -> cache.isCached(REMOTE));
        File file = new File(cache.getCachePath(REMOTE));
        assertTrue(file.exists());
        // Registers the downloaded file with ShadowMediaPlayer, so playing it from the cache can
        // prepare with the harness's duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(ScreenHarness.DURATION, 0));

        rowMenu(3, DELETE);
        // Delete must both unmark the cache entry and remove the file.
        h.runUntil(() -> !cache.isCached(REMOTE) && !file.exists());

        rowMenu(3, DOWNLOAD_AND_PLAY);
        h.runUntil(() -> service.isPlaying() && cache.isCached(REMOTE));
        assertEquals(REMOTE, service.getCurrentItem().uri);
        // isStreaming is false, which shows the service played the cached file rather than the
        // URL.
        assertFalse("played from the cached file", service.isStreaming());
        assertEquals("Remote 1", text(R.id.track_title));

        service.seekTo(3000);
        // The fake size makes the reset visible: the size must fall to 0 and the playback position
        // must return to the start.
        cache.setFileSize(REMOTE, 1234);
        rowMenu(3, RESET);
        h.runUntil(() -> service.getPosition() < 1000);
        assertEquals(0, cache.getCacheItem(REMOTE).size);

        // the queued download and its cancel go to the downloader (taken here, before it runs)
        rowMenu(5, DOWNLOAD);
        rowMenu(5, CANCEL);
        // getNextStartedService returns started services in the order they were started, so the
        // download intent comes before the cancel.
        Intent download = shadowOf(h.app).getNextStartedService();
        assertEquals(EPISODE, download.getStringExtra(ScreenHarness.P + "extra.FROM_URI"));
        Intent cancel = shadowOf(h.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), cancel.getComponent().getClassName());
        assertTrue(cancel.getAction().endsWith("FileDownloader.action.CANCEL"));
        assertEquals(EPISODE, cancel.getStringExtra(ScreenHarness.P + "extra.FROM_URI"));
    }

    @Test
    public void cacheServiceIsBoundWithTheScreenAndRefreshesItsStates() throws Exception {
        open();
        // Counts the unbinds so far; pausing and stopping the screen must unbind exactly two more
        // connections.
        int unbound = shadowOf(h.app).getUnboundServiceConnections().size();
        controller.pause().stop();
        assertEquals(unbound + 2, shadowOf(h.app).getUnboundServiceConnections().size());

        // back on the screen, a track left "playing" in the cache while nothing plays it is stopped
        h.cache.get().setFileStatus(REMOTE, CacheItem.CacheState.PLAYING);
        // restart and resume bring the screen back, which must stop the stale PLAYING entry set
        // above.
        controller.restart().resume();
        h.runUntil(() -> h.cache.get().getCacheItem(REMOTE).state == CacheItem.CacheState.STOPPED);
    }
}
