/*
 * Shows one fixed audio playlist in a RecyclerView above a play/pause/seek control bar, and drives
 * playback by sending action intents to a bound AudioService while a bound AudioCacheService
 * tracks downloads and offline copies. The playlist is either built at once from resource arrays
 * or loaded and expanded by the Audio547263_PlaylistManager service, whose LOADED and EXPANDED
 * broadcasts install it, reconcile it with the service's playlist and redraw the list. onStart
 * binds both services and registers three local receivers, and onStop saves, unbinds and
 * unregisters them, so service-backed UI updates only arrive between those two calls. Context-menu
 * entries run ringtone assignment behind write-settings and storage permission checks, sharing, a
 * track-info dialog fed by background metadata tasks, and cache downloads. Shuffle and repeat
 * modes are stored in shared preferences and copied into both the local and the service playlist.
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

public class Audio547263 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean isEnabled = true;
    /**
     * The activity helper.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /** Toolbar background color. */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with the no_track string to tell whether a real title is showing, and it survives
     * recreation through the "StatusText" key.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after onStop has unbound it. Every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True only between the cache connection's onServiceConnected and its disconnect or onStop;
     * onStop unbinds the cache connection only while this is set.
     */
    private boolean cacheBound;
    /**
     * Direct handle on the cache service; when it is null, the download and delete actions fall
     * back to sending intents to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cache-state reconciliation started on each cache connection and cancelled in onStop, whose
     * cancel flag ends its loop early.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description, captured on save and applied after layout
     * when the dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the text of the track-info dialog. They are set before
     * showDialog(2), read by onPrepareDialog, and saved and restored so an open dialog comes back
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is showing; it is saved as
     * "GettingTrackInfo" so the fetch can restart after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed. Callbacks clear it before posting their results.
     */
    MetadataTask pendingTask;
    /**
     * URI of the last live stream whose metadata came back empty. It is written from the stream
     * listener callback and read on the UI thread, hence volatile, and it stops the same stream
     * from being queried again.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand; it
     * keeps the refresh action, the save in onStop and the reload in onRestart active.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the playlist and the service are ready;
     * refreshList and onServiceConnected clear it after acting.
     */
    private boolean pendingAutoPlay;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, null until the menu exists or when the refresh action
     * was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress-spinner request made before refreshItem existed, so onCreateOptionsMenu
     * can show the spinner once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is on screen; its OK and cancel handlers clear it, and
     * onCreate reads the saved value to pick the playlist age limit.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. onServiceConnected may swap it for the service's own
     * instance when the two match, so index and state changes are then seen by both.
     */
    private Playlist playlist;
    private AudioCacheBinding cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource id for the app name, looked up once in onCreate and used by the share
     * fallback text.
     */
    int brandingId = -1;
    /** Request code for permission checks. */
    private int pendingRequestCode = -1;
    /** List position of the item waiting for a permission result. */
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick successive messages replace each other's text
     * instead of queueing.
     */
    private Toast toast = null;
    /**
     * Tint for active controls, overwritten by applyToolbarColors, which onCreate calls.
     */
    private int normalColor = -536870913;
    /**
     * Tint for inactive indicators; applyToolbarColors derives it from the toolbar theme and falls
     * back to normalColor.
     */
    private int selectedColor = -536870913;
    /**
     * serviceStartRequested is set as soon as a bind is issued, so onStart does not bind twice and
     * onStop knows it must unbind; serviceBound is true only while the audio connection is live.
     */
    private boolean serviceBound = false, serviceStartRequested = false;
    /**
     * These flags gate which context-menu and share actions are offered and acted on; all start
     * enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the next blink tick will apply to the elapsed-time label; flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so posting to it moves
     * background metadata results back onto the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is played once,
     * when the playlist and the service are both available, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Bind callback for AudioService. It refreshes the controls, restarts the pause blink,
     * reconciles the service's playlist with this one, and then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            // Reconciliation: an empty service gets this playlist, while a matching one is adopted
            // here and in the adapter so both sides share one instance. A service busy with some
            // other playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // An explicit autoPlayTrack wins over pendingAutoPlay; both are cleared so the
                // auto-play happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators take the stored preference first, so they reflect the saved modes
            // even before any playlist exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its value, and playTrack rebinds when
            // it sees serviceBound false.
            serviceBound = false;
        }
    };

    /**
     * Bind callback for AudioCacheService. On connect it sets the cache file names and starts a
     * fresh PlaylistCacheTask that reconciles each item's cache state with the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Both file names are fixed strings; the second carries this activity's prefix.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio547263_cache.dat");
            // A new task is created on every connection and only the latest is kept in cacheTask
            // for cancelling in onStop.
            cacheTask = new PlaylistCacheTask(Audio547263.this);
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Blinks the elapsed-time label while playback is paused; started on Paused and ended through
     * stopTitleBlink, which also leaves the label visible.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It reschedules itself only while the service is
     * playing and seekBar is set, so pausing or onStop, which clears seekBar, ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int value = audioService.getPosition();
                // A position of -1 means the service has none; the label then shows 0:00.
                if (value != -1) {
                    seekBar.setProgress(value);
                    setCurrentTime(TimeFormat.format(value));
                } else {
                    seekBar.setProgress(value);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text. Example: title "Song", artist "A", year "1999", no album gives "Song
     * (A, 1999)", then a space and the uri when isRemote(). With no title, only the uri is used. The
     * result passes through the listening_to format, or is "" when there is nothing to name.
     */
    private String describeItem(AudioItem item) {
        // The caller falls back to the app-name text when this returns "".
        String message = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example with album and year but no artist: title "Song", album "B", year "1999"
                // gives "Song (B, 1999)". Only year gives "Song (1999)". With none of the three,
                // the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    message = item.title + " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasAlbum) {
                        message += album;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                } else {
                    message = item.title;
                }
                // The URI is appended only for remote items, so local assets share just the text.
                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                message = item.uri;
            }
        }
        // An empty message yields "" rather than a formatted string, so callers can test its
        // length.
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * requestCode 1, 2 and 3 mean ringtone, notification and alarm, the same numbers as the
     * context-menu groups. The position is kept in pendingPosition so
     * onRequestPermissionsResult can continue the request.
     */
    private void requestSoundPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        // Without storage permission the ringtone step stops here. Either the rationale dialog or
        // the system prompt leads on to onRequestPermissionsResult with the same request code, and
        // that callback reads pendingPosition.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode as it is when OK is tapped,
                                        // which is the code stored at the top of this method.
                                        ActivityCompat.requestPermissions(Audio547263.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
                return;
            }
            // The system prompt is requested directly when no rationale is needed; its result
            // arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // With permission already granted, the request is carried out at once and the pending pair
        // is cleared, since no callback will follow.
        switch (requestCode) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the manager service to load the saved JSON playlist, limited to the given age. The
     * result arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev546104.app989479.Audio547263.PlaylistManager.action.LOAD", null,
                this, Audio547263_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", "Audio547263_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Can be called from a background listener, so the pending fields are cleared at once and all
     * view work is posted to the handler. The progress dialog is removed and the info dialog
     * shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    // Example: with a stream name "X" the title becomes the item title, two line
                    // separators, then "X"; with an empty name it is just the item title.
                    // StreamMetadata.empty() is treated like null.
                    if (metadata != null &&
                            metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getStreamName().length() > 0 ?
                                item.title + lineSeparator + lineSeparator +
                                        metadata.getStreamName() : item.title;
                        // Builds the stream block one fact per line: online or offline (online is
                        // any non-zero value), current and unique listeners, peak, max and
                        // bitrate.
                        trackInfoShoutcast = getString(metadata.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no artist, album or year, so those sections are emptied and
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * The active state is drawn with normalColor and the inactive one with selectedColor. SHUFFLE
     * keeps whatever drawable is set; the other modes reset the shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, updates the
     * indicator, stores the mode under PLAYLIST_MODE and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Only switching to SHUFFLE reorders the list, and the adapter is told so the rows
            // redraw in the new order; SEQUENTIAL only changes the field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is reshuffled only when its order differs from the freshly shuffled
            // local one, or when there is no local list to compare.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.isSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so getShuffleMode reads the new value at once.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain icon in the inactive tint, ONE_TRACK the repeat-one icon in the active
     * tint, and ALL_TRACKS the plain icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and the local playlist, updates the indicator, stores it under
     * REPEAT_MODE and shows the optional toast. The indicator click cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener serves OK and Cancel; callers tell them apart by the which argument, and
     * the cancel listener covers back-button or outside-tap dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOkListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onOkListener)
                .setNegativeButton(android.R.string.cancel, onOkListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says it is
     * playing and this playlist is the one playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Both buttons are looked up lazily and cached, since this can run before or after the
        // control bar is inflated.
        boolean isPlaying = playing && isPlayingPlaylist();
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
     * Needs a bound cache service and a non-empty name; the full path comes from the service.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Returns false for a null URL or one equal to lastBadHtml. Example: lastBadHtml "u" and url
     * "u" gives false, so onPrepareDialog shows empty stream info without a new query.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Needed on API 23 and later when this app may not modify system settings. OK opens the system
     * screen with request code 50 and onActivityResult continues the request; any other choice
     * drops the pending request.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The settings screen is scoped to this app's package through a
                                // package: URI.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev546104.app989479"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Playlist.beginMerge() runs before the match check. When the service already holds a
        // matching playlist, the current index is left as it is and only the playback state is
        // copied.
        if (audioService != null && loadedPlaylist != null) {
            // A service without a playlist skips the reconciliation and just receives the loaded
            // list below.
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.beginMerge();
                // When the service still holds this activity's previous playlist, index matching
                // is skipped and only the playback state is copied.
                if (!currentPlaylist.matches(playlist)) {
                    // A service playing an unrelated playlist is left untouched: nothing is copied
                    // and setPlaylist is not called.
                    if (!currentPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the item the service
                    // reports as current; otherwise that item is searched in the loaded list.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(currentPlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        // The item is matched as a whole first, then by URI, so a reloaded copy of
                        // the same track is still found.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one past the loaded list's end, leaves the loaded list's
                    // own current index as it was.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list takes over the service's playback state so the list rows show
                // the right status.
                loadedPlaylist.playbackState = audioService.getState();
            }
            // The service always ends up holding the loaded list, and its startIndex is reset to 0
            // as playTrack and onClick also do.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the toast is created once with empty text and then only
     * retexted.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * titleColor -1 means the swatch gave no title color, so the toolbar theme's text color is
     * used instead.
     */
    private void applyToolbarColors(int titleColor) {
        // If the theme attribute is missing, normalColor keeps its current value.
        if (titleColor == -1) {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, attr));
            }
        } else {
            normalColor = titleColor;
        }
        // selectedColor falls back to normalColor, then becomes the theme's inactive variant of it
        // when the toolbar theme resolves.
        selectedColor = normalColor;
        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            selectedColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, attr), normalColor);
        }
        // Transport buttons, title and time labels take the active color; shuffle and repeat start
        // in the inactive tint until their update methods recolor them.
        ImageView icon = findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(normalColor);
        }
        label = findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(normalColor);
        }
        icon = findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        // Called from onCreate with -1 and again from onToolbarSwatchReady, so every control is
        // retinted when the swatch arrives.
        icon = findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        label = findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(normalColor);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid position, not a live stream,
     * phone radio for the ringtone type. Each failure shows a toast and stops. Success hands the
     * work to SetRingtoneService.
     */
    private void setRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // A pendingPosition of -1 fails isValidIndex and ends at the could-not-get-item toast.
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // getRingtoneTypeName throws for types other than the three RingtoneManager types, so only
        // those may be passed in.
        if (item.source.isLive()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Without a phone radio only the ringtone type is refused. Notification and alarm sounds
        // are still allowed, matching the menu built in onItemContextMenu.
        if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The service gets the item, the playlist's asset folder and the type; it reports back
        // through the RINGTONE_SET or ERROR broadcasts.
        Intent service = new Intent(this, SetRingtoneService.class);
        service.putExtra("com.mivorio.dev546104.app989479.SetRingtoneService.AUDIO_ITEM", item);
        service.putExtra("com.mivorio.dev546104.app989479.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        service.putExtra("com.mivorio.dev546104.app989479.SetRingtoneService.RINGTONE_TYPE", type);
        startService(service);
    }

    /**
     * The label is looked up once and cached; onStop does not clear this cache.
     */
    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Moves the local cursor, hands the whole playlist to the service, and starts its play action
     * for the given index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The local index changes even when nothing is played below, such as when the adapter
            // has no item there or the service is null.
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter, so a position beyond the adapter's list plays
        // nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app989479.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi treat the title as unknown
            // and read the new one from the service.
            titleView = null;

            // audioService outlives unbinding, so after onStop this path rebinds;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Already bound: the controls are refreshed at once to show the new track.
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /** Event category name used for analytics. */
    private static String getEventName() {
        // Worked value: "Audio".toLowerCase() is "audio", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text is kept even if the view is not
     * inflated.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Hands the manager an empty playlist carrying the current modes, then asks it to fill that
     * list from the resource arrays, save it as JSON and broadcast PLAYLIST_EXPANDED or an ERROR
     * with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app989479.Audio547263.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio547263_PlaylistManager.class);
        // The name, load mode and id match those used in onCreate's direct build, so the expanded
        // list compares as the same playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio547263/playlist_7";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The playlist goes to the manager through its static current-playlist slot rather than
        // the intent.
        Audio547263_PlaylistManager.setCurrentPlaylist(expander.build());
        // Only resource ids travel in the intent; the manager reads the arrays itself.
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio547263_track_files);
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio547263_track_titles);
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio547263_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio547263_track_types);
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", "Audio547263_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner, or defers it until the refresh menu item exists.
        startRefreshProgress();
    }

    /**
     * Binds the playlist to the list, restores the saved scroll, and then performs any pending
     * auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist so the RecyclerView
        // keeps its scroll state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio547263));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row stored by saveListPosition, or to row 0 when nothing was stored.
        restoreListPosition();

        // Without both a playlist and a service the auto-play flags stay pending for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack 3 while the service is paused on this same playlist plays
            // nothing, yet autoPlayTrack still resets to -1, so a paused session is never
            // restarted.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play happens when the service reports isStopped(), or when it is paused on a
                // different playlist. A paused session on this same playlist stays paused.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                // The request is used up whether or not a track was started.
                autoPlayTrack = -1;
            } else {
                // With no pending auto-play there is nothing more to do.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; list position lives apart in
     * the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev546104.app989479.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Takes the stored mode when preferences are available, otherwise the local playlist's, then
     * the service's, else OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode defaults to OFF when nothing is stored, so the fallbacks run only when
        // getPrefs returns null.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // OFF is the default for a fresh install.
            String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(name);
        } else {
            return null;
        }
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String name = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(name);
        } else {
            return null;
        }
    }

    /**
     * Reads the row saved by saveListPosition, 0 when absent, and scrolls there.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is, along with the playlist's state name and
     * current track.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // RecyclerView.NO_POSITION is returned when no row is fully visible, such as for an
            // empty list.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // playlist.playbackState must be non-null here, since its name() is stored.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The main gate for controls and broadcasts: the service must hold a playlist that
     * isSameAs accepts as this one.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 apps could write system settings without asking, so this returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE means no radio.
     * That check hides the ringtone menu entry and blocks the ringtone type.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the menu item is not created yet, the request is kept in startProgressWhenReady and
     * replayed by onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred request, so the spinner never appears late after the work has ended.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the seek bar, times, title and play/pause buttons from the service. When the
     * service is absent or busy with another playlist, everything is reset to a no-track state.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop clears seekBar; a layout without a seek bar skips
        // the whole refresh.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Also redraws the list so no row keeps showing a playing state.
        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            // Enabled only while this playlist is the service's, so user drags always target this
            // list's track.
            seekBar.setEnabled(true);
            // Update display if service has current track.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is read from the service only when none is shown or it is the no_track
                // text, so an error or now-playing text already set is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int val = audioService.getPosition();
                String timeString;
                // -1 from getPosition or getDuration means unknown and shows 0:00.
                if (val != -1) {
                    seekBar.setProgress(val);
                    timeString = TimeFormat.format(val);
                } else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTime(timeString);
                val = audioService.getDuration();
                if (val != -1) {
                    timeString = TimeFormat.format(val);
                } else {
                    timeString = "0:00";
                }
                setTotalTime(timeString);
                // Each refresh while playing schedules another progress tick.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A fresh listener is installed on every refresh; only user drags seek.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The service seeks only when this playlist is playing, but the label follows
                    // the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts the current playlist in the manager's static slot and asks it to write the JSON file;
     * PLAYLIST_SAVED needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app989479.Audio547263.PlaylistManager.action.SAVE", null,
                this, Audio547263_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", "Audio547263_playlist.json");
        // The playlist must be in the static slot before the SAVE intent is sent, since the
        // manager reads it from there.
        Audio547263_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Needs the cached label; the label is forced visible because a blink tick may have left it
     * hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row tap: plays the tapped position; negative positions, which the adapter may report for
     * rows without a valid position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id carries the action and the item id the row position, which
     * onContextItemSelected decodes. Share, sound and info entries appear for any valid position;
     * download entries only for downloadable items.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a phone radio, matching the check in
            // setRingtone.
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Groups 11, 12, 13, 18 and 19 are download and play, download, cancel download, reset
            // and delete cache file.
            if (item != null && item.isDownloadable()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(18, position, 0, R.string.audio_context_menu_reset);
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio547263_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The static helper is shared by every instance of this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen. Permission is re-checked directly and,
     * when granted, the stored request continues into the storage check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set; a cancel in the meantime leaves nothing
                // to continue.
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestSoundPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control-bar buttons. Play, pause and stop talk to the service, prev and next
     * move either the service or just the local cursor, and the indicators toggle or cycle the
     * modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands the whole playlist to the service and starts from the local current index, or
        // 0 without a playlist; nothing happens before the service is bound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent service = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                service.putExtra("com.mivorio.dev546104.app989479.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() :
                        0);
                service.putExtra("com.mivorio.dev546104.app989479.extra.PLAYER_TYPE", 0);
                startService(service);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While another playlist is playing, prev and next only move this list's cursor and
            // redraw the rows; nothing is played.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE using the stored mode as the current
            // one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with its
            // own toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id holds the list position and the group id holds the action, as added in
     * onItemContextMenu. An id of -1 means the item is not one of these entries.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 only shows progress dialog 3; onPrepareDialog for that dialog starts the
        // metadata fetch for pendingItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(position);
                if (currentItem != null) {
                    pendingItem = currentItem;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent download;
        AudioItem currentItem;
        switch (groupId) {
            // Groups 1 to 3 first need write-settings access, where the OS requires it, then
            // storage permission, before setRingtone runs with that group's type.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;
            // Shares the selected row's description, falling back to the app name; a missing
            // playlist or item gives an error toast instead.
            case 4:
                if (shareMenuEnabled) {
                    Intent messageIntent = null;
                    if (playlist != null) {
                        currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            String message = describeItem(currentItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppConfig.getAppName(this, brandingId));
                            }
                            messageIntent = new Intent(Intent.ACTION_SEND);
                            messageIntent.setType("text/plain");
                            messageIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (messageIntent != null) {
                        startActivity(messageIntent);
                    }
                }
                break;
            // Download and play: a PendingIntent that plays this row in AudioService is handed to
            // the cache service, which fires it once the download finishes.
            case 11: {
                // Start download and auto-play
                if (playlist != null) {
                    currentItem = playlist.getItem(position);
                    if (currentItem != null && currentItem.isDownloadable() &&
                            !currentItem.source.isLive()) {
                        // A fresh request code per PendingIntent, since two with equal intents and
                        // the same request code would be merged into one.
                        int requestId = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = currentItem.title;
                        Intent actionIntent = new Intent("com.mivorio.dev546104.app989479.audio.action.PLAY", null,
                                this, AudioService.class);
                        actionIntent.putExtra("com.mivorio.dev546104.app989479.extra.TRACK_INDEX", position);
                        actionIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            actionIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        actionIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio547263_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            actionIntent.putExtra("com.mivorio.dev546104.app989479.extra.TITLE", title);
                        }
                        // The nested PendingIntent lets the play step reload this playlist's JSON
                        // file if needed.
                        Intent loadIntent = Audio547263_PlaylistManager.createLoadIntent(
                                this, "Audio547263_playlist.json");
                        actionIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));
                        // With flags 0 an existing matching PendingIntent would be reused; the
                        // unique requestId avoids that.
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestId, actionIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent that starts AudioCacheService.
                            if (cacheService != null) {
                                cacheService.startDownload(currentItem.uri, false,
                                        true, pendingIntent);
                            } else {
                                download = new Intent("com.mivorio.dev546104.app989479.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev546104.app989479.extra.FROM_URI",
                                        currentItem.uri);
                                download.putExtra("com.mivorio.dev546104.app989479.extra.AUTOPLAY",
                                        true);
                                download.putExtra("com.mivorio.dev546104.app989479.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only: same route as above without the auto-play intent; live streams and
            // non-downloadable items are skipped.
            case 12:
                // Start download without auto-play
                if (playlist != null) {
                    currentItem = playlist.getItem(position);
                    if (currentItem != null && currentItem.isDownloadable() &&
                            !currentItem.source.isLive()) {
                        if (cacheService == null) {
                            download = new Intent("com.mivorio.dev546104.app989479.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev546104.app989479.extra.FROM_URI",
                                    currentItem.uri);
                            download.putExtra("com.mivorio.dev546104.app989479.extra.AUTOPLAY",
                                    false);
                            startService(download);
                        } else {
                            cacheService.download(currentItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the entry does nothing.
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        cacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row, as a tap does.
            case 14:
            case 15:
                // Start play
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when this playlist is the service's and the row is playable.
            case 16:
                // Pause
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isPlayable(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isPlayable(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            // Reset: if this playlist is playing the row, playback rewinds to 0; the cached size
            // for the row's URI is zeroed and the rows redraw.
            case 18:
                // Clear
                if (audioService != null && playlist != null) {
                    // changed stays false when neither branch runs, such as with no cache service
                    // on another playlist, so the list is not redrawn.
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isPlayable(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setFileSize(playlist.uriAt(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setFileSize(playlist.uriAt(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete goes straight to the bound cache service or else through a DELETE intent.
            case 19:
                // Delete cache file
                if (playlist != null) {
                    currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        if (cacheService == null) {
                            download = new Intent("com.mivorio.dev546104.app989479.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev546104.app989479.extra.FROM_URI",
                                    currentItem.uri);
                            startService(download);
                        } else {
                            cacheService.deleteCacheFile(currentItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Order matters: the control bar is inflated before its buttons are wired, saved state is
     * restored before the playlist source is chosen, and the toolbar colors come last, once every
     * control exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio547263_activity_title);

        // The control bar sits in a ViewStub; if inflation yields nothing the stub is hidden.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id from the inflated layout instead of replacing it with the stub's.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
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
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain this RecyclerView; it is used without a null check here and
        // elsewhere.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (brandingId == -1) {
            brandingId = AppConfig.getAppNameResId(this);
        }

        // True when a track-info dialog was open or a fetch was pending before recreation; the
        // playlist load below then uses an age limit of 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // autoPlayTrack is consumed by refreshList or onServiceConnected once both the playlist
        // and the service exist.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track starts disabled on every creation.
        pendingAutoPlay = false;
        // If the manager is already loading or expanding, no new request is made and the outcome
        // arrives by broadcast.
        if (!Audio547263_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio547263_track_types, R.array.Audio547263_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is 86400000 ms, one day, normally, or 0 while track info is being
                // restored.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built here synchronously from the resource arrays
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio547263/playlist_7";
                expander = expander
                        .withResources(this,
                                R.array.Audio547263_track_files,
                                R.array.Audio547263_track_titles,
                                R.array.Audio547263_track_descriptions,
                                R.array.Audio547263_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the saved values from
            // the bundle stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio547263_track_types, R.array.Audio547263_track_files);
            }
            if (Audio547263_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        // The current rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks for the theme's text color, since no toolbar swatch has arrived yet.
        applyToolbarColors(-1);
    }

    /**
     * Builds dialog 2, the track-info view, and dialog 3, an indeterminate progress dialog shown
     * during metadata fetches.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Closing by OK or by cancel clears showingTrackInfo, so the dialog is not restored
            // after recreation.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Cancelling the progress dialog stops the fetch and removes the dialog so it is built
            // anew next time.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Nothing is done when no task is pending, such as after the result has
                        // already been posted.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is pinned to the action bar when enabled; refresh is kept only when needed and any
     * deferred spinner is replayed now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Storing refreshItem here lets startRefreshProgress show the spinner directly from now
        // on.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch so its callback does not post into a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        // The blink ticks hold this screen; they end with it.
        titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Options-menu actions; handled stays false for unknown items and for the shuffle entries, so
     * the base class also sees those.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            // Scrolls to the service's current item within this playlist, or shows a toast when it
            // is not in it.
            case R.id.goto_current_track:
                int row = (audioService != null) ? audioService.indexOfCurrentIn(playlist) : -1;
                if (row >= 0) {
                    layoutManager.scrollToPosition(row);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // The list position is saved first so refreshList can scroll back after the expanded
            // list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Prefers the service's title plus the remote item's URI; otherwise describes the
            // local current item; otherwise names the app. Example: title "Song" on a remote item
            // gives the listening_to text for "Song", a space, then the URI.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                // An empty message, such as for a no_track title on a local item, is replaced by
                // the app-name text.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppConfig.getAppName(this, brandingId));
                }
                Intent messageIntent = new Intent(Intent.ACTION_SEND);
                messageIntent.setType("text/plain");
                messageIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(messageIntent);
                handled = true;
                break;
            }
            // Shuffle entries go through setShuffleMode without a toast; the radio check is set in
            // onPrepareOptionsMenu.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saving here keeps the scroll row across leaving and returning.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the fetch that dialog 3 waits for.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The dialog is filled only while showingTrackInfo is set and the view exists.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;

                // An empty title falls back to track_has_no_title.
                text = trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View heading;
                View line;

                // Each section, heading plus divider plus text, is shown only when its value is
                // non-empty; artist, album, year, stream and description follow the same pattern.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = trackInfoView.findViewById(R.id.artist_text);
                boolean visible = trackInfoArtist != null && trackInfoArtist.length() > 0;
                if (visible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                visible = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (visible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                visible = trackInfoYear != null && trackInfoYear.length() > 0;
                if (visible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                visible = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                if (visible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                visible = trackInfoDescription != null && trackInfoDescription.length() > 0;
                if (visible) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll is applied after layout by posting, since the new text
                        // has no height yet.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Picks the fetch by source: live stream, packaged asset, or remote file. With no
            // pending item the progress dialog is simply removed.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream already known to return empty metadata skips the query and shows
                // empty info at once.
                if (item.source.isLive()) {
                    // Shoutcast stream
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingItem = item;
                        StreamInfoListener listener = new StreamInfoListener() {

                            @Override
                            public void onResult(StreamMetadata result) {
                                // An empty result records the URI as lastBadHtml so the next
                                // request for it skips the network.
                                if (result == StreamMetadata.empty()) {
                                    lastBadHtml = item.uri;
                                    result = StreamMetadata.empty();
                                }
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                            }
                        };
                        // The task is kept in pendingTask so cancelling dialog 3 or destroying the
                        // activity can stop it.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingItem = item;
                // Shared by the asset and remote loaders; it clears the pending fields, then posts
                // the dialog swap to the UI thread.
                TrackInfoCallback listener = new TrackInfoCallback() {

                    @Override
                    public void onTrackInfo(final TrackInfo result) {
                        // Clearing these first stops the progress dialog's cancel handler from
                        // acting on a finished task.
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = result != null && result.title != null && result.title.length() > 0
                                            ? result.title : item.title;
                                    trackInfoArtist = result != null ? result.artist : "";
                                    trackInfoAlbum = result != null ? result.album : "";
                                    trackInfoYear = result != null ? result.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets open through the playlist folder. Example: folder "music" and uri "a.mp3"
                // give "music/a.mp3"; an empty or null folder gives "a.mp3".
                if (item.isAsset()) {
                    AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
                    pendingTask = assetLoader;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the fetch is abandoned and the progress
                        // dialog removed on the UI thread.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is treated as remote and fetched by its URI.
                RemoteInfoLoader remoteLoader = new RemoteInfoLoader(listener);
                pendingTask = remoteLoader;
                remoteLoader.execute(new String[]{item.uri});
                return;
            }
            // Dialog 3 shown without a pending item, such as after a cancelled fetch, is just
            // dismissed.
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio items that match the stored modes each time the menu
     * opens; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resourceId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                item = subMenu.findItem(resourceId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resourceId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(resourceId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestSoundPermission; on grant the ringtone is set for the stored
     * position, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every result, including codes handled by the base
        // class.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Re-syncs an expandable playlist with the manager's last recorded status after the screen
     * returns from the background.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // EXPANDED triggers a fresh expansion; SAVED reloads the file with a one-day age
            // limit; other statuses leave the list as it is.
            PlaylistStatus status = Audio547263_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is captured only while the dialog is open, since trackInfoView's scroll means
        // nothing otherwise.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers for this start cycle, then draws
     * the controls in their current state.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // The guard keeps a second onStart from binding twice; onStop clears it after unbinding.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev546104.app989479.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache bind piggybacks on the audio bind, so both are requested together and
            // onStop releases them together.
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if onStop has cleared it, so no receiver is registered
        // twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app989479.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app989479.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app989479.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app989479.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app989479.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app989479.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app989479.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app989479.Audio547263.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app989479.Audio547263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app989479.Audio547263.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app989479.Audio547263.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app989479.Audio547263.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Before the service connects this shows the no-track state; onServiceConnected refreshes
        // again.
        refreshPlaybackUi();
    }

    /**
     * Saves, cancels the cache task, unbinds, unregisters, and drops cached views so nothing
     * outlives the visible period.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skips the save when the manager is already saving or expanding.
        if (playlistExpandable && !Audio547263_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbindService is called only when a bind was requested in onStart or playTrack.
        if (serviceStartRequested) {
            unbindService(audioConnection);
            if (cacheBound) {
                unbindService(cacheConnection);
                cacheBound = false;
            }
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing seekBar also ends the progress loop, since progressUpdater reschedules only
        // while seekBar is set.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * -1 means no background color; otherwise the control bar takes the toolbar color. Text and
     * icon tints are always reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Reacts to the manager's broadcasts: installs a loaded or expanded playlist, starts an
     * expansion when nothing could be loaded, and stops the spinner when an expansion ends or
     * fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app989479.Audio547263.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, because isSameAs compares the service's
                // list with the previous playlist here.
                boolean handOverPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the result through its static slot; the stored modes are
                // reapplied because the loaded file may carry older ones.
                Playlist loadedPlaylist = Audio547263_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Reconciles the service's current track first, then shows the list and saves
                    // the loaded copy.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // A service that had no playlist, or was holding the previous copy of this
                    // one, is switched to the new instance.
                    if (handOverPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app989479.Audio547263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app989479.Audio547263.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as PLAYLIST_LOADED except the save, which the manager does
                // itself because expandPlaylist asked it to save after expanding.
                boolean handOverPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio547263_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (handOverPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Ends the spinner whether or not a playlist came back.
                stopRefreshProgress();
            } else if ("com.mivorio.dev546104.app989479.Audio547263.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev546104.app989479.Audio547263.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name; valueOf throws otherwise.
                String statusExtra = intent.getStringExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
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
     * Applies playback broadcasts to the controls, but only while the service is playing this
     * playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev546104.app989479.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.mivorio.dev546104.app989479.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app989479.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and blanks a real title while leaving the no_track
                    // text as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused blinks the elapsed time until the next Preparing, Stopped or Playing
                    // state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so each shows its current status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app989479.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored while seekBar is cleared, such as after onStop.
                if (seekBar != null) {
                    int value = intent.getIntExtra("com.mivorio.dev546104.app989479.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTime(TimeFormat.format(value));
                }
            } else if ("com.mivorio.dev546104.app989479.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev546104.app989479.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped with a real title showing, the new
                // text is blanked instead.
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    value = "";
                }
                setTrackTitle(value);
            } else if ("com.mivorio.dev546104.app989479.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev546104.app989479.broadcast.ERROR".equals(action)) {
                // Errors replace the title text.
                String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app989479.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs off the UI thread over every playlist item, bringing each cache entry's pinned flag and
     * state in line with the keep-offline setting, the files on disk and the current playback. It
     * reads the activity's fields directly and returns whether anything changed.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio547263 activity;

        PlaylistCacheTask(Audio547263 activity) {
            this.activity = activity;
        }

        /**
         * Checks isCancelled on each item, so onStop's cancel ends the loop early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isKeepOffline();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
                String uri;
                // With a service the current item's playback status is also written; without one
                // only the pin and download states are reconciled.
                if (activity.audioService != null) {
                    boolean isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the current-item branch below is skipped
                    // because isSame is false.
                    AudioItem currentItem = isSame ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int queueSize = activity.playlist.size();
                    // The size is read once, so items added during the run are not visited.
                    for (int i = 0; i < queueSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned entry is unpinned when keep-offline is off or its file
                                // is missing.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.filename))) {
                                        activity.cacheService.setFileFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Example: an unpinned DOWNLOADED entry is pinned when
                                    // keep-offline is on and its file exists; otherwise it is
                                    // reset to NONE. Either way the list needs a redraw.
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.filename)) {
                                        activity.cacheService.setFileFlag(uri, true);
                                    } else {
                                        activity.cacheService.setFileStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded only with auto-download on, and
                                // never for live or non-downloadable items.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isSame || !isCurrent)) {
                                    // An entry marked playing or streaming that is no longer the
                                    // current item is set to STOPPED.
                                    activity.cacheService.setFileStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing, PAUSED
                            // while paused; a stopped service leaves its state unchanged.
                            if (isSame && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setFileStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setFileStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setFileStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the pin rules run, and entries that need no change
                    // are skipped with continue.
                    int queueSize = activity.playlist.size();
                    for (int i = 0; i < queueSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned entry whose file still exists under keep-offline stays
                                // as it is.
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.cacheService.setFileFlag(uri, false);
                                } else {
                                    // Unpinned entries other than DOWNLOADED are left as they are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.filename)) {
                                        activity.cacheService.setFileFlag(uri, true);
                                    } else {
                                        activity.cacheService.setFileStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a pin or state write, so changed means a real
                                // update.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list once at the end, and only when the task was not cancelled and something
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
