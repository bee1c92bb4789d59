/*
 * Shows a list of audio tracks and binds to a player service and a cache service, mirroring their
 * state in buttons, a seek bar, time labels and shuffle/repeat indicators. Loading, expanding and
 * saving the list go to a playlist-manager service, whose results return as local broadcasts that
 * replace the playlist field, merge it into the player and refresh the view. Player broadcasts are
 * acted on only while this screen's list is the one the player holds. Receivers listen only
 * between onStart and onStop, and service fields are filled only once a bind completes. Shuffle
 * and repeat modes persist in shared preferences.
 */
package com.mivorio.dev546104.app989479;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener. refreshPlaylistView passes this activity to PlaylistAdapter three times,
 * once for each of those roles.
 */
public class Audio547257 extends MivorioActivity
        implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Shared by every instance of the screen. isParentReachable asks it whether this screen can
     * reach its parent, passing this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();

    /**
     * Lowercases the fixed prefix and appends "_event", so every call returns "audio_event". The
     * click, menu and download paths below call it beside getActivityTitleForAnalytics.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error actions that
     * SetRingtoneService broadcasts, and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app989479.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev546104.app989479.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded list replaces the playlist
     * field and is merged into the player. A not-loaded reply starts an expansion. An expand error
     * stops the refresh spinner. The new list is read from the manager's static current playlist,
     * not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The player check and the two saved modes below are taken before the playlist field
            // is replaced. The check compares the player's list with the old field value, and a
            // player with no list counts as needing this one.
            if ("com.mivorio.dev546104.app989479.Audio547257.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Remember if the player is starting this playlist.
                boolean changePlayerPlaylist = ((playerService != null) &&
                        ((playerService.getPlaylist() == null) ||
                                playerService.getPlaylist().isSameAs(playlist)));

                // Keep the current repeat and shuffle modes.
                Playlist.RepeatMode savedRepeat = getRepeatMode();
                // getShuffleMode and getRepeatMode read the stored preferences first. The modes
                // carried over therefore come from preferences whenever those can be read, not
                // from the list the manager produced.
                Playlist.ShuffleMode savedShuffle = getShuffleMode();

                // When the manager's slot is null, the old list, the view and the player are all
                // left as they were.
                Playlist fromPlaylistManager = Audio547257_PlaylistManager.getCurrentPlaylist();
                if (fromPlaylistManager != null) {
                    // Replace the inline list with the one received from PlaylistManager.
                    playlist = fromPlaylistManager;

                    // Apply saved repeat and shuffle modes.
                    playlist.repeatMode = savedRepeat;
                    // Overwriting the manager's modes keeps the user's current shuffle and repeat
                    // choices on the freshly loaded list, so the indicators updated just below
                    // match it.
                    playlist.shuffleMode = savedShuffle;

                    // Attempt to merge this list with the one in the player.
                    mergePlayerPlaylist(playlist);

                    // Ensure the list is displayed.
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Make sure the 'new' playlist is cached.
                    savePlaylist();
                    // If the player needs the playlist, assign it.
                    if (changePlayerPlaylist) {
                        // Hands the list over only when the player had none or held the old copy
                        // of this list. startIndex is reset to 0 at every hand-over point in this
                        // class, right after setPlaylist.
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                    // Turn on the current track and other buttons.
                    updatePlayerUi();

                    // After a reload, a paused track from this list restarts the blinking time
                    // label. The AudioServiceReceiver does the same when it gets a Paused state
                    // broadcast.
                    if ((playerService != null) &&
                            isPlaybackActive()) {
                        if (playerService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app989479.Audio547257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The playlist needs to be expanded.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app989479.Audio547257.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Remember if the player is starting this playlist.
                boolean changePlayerPlaylist = ((playerService != null) &&
                        ((playerService.getPlaylist() == null) ||
                                playerService.getPlaylist().isSameAs(playlist)));

                // Keep the current repeat and shuffle modes.
                Playlist.RepeatMode savedRepeat = getRepeatMode();
                Playlist.ShuffleMode savedShuffle = getShuffleMode();
                // Mirrors the loaded branch, but it skips savePlaylist and updatePlayerUi.
                // expandPlaylist already asked the manager to save after expanding. The refresh
                // spinner is hidden whether or not a list came back.
                Playlist fromPlaylistManager = Audio547257_PlaylistManager.getCurrentPlaylist();

                // When the slot is null the field keeps its old list. The spinner is still hidden
                // below, so the user is not left waiting on a finished expansion.
                if (fromPlaylistManager != null) {
                    playlist = fromPlaylistManager;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    // Attempt to merge this list with the one in the player.
                    mergePlayerPlaylist(playlist);
                    // Ensure the list is displayed.
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // If the player needs the playlist, assign it.
                    if (changePlayerPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                }
                // hide the progressbar
                hideRefreshAction();
            } else if ("com.mivorio.dev546104.app989479.Audio547257.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Save complete.
            } else if ("com.mivorio.dev546104.app989479.Audio547257.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Stop the progress indicator if expanding failed.
                String error = intent.getStringExtra(
                        "com.mivorio.dev546104.app989479.PlaylistManager.extra.STATUS");
                // The STATUS extra must name a PlaylistStatus constant, because Enum.valueOf
                // rejects any other string. Only ERROR_EXPANDING hides the spinner; every other
                // status is ignored.
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(error);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Applies player broadcasts to the controls. These cover state changes, position ticks, the
     * now-playing text and error messages. Every adapter row is refreshed after a state change so
     * the rows can show which track is active.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any broadcast that arrives while this screen's list is not the player's list is
            // dropped, including position ticks and error messages. The controls therefore never
            // reflect playback of another list.
            if (!isPlaybackActive()) {
                return;
            }
            // The STATE extra must hold a PlaybackState constant name for valueOf to accept it.
            // The PLAYER_TYPE extra is read here but not used.
            if ("com.mivorio.dev546104.app989479.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra(
                        "com.mivorio.dev546104.app989479.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev546104.app989479.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.
                        valueOf(playerStateName)) {
                // Preparing passes true to updatePlayPauseButtons, so the pause button shows while
                // the track loads. It also stops any pause blink and zeroes the seek bar and the
                // time label.
                case Preparing:
                    if (playerService != null) {
                        setTrackTitle(playerService.getTrackTitle());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // onStop drops the cached seek bar, so a Stopped broadcast arriving afterwards
                // looks the view up again before zeroing it.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = findViewById(
                                R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlink();
                    // Blanks the title unless it already reads the no-track text. A stop therefore
                    // clears a track name but leaves a "no track" message in place.
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                // updatePlayerUi re-reads the duration, position and title from the service. It
                // also schedules progressUpdater, which keeps the time label moving each second.
                case Playing:
                    updatePlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;
                // Paused shows the play button and starts the blinker, which toggles the
                // current-time label on each tick until stopBlink runs.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                default:
                    break;
                }
                // Update the adapter.
                RecyclerView.Adapter ra = recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app989479.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0. It sets both the seek bar progress and
                // the label, using the same units that TimeFormat.format takes.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev546104.app989479.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }

            } else if ("com.mivorio.dev546104.app989479.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no-track string. A non-empty text is
                // blanked instead when the player is Stopped and the title does not already show
                // "no track". The outcome is that a stopped player shows either "no track" or
                // nothing, never a stale track name.
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev546104.app989479.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if (playerService != null) {
                        if (playerService.getState() ==
                                AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                String noTrackText = getString(R.string.no_track);
                                if (!statusText.equals(noTrackText)) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                // Set the title text.
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev546104.app989479.broadcast.TRACK_CHANGED".equals((action))) {
            } else if ("com.mivorio.dev546104.app989479.broadcast.ERROR".equals(action)) {
                // Get the error message to display (in the track title area).
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev546104.app989479.extra.ERROR_MESSAGE");
                // Errors are shown in the title area and also stored in statusText, so they
                // survive a configuration change through onSaveInstanceState.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds share text from an item's tags. With title "Song", album "LP", no artist and year
     * "1999", this gives "Song (LP, 1999)". For a remote item, a space and the uri follow. Without
     * a title, the bare uri is used and the tags are ignored. A non-empty result is wrapped in the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = "";
            String album = "";
            String artist = "";
            String year = "";

            // A title must be non-empty before album, artist or year are looked at. Null and empty
            // tags are treated alike.
            if (item.title != null) {
                if (item.title.length() > 0) {
                    title = item.title;
                }
            }
            if (title.length() > 0) {
                if (item.album != null) {
                    if (item.album.length() > 0) {
                        album = item.album;
                    }
                }
                if (item.artist != null) {
                    if (item.artist.length() > 0) {
                        artist = item.artist;
                    }
                }
                if (item.year != null) {
                    if (item.year.length() > 0) {
                        year = item.year;
                    }
                }
                boolean hasAlbum = (album.length() > 0);
                boolean hasArtist = (artist.length() > 0);
                boolean hasYear = (year.length() > 0);
                // The parenthesised part appears only if at least one tag is present. Tags are
                // joined with ", " in the order album, artist, year, with no leading comma.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // Only remote items get the uri appended, so local or asset tracks never show
                // their file path in shared text.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        // Nothing to name gives "", so the caller falls back to the app name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    // Syncs the cache state of the playlist's tracks with the cache service.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute(), as cacheConnection does. doInBackground reads the
         * activity's playlist and both service fields through it without a null check on the field
         * itself.
         */
        Audio547257 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true when any cache entry was changed, and onPostExecute uses it to decide
            // whether to refresh the rows.
            boolean modified = false;
            // Nothing is synced until both the list and the cache service exist. The task then
            // returns false and the view is left alone.
            if ((activity.playlist != null) &&
                    (activity.cacheService != null)) {
                // Both settings are read once per run, so a setting changed during a long sync
                // applies only from the next run.
                boolean keepOffline = CachePrefs.isKeepOffline();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                // With a player present, the loop also resets stale playing marks and writes the
                // current track's live state. The else branch only adjusts pinning.
                if (activity.playerService != null) {
                    // Remember the currently-playing track.
                    boolean isPlaying = activity.playlist.isSameAs(
                            activity.playerService.getPlaylist());
                    // When this list is not the player's, isPlaying is false and an empty item is
                    // used. The current-track block below is then skipped for every row.
                    AudioItem playingItem = (isPlaying ?
                            activity.playerService.getCurrentItem() : AudioItem.empty());
                    // The size is read once, and cancellation is checked before each row. A
                    // cancel(true) from onStop therefore stops the loop between items, not in the
                    // middle of one.
                    int claimedTrackCount = activity.playlist.size();
                    for (int index = 0; index < claimedTrackCount; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(playingItem);

                            // Rules for downloaded entries: a pinned entry stays pinned only if
                            // Keep Offline is on and its file exists, otherwise it is unpinned. An
                            // unpinned DOWNLOADED entry becomes pinned under the same two
                            // conditions, otherwise its state is reset to NONE. Example: Keep
                            // Offline on with the file deleted makes a pinned entry unpinned.
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.
                                        getCacheItem(uri);
                                // If the file is gone or Keep Offline is disabled, make it not
                                // persistent.
                                if (cacheItem.pinned) {
                                    if (!(keepOffline && cacheFileExists(cacheItem.filename))) {
                                        activity.cacheService.setFileFlag(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepOffline && cacheFileExists(cacheItem.filename)) {
                                        activity.cacheService.setFileFlag(uri, true);
                                    } else {
                                        activity.cacheService.setFileStatus(
                                                uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                // Reads the state from the cacheItem fetched above, before this
                                // loop changed anything for the uri.
                                CacheItem.CacheState downloadState = cacheItem.state;
                                // A QUEUED entry is downloaded again only with auto-download on,
                                // and only for downloadable, non-live items. Live sources are
                                // never queued for caching here.
                                if (autoDownload &&
                                        (downloadState == CacheItem.CacheState.QUEUED)) {
                                    // Resume or retry the download.
                                    if (item.isDownloadable()) {
                                        if (!item.source.isLive()) {
                                            activity.cacheService.download(item.uri);
                                        }
                                    }
                                } else
                                if ((downloadState == CacheItem.CacheState.PLAYING) ||
                                        (downloadState == CacheItem.CacheState.STREAMING)) {
                                    // If the track isn't the current one, reset the state.
                                    if (!isPlaying || !isCurrentTrack) {
                                        // PLAYING or STREAMING marks on any row other than the
                                        // player's current track of this list become STOPPED. This
                                        // clears marks left from earlier playback.
                                        activity.cacheService.setFileStatus(
                                                uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // Example: the player playing a streamed current track writes
                            // STREAMING, a local one writes PLAYING, and a paused one writes
                            // PAUSED. NONE here means "write nothing", so a stopped player leaves
                            // the stored state as it is.
                            if (isPlaying && isCurrentTrack) {
                                // Set the playing/streaming/paused state of the current track.
                                CacheItem.CacheState playingState;
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.playerService.isPaused()) {
                                    playingState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // No need to change the state.
                                    playingState = CacheItem.CacheState.NONE;
                                }
                                if (playingState != CacheItem.CacheState.NONE) {
                                    activity.cacheService.setFileStatus(uri, playingState);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else { // The player service is unavailable or not yet ready.
                    // With no player, only the pin rules apply. The continue statements skip the
                    // modified flag for entries that need no change.
                    int claimedTrackCount = activity.playlist.size();
                    for (int index = 0; index < claimedTrackCount; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.
                                        getCacheItem(uri);
                                // A pinned entry is unpinned when Keep Offline is off or its file
                                // is missing. Otherwise it is left alone and not counted as
                                // modified.
                                if (cacheItem.pinned) {
                                    if (!keepOffline || !cacheFileExists(cacheItem.filename)) {
                                        activity.cacheService.setFileFlag(uri, false);
                                    } else {
                                        // If the file exists and Keep Offline is enabled,
                                        // leave the persistent flag set.
                                        continue;
                                    }
                                } else {
                                    // Only downloaded files are updated here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    } else {
                                        if (keepOffline && cacheFileExists(cacheItem.filename)) {
                                            activity.cacheService.setFileFlag(uri, true);
                                        } else {
                                            activity.cacheService.setFileStatus(
                                                    uri, CacheItem.CacheState.NONE);
                                        }
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // The cache service is unavailable or not yet ready.
            }
            // The flag is boxed into the Object result, and onPostExecute casts it back to
            // Boolean.
            return modified;
        }

        /**
         * Resolves the stored name to a path through the cache service and checks that the file is
         * there. A null or empty name, or no cache service, counts as missing.
         */
        private boolean cacheFileExists(String filename) {
            boolean exists = false;
            if ((activity.cacheService != null) && (filename != null) &&
                    (filename.length() > 0)) {
                String cachePath = activity.cacheService.getCachePath(
                        filename);
                File file = new File(cachePath);
                exists = file.exists();
            }
            return exists;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only if the task was not cancelled, something changed, and the list
            // view still exists.
            if (!isCancelled() && (Boolean)result && activity.recyclerView != null) {
                // Refresh the titles if any items were modified.
                RecyclerView.Adapter ra = activity.recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // Nothing to report.
        }
    }

    /**
     * Gives the visibility the blinker applies on its next tick. It is flipped after each tick, so
     * the label alternates between visible and invisible.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Holds the last text given to setTrackTitle, even if no title view was found. It is saved in
     * instance state and compared with the no-track string to decide whether a track name is
     * showing.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * These trackInfo fields hold the info dialog's content. showTrackInfo fills them,
     * onPrepareDialog shows them, and the instance state carries them across recreation along with
     * the scroll offset.
     */
    int  trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Compared with a track's uri by isNewBadHtml. A live stream whose uri equals it skips the
     * stream-info fetch and shows empty metadata. It is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * -1 means not yet resolved; onCreate fills it from AppConfig.
     */
    int appNameResId = -1;

    /**
     * The track whose info is being fetched. It is saved as a parcelable, so a recreated screen
     * knows the loading dialog was up. It is cleared when the fetch finishes, fails or is
     * cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when results arrive.
     */
    MetadataTask metadataTask;

    /**
     * True when the track resources say the list must be expanded by the playlist manager. It
     * decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Records a spinner request made before the menu item existed. onCreateOptionsMenu applies it
     * once the item is found, and it is kept in instance state.
     */
    private boolean refreshPending;
    /**
     * When true and no explicit track is set, refreshPlaylistView or onServiceConnected starts row
     * 0. onCreate sets it false, and it is cleared after use.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;

    /**
     * Row to start automatically, taken from the launching intent's "AutoPlayTrack" extra. -1
     * means none. It is consumed once, by whichever of refreshPlaylistView or onServiceConnected
     * gets there first.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Decides whether the options menu keeps the refresh item. It is set for expandable lists and
     * kept across recreation.
     */
    private boolean needRefreshAction;

    /**
     * This pair holds the context-menu group (1 ringtone, 2 notification, 3 alarm) and the row
     * waiting on a permission result. -1 in both means nothing is pending, and every ending of the
     * permission flow resets them.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionArg = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused. showToast swaps its text on each call instead of making a new Toast
     * every time.
     */
    private Toast toast = null;

    /**
     * Both tints start at this value until applyToolbarTint replaces them in onCreate. lightTint
     * marks active controls and accentTint marks inactive indicators.
     */
    private int lightTint = 0xdfffffff;
    private int accentTint = 0xdfffffff;

    /**
     * Filled by the service connections when a bind completes. onStop leaves playerService in
     * place, and onDestroy sets it to null.
     */
    private AudioService playerService;
    private AudioCacheService cacheService;

    /**
     * Each receiver field is non-null only while its receiver is registered. onStart creates one
     * only when the field is null, and onStop unregisters it and clears the field.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * serviceBound follows the player connection. bindRequested stops onStart from binding a
     * second time before the first bind completes, and it lets onStop know there is something to
     * unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Started each time the cache service connects and cancelled in onStop, so a sync never
     * outlives the visible screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * The list this screen shows. The manager's broadcasts replace it, and onServiceConnected
     * swaps it for the service's instance when both hold the same list, so later changes reach
     * both.
     */
    private Playlist playlist;
    private AudioCacheBinding cacheLink;
    /**
     * Inflated in onCreateDialog for the info dialog. onSaveInstanceState reads its scroll
     * position from it.
     */
    private View trackInfoView;

    /**
     * Created with the activity, so posted runnables such as showTrackInfo's dialog work run on
     * the thread that created it.
     */
    private final Handler handler = new Handler();

    /**
     * Filled in onCreate from the default display's rotation. -1 means it was not read.
     */
    private int displayRotation = -1;

    /**
     * A connection to the player service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder service) {
            // Assumes the binder is a ServiceBinder and the service is an AudioService. If the
            // reference comes back null, the checks further down skip their work.
            playerService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // Indicate that the service is available.
            serviceBound = true;

            // Update the player UI.
            updatePlayerUi();

            // If playback of this list is paused, blink the current time.
            if (playerService != null && isPlaybackActive()) {
                if (playerService.getState() ==
                        AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // There are three cases. An empty service gets this list without auto-start. A service
            // already holding the same list has its instance adopted here and shown by the
            // adapter. A service holding another list is left alone.
            if (playlist != null && playerService != null) {
                Playlist listInService = playerService.getPlaylist();
                if (listInService == null ||
                        listInService.size() == 0) {
                    // Just give the list to the player service.
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    playerService.setAutoStart(false);
                } else if (playlist.isSameAs(listInService)) {
                    // The service manages the selected list.
                    playlist = listInService;
                    playerService.startIndex = 0;
                    playerService.setAutoStart(false);

                    // Display the list from the service.
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(listInService);
                    }
                }
                // An explicit autoplay row takes priority over autoPlayPending, and both are
                // cleared, so autoplay happens at most once per launch. Unlike
                // refreshPlaylistView, this path does not check whether the player is busy.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Make sure the indicators in the toolbar match the player state.
            updateShuffleIndicator(
                    getShuffleMode());
            // The indicators are refreshed after connecting because the service may now supply the
            // list, although getRepeatMode and getShuffleMode read preferences first.
            updateRepeatIndicator(
                    getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            // Only the flag is cleared. The playerService field keeps its old reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * A connection to the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder service) {
            // The sync task started below reads through this field, so it must be set before the
            // task is executed.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Indicate that the service is available.
            cacheBound = true;
            // Make sure the cache mapping is set correctly in the cache service.
            cacheService.setCurrentFile("audio_cache.dat");
            // Merge any old mappings into the current cache file.
            cacheService.requestMergeAndDelete("Audio547257_cache.dat");
            // A new sync task starts on every connection, after the cache file has been chosen and
            // the old mappings merge has been requested.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio547257.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            // Only cacheBound and cacheLink are cleared. cacheService keeps its reference, so code
            // checking it for null still sees a service.
            cacheBound = false;
            cacheLink = null;
        }
    };

    /**
     * Only MEDIA_MOUNTED counts. A read-only or removed card makes setRingtone show the no-storage
     * toast.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * On API 23 and later, writing ringtone settings needs the user-granted WRITE_SETTINGS access,
     * which Settings.System.canWrite reports. Earlier versions grant it at install, so this
     * returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. That case
     * hides the ringtone menu entry and makes setRingtone refuse TYPE_RINGTONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)this.
                getSystemService(Context.TELEPHONY_SERVICE);
        // If there isn't a telephony service, treat it as a phone and allow it.
        return telephony == null || telephony.getPhoneType() !=
                                        TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * SHUFFLE only changes the tint to lightTint and keeps the current drawable. Any other mode
     * resets the shuffle drawable and uses accentTint, so the icon looks inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch(mode) {
            case SHUFFLE:
                shuffleButton.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                shuffleButton.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Shuffles the displayed list first, then the service's list. The mode is saved under
     * "PLAYLIST_MODE", which loadShufflePref reads back. Choosing SEQUENTIAL only records the
     * mode, and neither list is reordered here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        // Assign the mode to the playlist displayed in the Activity.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // If necessary, shuffle the list.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                // Rows are redrawn after a shuffle because the adapter shows the list's new order.
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        }
        // Assign the mode to the playlist currently used by the player service,
        // if a playlist is selected.
        Playlist listInService = (playerService != null) ?
                playerService.getPlaylist() : null;
        if (listInService != null) {
            listInService.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service list is shuffled only when its order differs from the freshly
                    // shuffled displayed list. A list already in that order, such as the same
                    // instance adopted in onServiceConnected, is not shuffled a second time.
                    if (!listInService.isSameOrder(playlist)) {
                        listInService.shuffle();
                    }
                } else {
                    listInService.shuffle();
                }
            }
        }
        // Update the UI to match the new state.
        updateShuffleIndicator(mode);

        // Persist the mode so it can be restored next time.
        SharedPreferences prefs = getPrefs();
        // commit() writes synchronously. A getShuffleMode call right after this one already reads
        // the new value.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }
        // Show a toast.
        if (statusMessage != null) {
            // Only the indicator button passes a message. The menu entries pass null, so a mode
            // chosen from the menu shows no toast.
            if (statusMessage.length() > 0) {
                showToast(statusMessage);
            }
        }
    }

    /**
     * OFF uses the repeat icon with accentTint. ONE_TRACK uses the repeat-one icon with lightTint.
     * ALL_TRACKS uses the repeat icon with lightTint. An unknown mode is drawn like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch(mode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.
                        resolveColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatButton.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The mode goes to the service, then to the list, then to the indicator, and is saved under
     * "REPEAT_MODE", which loadRepeatPref reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,  String statusMessage) {
        // Pass the mode to the player service.
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Persist the mode so it can be restored next time.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }
        // Show a toast.
        if (statusMessage != null) {
            if (statusMessage.length() > 0) {
                showToast(statusMessage);
            }
        }
    }

    /**
     * The group and row are stored before checking, so the dialog and onRequestPermissionsResult
     * can read them later. The group id doubles as the request code. If the permission is already
     * granted, the ringtone is set at once and the pending pair is cleared.
     */
    private void ensureStoragePermission(int contextMenuGroupId, int selectedItemIndex) {
        pendingPermissionCode = contextMenuGroupId;
        pendingPermissionArg = selectedItemIndex;
        if (!((ContextCompat.
                checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) ==
                PackageManager.PERMISSION_GRANTED)) {
            // Check the reason for denial (allowed, or set "do not ask" box).
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Needs to display a message.  If allowed, call requestPermissions.  Otherwise,
                // update the pending code and arg to -1.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored group as the request code, so
                                        // onRequestPermissionsResult can map 1, 2 or 3 back to a
                                        // ringtone type.
                                        ActivityCompat.requestPermissions(Audio547257.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining, or any other button, drops the pending
                                        // request so a later result cannot act on it.
                                        pendingPermissionCode = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingPermissionArg = -1;
                            }
                        });
            } else {
                // Just request the needed permission.
                ActivityCompat.requestPermissions(Audio547257.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionCode);
            }
        } else {
            // It was already allowed.  Set the ringtone
            switch (contextMenuGroupId) {
                // Group ids map to types: 1 sets the ringtone, 2 the notification sound, 3 the
                // alarm sound. Any other group does nothing, but still clears the pending pair.
                case 1:
                    setRingtone(selectedItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(selectedItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(selectedItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingPermissionArg = -1;
        }
    }

    // Ask permission to write device settings (if allowed, use an
    // intent to go to settings, where the user can select the
    // checkbox to allow access).
    private void requestSettingsPermission(int contextMenuGroupId, int selectedItemIndex) {
        // Kept so that onActivityResult can resume with ensureStoragePermission once the user
        // returns from the system settings screen.
        pendingPermissionCode = contextMenuGroupId;
        pendingPermissionArg = selectedItemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent newIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the write-settings page for this application
                        // rather than the general list.
                        newIntent.setData(Uri.parse("package:com.mivorio.dev546104.app989479"));
                        // INTENT_REQUEST_SETTINGS (50) identifies this return in onActivityResult.
                        // It must not clash with the permission request codes 1 to 3.
                        startActivityForResult(newIntent,
                                INTENT_REQUEST_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionArg = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionCode = -1;
                    pendingPermissionArg = -1;
                }
            });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // Request codes 1 to 3 are the context-menu groups from ensureStoragePermission. Each one
        // sets the matching ringtone type for pendingPermissionArg if the first result is GRANTED.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays will be empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays will be empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays will be empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Other request codes belong to the base activity and are passed on unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending pair is cleared after every result, whether granted, denied or empty.
        pendingPermissionCode = -1;
        pendingPermissionArg = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Example: the user picks notification sound (group 2) on row 5 and is sent to settings.
        // If access was granted, this resumes with ensureStoragePermission(2, 5), which may still
        // ask for storage before it calls setRingtone(5, TYPE_NOTIFICATION).
        if (requestCode == INTENT_REQUEST_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionArg != -1) {
                    ensureStoragePermission(pendingPermissionCode, pendingPermissionArg);
                }
            } else {
                // Returning without write access abandons the request, and no further prompt is
                // shown.
                pendingPermissionCode = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Null or empty messages are ignored. The Toast is created on first use with empty text and
     * then reused.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                // Display a Toast.
                if (toast == null) {
                    toast = Toast.makeText(this, "",Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {
        // -1 means no toolbar colour. The controls' background changes only for a real colour,
        // while the tint is applied either way.
        if (toolbarColor != -1) {
            // Use the toolbar color in the music controls.
            this.toolbarColor = toolbarColor;
            LinearLayout layout = findViewById(
                    R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTint(iconColor);
    }

    /**
     * Set by onToolbarSwatchReady and used as the music controls' background colour.
     */
    private int toolbarColor;

    // Apply the given text/icon tint to the music controls.
    private void applyToolbarTint(int color) {
        // With no tint given, lightTint is taken from the toolbar theme's text colour if the theme
        // attribute resolves. Otherwise the previous lightTint stays.
        if (color == -1) {
            // No tint color was specified.  Use the toolbar theme's tint, if there is one.
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                lightTint = ThemeUtils.getTextColor(
                        ThemeUtils.resolveTheme(this, toolbarThemeResId));
            }
        } else {
            lightTint = color;
        }
        // The accent starts as the light tint, so it must be computed after it. getInactiveColor also
        // receives lightTint.
        accentTint = lightTint;
        // accentTint equals lightTint unless the toolbar theme resolves, in which case
        // getInactiveColor derives a dimmer shade from it.
        int accentThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (accentThemeResId != 0) {
            accentTint = ThemeUtils.getInactiveColor(
                    ThemeUtils.resolveTheme(this, accentThemeResId), lightTint);
        }
        // Play, pause, prev, next, the title and both time labels get lightTint. The shuffle and
        // repeat indicators get accentTint here, though their update methods recolour them per
        // mode afterwards.
        ImageView image = findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(lightTint);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(lightTint);
        }
        image = findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(lightTint);
        }
    }

    /**
     * A named private file shared by the shuffle and repeat modes. saveListState uses
     * getPreferences instead, which is a separate per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app989479.AudioActivity",
                android.content.Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Falls back to SEQUENTIAL when nothing is stored. A stored name that is not a
            // ShuffleMode constant makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The playlist and service fallbacks are reached only when no preferences object is
        // returned. Otherwise the stored or default value always wins.
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Falls back to OFF when nothing is stored. As with shuffle, an unknown stored name
            // makes valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // As with shuffle, the preference is used whenever preferences can be read, and the list
        // and service are consulted only if they cannot.
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // Merges the given playlist with the one in the player service and hands it to the service.
    private void mergePlayerPlaylist(Playlist mergedPlaylist) {
        // Does nothing unless both the service and a list exist. A player without a list simply
        // receives the new one below.
        if (playerService != null && mergedPlaylist != null) {
            Playlist playerPlaylist = playerService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.beginMerge();
                // This compares against the playlist field, not the argument; every caller in this
                // class passes that field. When matches holds, the index search is skipped but the
                // play state is still copied.
                if (!playerPlaylist.matches(playlist)) {
                    // Compare the new list to the existing one.
                    if (!playerPlaylist.isSameAs(mergedPlaylist)) {
                        // When the player holds a different list, it returns before setPlaylist,
                        // so the player keeps its own list.
                        return;
                    }
                    // Find the currently-playing track in the new list.
                    int playingIndex = playerPlaylist.getCurrentIndex();
                    // The player's index is trusted only if it points at the item the service is
                    // actually playing. Otherwise the current item is searched in the new list,
                    // first as an item and then by uri. Example: a track at index 3 that moves to
                    // index 5 after a reload is found at 5.
                    if (playingIndex == -1 ||
                            !AudioItem.areSame(playerPlaylist.getItem(playingIndex),
                                    playerService.getCurrentItem())) {
                        AudioItem currentTrack = playerService.getCurrentItem();
                        if (currentTrack != null) {
                            // First, try to find the same track.
                            playingIndex = mergedPlaylist.
                                    indexOf(currentTrack);
                            if (playingIndex == -1) {
                                // Then try the uri.
                                playingIndex = mergedPlaylist.indexOf(
                                        currentTrack.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (mergedPlaylist.isValidIndex(playingIndex)) {
                        mergedPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // Copying the player's state lets the rows show the playing, paused or stopped
                // state for the current track.
                mergedPlaylist.playbackState = playerService.getState();
            }
            // Make sure the track index is 0 so the playlist will be reloaded.
            playerService.setPlaylist(mergedPlaylist);
            // Set after every hand-over, matching the other places in this class that give the
            // service a list.
            playerService.startIndex = 0;
        }
    }

    /**
     * Builds the adapter the first time and afterwards just gives it the current list. It restores
     * the saved scroll row and, if both list and player exist, starts any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
        } else {
            if (recyclerView.getAdapter() == null) {
                // Create and set the custom list adapter.
                recyclerView.setAdapter(new PlaylistAdapter(
                    Audio547257.this, Audio547257.this, Audio547257.this, playlist,
                    R.layout.audio_list_row_audio547257));
            } else {
                // Update the existing adapter.
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListScroll();

            if (playlist != null && playerService != null) {
                // Autoplay starts only when the player is stopped, or is paused on another list,
                // so ongoing playback is never interrupted. autoPlayTrack is cleared either way.
                // Without a list or a player, autoplay waits for onServiceConnected.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(playerService.getPlaylist());
                    if (playerService.isStopped() ||
                            (playerService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSameAs(playerService.getPlaylist());
                    if (playerService.isStopped() ||
                            (playerService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With no autoplay requested there is nothing to clear, so the method ends
                    // here.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Marks the row as current in the list and reads the item through the adapter. It hands the
     * list to the service and starts a play intent carrying the row in TRACK_INDEX. Without an
     * adapter item or a service, only the list's index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null) ? adapter.getItem(index) : null;
        if (trackItem != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
            playerService.setAutoStart(false);
            Intent playIntent = new Intent(playerService.getPlayAction(),
                    null, this, playerService.getClass());
            playIntent.putExtra("com.mivorio.dev546104.app989479.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached title view makes setTrackTitle look it up again. It also lets
            // updatePlayerUi replace the title with the service's title for the new track.
            trackTitleView = null;
            // If the connection is down, it binds again with the same intent and returns.
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        // The group id chosen here decides the action in onContextItemSelected, and the item id
        // carries the row. An invalid row produces an empty menu.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone-capable device. Notification and alarm
                // entries depend only on their enabled flags.
                if (ringtoneEnabled) {
                    if (hasTelephony()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                // Download, download-and-play, cancel, reset and delete appear only for
                // downloadable items. The first three share the condition but not the handler.
                if (item != null && item.isDownloadable()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(18, position, 0, R.string.audio_context_menu_reset);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu's item id is the row index, and -1 is passed on to the base class.
        int selectedItemIndex = item.getItemId();
        if (selectedItemIndex != -1) {
            Intent downloadIntent = null;
            switch(item.getGroupId()) {
            case 1:
                // The ringtone actions first need write-settings access, which asks the user
                // through settings if missing, and then storage permission. Groups 2 and 3 follow
                // the same path.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, selectedItemIndex);
                    } else {
                        requestSettingsPermission(1, selectedItemIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, selectedItemIndex);
                    } else {
                        requestSettingsPermission(2, selectedItemIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, selectedItemIndex);
                    } else {
                        requestSettingsPermission(3, selectedItemIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem =
                                playlist.getItem(selectedItemIndex);
                        if (trackItem != null) {
                            // Empty share text, such as from an item with neither title nor uri,
                            // falls back to "listening to" plus the app's name.
                            String title = buildNowPlayingText(trackItem);
                            if (title.length() == 0) {
                                String appName = AppConfig.getAppName(this, appNameResId);
                                title = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(selectedItemIndex);
                    if (trackItem != null) {
                        // pendingTrack must be set before showDialog, because onPrepareDialog
                        // reads it to start the info fetch.
                        pendingTrack = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(selectedItemIndex);
                    if (trackItem != null) {
                        if (trackItem.isDownloadable()) {
                            if (!trackItem.source.isLive()) {
                                // Each PendingIntent gets a fresh request code from IdGenerator.
                                // Otherwise PendingIntent would treat two play requests with
                                // matching intents as the same and reuse the first.
                                int requestCode = IdGenerator.next();
                                String fileTitle = trackItem.title;
                                Intent playIntent = new Intent(
                                        "com.mivorio.dev546104.app989479.audio.action.PLAY",
                                        null, Audio547257.this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev546104.app989479.extra.TRACK_INDEX",
                                        selectedItemIndex);
                                playIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYER_TYPE",
                                        0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYLIST_MANAGER_PREFIX",
                                                       Audio547257_PlaylistManager.getActionPrefix());
                                if ((fileTitle != null) && !fileTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev546104.app989479.extra.TITLE",
                                            fileTitle);
                                }
                                // The load intent lets the player service reload this screen's
                                // saved list file when the download finishes.
                                Intent loadIntent = Audio547257_PlaylistManager.
                                        createLoadIntent(this, "Audio547257_playlist.json");
                                playIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(),
                                                loadIntent, 0));
                                PendingIntent playIntentPending = PendingIntent.
                                        getService(this, requestCode, playIntent, 0);
                                if (playIntentPending != null) {
                                    // With the cache service bound, the download is started
                                    // directly. Otherwise an intent carrying the uri, autoplay on
                                    // and the play PendingIntent starts the cache service.
                                    if (cacheService != null) {
                                        cacheService.startDownload(trackItem.uri,
                                                false, true, playIntentPending);
                                    } else {
                                        Intent cacheIntent = new Intent(
                                                "com.mivorio.dev546104.app989479.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent.putExtra(
                                                "com.mivorio.dev546104.app989479.extra.FROM_URI", trackItem.uri);
                                        cacheIntent.putExtra(
                                                "com.mivorio.dev546104.app989479.extra.AUTOPLAY",
                                                true);
                                        cacheIntent.putExtra(
                                                "com.mivorio.dev546104.app989479.extra.AUTOPLAY_INTENT",
                                                playIntentPending);
                                        startService(cacheIntent);
                                    }
                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(selectedItemIndex);
                    if (trackItem != null) {
                        if (trackItem.isDownloadable()) {
                            if (!trackItem.source.isLive()) {
                                // Download without playing. If the cache service is not bound, an
                                // intent is prepared with AUTOPLAY false, and it is started after
                                // the switch.
                                if (cacheService == null) {
                                    downloadIntent = new Intent(
                                            "com.mivorio.dev546104.app989479.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev546104.app989479.extra.FROM_URI",
                                            trackItem.uri);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev546104.app989479.extra.AUTOPLAY",
                                            false);
                                } else {
                                    cacheService.download(trackItem.uri);
                                }
                            }
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null) {
                    // Cancelling needs a bound cache service. Without one, the selection is
                    // accepted but nothing happens.
                    if (cacheService != null) {
                        AudioItem trackItem = playlist.getItem(selectedItemIndex);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                }
                break;
            // Groups 14 and 15 are not added by onItemContextMenu but are still handled as plays
            // of the row.
            case 14:
            case 15:
                playTrack(selectedItemIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop are sent only when the service is playing this list and the row
                // is playable, so the menu cannot pause another list.
                if (playerService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(playerService.getPlaylist()) &&
                                playlist.isPlayable(selectedItemIndex)) {
                            playerService.startIndex = 0;
                            playerService.setAutoStart(false);
                            Intent pauseIntent = new Intent(
                                    playerService.getPauseAction(),
                                    null, Audio547257.this, playerService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;
            case 17:
                if (playerService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(playerService.getPlaylist()) &&
                                playlist.isPlayable(selectedItemIndex)) {
                            playerService.startIndex = 0;
                            playerService.setAutoStart(false);
                            Intent stopIntent = new Intent(
                                    playerService.getStopAction(),
                                    null, Audio547257.this, playerService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;
            case 18:
                // For this list's row, playback is seeked to 0 and the cached size is set to 0.
                // For a row of another list, only the cached size is reset. The rows are redrawn
                // when something changed.
                if (playerService != null) {
                    if (playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(playerService.getPlaylist()) &&
                                playlist.isPlayable(selectedItemIndex)) {
                            playerService.startIndex = 0;
                            playerService.setAutoStart(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setFileSize(
                                        playlist.uriAt(selectedItemIndex), 0);
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setFileSize(
                                        playlist.uriAt(selectedItemIndex), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file directly when bound, or through a DELETE intent started
                // after the switch.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(selectedItemIndex);
                    if (trackItem != null) {
                        if (cacheService == null) {
                            downloadIntent = new Intent(
                                    "com.mivorio.dev546104.app989479.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev546104.app989479.extra.FROM_URI", trackItem.uri);
                        } else {
                            cacheService.deleteCacheFile(trackItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            // Cases 12 and 19 leave an intent here when the cache service was not bound.
            if (downloadIntent != null) {
                startService(downloadIntent);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the list's
     * playback state and current index, in the activity's own preferences.
     */
    private void saveListState() {
        // Save the top track index and the player state (if a track is active).
        if (layoutManager != null) {
            // Find the full visible child.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            // Save the position of the topmost track.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved top row. The default of 0 means a first launch starts at the top.
     */
    private void restoreListScroll() {
        // Restore the saved top track on the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int topTrackIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topTrackIndex);
            }
        }
    }

    /**
     * True only when this screen's list and the player's list are the same list. Most player
     * controls are gated on it.
     */
    private boolean isPlaybackActive() {
        return (playerService != null) && (playlist != null) &&
                playlist.isSameAs(playerService.getPlaylist());
    }

    /**
     * Request code for the settings screen. It is distinct from the permission request codes 1 to
     * 3.
     */
    private static final int INTENT_REQUEST_SETTINGS = 50;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private void updatePlayerUi() {
        // Update the seek bar and other UI elements managed by the service.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Set up the seek bar for the current track.
            if ((playerService != null) && isPlaybackActive()) {
                seekBar.setEnabled(true);
                // Check whether the player service has a track.
                if (playerService.hasTrack()) {
                    seekBar.setMax(playerService.getDuration());

                    // The service's title is used only when no title view is cached, no text is
                    // set, or the text is "no track". A title set by a broadcast is therefore not
                    // overwritten.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        // If a callback set any text, don't restore the old text.
                        setTrackTitle(playerService.getTrackTitle());
                    }

                    int position = playerService.getPosition();
                    String positionText;
                    // -1 from the service means an unknown position and is shown as 0:00. The
                    // duration below follows the same rule.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);

                    int duration = playerService.getDuration();
                    String durationText;
                    if (duration != -1) {
                        durationText = TimeFormat.format(duration);
                    } else {
                        durationText = "0:00";
                    }
                    setTotalTimeText(durationText);

                    // If playing, start updating the progress.
                    if (playerService.isPlaying()) {
                        // progressUpdater reschedules itself every second for as long as the
                        // player reports playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Replaced on each call. A user drag seeks only while this list is active, but the
                // time label follows the drag whenever a service exists.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {}

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {}

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                if (fromUser) {
                                    if (playerService != null) {
                                        if (isPlaybackActive()) {
                                            // Move the player service to the specified position.
                                            playerService.seekTo(progress);
                                        }
                                        // Update the time spent.
                                        setCurrentTimeText(TimeFormat.format(progress));
                                    }
                                }
                            }
                        });

                // Update the play/pause UI button.
                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                // No active playback of this playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter listAdapter =
                        recyclerView.getAdapter();
                if (listAdapter != null) {
                    // Update the adapter contents.
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show the Play button if playback is not active in the player.
        isPlaying = isPlaying && isPlaybackActive();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // Show the Pause button if playback is active in the player.
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the label up once and caches it. Calls made before the controls are inflated are
     * ignored.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(
                    R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Returns the display name used in the failure toasts. Any type other than alarm, notification
     * or ringtone throws IllegalArgumentException.
     */
    private String getSetRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch(ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            nameId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            nameId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " +
                ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * Checks in order: storage mounted, a list present, a valid row, not a live stream, and a
     * phone for TYPE_RINGTONE. Only then does SetRingtoneService get the item, the list's folder
     * and the type.
     */
    private void setRingtone(int selectedItem, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem playlistItem = null;
                if (playlist.isValidIndex(selectedItem)) {
                    playlistItem = playlist.getItem(selectedItem);
                }
                if (playlistItem != null) {
                    if (playlistItem.source.isLive()) {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSetRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent ringtoneIntent = new Intent(this,
                                SetRingtoneService.class);
                        ringtoneIntent.putExtra(
                                "com.mivorio.dev546104.app989479.SetRingtoneService.AUDIO_ITEM",
                                playlistItem);
                        ringtoneIntent.putExtra(
                                "com.mivorio.dev546104.app989479.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra(
                                "com.mivorio.dev546104.app989479.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringtoneIntent);
                    } else {
                        Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSetRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu, adding items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is forced into the action bar. Otherwise it is
        // removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. A spinner requested earlier is
        // applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle entry matching the current mode each time the menu opens. Any mode
        // other than SEQUENTIAL checks "on".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // ONE_TRACK and ALL_TRACKS check their own entries. Any other mode checks "off".
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void showRefreshAction() {
        // Before the menu is built, the request is stored in refreshPending and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.
                    setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.
                    setActionView(refreshMenuItem, null);
        }
        // Cleared even with no menu item, so a stale request is not replayed later.
        refreshPending = false;
    }

    /**
     * Places a freshly built list, carrying the current modes and the activity's class name as its
     * id, into the manager's static slot, then starts an EXPAND request. The request names the
     * resource arrays, the save file and save-after-expanding. The manager replies with
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev546104.app989479.Audio547257.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio547257_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.name = "Audio547257/playlist_4";
        expander.loadMode =
                Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // Pass the Activity's class name as a simple
        // way to uniquely identify the playlist.
        expander.id = this.getClass().getName();

        // Put the playlist into static storage in PlaylistManager.
        Audio547257_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio547257_track_files);
        expandIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio547257_track_titles);
        expandIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio547257_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio547257_track_types);

        // Specify the file location.
        expandIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME",
                "Audio547257_playlist.json");
        expandIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        // The spinner starts here, and PlaylistManagerReceiver hides it on EXPANDED or
        // ERROR_EXPANDING.
        showRefreshAction();
    }

    /**
     * The list goes into the manager's static slot before the SAVE request starts, and the request
     * names the same file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev546104.app989479.Audio547257.PlaylistManager.action.SAVE",
                null, this, Audio547257_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME",
                "Audio547257_playlist.json");
        Audio547257_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Check which menu item was clicked.
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.refresh:
            // The scroll row is saved first, so the reloaded list can restore it in
            // refreshPlaylistView.
            saveListState();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.stop:
            if (playerService != null) {
                Intent stopIntent = new Intent(playerService.getStopAction(),
                                                null, this,
                                                playerService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        case R.id.goto_current_track:
            // Bring the track the player holds from this list into view; otherwise inform the
            // user that no track is selected.
            int row = (playerService != null) ? playerService.indexOfCurrentIn(playlist) : -1;
            // A negative row means the player's current track is not in this list, or no player
            // exists.
            if (row >= 0) {
                layoutManager.scrollToPosition(row);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        case R.id.share:
        {
            String nowPlayingText = "";
            // Prefers the player's title unless it is the no-track text, and adds the uri for
            // remote tracks. Without a track, it uses the list's current item via
            // buildNowPlayingText.
            if (playerService != null && playerService.hasTrack()) {
                String nowPlaying = playerService.getTrackTitle();
                if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
                    if (!nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to,
                                nowPlaying);
                    }
                }
                AudioItem trackItem = playerService.getCurrentItem();
                if (trackItem != null) {
                    if (trackItem.isRemote()) {
                        String uriAppend = trackItem.uri;
                        if (nowPlayingText.length() > 0) {
                            uriAppend = " " + uriAppend;
                        }
                        nowPlayingText += uriAppend;
                    }
                }
            } else if (playlist != null) {
                int playingItemIndex = playlist.getCurrentIndex();
                if (playingItemIndex != -1) {
                    AudioItem playingItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(playingItem);
                }
            }
            // With nothing to name, the share text is "listening to" plus the app's name.
            if (nowPlayingText.length() == 0) {
                String appName = AppConfig.getAppName(this, appNameResId);
                nowPlayingText = getString(R.string.listening_to,
                        appName);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_all:
            // Repeat entries act only when a list exists. Without one, handled stays false and the
            // base class sees the item.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio547257_activity_title);

        // The music controls come from a ViewStub. setInflatedId(NO_ID) keeps the inflated
        // layout's own id, so later findViewById(R.id.music_controls) calls find that layout.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controlsView = viewStub.inflate();
            if(controlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once and cached. updatePlayPauseButtons reuses them to switch
        // visibility.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Configure the buttons to trigger onClick methods in this
        // Activity when touched.
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set up the RecyclerView with a LinearLayoutManager.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Use the app name resource.
        if (appNameResId == -1) {
            // Resolved once. A value carried over from before stays in place.
            appNameResId = AppConfig.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // Restores the info dialog state, the title text, the spinner request and the expandable
        // flag, so recreation does not reload or lose them.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pendingTrack means the loading dialog was up, which also counts as restoring
            // the track info.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the track title text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.
                    getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.
                    getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Any row passed in "AutoPlayTrack" is played once the list and player are both ready.
            // -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        boolean isLoading = Audio547257_PlaylistManager.isLoadingOrExpanding(this);
        // If the manager is already loading or expanding, no new request is made. The result
        // arrives as a broadcast, and only the spinner is restored.
        if (!isLoading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio547257_track_types,
                    R.array.Audio547257_track_files);
            if (playlistExpandable) {
                // Load the saved playlist; it is expanded if it can't be loaded.
                needRefreshAction = true;
                // Loads the saved file, allowing an age of MAX_PLAYLIST_AGE. 0 is passed instead
                // when the info dialog is being restored. A file that cannot be loaded leads to
                // expansion through PLAYLIST_NOT_LOADED.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? MAX_PLAYLIST_AGE : 0L);
            } else {

                // A list that needs no expansion is built here directly from the resource arrays,
                // with no playlist-manager round trip.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.name =
                        "Audio547257/playlist_4";

                expander = expander.withResources(this,
                        R.array.Audio547257_track_files,
                        R.array.Audio547257_track_titles,
                        R.array.Audio547257_track_descriptions,
                        R.array.Audio547257_track_types);
                expander.loadMode =
                        Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // Pass the Activity's class name as a simple
                // way to uniquely identify the playlist.
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation, the saved flags already hold these values. Only a fresh launch
            // during a manager operation recomputes them.
            if (savedInstanceState == null) {
                // PlaylistManager is updating the playlist.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio547257_track_types,
                        R.array.Audio547257_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio547257_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTint take the tint from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTint(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is showing. Otherwise onCreate
        // restores the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Restored in onCreate and reapplied with setTrackTitle, so the title survives rotation
        // before the service reconnects.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are checked. An EXPANDED status triggers a new expansion, and a
        // SAVED one reloads the file with the usual age limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Audio547257_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Load the playlist from its stored file.
                loadPlaylist(MAX_PLAYLIST_AGE);
            }
        }
    }

    /**
     * 86,400,000 ms, which is 24 hours.
     */
    private static final long MAX_PLAYLIST_AGE = 86400000L;

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The receiver then shows the
     * list or starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Attempt to load the playlist.
        Intent loadIntent = new Intent(
                "com.mivorio.dev546104.app989479.Audio547257.PlaylistManager.action.LOAD",
                null, this, Audio547257_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME",
                "Audio547257_playlist.json");
        loadIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    private void setTrackTitle(String text) {
        // Stored even when the view is not found yet, so the text is still saved in instance state
        // and compared by later checks.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView =  findViewById(
                    R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String title) {
        // Cached after the first lookup. Calls made before the controls exist do nothing.
        if (currentTimeView == null) {
            currentTimeView = findViewById(
                    R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(title);
        }
    }

    // Blinks the current time while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the time label. Ticks arriving before the label has been
            // looked up do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private void stopBlink() {
        // Stopping also forces the label visible, so a blink never leaves it hidden. Without a
        // cached label the blinker is not stopped.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row and playback state are saved on every pause, so onRestart and a later
        // launch can restore them.
        saveListState();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is recreated for a configuration change, and cleared again in
        // onPause.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reads the player position once a second while playing. The loop ends when the player stops
     * or pauses, or when the seek bar or service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(position);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    if (playerService.isPlaying()) {
                        // Check again in one second.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
            // Gives the service this list and plays its current row, or row 0 without a list. This
            // replaces whatever list the player held.
            case R.id.play:
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    Intent playIntent = new Intent(
                            playerService.getPlayAction(),
                            null, Audio547257.this, playerService.getClass());
                    playIntent.putExtra("com.mivorio.dev546104.app989479.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex(): 0);
                    playIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYER_TYPE",
                            0);
                    startService(playIntent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (playerService != null) {
                    Intent pauseIntent = new Intent(playerService.getPauseAction(),
                            null, this, playerService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (playerService != null) {
                    Intent stopIntent = new Intent(
                            playerService.getStopAction(),
                            null, this, playerService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // When this list is playing, prev and next go to the service. Otherwise the list's
                // selection moves locally and the rows are redrawn, with no playback started.
                if (isPlaybackActive()) {
                    Intent prevIntent = new Intent(playerService.getPrevAction(),
                            null, this, playerService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        // Update the adapter contents.
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.error_no_playlist),
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                break;
            case R.id.next:
                if (isPlaybackActive()) {
                    Intent nextIntent = new Intent(
                            playerService.getNextAction(),
                            null, this, playerService.getClass());

                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter listAdapter =
                                recyclerView.getAdapter();

                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this,
                            getString(R.string.error_no_playlist),
                            Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Step through the basic repeat options.
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
                break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // After connecting, updatePlayerUi() will be called.
        if (!serviceBound && !bindRequested) {
            // Connect to the service if it is not already connected.
            bindRequested = true;
            Intent playIntent = new Intent(
                    "com.mivorio.dev546104.app989479.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYER_TYPE",
                    0);
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            bindService(new Intent(AudioCacheService.ACTION_START, null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // The receivers are registered with the local broadcast manager. Only broadcasts sent
        // in-process through it reach them.
        if (audioReceiver == null) {
            // Listen for player state changes.
            final IntentFilter completeFilter = new IntentFilter(
                    "com.mivorio.dev546104.app989479.broadcast.STATE_CHANGED");
            completeFilter.addAction("com.mivorio.dev546104.app989479.broadcast.NOW_PLAYING_TEXT_CHANGED");
            completeFilter.addAction("com.mivorio.dev546104.app989479.broadcast.POSITION_CHANGED");
            completeFilter.addAction("com.mivorio.dev546104.app989479.broadcast.TRACK_CHANGED");
            completeFilter.addAction("com.mivorio.dev546104.app989479.broadcast.ERROR");
            completeFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.
                        registerReceiver(audioReceiver, completeFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev546104.app989479.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app989479.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.
                        registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev546104.app989479.Audio547257.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app989479.Audio547257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app989479.Audio547257.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app989479.Audio547257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app989479.Audio547257.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver, filter);
            }
        }

        // Runs before the bind completes, so the controls first show the inactive state.
        // onServiceConnected then fills them in.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is busy saving or expanding it.
        if (playlistExpandable) {
            if (!Audio547257_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling stops the sync loop between rows, and its onPostExecute will not redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Leave the player service running, but disconnect from it.
        if (bindRequested) {
            unbindService(playerConnection);
            unbindService(cacheConnection);

            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            // Stop listening for player state changes.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            // Stop listening for playlist management messages.
            broadcastManager.
                    unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped and looked up again on the next use. The spinner is hidden,
        // which also clears refreshPending.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch and clearing pendingTrack keeps results from reaching a destroyed
        // screen.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        playerService = null;
        // The blink ticks hold this screen; they end with it.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio547257_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Reads the parent class names from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dialog;
        switch(which) {
        // The view is inflated once per dialog creation and kept in trackInfoView. OK or cancel
        // clears showingTrackInfo, so the dialog is not restored after rotation.
        case DIALOG_TRACK_INFO:
            // Create the layout view.
            trackInfoView =LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            DialogInterface.OnClickListener clickHandler =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    };
            dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, clickHandler).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and removes the dialog, but only if a
            // task is running.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Stop retrieving the track info.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingTrack = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progress;
            break;
        default:
            dialog = super.onCreateDialog(which);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);
        TextView textView;
        switch(which) {
        case DIALOG_TRACK_INFO:
            // Each optional section is shown with its heading and separator only when its text is
            // non-empty. Otherwise all three views are hidden. A missing title shows the "no
            // title" string instead.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // Set the track info.
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if ((trackInfoTitle != null) &&
                                (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View separatorView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) &&
                            (trackInfoArtist.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    separatorView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) &&
                            (trackInfoAlbum.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    separatorView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) &&
                            (trackInfoYear.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) &&
                            (trackInfoShoutcast.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    separatorView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) &&
                            (trackInfoDescription.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout. The saved offset
                                // is then applied to a measured view.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // Live streams fetch stream info unless the uri equals lastBadHtml, in which case
            // empty metadata is shown at once. Files use RemoteInfoLoader, or AssetInfoLoader for
            // assets.
            AudioItem track = pendingTrack;
            if (track != null) {
                if (track.source.isLive()) {
                    // Live stream.  Start the task and keep a pointer so it can be canceled
                    // if necessary.
                    if (isNewBadHtml(track.uri)) {
                        pendingTrack = track;
                        Audio547257StreamInfoListener listener =
                                new Audio547257StreamInfoListener(this, track);
                        StreamInfoTask  task =
                                new StreamInfoTask(listener);
                        metadataTask = task;
                        String[] params = new String[]{track.uri};
                        task.execute(params);
                    } else {
                        showTrackInfo(track, StreamMetadata.empty());
                    }
                } else {
                    // File - read its info using an AsyncTask.
                    pendingTrack = track;
                    Audio547257TrackInfoListener listener =
                        new Audio547257TrackInfoListener(this, track);
                    if (!track.isAsset()) {
                        RemoteInfoLoader task =
                                new RemoteInfoLoader(listener);
                        metadataTask = task;
                        task.execute(new String[]{track.uri});
                    } else {
                        AssetInfoLoader task =
                                new AssetInfoLoader(listener);
                        metadataTask = task;
                        try {
                            String assetFile = track.uri;
                            // A folder prefixes the asset path. For example, folder "audio" and
                            // uri "a.mp3" give "audio/a.mp3". A list still loading (after a
                            // rotation) has the assets folder every list gets.
                            String assetPath = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            if (assetPath != null && !"".equals(assetPath)) {
                                assetFile = assetPath + "/" + assetFile;
                            }
                            // openFd throws IOException when the asset is missing. That case
                            // clears the fetch and posts a fallback runnable.
                            AssetFileDescriptor afd = getAssets().openFd(assetFile);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio547257TrackInfoFallback(this, track));
                            }
                        }
                    }
                }
            } else {
                // With no pending track, an error toast is posted instead of starting a fetch.
                if (handler != null) {
                    handler.post(new Audio547257TrackInfoErrorToast(this));
                }
            }
            break;
        }
    }

    // Returns true if the uri differs from the last one that could not be read.
    private boolean isNewBadHtml(String html) {
        // A null uri counts as not new, so no stream-info fetch starts for it.
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once, then posts to the handler, which removes the loading dialog,
     * fills the trackInfo fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem track, final StreamMetadata metadata) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Without metadata, only the title is shown and the stream section stays
                    // empty. Otherwise the title gets two line breaks and the stream name, and the
                    // stream section lists online status, listeners, peak, maximum and bitrate.
                    if ((metadata == null) || (metadata == StreamMetadata.empty())) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    } else {
                        String descriptionText;
                        String lineBreak =
                                System.getProperty("line.separator");
                        String desc = metadata.getStreamName();
                        if (desc.length() > 0) {
                            trackInfoTitle = track.title + lineBreak + lineBreak + desc;
                        } else {
                            trackInfoTitle = track.title;
                        }
                        int online = metadata.online;
                        String onlineText = getString(online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);
                        descriptionText = onlineText + lineBreak;
                        int currentListeners = metadata.currentListeners;
                        int uniqueListeners = metadata.uniqueListeners;
                        descriptionText += getString(R.string.metadata_current_listeners,
                                                    currentListeners, uniqueListeners)
                                                    + lineBreak;
                        int peakListeners = metadata.peakListeners;
                        descriptionText += getString(R.string.metadata_peak_listeners,
                                                    peakListeners) + lineBreak;
                        int maxListeners = metadata.maxListeners;
                        descriptionText += getString(R.string.metadata_max_listeners,
                                                    maxListeners) + lineBreak;
                        int bitrate = metadata.bitrate;
                        descriptionText += getString(R.string.metadata_bitrate,
                                                    bitrate);
                        trackInfoShoutcast = descriptionText;
                    }
                    // Artist, album and year are cleared on every display, so only the title,
                    // stream section and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

}
