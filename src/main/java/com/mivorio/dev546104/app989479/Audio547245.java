package com.mivorio.dev546104.app989479;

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

/**
 * The activity passes itself to the playlist adapter three times: as context, as row-click
 * listener and as context-menu listener. It also acts as the click listener for the play, pause,
 * prev, next, shuffle and repeat controls wired in onCreate.
 */
public class Audio547245
        extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static checker shared by all instances; isParentReachable asks it whether a parent screen
     * can be reached for the "material" key.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    /**
     * Created on the thread that constructs the activity, so work posted here runs on that thread.
     * showTrackInfo and the asset-load failure path post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown by dialog 2. setTrackInfo fills them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation with the scroll offset of the description.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Item whose track info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog, and cleared when the result is shown or the progress dialog is cancelled.
     * While set, it is saved under GettingTrackInfo, so a recreated screen knows a fetch was under
     * way.
     */
    AudioItem pendingItem;
    /**
     * The loader currently fetching track info. onDestroy cancels it, and so does cancelling the
     * progress dialog.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared by isNewBadHtml with a live item's uri. While the two are equal, onPrepareDialog
     * skips the stream info task and shows empty metadata at once. Volatile makes a write from one
     * thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays describe a list the playlist manager must expand. Such a
     * list is loaded from PLAYLIST_FILENAME, can be refreshed from the menu, and is saved again in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 start as soon as both the playlist and the service exist. onCreate
     * sets it false, and refreshPlaylistView or onServiceConnected clear it once they act on it.
     */
    private boolean startPlaybackPending;
    /**
     * Set to true when the activity is retained across a configuration change, and cleared again
     * in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose action view is swapped for a progress layout while a list is expanding.
     * It is null before the menu is created and when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-animation request made before refreshMenuItem existed, so
     * onCreateOptionsMenu can start the animation later. It is kept in the saved bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
     * lists.
     */
    private boolean needRefreshAction;
    /**
     * Playlist shown by the adapter. It is replaced whole when a load or expand broadcast arrives.
     * When the service already holds the same list, it is replaced by the service's instance, so
     * both then refer to one object.
     */
    private Playlist playlist;

    private static final String PLAYLIST_FILENAME = "Audio547245_playlist.json";
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private int toolbarColor;
    private PlayerType playerType = PlayerType.STREAM;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache reconciliation pass started when the cache service connects. onStop cancels it and
     * sets it to null.
     */
    private Audio547245.CacheRefreshTask cacheTask;

    /**
     * serviceBound turns true only when onServiceConnected has delivered the audio service.
     * serviceBinding turns true as soon as bindService is called, and onStop checks this flag
     * before unbinding both services.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheBinding pendingLoader;

    private AudioService audioService;
    /**
     * Cache service taken from the binder in cacheConnection. Every cache action checks it for
     * null and, where it is null, starts an intent for AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Resource id of the app name, used as the fallback share text when nothing names the track.
     */
    int appNameResId = -1;

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row index from the launch intent's AutoPlayTrack extra, or -1 when there is none. Whichever
     * of refreshPlaylistView and onServiceConnected first has both a playlist and a service uses
     * it, then resets it to -1 so it is used only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Switches for the context menu entries and the share action. All start true and are read both
     * when the menus are built and when an entry is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the bundle and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    String statusText;
    TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility the next blink tick will apply to the current time view.
     */
    private boolean timeBlinkOn = false;

    /**
     * The body is empty and does not call the superclass, so leaving the screen runs nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio547245_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the "material" key to the shared parentResolver.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private static final String PREFS_NAME = "com.mivorio.dev546104.app989479.AudioActivity";

    /**
     * Named preferences file that holds only the shuffle and repeat modes. restoreListIndex and
     * saveListState use getPreferences instead, which gives a separate file keyed by this
     * activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Get the shuffle mode: first from shared preferences,
     * then from the active playlist (if any),
     * then from audioService (if it exists),
     * or just default to SEQUENTIAL.
     * @return the shuffle mode (SHUFFLE or SEQUENTIAL).
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        // getSavedShuffleMode returns SEQUENTIAL when nothing is stored, so the playlist, service
        // and default branches below run only when getPrefs returns null.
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
     * Get the repeat mode: first from shared preferences,
     * then from the active playlist (if any),
     * then from audioService (if it exists),
     * or just default to OFF.
     * @return the repeat mode (ONE_TRACK, ALL_TRACKS, OFF).
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();

        // As with shuffle, a missing stored value already yields OFF, so these fallbacks apply
        // only when the preferences object is null.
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

    /**
     * Get the saved shuffle mode from shared preferences.
     * @return the shuffle mode, or null if the preferences are unavailable.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string names no ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Get the saved repeat mode from shared preferences.
     * @return the repeat mode, or null if the preferences are unavailable.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // The stored name must match a RepeatMode constant, or valueOf throws
            // IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Scrolls back to the row saved by saveListState, or to row 0 when none was saved. It does
     * nothing until the layout manager exists, and onCreate creates that before any call here.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its playback state name and
     * current index. When no row is fully visible, NO_POSITION is stored as 0. commit writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void saveListState() {
        int firstVisiblePosition;

        if (this.layoutManager != null) {
            firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        // A retained configuration change sets this flag; onPause clears it again for the next
        // cycle.
        configChanging = false;
    }

    /**
     * The playlist goes to the manager through its static setter, not through the intent, which
     * carries only the file name. The manager answers with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent(
                "com.mivorio.dev546104.app989479.Audio547245.PlaylistManager.action.SAVE",
                null,
                this,
                Audio547245_PlaylistManager.class
        );

        savePlaylistIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio547245_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Starts the manager's LOAD action for PLAYLIST_FILENAME with an age limit. onCreate passes 0
     * while track info is shown or being fetched, and 86400000 ms (24 hours) otherwise. The
     * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilisecs) {
        Intent loadPlaylistIntent = new Intent(
                "com.mivorio.dev546104.app989479.Audio547245.PlaylistManager.action.LOAD",
                null,
                this,
                Audio547245_PlaylistManager.class
        );

        loadPlaylistIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadPlaylistIntent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilisecs);
        startService(loadPlaylistIntent);
    }

    /**
     * Used for the first expansion and for the refresh action. It hands the manager a list built
     * without resource arrays but carrying the current modes and this class name as id, then sends
     * the four resource array ids. SAVE_AFTER_EXPANDING has the manager write the result to
     * PLAYLIST_FILENAME.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev546104.app989479.Audio547245.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio547245_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio547245/playlist_0";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The id is the activity's class name, so every list built here shares one id.
        expander.id = getClass().getName();
        Audio547245_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
            "com.mivorio.dev546104.app989479.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio547245_track_files
        );
        intent.putExtra(
            "com.mivorio.dev546104.app989479.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio547245_track_titles
        );
        intent.putExtra(
            "com.mivorio.dev546104.app989479.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio547245_track_descriptions
        );
        intent.putExtra(
            "com.mivorio.dev546104.app989479.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio547245_track_types
        );
        intent.putExtra(
            "com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME
        );
        intent.putExtra(
            "com.mivorio.dev546104.app989479.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true
        );

        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it in
        // PlaylistManagerReceiver.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time, otherwise swaps in the current playlist, then restores
     * the saved scroll row. It then plays a launch-requested row, or row 0 when a start is
     * pending, but only if the service is stopped, or paused on a different list. A track of this
     * list that is already running is therefore left alone.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter receives the activity as context, row-click listener and context-menu
        // listener, plus the row layout resource.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio547245
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when playback was skipped, so a launch request is acted on at most
                // once.
                autoPlayTrack = -1;
            } else {
                if (!startPlaybackPending) {
                    // Without an auto-play row or a pending start there is nothing to play, and
                    // the flag stays as it is.
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Reached only after the auto-play or pending-start branch, so a pending start is
            // consumed either way.
            startPlaybackPending = false;
        }
    }

    /**
     * True only when the service exists, the screen has a playlist, and isSameAs says the service
     * plays that list. Controls, broadcasts and menu actions all depend on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        // can only change ringtones on a phone
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as a phone too; only a known phone type of
        // PHONE_TYPE_NONE returns false.
        if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        } else {
            return false;
        }
    }

    /** return true if API < 23 or if android.provider.Settings.System.canWrite(activity) */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /** request the WRITE_SETTINGS permission, to allow changing of ringtones */
    private void requestWriteSettingsPermission(int type, int index) {
        // The type and row are stored first, because the answer arrives later in onActivityResult,
        // which reads them to continue with the storage step.
        pendingRingtoneType = type;
        pendingRequestIndex = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system write-settings screen for this package; its
                                // result comes back under REQUEST_WRITE_SETTINGS.
                                intent.setData(Uri.parse("package:com.mivorio.dev546104.app989479"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                // The Cancel button shares this listener, so any button other than
                                // OK drops the pending request.
                                pendingRingtoneType = -1;
                                pendingRequestIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back or a touch outside the dialog also drops the pending request.
                        pendingRingtoneType = -1;
                        pendingRequestIndex = -1;
                    }
                }
        );
    }

    /** Check whether external storage is available and writable */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // alarm, ringtone, notification sound
    private static final int REQUEST_ALARM    = 3;
    private static final int REQUEST_SOUND    = 1;
    private static final int REQUEST_NOTIFY   = 2;

    /** Request external storage permission, then set the ringtone once it is granted */
    private void requestStoragePermission(int type, int index) {
        // type also serves as the permission request code, so onRequestPermissionsResult can map
        // REQUEST_SOUND, REQUEST_NOTIFY and REQUEST_ALARM back to a ringtone type. The stored
        // index tells which row to use once permission is granted.
        pendingRingtoneType = type;
        pendingRequestIndex = index;

        int checkPermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (checkPermission != PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for a rationale, the dialog explains first and the request
            // starts only after OK is pressed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio547245.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRingtoneType);
                                        break;
                                    }
                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingRequestIndex = -1;
                            }
                        }
                );
                return;
            }
            // Without a rationale the system prompt appears at once; the result comes back in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                    this,
                    new String[] {
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                    },
                    type
            );
            return;
        }
        // Reached only when the permission is already granted: the ringtone is set at once and the
        // pending pair is cleared.
        switch (type) {
            case REQUEST_SOUND: {
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_NOTIFY: {
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_ALARM: {
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: break;
        }
        pendingRingtoneType = -1;
        pendingRequestIndex = -1;
    }

    /** build and show permission dialog */
    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which value. Back
        // or an outside touch goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Builds the share line from an item's own fields. A title with details becomes "title
     * (details)", a remote item adds its uri, and an item without a title falls back to its uri
     * alone.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Details are joined with ", ". For example, title "Song" with artist "A" and year
                // "1999" gives "Song (A, 1999)", and album "B" alone gives "Song (B)".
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
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty in this branch, so a remote item always gets a space
                // before its uri, as in "Song (A) " followed by the uri.
                text = item.isRemote()
                        ? ((title.length() > 0) ? title + " " : title) + item.uri
                        : title;
            } else {
                // Without a title the uri is used, for local and remote items alike. An item with
                // neither gives "".
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        // Nothing to name gives "", so the caller falls back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    // Request code for the write settings screen
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Pending request for setting a ringtone while permissions are requested
    private int pendingRingtoneType = -1;
    private int pendingRequestIndex = -1;

    /** Start the service that sets the item at index as ringtone, notification or alarm sound */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    // A live stream has no fixed file to copy, so it is refused with a message
                    // naming the requested sound type.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed without it.
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                    // The item, the playlist folder and the type go to SetRingtoneService as
                    // extras. Its RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
                    serviceIntent.putExtra("com.mivorio.dev546104.app989479.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.mivorio.dev546104.app989479.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.mivorio.dev546104.app989479.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label. Any other value throws
     * IllegalArgumentException, so callers pass only the ringtone, notification or alarm type.
     */
    private String getTypeLabel(int ringtoneType) {
        String result = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            default: throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here. The result code is ignored and
        // canWriteSettings is checked again. When the grant is in place and a request is pending,
        // the storage permission step follows; otherwise the pending pair is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingRequestIndex != -1)) {
                    requestStoragePermission(pendingRingtoneType, pendingRequestIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRequestIndex = -1;
            }
        }
        // Every request code still reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the REQUEST_* values that requestStoragePermission passed, and a grant
        // sets the stored row for the matching type. The pending pair is cleared afterwards in
        // every branch, including a denial and the default branch.
        switch (requestCode) {
            case REQUEST_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFY: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingRequestIndex = -1;
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            // Play gives the service this screen's list and starts it at the playlist's current
            // index, or at 0 without a playlist.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev546104.app989479.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.prev: {
                // When the service plays this list, the service moves to the previous track.
                // Otherwise only the local playlist cursor moves and the rows redraw to show it.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                // Same split as prev. advance is called with MANUAL as the reason.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // Toggles between the two shuffle modes with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: break;
                }
                break;
            }
            default: break;
        }
    }

    /**
     * Builds the string "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        // The player type preference is read again on every start.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binds both services once per start cycle. serviceBinding stays true from here until
        // onStop, so a second start cannot bind them twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and a PLAYER_TYPE of 0.
            Intent startIntent = new Intent("com.mivorio.dev546104.app989479.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and sets the field to null, so each registration is paired with one unregistration.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app989479.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app989479.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app989479.Audio547245.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app989479.Audio547245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app989479.Audio547245.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app989479.Audio547245.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app989479.Audio547245.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // If no service has connected yet, this shows the disabled controls; onServiceConnected
        // refreshes them once the service arrives.
        updatePlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding, because a
        // save started now would race that work.
        if (playlistExpandable) {
            if (!Audio547245_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancels the cache pass, so its onPostExecute skips the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds only when a bind was started, then resets both flags so the next onStart binds
        // again.
        if (serviceBinding) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The title view and seek bar are looked up again later by setTrackTitle and
        // updatePlayerControls.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // result stays false for the shuffle items, and for the repeat items when there is no
        // playlist, so those items also reach the superclass handler.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // indexOfCurrentIn gives -1 when the playing item is not in this list, which leads
                // to the no_current_track toast.
                int row = (audioService != null) ? audioService.indexOfCurrentIn(playlist) : -1;
                if (row >= 0) {
                    layoutManager.scrollToPosition(row);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            case R.id.refresh: {
                // The scroll row is saved before expanding, so refreshPlaylistView can restore it
                // when the new list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // Share text is chosen in order: the service's title wrapped in listening_to,
                // unless it is the no_track placeholder, plus the uri for a remote item; then the
                // playlist's current item through buildShareText; finally the app name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppConfig.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            }
            default: break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Applies the mode to both the screen's playlist and the service's. Shuffling the local list
     * reorders it, so the rows redraw. The service's list is shuffled only when it does not
     * already have the same order as the local one. After that come the icon, the stored
     * preference and an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        }
        // Read after the local shuffle, so the isSameOrder check below compares against the new
        // local order.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !servicePlaylist.isSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((feedback != null) && (feedback.length() > 0)) {
            showToast(feedback);
        }
    }

    /**
     * Repeat goes to the service through its setter, and the local playlist field is set directly.
     * A null feedback, as from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {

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

        if ((feedback != null) && (feedback.length() > 0)) {
            showToast(feedback);
        }
    }

    /**
     * One Toast is reused, so repeated mode changes update its text and show it again instead of
     * creating a new toast each time.
     */
    private Toast toast = null;

    private void showToast(String strId) {
        if ((strId != null) && (strId.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(strId);
                toast.show();
            }
        }
    }

    /**
     * Starting tints for active and inactive controls. applyToolbarColors sets them from the theme
     * in onCreate, and onToolbarSwatchReady sets them again later.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * SHUFFLE keeps whatever drawable is shown and only applies the active tint. SEQUENTIAL and
     * any other value reset the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Only ONE_TRACK uses the repeat-one drawable. ALL_TRACKS uses the plain repeat drawable in
     * the active tint, and OFF uses it in the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This call sets the filter that stays in effect: primaryColor in SRC_IN mode.
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, because onStart registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio547245_activity_title);

        // inflate the music controls
        ViewStub viewStub = findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's id from its own layout.
            viewStub.setInflatedId(View.NO_ID);

            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields for updatePlayPauseButtons; the other
        // buttons are looked up only to attach this listener.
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

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name as not yet read.
        if (appNameResId == -1) {
            appNameResId = AppConfig.getAppNameResId(this);
        }

        // reconstruct from bundle (if it exists)
        boolean shouldShowTrackInfo = false;
        // Keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a fetch was under way. That forces a fresh playlist load
            // below, with a max age of 0.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                shouldShowTrackInfo = true;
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
                // Puts the saved title back before any service has connected.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // -1 when the launch intent carries no AutoPlayTrack extra.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;
        // If the manager is already loading or expanding, no new work is started and its result
        // arrives through PlaylistManagerReceiver. Otherwise this screen starts the load, or
        // builds the list itself.
        if (!Audio547245_PlaylistManager.isLoadingOrExpanding(this)) {
            // expandable playlists are loaded from file, others are built from the resource arrays
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio547245_track_types,
                R.array.Audio547245_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: with no track info shown or pending the age limit is 86400000 ms, which
                // is 24 hours; with either one it is 0.
                long maxAgeMilisecs = showingTrackInfo || shouldShowTrackInfo
                        ? 0L
                        : 86400000L
                ;
                loadPlaylist(maxAgeMilisecs);
            } else {
                // A list that does not need expanding is built here from the four resource arrays
                // and shown at once, without going through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio547245/playlist_0";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this,
                        R.array.Audio547245_track_files,
                        R.array.Audio547245_track_titles,
                        R.array.Audio547245_track_descriptions,
                        R.array.Audio547245_track_types
                );
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else {
            // With no bundle the expandable flag is worked out again, because nothing was restored
            // above; with a bundle the restored value stays.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio547245_track_types,
                    R.array.Audio547245_track_files
                );
            }
            if (Audio547245_PlaylistManager.isExpanding(this)) {
                // wait for list to expand
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay may return null, and then the rotation stays -1.
        Display currentDisplay = windowManager.getDefaultDisplay();
        if (currentDisplay != null) {
            displayRotation = currentDisplay.getRotation();
        }
        // -1 asks applyToolbarColors to take the active color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the screen is being retained for a configuration change; onPause clears the
        // flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // Cancels any track info loader first, so it does not go on working after the screen is
        // destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        // Dropping the reference means later callbacks find no service.
        audioService = null;
        // The blink ticks hold this screen; they end with it.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share always shows as an action with the share icon; when disabled, it is
        // removed from the menu.
        if (shareActionEnabled) {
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
        // The refresh item stays only for expandable lists. A spinner requested before the menu
        // existed starts now that the item is there.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and menu to the superclass's three-argument overload with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before the menu opens. It checks the submenu entry that matches the current shuffle and
     * repeat modes, so the marks follow changes made with the toolbar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu shuffleSubMenu;
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        SubMenu repeatSubMenu;
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId;

                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                    // OFF and any unexpected value check the repeat-off entry.
                    default: {
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as its item id and a MENU_* constant as its group id;
        // onContextItemSelected reads both back in those roles.
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only for a row whose item exists.
            menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, as setRingtone does.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(MENU_NOTIFY,position,0,R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(MENU_ALARM,position,0,R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(MENU_SHARE,position,0,R.string.audio_context_menu_share);
        }
        // Download entries appear only for downloadable items; the live-stream check comes later,
        // when the entry is chosen.
        if ((item != null) && item.isDownloadable()) {
            menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(MENU_RESET, position, 0, R.string.audio_context_menu_reset);
            menu.add(MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Group ids that tell onContextItemSelected which context entry was chosen.
     */
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFY = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_ICS = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET = 18;
    private static final int MENU_DELETE = 19;

    /**
     * On connect it takes the service from the binder's reference, refreshes the controls, and
     * starts the blink if this list is paused. The two lists are then reconciled, and any pending
     * auto-play or start request runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();

            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startTimeBlink();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // When the service already holds a non-empty copy of the same list, the screen
                    // adopts the service's instance, so the rows show the service's current index
                    // and state.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no list, or an empty one, receives this screen's list without
                    // auto-starting.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // The launch row takes priority over a pending start of row 0, and both flags are
                // reset after use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Icons are refreshed because getShuffleMode and getRepeatMode can now fall back to
            // the service.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; audioService keeps its reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Points the cache service at CACHE_FILENAME, passes the per-screen file name to
            // requestMergeAndDelete, then starts a CacheRefreshTask over every row.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(CACHE_FILENAME);
            audioCacheService.requestMergeAndDelete("Audio547245_cache.dat");
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio547245.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Any pending cache loader is dropped when the service goes away.
            pendingLoader = null;
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // The item id is the row index, so -1 means the entry belongs to no row and goes to the
        // superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        // Dialog 3 is the progress dialog; its onPrepareDialog starts the loader
                        // for pendingItem.
                        showDialog(3);
                    }
                }
                break;
            }
            case MENU_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    // On newer systems the write-settings grant comes first, then storage
                    // permission; each step continues through its own callback.
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SOUND, index);
                    }
                }
                break;
            }
            case MENU_NOTIFY: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_NOTIFY, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFY, index);
                    }
                }
                break;
            }
            case MENU_ALARM: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, index);
                    }
                }
                break;
            }
            case MENU_SHARE: {
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            String shareText = buildShareText(selected);
                            // An item with neither title nor uri shares the app name instead.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppConfig.getAppName(this, appNameResId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            case MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    // Live streams and items that cannot be downloaded are skipped without a
                    // message.
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                        int pendingIntentId = IdGenerator.next();
                        Playlist localPlaylist = playlist;
                        String title = selectedItem.title;
                        // This play intent names the row, the player type, the playlist id, the
                        // manager's action prefix and the title. It is wrapped below as the
                        // autoplay intent handed to the cache service.
                        Intent intent = new Intent("com.mivorio.dev546104.app989479.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev546104.app989479.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            intent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYLIST_MANAGER_PREFIX", Audio547245_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev546104.app989479.extra.TITLE", title);
                        }

                        // A PendingIntent for loading the playlist file travels inside the play
                        // intent, with its own request code from IdGenerator.
                        Intent load = Audio547245_PlaylistManager.createLoadIntent(
                            this,
                            PLAYLIST_FILENAME
                        );
                        intent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), load, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);

                        if (pendingPlayIntent != null) {
                            // With the cache service bound the download is started directly;
                            // otherwise an intent carries the same uri and autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev546104.app989479.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev546104.app989479.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev546104.app989479.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev546104.app989479.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    // The same download check as above, here without autoplay.
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                        Intent intent;
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev546104.app989479.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev546104.app989479.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev546104.app989479.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case MENU_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound service; there is no intent fallback.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            case MENU_PLAY:
            case MENU_PLAY_ICS: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case MENU_PAUSE: {
                // Pause acts only when the service plays this list and the row is playable. It
                // first clears the start index and auto-start.
                boolean servicePlaysItem = ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index));
                if (servicePlaysItem) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case MENU_STOP: {
                boolean servicePlaysItem = ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index));
                if (servicePlaysItem) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // When the service plays this list and the row is playable, it rewinds to 0. In either
            // case the row's cached file size is set to 0 when the cache service is bound. Rows
            // redraw only when one of these happened.
            case MENU_RESET: {
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setFileSize(playlist.uriAt(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setFileSize(playlist.uriAt(index), 0);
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
            }
            case MENU_DELETE: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // Deletion goes directly to the bound service, or otherwise through a
                        // DELETE intent with the uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(selectedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev546104.app989479.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev546104.app989479.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The time views are looked up lazily and kept, so calls made before the controls exist do
     * nothing.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String titleText) {
        // statusText is recorded even when the title view cannot be found yet.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * If the refresh item does not exist yet, the request is only remembered in
     * startProgressWhenReady, and onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the action view brings back the item's icon; the remembered request is dropped
     * either way.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /** Check that a cached file exists at the given path */
    private boolean isCachedFilePresent(String path) {
        // True only with a bound cache service, a non-empty path, and a file that exists at the
        // cache service's path for it.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Background pass over every row that brings cache entries in line with the preferences and
     * with what the service plays. It returns whether any entry changed, so onPostExecute knows
     * whether to redraw. It reads the activity's fields from the worker thread and stops early
     * once cancelled.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio547245 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean itemChanged = false;

            if ((playlist != null) && (activity.audioCacheService != null)) {
                // autoDelete holds CachePrefs.isKeepOffline(), and it decides whether downloaded
                // files stay pinned.
                boolean autoDelete = CachePrefs.isKeepOffline();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service plays another list an empty item is used, so no row matches
                    // as current.
                    AudioItem currentItem = isPlayingCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(uri);

                                // A pinned entry is unpinned unless keep-offline is on and its
                                // file is still on disk.
                                if (cachedItem.pinned) {
                                    if (!(autoDelete && activity.isCachedFilePresent(cachedItem.filename))) {
                                        activity.audioCacheService.setFileFlag(uri, false);
                                        itemChanged = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoDelete && activity.isCachedFilePresent(cachedItem.filename)) {
                                        activity.audioCacheService.setFileFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setFileStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                                CacheItem.CacheState state = cachedItem.state;
                                // Queued entries are downloaded when auto-download is on and the
                                // item is downloadable and not live. Entries still marked PLAYING
                                // or STREAMING that are not the current item of the playing list
                                // are set to STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!isPlayingCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setFileStatus(uri, CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }
                            // The current row gets STREAMING, PLAYING or PAUSED from the service's
                            // state. When the service is doing none of these, continue skips the
                            // change mark.
                            if (isPlayingCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setFileStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setFileStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setFileStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                itemChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service there is no play state to mirror, so only the pin and
                    // reset rules run.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(uri);

                                if (cachedItem.pinned) {
                                    if (autoDelete && activity.isCachedFilePresent(cachedItem.filename)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFileFlag(uri, false);
                                } else {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoDelete && activity.isCachedFilePresent(cachedItem.filename)) {
                                        activity.audioCacheService.setFileFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setFileStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                itemChanged = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed, so onPostExecute can cast the result to Boolean.
            return itemChanged;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean)result;

            // Redraws only for a pass that was not cancelled, that changed something, and that
            // still has a list view.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Dialog 2 shows the track info view, and either way of dismissing it clears showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog shown while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills each section and hides the
     * heading, line and text of empty ones. For dialog 3 it starts the loader that fits the item,
     * each with a callback holding this activity and the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // restore the saved scroll position of the description
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted rather than run at once, so the scroll is applied on a later
                            // pass of the message queue, after the new text is in place.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A live item gets a stream info task unless its uri equals lastBadHtml, in
                    // which case empty metadata is shown at once.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask loader = new StreamInfoTask(new TrackLoadListener(this, item));
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback callback = new TrackInfoReceiver(this, item);
                // Asset items are read through a file descriptor from the app's assets; everything
                // else goes to the remote loader with the uri.
                if (item.isAsset()) {
                    AssetInfoLoader loader = new AssetInfoLoader(callback);
                    trackInfoTask = loader;
                    try {
                        String fileName = item.uri;
                        // A list still loading (after a rotation) has the assets folder every list
                        // gets.
                        String folder = (playlist != null) ? playlist.folder : Playlist.ASSET_FOLDER;
                        // Example: folder "audio" with file "a.mp3" opens "audio/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoLoader loader = new RemoteInfoLoader(callback);
                trackInfoTask = loader;
                loader.execute(new String[]{item.uri});
                return;
            }
            // No pending item, as after a cancelled fetch: an error toast is posted instead.
            if (handler != null) {
                handler.post(new TrackInfoErrorToast(this));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        // The pending item is saved only while a fetch runs, and its presence tells onCreate to
        // reload the list fresh.
        if (pendingItem != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        outBundle.putString("LastBad7Html", lastBadHtml);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // left out and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);

        outBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable lists react. EXPANDED status expands again; SAVED reloads the file with the
     * 24-hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio547245_PlaylistManager.getStatus(this);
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
    public void onResume() {
        super.onResume();
    }

    /**
     * -1 takes the active color from the toolbar theme's text color. The inactive color is derived
     * from the theme and stays equal to the active color when the theme attribute is missing.
     * Transport buttons and time texts get the active color; shuffle and repeat start with the
     * inactive one.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // When the theme attribute resolves to 0, primaryColor keeps its previous value.
            if (attr != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, attr));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, attr), primaryColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // A swatch of -1 leaves the background
        // unchanged, but the colors are still reapplied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            // The controls' background follows the swatch color.
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    /** Fill the track info fields from the item and its stream metadata */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        // The empty metadata is detected by reference to the shared empty instance.
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getStreamName().length() > 0)
                    ? item.title + newline + newline + metadata.getStreamName()
                    : item.title
            ;
            shoutcast = getString(
                    metadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The task and pending item are cleared at once. The dialog swap is posted: remove the
        // progress dialog, fill the fields, reset the scroll, then show dialog 2.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String maybeNewBad) {
        return (maybeNewBad != null) && !maybeNewBad.equals(lastBadHtml);
    }

    /** Play a track from the current playlist
     * @param trackIndex the index of the track to play
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The local cursor moves first; the item is then taken from the adapter, and without
            // it or a service nothing is sent.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev546104.app989479.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached view makes updatePlayerControls treat the title as unset, so it
            // writes the new track's title.
            trackTitleView = null;
            // When the service is not bound yet, it is bound with the play intent and the control
            // refresh is left to onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    /**
     * Reposts itself every 1000 ms while the service reports playing. A position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // blinks the current time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current time between visible and invisible. timeBlinkOn holds
            // the next visibility.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((timeBlinkOn) ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Driven by the runnable above.
     */
    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * After stopping, the time is left visible whatever phase the blink was in. Nothing happens
     * while the time view is unset.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up when missing, for example after onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /** Update player controls to reflect service current state */
    private void updatePlayerControls() {
        // The seek bar is looked up on every call, since onStop clears the cached reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The enabled path applies only when the service plays this list.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // only set the title when none is shown yet
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    String currentTimeText;
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTimeText = TimeFormat.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean byUser) {
                        // byUser keeps the programmatic setProgress calls from feeding back into
                        // seekTo. The time text follows a drag even when this list is not the one
                        // playing.
                        if (byUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormat.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // no service, or wrong service
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible; pause shows only while this list is the one
        // playing.
        boolean showingPauseButton = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showingPauseButton
                    ? View.GONE
                    : View.VISIBLE)
            ;
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showingPauseButton
                    ? View.VISIBLE
                    : View.GONE)
            ;
        }
    }

    /** Hand the loaded playlist to the audio service, keeping the current track when the service plays the same list */
    private void setPlaylistFromBroadcast(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Everything after beginMerge runs only when the service already holds a list.
                Playlist.beginMerge();
                // When the service's list does not match the screen's list, the new list is
                // accepted only if it is the same list as the service's. The current index then
                // comes from the service's own index if it still points at the playing item, or
                // otherwise from the playing item's position in the new list, looked up by item
                // and then by uri.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A different list leaves the service untouched.
                        return;
                    }
                    int current = servicePlaylist.getCurrentIndex();
                    if ((current == -1) || !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            current = newPlaylist.indexOf(currentItem);
                            if (current == -1) {
                                current = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                // The new list takes the service's playback state, so its rows show the right
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the manager's load, expand, save and error broadcasts for this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app989479.Audio547245.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service exists and holds either no list or the same list as
                // before. For example, a service playing another list gives false, so it keeps
                // that list.
                boolean refreshDisplay = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio547245_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromBroadcast(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded list is written back through the manager at once.
                    savePlaylist();
                    if (refreshDisplay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerControls();
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev546104.app989479.Audio547245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt by expanding it.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app989479.Audio547245.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean refreshDisplay = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio547245_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromBroadcast(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (refreshDisplay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the spinner even when the manager held no list.
                stopRefreshAnimation();

            } else if ("com.mivorio.dev546104.app989479.Audio547245.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev546104.app989479.Audio547245.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: break;
                    }
                }
            }
        }
    }

    /**
     * Handles the audio service's state, position, now-playing text and error broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();
            // Ignores every broadcast unless this screen's list is the one the service plays.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev546104.app989479.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev546104.app989479.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app989479.extra.PLAYER_TYPE", 0);
                // Requires the STATE extra: valueOf throws NullPointerException without it, and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch(state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop the title is blanked unless it already shows the no_track
                        // placeholder.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }
                    default: break;
                }
                // Every state change redraws the rows, so row state marks follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app989479.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A broadcast without a position moves the bar to 0.
                    int position = intent.getIntExtra("com.mivorio.dev546104.app989479.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev546104.app989479.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.mivorio.dev546104.app989479.extra.NOW_PLAYING_TEXT");
                if ((titleText == null) || (titleText.length() == 0)) {
                    titleText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                }
                setTrackTitle(titleText);
            } else if ("com.mivorio.dev546104.app989479.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev546104.app989479.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app989479.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result actions; both branches have empty
     * bodies.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app989479.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev546104.app989479.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * onReceive has an empty body.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
}
