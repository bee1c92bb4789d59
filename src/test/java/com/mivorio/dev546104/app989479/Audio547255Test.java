/*
 * Drives Audio547255 through a ScreenHarness that supplies the bound AudioService, the
 * AudioCacheService and a media server, and checks what the screen shows against the service
 * state. Each test calls open() first, which builds the activity and waits until the service holds
 * a playlist and row 0 is laid out. The row, text and state helpers read the live screen and
 * service rather than keep copies. Background work only advances through device.run or
 * device.runUntil, so every asynchronous effect is awaited before it is asserted. tearDown walks
 * the activity back through pause, stop and destroy before the harness itself is torn down.
 */
package com.mivorio.dev546104.app989479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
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

/** Audio547255 started as the host starts it, on the harness's device: one test per job. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio547255Test {
    /**
     * The remote playlist entry. The screen lists it third, and the download and share tests key
     * the cache and the share text on it.
     */
    private static final String REMOTE = MediaServer.BASE_URL + "/audio/remote2.ogg";
    /**
     * Built fresh per test. audio and cache are read through get(), so a test always sees the
     * current service instance.
     */
    private ScreenHarness device;
    /**
     * Stays null in a test that never opens the screen, and a test that destroys the screen itself
     * sets it back to null. In both cases tearDown has nothing to destroy.
     */
    private ActivityController<Audio547255> controller;
    private Audio547255 screen;

    @Before
    public void setUp() throws Exception {
        device = new ScreenHarness();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Walks the lifecycle in order so the activity unbinds its services before the harness
            // is torn down.
            controller.pause().stop().destroy();
        }
        device.tearDown();
    }

    private void open() throws Exception {
        // setup() carries the activity through create, start and resume, so its service bindings
        // are requested here.
        controller = Robolectric.buildActivity(Audio547255.class).setup();
        screen = controller.get();
        // Binding and list building are asynchronous. Waiting for both the service playlist and a
        // bound first holder keeps row(0) from returning null in the tests.
        device.runUntil(() -> device.audio.get().getPlaylist() != null && row(0) != null);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition only finds rows that are laid out. An off-screen or
        // not-yet-drawn position gives null here instead of a view.
        RecyclerView.ViewHolder holder = ((RecyclerView) screen.findViewById(R.id.recycler))
                .findViewHolderForAdapterPosition(position);
        return (holder != null) ? holder.itemView : null;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private AudioService.PlaybackState state() {
        return device.audio.get().getState();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // Gives the click 200 ms of harness time so the service and the screen react before the
        // caller asserts.
        device.run(200);
    }

    /** The row's context menu, as a long press builds it, and the entry of the given group chosen. */
    private boolean contextMenu(int position, int group) throws Exception {
        // ContextMenuBuilder is a hidden platform class, so it is reached by reflection. This lets
        // the test fill a real ContextMenu the same way a long press would.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(android.content.Context.class).newInstance(screen);
        if (row(position) == null) {
            device.run(50); // the list is laid out again after a change
        }
        row(position).createContextMenu(menu);
        // Only the first item in the requested group is picked. A false return means the row
        // offers no entry in that group, which the download test relies on.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return true;
            }
        }
        return false;
    }

    @Test
    public void opensAndListsItsPlaylist() throws Exception {
        open();
        String[] titles = {"Morning Chime", "Low Hum", "Remote 2", "Live Stream"};
        for (int i = 0; i < titles.length; i++) {
            // Rows must follow the playlist order, so row i is checked against the i-th expected
            // title.
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // The playlist the service holds is identified by the activity's class name.
        assertEquals(screen.getClass().getName(), device.audio.get().getPlaylist().id);
        // Built at once from the arrays: no podcast entry, so no refresh item.
        Menu menu = new PopupMenu(screen, row(0)).getMenu();
        screen.onCreateOptionsMenu(menu);
        // The refresh item only exists when the playlist has a podcast entry, so building the menu
        // by hand and finding no item proves the list came straight from the arrays.
        assertNull(menu.findItem(R.id.refresh));
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void playsTheTappedTrackAndObeysTheControls() throws Exception {
        open();
        row(0).performClick();
        device.runUntil(() -> state() == AudioService.PlaybackState.Playing);
        // 1100 ms of play takes the position past one second, which the seek bar progress check
        // below relies on.
        device.run(1100);
        assertEquals("Morning Chime", text(R.id.track_title));
        // The total time shows as minutes:seconds, and the seek bar maximum is the raw
        // ScreenHarness.DURATION.
        assertEquals("0:05", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(ScreenHarness.DURATION, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, state());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, state());

        // fromUser is true, as for a drag, so the screen both updates the label (3000 ms reads
        // 0:03) and asks the service to seek. The 100 ms run lets that seek land.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        assertEquals("0:03", text(R.id.time_current));
        device.run(100);
        assertTrue(device.audio.get().getPosition() >= 3000);

        click(R.id.next);
        // The service switches tracks at once, while the title on screen only follows on a later
        // update, so the UI is awaited separately.
        assertEquals("Low Hum", device.audio.get().getTrackTitle());
        device.runUntil(() -> text(R.id.track_title).equals("Low Hum"));
        click(R.id.prev);
        device.runUntil(() -> text(R.id.track_title).equals("Morning Chime"));

        shadowOf(screen).clickMenuItem(R.id.stop);
        device.runUntil(() -> state() == AudioService.PlaybackState.Stopped);
        // Stopping clears the title back to "No track" and rewinds the current time to 0:00.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    private int repeatIcon() {
        // Reads the drawable resource behind the repeat indicator, so the test can tell which
        // repeat icon is showing.
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatModesAreSetShownAndKept() throws Exception {
        open();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // Switching to shuffle reorders the service playlist, and the rows must follow that new
        // order.
        ScreenHarness.assertRowsShow(screen, device.audio.get().getPlaylist());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audio.get().getShuffleMode());
        // Tapping the indicator toggles shuffle and announces the new mode in a toast.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, device.audio.get().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        // Each tap on the repeat indicator moves to the next mode: one track, then all tracks,
        // then off, and the icon changes with it.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.audio.get().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        // Choosing the mode from the menu sets it directly, without cycling through the others.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, device.audio.get().getRepeatMode());

        // Destroying and reopening the screen checks that the shuffle and repeat modes survive a
        // new activity: the icon and the checked menu items must both reflect them.
        controller.pause().stop().destroy();
        open();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        Menu menu = new PopupMenu(screen, row(0)).getMenu();
        screen.onCreateOptionsMenu(menu);
        // Check marks are only applied in onPrepareOptionsMenu, so creating the menu alone would
        // not show them.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    /**
     * Overrides the class-wide h800dp with a shorter screen for this test only.
     */
    @Test
    @Config(qualifiers = "h360dp")
    public void goesToTheCurrentTrackAndSharesWhatIsPlaying() throws Exception {
        open();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        // The harness plays row 2 and checks that the screen scrolls to it. The share text for a
        // remote track ends with its URL.
        device.assertGoesToPlayingRow(screen, 2);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote 2 " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private TextView infoText(int id) {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void rowMenuShowsTrackInfo() throws Exception {
        open();
        // Group 6 is the track info entry. It fills the info dialog asynchronously, and
        // showingTrackInfo goes true once that dialog is up.
        contextMenu(0, 6);
        device.runUntil(() -> screen.showingTrackInfo);
        assertEquals("Morning Chime\n\nTag chime.ogg", infoText(R.id.title_text).getText().toString());
        assertEquals("Harness", infoText(R.id.artist_text).getText().toString());
        assertEquals("2024", infoText(R.id.year_text).getText().toString());
        assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
        // Once the info dialog is up, the pending item has been consumed and no dialog 3 is left
        // open.
        assertNull(screen.pendingItem);
        assertNull(shadowOf(screen).getDialogById(3));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(50);
        assertFalse(screen.showingTrackInfo);
        // Row 3 is the live stream, so its info carries a stream status.
        contextMenu(3, 6);
        device.runUntil(() -> screen.showingTrackInfo);
        // (Robolectric prepares a managed dialog only when it is created: the fields are read here.)
        // (The song title follows once the stream is playing somewhere.)
        assertTrue(screen.infoTitle.startsWith("Live Stream"));
        assertTrue(screen.infoShoutcast.startsWith("Stream is online"));

        // A track info request with no item closes the progress dialog with the code's message.
        screen.pendingItem = null;
        screen.showDialog(3);
        device.run(100);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuSetsSoundsAndShares() throws Exception {
        SetRingtoneServiceTest.MediaStoreStandIn mediaStore =
                Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        open();
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = (AppOpsManager) device.app.getSystemService(android.content.Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS denied, the ringtone request for row 3 has to send the user to the
        // system settings screen for a result.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), device.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        contextMenu(3, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(50);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), device.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Allowing the op and returning RESULT_OK resumes the pending request. Because row 3 is a
        // live stream, the request ends in the refusal toast.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("A live stream can't be set as ringtone.", ShadowToast.getTextOfLatestToast());

        int[] groups = {1, 2, 3};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < groups.length; i++) {
            assertTrue(contextMenu(1, groups[i]));
            final int type = types[i];
            device.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null);
            assertEquals("Low Hum", mediaStore.rows.get(RingtoneManager.getActualDefaultRingtoneUri(screen, type))
                    .getAsString(MediaStore.MediaColumns.TITLE));
        }

        // Group 4 shares the row. A local track's share text has no URL.
        contextMenu(1, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Low Hum", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowMenuDownloadsPlaysResetsAndDeletesTheCachedFile() throws Exception {
        open();
        AudioCacheService cache = device.cache.get();
        // Group 12 (download) is missing for row 0 and for the live stream row 3, so contextMenu
        // returns false.
        assertFalse(contextMenu(0, 12));
        assertFalse(contextMenu(3, 12));

        contextMenu(2, 12);
        device.runUntil(() -> cache.isCached(REMOTE));
        File file = new File(cache.getCachePath(REMOTE));
        assertTrue(file.exists());
        // Downloading alone stores the file without starting playback.
        assertEquals(AudioService.PlaybackState.Stopped, state());
        // Group 19 deletes the cached copy. The file and the cache entry must both be gone.
        contextMenu(2, 19);
        device.runUntil(() -> !file.exists() && !cache.isCached(REMOTE));
        assertFalse(cache.isCached(REMOTE));

        // Registers the cached path with ShadowMediaPlayer so the player can prepare it. Group 11
        // then downloads row 2 and plays it from the file rather than streaming it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(ScreenHarness.DURATION, 0));
        contextMenu(2, 11);
        device.runUntil(() -> state() == AudioService.PlaybackState.Playing);
        assertTrue(file.exists());
        assertFalse(device.audio.get().isStreaming());
        assertEquals("Remote 2", text(R.id.track_title));

        // Group 18 resets the entry's size: the 1234 set here must read 0 afterwards.
        cache.setFileSize(REMOTE, 1234);
        contextMenu(2, 18);
        assertEquals(0, cache.getCacheItem(REMOTE).size);

        contextMenu(2, 19);
        device.runUntil(() -> !file.exists() && !cache.isCached(REMOTE));
        // A cancel goes to the downloader (this small file may be done before it could stop it).
        contextMenu(2, 12);
        contextMenu(2, 13);
        java.util.List<Intent> started = shadowOf(device.app).getAllStartedServices();
        // The cancel is the last service start, and it is addressed by the remote URI in the
        // FROM_URI extra.
        Intent cancel = started.get(started.size() - 1);
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        assertEquals(REMOTE, cancel.getStringExtra(ScreenHarness.P + "extra.FROM_URI"));
    }

    @Test
    public void bindsTheCacheAndRefreshesItsEntries() throws Exception {
        AudioCacheService cache = device.cache.get();
        // The cache is loaded from its own file and given 100 ms to settle. The entry is then
        // marked PLAYING with its flag set before the screen ever binds.
        cache.setCurrentFile("audio_cache.dat");
        device.run(100);
        cache.setFileStatus(REMOTE, CacheItem.CacheState.PLAYING);
        cache.setFileFlag(REMOTE, true);
        open();
        // Once bound, the screen refreshes the entry to STOPPED and not cached.
        device.runUntil(() -> cache.getCacheItem(REMOTE).state == CacheItem.CacheState.STOPPED);
        assertFalse(cache.isCached(REMOTE));

        controller.pause().stop();
        // Stopping the activity unbinds both of its service connections.
        assertEquals(2, shadowOf(device.app).getUnboundServiceConnections().size());
        controller.destroy();
        // Already destroyed here, so tearDown must skip its own destroy.
        controller = null;
    }
}
