/*
 * Presents a playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and
 * sends playback commands to a bound AudioService while a bound AudioCacheService handles
 * downloads and cache records. onCreate either builds the list directly from resource arrays or
 * asks Audio547262_PlaylistManager to load or expand it; the manager answers through local
 * broadcasts that PlaylistManagerReceiver turns into the shown playlist, handing it to the service
 * when the service holds none or an equal one. onStart binds both services and registers three
 * receivers, and onStop undoes both, saves an expandable list and cancels the CacheSyncTask that
 * reconciles cache records once the cache service connects. Row context menus encode the action in
 * the group id and the row in the item id, and drive track-info dialogs, downloads, sharing and a
 * permission chain that sets a track as ringtone, notification or alarm sound.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * Row taps and context menus arrive from PlaylistAdapter through the two listener interfaces, and
 * each transport button wired in onCreate reports to onClick, which dispatches on the view id.
 */
public class Audio547262 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Static, so one checker serves all instances; isParentReachable asks it with the fixed key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means not yet looked up; onCreate fills it from AppConfig, and both share paths pass it
     * to AppConfig.getAppName for their fallback text.
     */
    int appNameResId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioCacheBinding cacheBinding;
    /**
     * Set when audioConnection connects and cleared in onDestroy. Until then most paths test it
     * for null and do nothing, so commands issued before binding are dropped rather than queued.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The list this screen shows. It can be a separate object from the service's list; isSameAs
     * decides whether the two describe the same playlist, and the connection callback and the
     * playlist receiver replace this field with the service's or the manager's object.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Action waiting on a permission: 1 ringtone, 2 notification, 3 alarm, the same numbers as the
     * context-menu groups and the runtime permission request codes; -1 means none. The arg field
     * holds the track index. Both survive the trip through the settings screen and the permission
     * prompt, and the finishing branches reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Foreground tint for the transport buttons, the title and the time texts; applyColors
     * replaces this starting value from the theme or the toolbar swatch.
     */
    private int onColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyColors derives it from
     * the toolbar theme's inactive colour, starting from onColor when the theme attribute is
     * missing.
     */
    private int accentColor = 0xdfffffff;
    private int toolbarColor;
    private boolean cacheBound;
    /**
     * True between audioConnection connecting and either onStop or a disconnect; playTrack binds
     * again when it is false.
     */
    private boolean audioBound = false;
    /**
     * Set before each bindService and cleared in onStop. onStart checks it so a second start
     * without a stop does not bind twice, and onStop unbinds only when it is set.
     */
    private boolean bindRequested = false;
    /**
     * These four flags gate the ringtone, notification, alarm and share context-menu entries;
     * onItemContextMenu leaves out an entry whose flag is false and onContextItemSelected checks
     * the same flag again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu pins the share action to the toolbar or removes it.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Last text put in the title view. refreshPlaybackUi and the service receiver compare it with
     * the no_track string, and it is saved across recreation under "StatusText".
     */
    private String statusText;
    /**
     * Whether the resource arrays describe a list the playlist manager must expand. It picks
     * between loading a saved list and building one inline, and it decides whether onStop saves
     * and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once a playlist and the service are both present; the
     * connection callback and refreshPlaylistView clear it after use.
     */
    private boolean pendingAutoStart;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The toolbar refresh entry; null until onCreateOptionsMenu runs, or when the menu drops it.
     * showRefreshItem puts a progress view into it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed so onCreateOptionsMenu can start it
     * later; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the menu; set when the playlist is expandable and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is meant to be visible. The dialog's OK and cancel
     * handlers clear it, and onCreate uses it to choose a max age of 0 when reloading after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings feed the sections of dialog 2 in onPrepareDialog; a null or empty
     * string hides its section. All are saved in onSaveInstanceState so the dialog content
     * survives rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched while progress dialog 3 shows. onPrepareDialog
     * starts a loader for it, and a value restored in onCreate counts as a showing dialog.
     */
    AudioItem pendingTrackItem;
    /**
     * Vertical scroll of the info dialog, read from the live ScrollView when saving state and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The running metadata loader; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when results arrive.
     */
    MetadataTask infoTask;
    private Audio547262.CacheSyncTask cacheSyncTask;
    /**
     * isNewBadHtml compares each live stream URI with this value, and an equal URI gets empty
     * metadata instead of a new fetch. volatile makes a write from another thread visible to the
     * main thread; the value is persisted under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    private boolean blinkVisible = false;
    /**
     * Created along with the activity on the main thread, so runnables posted to it run on that
     * thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none. It is consumed once, by
     * whichever of the service connection or refreshPlaylistView first sees both a playlist and
     * the service.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service out of the binder, marks it bound and redraws the controls from
        // service state; if this list is paused in the service, the time display resumes blinking.
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                blinkTimer.start();
            }

            // Reconciles the lists. An empty service receives this list. An equal one replaces
            // this field, so the activity and the service share one object and its current index.
            // A different list already in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    // The adapter must get the swapped object too, or the rows would keep showing
                    // the discarded list.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack wins over pendingAutoStart and both are cleared. Here
                // the track starts without checking the service state, unlike refreshPlaylistView,
                // which only starts it on a stopped service or one paused on another list.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoStart = false;
                } else if (pendingAutoStart) {
                    playTrack(0);
                    pendingAutoStart = false;
                }

            }

            // The indicators follow the stored modes from the preferences file.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The cache service gets its file names before CacheSyncTask is created with this activity
        // and started, so the task's reads come after those calls.
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio547262_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio547262.this;
            cacheSyncTask.execute();
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };
    /**
     * Each tick flips the current-time text between visible and invisible, giving a blinking clock
     * while paused. It is started on Paused and stopped by resetTitleBlink and onDestroy.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * A one-second loop that moves the seek bar while the service plays. It stops posting itself
     * once playback halts, or when onStop has set seekBar to null. A position of -1 means the
     * service has none, and the text then shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        public final void run() {
            int pos;
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }

                pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }

            }
        }
    };

    /**
     * Builds the share text. For example, title "Song", artist "A", year "1999", no album and a
     * URI give "Song (A, 1999) <uri>" inside the listening_to format. An empty title uses the URI
     * alone. A null item, or one with neither, gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        // Details go in artist, album, year order with ", " between the parts present: title
        // "Song" with only year "1999" gives "Song (1999)", and with artist "A" and album "B"
        // gives "Song (A, B)".
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    title = details + ")";
                }

                // For remote items the URI is appended after one space; local items add nothing
                // after the title.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                text = title;
            } else {
                // Without a title, a non-empty URI is used alone, for local and remote items
                // alike.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Empty text stays empty so callers can substitute the app name rather than wrap nothing.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Needs storage write access first. If it is already granted, the choice is applied at once.
     * Otherwise either a rationale dialog or the system prompt runs, and
     * onRequestPermissionsResult finishes the job using pendingRequestArg. The code doubles as the
     * permission request code, so it must stay within 1 to 3.
     */
    private void requestAndApplySound(int code, int arg) {
        pendingRequestCode = code;
        pendingRequestArg = arg;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Declining or cancelling
                        // forgets the request. Accepting asks the system, using the pending code
                        // as the request code.
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio547262.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
            } else {
                // Passing the code as the request code lets onRequestPermissionsResult map the
                // answer back to ringtone, notification or alarm.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        } else {
            // A code outside 1 to 3 applies nothing but still clears the pending state.
            switch(code) {
                case 1:
                    applySoundChoice(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applySoundChoice(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applySoundChoice(arg, RingtoneManager.TYPE_ALARM);
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON list. The answer arrives as PLAYLIST_LOADED,
     * or as PLAYLIST_NOT_LOADED, which starts an expansion. onCreate and onRestart pass 86400000
     * ms, which is 24 hours; onCreate passes 0 when an info dialog was showing.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev546104.app989479.Audio547262.PlaylistManager.action.LOAD", null, this, Audio547262_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", "Audio547262_playlist.json");
        loadIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Fills the fields that dialog 2 reads; it shows nothing itself. Metadata counts only when
     * non-null and not the shared empty instance, compared by identity. With a stream name, title
     * "Radio" and name "Jazz" become "Radio", two line breaks, then "Jazz". The listener and
     * bitrate lines form the shoutcast section, and artist, album and year are blanked so their
     * sections hide.
     */
    private void showTrackInfoDialog(AudioItem item, StreamMetadata metadata) {
        String shoutcast = "";
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineBreak = System.getProperty("line.separator");
            if (metadata.getStreamName().length() > 0) {
                trackInfoTitle = item.title + lineBreak + lineBreak + metadata.getStreamName();
            } else {
                trackInfoTitle = item.title;
            }

            // Any non-zero online value reads as online.
            String onlineStatus = metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            shoutcast = onlineStatus + lineBreak + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineBreak + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineBreak + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineBreak + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Result hook for the info loaders. The task fields are cleared at once, but the dialog work
     * is posted through the handler so it runs on the main thread after this call returns:
     * progress dialog 3 is removed first, then info dialog 2 is filled and shown with its scroll
     * reset to the top.
     */
    void onTrackInfoLoaded(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    showTrackInfoDialog(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only retints whatever drawable is present with onColor; SEQUENTIAL and any other
     * value restore the shuffle drawable in the accent colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            Resources res = this.getResources();
            Drawable icon;
            switch(mode) {
                case SEQUENTIAL:
                    icon = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(icon);
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(icon);
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * The local list is reshuffled on SHUFFLE. The service's list is reshuffled only when
     * isSameOrder reports it differs from the local one, or when there is no local list. The mode
     * is stored by enum name, so renaming a constant breaks values already saved.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String popupText) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Reshuffling reorders rows, so the adapter is told its whole data set changed.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value right after
                // this call.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null and stay silent; the indicator button passes a message to toast.
        if (popupText != null && popupText.length() > 0) {
            showToast(popupText);
        }

    }

    /**
     * Active modes are tinted with onColor and OFF with the accent; ONE_TRACK switches to the
     * repeat-one drawable, and the other modes restore the plain repeat drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            Resources res = this.getResources();
            Drawable icon;
            switch(mode) {
                case OFF:
                    icon = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    button.setImageDrawable(icon);
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon = res.getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    button.setImageDrawable(icon);
                    button.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    button.setImageDrawable(icon);
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    button.setImageDrawable(icon);
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Updates the service first, then the local list, the indicator and the stored "REPEAT_MODE"
     * value, so getRepeatMode returns the new mode from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String popupText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (popupText != null && popupText.length() > 0) {
            showToast(popupText);
        }

    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; Back or a touch
     * outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service is playing this screen's
     * list; otherwise the play button shows. Each button is looked up once and then reused from
     * its field.
     */
    private void updateControlButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only for a non-null URI that differs from lastBadHtml; a null URI yields false, so a
     * live item without one gets empty metadata.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Carries the playback position into a freshly delivered list before the service adopts it.
     * Both callers set this.playlist to newPlaylist first, so the matches test below compares the
     * service's list with the new list.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.beginMerge();
                // When the service's list matches, the index is left as it is and only the state
                // is copied. A list that neither matches nor is isSameAs the new one belongs
                // elsewhere, and the method returns without touching the service.
                if (!current.matches(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is used only when it names the item the service is
                    // playing; otherwise that item is searched for in the new list, first as an
                    // item and then by URI. Example: a reorder that moved the playing item from
                    // index 4 to 2 finds it at 2, and the new list's cursor goes there.
                    int position = current.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(current.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    // An item missing from the new list gives -1, which leaves the new list's
                    // cursor unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // The state is copied so the new list reports whether the service is playing,
                // paused or stopped.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached when the service held no list or the lists correspond; the service then
            // works from the new object.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so quick successive messages replace its text rather than queueing;
     * null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }

    }

    /**
     * Stores the pending action and asks, through a dialog, to open the system screen that grants
     * WRITE_SETTINGS for this package, with request code 50; onActivityResult resumes from there.
     * Declining or cancelling forgets the action.
     */
    private void requestSettingsPermission(int code, int arg) {
        pendingRequestCode = code;
        pendingRequestArg = arg;
        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app989479"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        return;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    /**
     * Looks the view up lazily and keeps it; a missing view turns the call into a no-op.
     */
    private void setTotalTimeText(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    /**
     * -1 means no swatch colour: onColor then comes from the toolbar theme's text colour, or stays
     * as it was when the theme attribute is absent. accentColor starts as onColor and becomes the
     * theme's inactive colour. Transport buttons and texts take onColor and the two indicators
     * take the accent, until updateShuffleIcon or updateRepeatIcon retints them.
     */
    private void applyColors(int color) {
        if (color != -1) {
            this.onColor = color;
        } else {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                Context style = ThemeUtils.resolveTheme(this, attr);
                this.onColor = ThemeUtils.getTextColor(style);
            }
        }

        this.accentColor = this.onColor;
        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            Context style = ThemeUtils.resolveTheme(this, attr);
            this.accentColor = ThemeUtils.getInactiveColor(style, this.onColor);
        }

        ImageView image = findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.onColor);
        }

        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.onColor);
        }

        image = findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        text = findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.onColor);
        }

    }

    /**
     * Checks run in this order, each failure showing a long toast: storage mounted, a playlist, a
     * valid index with an item, not a live stream, and for ringtones only a phone radio. The work
     * itself goes to SetRingtoneService with the item, the list folder and the RingtoneManager
     * type. The type must be one of the three, since getSoundTypeName throws for others.
     */
    private void applySoundChoice(int trackNumber, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (playlist.isValidIndex(trackNumber)) {
                item = playlist.getItem(trackNumber);
            }

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.source.isLive()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            } else if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev546104.app989479.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev546104.app989479.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev546104.app989479.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(intent);
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * The position indexes both the local list and the adapter, so the two must hold the same
     * list. While audioService is null, only the local cursor moves. titleView is cleared so the
     * next refreshPlaybackUi rewrites the title for the new track.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio547262.this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev546104.app989479.extra.TRACK_INDEX", position);
                startService(playIntent);
                titleView = null;
                // With audioBound false, binding again lets the connection callback redraw;
                // otherwise the controls are refreshed right away.
                if (!audioBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }

        }
    }

    /**
     * statusText is stored even when the view is missing, so later comparisons and saved state see
     * the latest title.
     */
    private void setTrackTitleText(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    /**
     * Lower-cases the fixed word and adds a suffix: "Audio" becomes "audio_event".
     */
    private static String getEventName() {
        String activityTitle = "Audio";
        return activityTitle.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int message;
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                message = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                message = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                message = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(message);
    }

    /**
     * Hands the manager a blank playlist carrying this screen's name, modes and id through
     * setCurrentPlaylist, then asks it to fill the list from the four resource arrays and save it
     * to the JSON file. The refresh spinner starts now; the playlist receiver stops it on
     * PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent("com.mivorio.dev546104.app989479.Audio547262.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio547262_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio547262/playlist_6";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio547262_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILES_RES_ID", R.array.Audio547262_track_files);
        expandIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio547262_track_titles);
        expandIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio547262_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio547262_track_types);
        expandIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", "Audio547262_playlist.json");
        expandIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.showRefreshItem();
    }

    /**
     * The first call creates the adapter; later calls only swap its list, keeping the same adapter
     * instance. The saved scroll position is then restored before any auto-play.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio547262);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist;
                // Precedence groups the test as stopped, or paused and a different list: a service
                // paused on this same list is not restarted, while a stopped service, or one
                // paused on another list, starts the requested track. The request is consumed
                // either way.
                if (this.autoPlayTrack >= 0) {
                    samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // Without a pending start there is nothing more to do.
                    if (!this.pendingAutoStart) {
                        return;
                    }

                    samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                this.pendingAutoStart = false;
            }

        }
    }

    /**
     * Named file for the shuffle and repeat preferences, separate from getPreferences, which holds
     * this activity's scroll and track position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev546104.app989479.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatMode yields OFF for a missing key, so the playlist and service fallbacks apply
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the last default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored name matches no constant, so saved
     * names must keep matching the enum.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls so the row saved as "listIndex" is visible; 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * Saves the first fully visible row, storing -1 (no row fully visible) as 0, plus the
     * playlist's state name and current index when a list exists. Nothing is written without a
     * layout manager.
     */
    private void saveScrollPosition() {
        int index = 0;
        if (this.layoutManager != null) {
            index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * The test used throughout for whether the controls should mirror the service: false when
     * either side is missing or the service holds a different list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 this permission is granted at install, so only newer systems need the runtime
     * check.
     */
    private boolean canWriteSettings() {
        boolean answer;
        if (Build.VERSION.SDK_INT >= 23) {
            answer = Settings.System.canWrite(this);
        } else {
            answer = true;
        }

        return answer;
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, is refused
     * ringtones and has the entry hidden; a missing TelephonyManager is treated as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhoneService;
        if (manager == null) {
            hasPhoneService = true;
        } else {
            hasPhoneService = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhoneService;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or removed storage gives false.
     */
    private static boolean isStorageMounted() {
        boolean answer;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            answer = true;
        } else {
            answer = false;
        }

        return answer;
    }

    /**
     * Before onCreateOptionsMenu the item is null, so the request is remembered in
     * startProgressWhenReady and replayed when the menu is built.
     */
    private void showRefreshItem() {
        if (this.refreshItem == null) {
            this.startProgressWhenReady = true;
        } else {
            this.startProgressWhenReady = false;
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }

    }

    /**
     * Also drops any deferred request, so a later menu build does not restart the spinner.
     */
    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on each call because onStop clears it. When the service plays this
     * list, the maximum, position, times and possibly the title come from the service, the
     * progress loop starts if playing, and a seek listener is installed. Otherwise, when the bar
     * exists, everything resets to "0:00" and no_track and the rows redraw.
     */
    private void refreshPlaybackUi() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (!this.audioService.hasTrack()) {
                    this.seekBar.setProgress(0);
                } else {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no view is cached, nothing was shown yet or
                    // the placeholder is showing, so text set by a broadcast or an error survives
                    // a refresh.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitleText(this.audioService.getTrackTitle());
                    }

                    int pos = this.audioService.getPosition();
                    String timeText;
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        timeText = TimeFormat.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTimeText(timeText);
                    pos = this.audioService.getDuration();
                    if (pos != -1) {
                        timeText = TimeFormat.format(pos);
                    } else {
                        timeText = "0:00";
                    }

                    this.setTotalTimeText(timeText);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags count; setProgress calls from the loop also fire this
                    // callback with fromUser false and are ignored. The time label follows the
                    // thumb even when the service is not playing this list and no seek happens.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }

                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updateControlButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updateControlButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitleText(getString(R.string.no_track));
                this.resetTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * The list is placed with setCurrentPlaylist before the save request goes out; the intent
     * itself carries only the file name. The resulting PLAYLIST_SAVED broadcast causes no change
     * in the receiver.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev546104.app989479.Audio547262.PlaylistManager.action.SAVE", null, this, Audio547262_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", "Audio547262_playlist.json");
        Audio547262_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Stopping the timer alone could leave the time text invisible mid-blink, so visibility is
     * forced back.
     */
    private void resetTitleBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        // Group id names the action and item id carries the row position, which
        // onContextItemSelected reads back. Groups 11, 12, 13, 18 and 19 appear only for
        // downloadable items, and the ringtone entry also needs a phone radio.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                if (item.isDownloadable()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(18, position, 0, R.string.audio_context_menu_reset);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            } else {
                // Without an item the generic header is used and only the sound and share entries
                // can follow.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio547262_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestSettingsPermission uses. If the grant now exists and an action is
        // pending, the storage step runs next; otherwise the pending action is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    this.requestAndApplySound(this.pendingRequestCode, this.pendingRequestArg);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }

        // super still receives every result, 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Hands the local list to the service and plays its current index, or 0 without a
            // list, with PLAYER_TYPE 0.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev546104.app989479.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else {
                Playlist.RepeatMode mode;
                if (id == R.id.stop) {
                    if (this.audioService != null) {
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                } else {
                    if (id == R.id.prev) {
                        // Only a service playing this list is told to move; otherwise just the
                        // local cursor moves and the rows redraw, without starting playback.
                        if (this.isPlayingCurrentPlaylist()) {
                            Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                            this.startService(prevIntent);
                        } else if (this.playlist != null) {
                            this.playlist.previous();
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }

                    if (id == R.id.next) {
                        if (this.isPlayingCurrentPlaylist()) {
                            Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                            this.startService(nextIntent);
                        } else if (this.playlist != null) {
                            this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }

                    if (id == R.id.indicator_shuffle) {
                        // Any mode other than SEQUENTIAL counts as on, so the next tap turns
                        // shuffle off.
                        if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        } else {
                            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                        }
                    } else if (id == R.id.indicator_repeat) {
                        mode = this.getRepeatMode();
                        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each
                        // change.
                        switch(mode) {
                            case OFF:
                                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                                break;
                            case ONE_TRACK:
                                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                                break;
                            case ALL_TRACKS:
                                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        }
                    }
                }
            }
        }

    }

    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onItemContextMenu; -1 goes to super.
        int index = item.getItemId();
        if (index != -1) {
            switch(item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Stores the item and shows progress dialog 3; onPrepareDialog sees
                            // pendingTrackItem and starts the loader.
                            pendingTrackItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    if (this.ringtoneEnabled) {
                        // Settings grant first, storage permission second: without the grant,
                        // requestSettingsPermission stores the action, and the flow returns
                        // through onActivityResult.
                        if (this.canWriteSettings()) {
                            this.requestAndApplySound(1, index);
                        } else {
                            this.requestSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestAndApplySound(2, index);
                        } else {
                            this.requestSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestAndApplySound(3, index);
                        } else {
                            this.requestSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent sendIntent = null;
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(index);
                            if (track != null) {
                                String nowPlaying = this.buildNowPlayingText(track);
                                // A track with neither title nor URI falls back to naming the app.
                                if (nowPlaying.length() == 0) {
                                    String appName = AppConfig.getAppName(this, this.appNameResId);
                                    nowPlaying = this.getString(R.string.listening_to, appName);
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                        }
                    }
                    break;
                default:
                    switch(item.getGroupId()) {
                        case 11:
                            if (this.playlist != null) {
                                AudioItem track = this.playlist.getItem(index);
                                // Only remote, non-live items download. The play request carries
                                // track index, PLAYER_TYPE 0, playlist id, the manager's action
                                // prefix, the title when present and a PendingIntent that reloads
                                // the saved list; it is wrapped in its own PendingIntent and
                                // handed over with the download. Two separate IdGenerator codes
                                // are used for the two PendingIntents.
                                if (track != null && track.isRemote() && !track.source.isLive()) {
                                    int requestCode = IdGenerator.next();
                                    Playlist currentPlaylist = this.playlist;
                                    String title = track.title;
                                    Intent playIntent = new Intent("com.mivorio.dev546104.app989479.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev546104.app989479.extra.TRACK_INDEX", index);
                                    playIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYER_TYPE", 0);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }

                                    playIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYLIST_MANAGER_PREFIX", Audio547262_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev546104.app989479.extra.TITLE", title);
                                    }

                                    Intent loadIntent = Audio547262_PlaylistManager.createLoadIntent(this, "Audio547262_playlist.json");
                                    playIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    PendingIntent autoPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (autoPlay != null) {
                                        // A bound cache service is called directly; otherwise the
                                        // download is requested by starting AudioCacheService with
                                        // the same URI and autoplay data.
                                        if (this.cacheService != null) {
                                            this.cacheService.startDownload(track.uri, false, true, autoPlay);
                                        } else {
                                            Intent downloadIntent = new Intent("com.mivorio.dev546104.app989479.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev546104.app989479.extra.FROM_URI", track.uri);
                                            downloadIntent.putExtra("com.mivorio.dev546104.app989479.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev546104.app989479.extra.AUTOPLAY_INTENT", autoPlay);
                                            this.startService(downloadIntent);
                                        }

                                        getEventName();
                                        this.getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        case 12:
                            if (this.playlist != null) {
                                AudioItem track = this.playlist.getItem(index);
                                if (track != null && track.isRemote() && !track.source.isLive()) {
                                    if (this.cacheService != null) {
                                        this.cacheService.download(track.uri);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev546104.app989479.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev546104.app989479.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("com.mivorio.dev546104.app989479.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                    }
                                }
                            }
                            break;
                        case 13:
                            // Cancelling needs the bound service; while it is unbound this entry
                            // does nothing.
                            if (this.playlist != null && this.cacheService != null) {
                                AudioItem track = this.playlist.getItem(index);
                                if (track != null) {
                                    this.cacheService.cancelDownload(track.uri);
                                }
                            }
                            break;
                        // onItemContextMenu adds neither group 14 nor 15, but both play the row
                        // when they arrive.
                        case 14:
                        case 15:
                            this.playTrack(index);
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        case 16:
                            // Pause and stop act only when the service plays this list and the row
                            // is playable; the row index itself is not sent.
                            if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(index)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoStart(false);
                                Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                this.startService(pauseIntent);
                            }
                            break;
                        case 17:
                            if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(index)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoStart(false);
                                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                this.startService(stopIntent);
                            }
                            break;
                        case 18:
                            // Reset rewinds the service to 0 when this list is active and the row
                            // playable, and zeroes the cached file size when the cache is bound;
                            // the rows redraw only if one of these happened.
                            if (this.audioService != null && this.playlist != null) {
                                boolean updated = false;
                                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(index)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoStart(false);
                                    this.audioService.seekTo(0);
                                    if (this.cacheService != null) {
                                        this.cacheService.setFileSize(this.playlist.uriAt(index), 0);
                                    }

                                    updated = true;
                                } else if (this.cacheService != null) {
                                    this.cacheService.setFileSize(this.playlist.uriAt(index), 0);
                                    updated = true;
                                }

                                if (updated) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        case 19:
                            if (this.playlist != null) {
                                AudioItem track = this.playlist.getItem(index);
                                if (track != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.deleteCacheFile(track.uri);
                                    } else {
                                        Intent deleteIntent = new Intent("com.mivorio.dev546104.app989479.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev546104.app989479.extra.FROM_URI", track.uri);
                                        this.startService(deleteIntent);
                                    }
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(item);
                    }
            }

            // Each group handled above reports the item consumed, even when its preconditions
            // failed and it did nothing.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio547262_activity_title);
        // The controls stub is inflated before the button lookups that follow; a null result hides
        // the stub.
        ViewStub controlView = this.findViewById(R.id.music_controls);
        if (controlView != null) {
            controlView.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout.
            controlView.setInflatedId(View.NO_ID);
            View inflated = controlView.inflate();
            if (inflated == null) {
                controlView.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        ImageButton repeat = this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        boolean dialogIsShowing = false;
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once per instance.
        if (this.appNameResId == -1) {
            this.appNameResId = AppConfig.getAppNameResId(this);
        }

        // After recreation the info-dialog state, title, spinner and expansion flags come back. A
        // restored pendingTrackItem counts as a showing dialog for the age choice below, and
        // onPrepareDialog restarts its fetch when dialog 3 is shown again.
        if (savedInstanceState != null) {
            dialogIsShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = dialogIsShowing;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                dialogIsShowing = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = this.getIntent();
        if (startingIntent != null) {
            this.autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoStart = false;
        // A manager already loading or expanding will broadcast its result, so no second request
        // is sent. Otherwise an expandable list is loaded from its saved file, and a plain one is
        // built here synchronously from the resource arrays.
        if (!Audio547262_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio547262_track_types, R.array.Audio547262_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours; with a dialog being restored the age limit is 0.
                long maxAgeMillis = !this.showingTrackInfo && !dialogIsShowing ? 86400000L : 0L;
                this.loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio547262/playlist_6";
                Playlist.PlaylistExpander sourced = builder.withResources(this, R.array.Audio547262_track_files, R.array.Audio547262_track_titles, R.array.Audio547262_track_descriptions, R.array.Audio547262_track_types);
                sourced.loadMode = Playlist.LoadMode.AUTOMATIC;
                sourced.shuffleMode = this.getShuffleMode();
                sourced.repeatMode = this.getRepeatMode();
                sourced.id = this.getClass().getName();
                this.playlist = sourced.build();
                this.refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they were restored
            // above.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio547262_track_types, R.array.Audio547262_track_files);
            }

            if (Audio547262_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // Theme colours apply until onToolbarSwatchReady supplies a swatch.
        this.applyColors(-1);
    }

    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            // Progress dialog for fetching info. Cancelling it with a loader running cancels the
            // loader, drops the pending item and removes the dialog, so the next showDialog(3)
            // builds it afresh.
            case 3:
                ProgressDialog prog = new ProgressDialog(this);
                dialog = prog;
                prog.setMessage(this.getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }

                    }
                });
                break;
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll; both the OK button and cancelling clear showingTrackInfo.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share is pinned to the toolbar with its icon; otherwise it is removed.
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only for expandable lists, and a spinner requested before this
        // point starts now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    public void onDestroy() {
        // A running loader is cancelled and all pending info state dropped before the service
        // reference and blink timer are released.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        // The blink ticks hold this screen; they end with it.
        this.blinkTimer.stop();
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        int id = item.getItemId();
        switch(id) {
            case R.id.goto_current_track:
                // indexOfCurrentIn locates the service's current item in this list; a negative
                // result shows a toast instead of scrolling.
                int row = (audioService != null) ? audioService.indexOfCurrentIn(playlist) : -1;
                if (row >= 0) {
                    layoutManager.scrollToPosition(row);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // Scroll is saved before expanding so refreshPlaylistView can restore it when the
                // new list arrives.
                this.saveScrollPosition();
                this.startPlaylistExpand();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the item also reaches super.
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(mode, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only while a playlist is present.
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                // Prefers the service's title, skipping the no_track placeholder, and appends a
                // remote item's URI after a space; without a service track, the local current item
                // is described through buildNowPlayingText.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }

                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                // An empty result names the app instead, so the share text is never empty.
                if (nowPlaying.length() == 0) {
                    String appName = AppConfig.getAppName(this, this.appNameResId);
                    nowPlaying = this.getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                this.startActivity(sendIntent);
                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    public void onPause() {
        super.onPause();
        // Scroll position and track state are stored at each pause.
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            // Runs each time dialog 3 is shown, including after recreation, and picks a loader:
            // none without an item, stream info for live items, the asset loader for bundled
            // files, and the remote loader for the rest.
            case 3:
                // With nothing to fetch, the progress dialog is removed through two nested posts,
                // so removal happens later on the main thread, after this prepare call returns.
                if (this.pendingTrackItem == null) {
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            public final void run() {
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }

                            }
                        });
                    }
                } else if (this.pendingTrackItem.source.isLive()) {
                    // A URI equal to lastBadHtml skips the fetch and reports empty metadata
                    // straight away.
                    if (isNewBadHtml(this.pendingTrackItem.uri)) {
                        AudioItem item = this.pendingTrackItem;
                        this.pendingTrackItem = item;
                        StreamInfoListener callback = new Audio547262StreamInfoListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.onTrackInfoLoaded(this.pendingTrackItem, StreamMetadata.empty());
                    }
                } else {
                    final AudioItem item = this.pendingTrackItem;
                    this.pendingTrackItem = item;
                    TrackInfoCallback callback = new Audio547262TrackInfoListener(this, item);
                    Object metaloader;
                    // Asset files are opened relative to the playlist folder, or
                    // Playlist.ASSET_FOLDER without a list; an empty folder leaves the name as it
                    // is. For example folder "audio" and URI "a.mp3" open "audio/a.mp3".
                    if (item.isAsset()) {
                        metaloader = new AssetInfoLoader(callback);
                        this.infoTask = (MetadataTask) metaloader;
                        try {
                            String filename = item.uri;
                            // A list still loading (after a rotation) has the assets folder every
                            // list gets.
                            String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(filename);
                            ((AssetInfoLoader)metaloader).execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // A missing asset clears the fetch state, then on the handler removes
                            // the progress dialog and toasts that no metadata is available for the
                            // title.
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio547262.this, getString(R.string.no_metadata_available, new Object[]{item.title}), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Items neither live nor bundled are read from their URI.
                        metaloader = new RemoteInfoLoader(callback);
                        this.infoTask = (MetadataTask) metaloader;
                        ((RemoteInfoLoader)metaloader).execute(new String[]{item.uri});
                    }
                }
                break;
            case 2:
                // Each section follows one rule: text present shows its heading, separator and
                // text, and null or empty hides all three. Nothing is filled unless
                // showingTrackInfo is set and the view exists.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView text = this.trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or null title shows the track_has_no_title string.
                        String trackTitle = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                        text.setText(trackTitle);
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is reapplied in a post so it lands after the ScrollView
                            // lays out its new text; only the description branch does this.
                            final ScrollView scrollview = this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    public final void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
        }

    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry for the current mode each time the menu opens; any mode but
        // SEQUENTIAL checks the on entry.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                int shuffleId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_off;
                }

                MenuItem shuffleOption = shuffleSubmenu.findItem(shuffleId);
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                int repeatId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // OFF keeps the default id; ALL_TRACKS falls into the empty OFF case, which
                // changes nothing.
                switch(repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                    case OFF:
                }

                MenuItem repeatOption = repeatSubmenu.findItem(repeatId);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant applies the pending choice using pendingRequestArg, a denial does nothing, and
     * unknown codes go to super. The pending fields are cleared afterwards in all cases.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applySoundChoice(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applySoundChoice(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applySoundChoice(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    protected void onRestart() {
        super.onRestart();
        // Only expandable lists refresh: EXPANDED status reruns the expansion, SAVED reloads the
        // file when no older than 24 hours, and other statuses leave the list alone.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio547262_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingTrackItem is parcelled so onCreate can resume the fetch.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the live dialog only while it shows; otherwise no scroll key is
        // written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        // These keys must stay equal to the ones onCreate reads.
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    public void onStart() {
        super.onStart();
        // The player type preference is reread at each start.
        this.playbackType = PodcastPreferences.getPlayerType(this);
        // Both services are bound together, once per start and stop cycle; onStop unbinds both
        // when bindRequested is set.
        if (!this.audioBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev546104.app989479.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is created and registered with the local broadcast manager only when
        // absent; onStop unregisters and nulls each, so every start registers a fresh set.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev546104.app989479.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app989479.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app989479.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app989479.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app989479.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev546104.app989479.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app989479.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev546104.app989479.Audio547262.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app989479.Audio547262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app989479.Audio547262.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app989479.Audio547262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app989479.Audio547262.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws from whatever service state exists; before binding completes this shows the
        // reset state, and the connection callback redraws again.
        this.refreshPlaybackUi();
    }

    public void onStop() {
        super.onStop();
        // Saves an expandable list unless the manager is already saving or expanding, then cancels
        // the cache sync so its result is not applied to a stopped screen.
        if (this.playlistExpandable && !Audio547262_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Both connections are unbound together, matching onStart; audioBound is cleared here
        // because unbinding does not call onServiceDisconnected.
        if (this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.unbindService(this.cacheConnection);
            this.audioBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped; the null seekBar ends the progress loop at its next tick.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    /**
     * -1 means no swatch colour and leaves the controls background alone; the accent argument
     * becomes the foreground colour passed to applyColors.
     */
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout controlLayout = this.findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColors(accentColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache records with the files on disk and with the service's playback, running in
     * the background while reading the activity's fields directly. doInBackground returns whether
     * any record changed, and onPostExecute then redraws the list. cacheConnection creates and
     * runs it, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio547262 activity;

        /**
         * Nothing is done without both a playlist and the cache service; a bound audio service
         * selects the active pass, otherwise the inactive pass runs.
         */
        final protected Object doInBackground(Object[] o) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean cachingOk = CachePrefs.isKeepOffline();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                boolean playingThis;
                AudioItem playingItem;
                if (this.activity.audioService != null) {
                    // When the service plays another list, playingThis is false, so no row gets a
                    // playing status and any downloaded record in PLAYING or STREAMING is set to
                    // STOPPED.
                    playingThis = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    playingItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    changed = this.doInBackgroundActive(cachingOk, autoDownload, playingThis, playingItem);
                } else {
                    // The inactive pass checks files on disk only, without touching queued or
                    // playing states.
                    changed = this.doInBackgroundInactive(cachingOk, autoDownload, false, null);
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.cacheService;
            }

            return changed;
        }

        private boolean doInBackgroundInactive(boolean cachingOk, boolean autoDownload, boolean playingThis, AudioItem playingItem) {
            int n = this.activity.playlist.size();
            boolean changed = false;

            // isCancelled is checked before each item, so cancel(true) from onStop ends the pass
            // early.
            for(int i = 0; i < n && !this.isCancelled(); ++i) {
                AudioItem item = this.activity.playlist.getItem(i);
                if (item != null) {
                    String uri = item.uri;
                    // Only entries the cache reports as downloaded are examined. An unpinned
                    // DOWNLOADED entry gets setFileFlag(uri, true) when keep-offline is on and its
                    // file exists, and otherwise returns to NONE; a pinned entry gets
                    // setFileFlag(uri, false) when its file is missing. Example: with keep-offline
                    // off, an unpinned downloaded entry becomes NONE even if its file exists.
                    if (this.activity.cacheService.isDownloaded(uri)) {
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                        boolean cached;
                        if (!cacheItem.pinned) {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingOk && this.activity.cacheService != null) {
                                    // A file counts only with a non-empty name that exists under
                                    // getCachePath.
                                    cached = cacheItem.filename != null && cacheItem.filename.length() > 0 && (new File(this.activity.cacheService.getCachePath(cacheItem.filename))).exists();
                                } else {
                                    cached = false;
                                }

                                if (cached) {
                                    this.activity.cacheService.setFileFlag(uri, true);
                                } else {
                                    this.activity.cacheService.setFileStatus(uri, CacheItem.CacheState.NONE);
                                }
                                // changed is set even when the flag was already true, so any
                                // unpinned DOWNLOADED entry makes the list redraw.
                                changed = true;
                            }
                        } else {
                            if (cachingOk && this.activity.cacheService != null) {
                                cached = cacheItem.filename != null && cacheItem.filename.length() > 0 && (new File(this.activity.cacheService.getCachePath(cacheItem.filename))).exists();
                            } else {
                                cached = false;
                            }

                            if (!cached) {
                                this.activity.cacheService.setFileFlag(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        private boolean doInBackgroundActive(boolean cachingOk, boolean autoDownload, boolean playingThis, AudioItem playingItem) {
            int n = this.activity.playlist.size();
            boolean changed = false;

            for(int i = 0; i < n && !this.isCancelled(); ++i) {
                AudioItem item = this.activity.playlist.getItem(i);
                if (item != null) {
                    String uri = item.uri;
                    // Computed once per item and reused by the stop rule and the final status
                    // update.
                    boolean isCurrentItem = item.matches(playingItem);
                    if (this.activity.cacheService.isDownloaded(uri)) {
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                        boolean cached;
                        if (!cacheItem.pinned) {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingOk && this.activity.cacheService != null) {
                                    cached = cacheItem.filename != null && cacheItem.filename.length() > 0 && (new File(this.activity.cacheService.getCachePath(cacheItem.filename))).exists();
                                } else {
                                    cached = false;
                                }

                                if (cached) {
                                    this.activity.cacheService.setFileFlag(uri, true);
                                } else {
                                    this.activity.cacheService.setFileStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        } else {
                            if (cachingOk && this.activity.cacheService != null) {
                                cached = cacheItem.filename != null && cacheItem.filename.length() > 0 && (new File(this.activity.cacheService.getCachePath(cacheItem.filename))).exists();
                            } else {
                                cached = false;
                            }

                            if (!cached) {
                                this.activity.cacheService.setFileFlag(uri, false);
                                changed = true;
                            }
                        }

                        // Entries still QUEUED are restarted when auto-download is on, but only
                        // for remote, non-live items. PLAYING or STREAMING on anything but the
                        // current track of this playlist becomes STOPPED.
                        CacheItem.CacheState state = cacheItem.state;
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                            if (item.isRemote() && !item.source.isLive()) {
                                this.activity.cacheService.download(item.uri);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrentItem)) {
                            this.activity.cacheService.setFileStatus(uri, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // The current track's record then takes the service's state: STREAMING or
                    // PLAYING while playing, PAUSED when paused, and a stopped service leaves it
                    // unchanged. This runs whether or not the cache reports the item downloaded.
                    if (playingThis && isCurrentItem) {
                        if (this.activity.audioService.isPlaying()) {
                            if (this.activity.audioService.isStreaming()) {
                                this.activity.cacheService.setFileStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                this.activity.cacheService.setFileStatus(uri, CacheItem.CacheState.PLAYING);
                            }

                            changed = true;
                        } else if (this.activity.audioService.isPaused()) {
                            this.activity.cacheService.setFileStatus(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        protected final void onCancelled() {
        }

        /**
         * A cancelled task, or one with no changes, leaves the list as it is.
         */
        final protected void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }

    /**
     * Mirrors service broadcasts onto the controls, but only while the service plays this screen's
     * list; broadcasts about other lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev546104.app989479.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev546104.app989479.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev546104.app989479.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState constant name; valueOf throws
                    // IllegalArgumentException for other names and NullPointerException for null.
                    switch(AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // zeroes the clock before playback data exists.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getTrackTitle());
                            }

                            updateControlButtons(true);
                            resetTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            refreshPlaybackUi();
                            updateControlButtons(true);
                            resetTitleBlink();
                            break;
                        // Paused shows the play button and starts the blink; Playing redraws fully
                        // and stops it.
                        case Paused:
                            updateControlButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // Stopped resets bar and clock and blanks a real title, while keeping the
                        // no_track placeholder as it is.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updateControlButtons(false);
                            resetTitleBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                    }

                    // Each state change redraws the rows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev546104.app989479.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // SEEK_POSITION defaults to 0 when absent.
                        int position = intent.getIntExtra("com.mivorio.dev546104.app989479.extra.SEEK_POSITION", 0);
                        String timeText = TimeFormat.format(position);
                        seekBar.setProgress(position);
                        setCurrentTimeText(timeText);
                    }
                } else if ("com.mivorio.dev546104.app989479.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev546104.app989479.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. With the service stopped and a real title
                    // showing, non-empty text is replaced by "": a stopped service showing "Song"
                    // that broadcasts "Song" ends with a blank title.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }

                    setTrackTitleText(text);
                } else if (!"com.mivorio.dev546104.app989479.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev546104.app989479.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev546104.app989479.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitleText(error);
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both take the manager's current playlist,
     * keep the repeat and shuffle modes in force before the swap, sync position with the service,
     * redraw rows and indicators, and hand the list to the service when it held none or an equal
     * one. LOADED also saves the list and refreshes the controls; NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app989479.Audio547262.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so the comparison is with the old local
                // list; it is false without a service, which keeps the later handover from running
                // on a null service.
                boolean handOverPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist newPlaylist = Audio547262_PlaylistManager.getCurrentPlaylist();
                // A null manager playlist leaves the screen as it was.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (handOverPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev546104.app989479.Audio547262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a loaded list, the resource arrays are expanded instead.
                startPlaylistExpand();
            } else if ("com.mivorio.dev546104.app989479.Audio547262.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handOverPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist newPlaylist = Audio547262_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (handOverPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no playlist came back.
                hideRefreshItem();
            } else if (!"com.mivorio.dev546104.app989479.Audio547262.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev546104.app989479.Audio547262.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING
                    // has an effect: it stops the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                    }
                }
            }

        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev546104.app989479.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev546104.app989479.SetRingtoneService.ERROR".equals(action);
            }

        }
    }
}
