/*
 * Runs one playlist screen: it shows the track list and the player controls, and drives playback
 * through a bound AudioService and a bound AudioCacheService. A playlist either comes from
 * resource arrays directly or is loaded or expanded by the Audio547249_PlaylistManager service,
 * which reports back through local broadcasts that PlaylistManagerReceiver handles. onCreate
 * builds the views and starts the load. onStart binds both services and registers the receivers,
 * and onStop saves, unbinds and unregisters them, so every service call checks audioService for
 * null. Per-row context actions cover track info dialogs, cache downloads and setting a ringtone
 * through a chain of permission requests.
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

/**
 * Listens for clicks on the player buttons and serves as the adapter's row-click and long-press
 * listener. PlaylistAdapter rows therefore route back into onItemClick and onItemContextMenu here.
 */
public class Audio547249 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog id for the indeterminate progress dialog shown while metadata is fetched.
     * onPrepareDialog starts the lookup, and a successful lookup replaces this dialog with
     * TRACK_INFO_DIALOG.
     */
    private static final int GET_INFO_DIALOG = 3;

    /**
     * Dialog id for the track details dialog, whose text onPrepareDialog fills from the trackInfo*
     * fields.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Permission request codes. They also travel as pendingRingtoneType, and
     * onRequestPermissionsResult and requestStoragePermission map them back to the RingtoneManager
     * types.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult checks for it to resume
     * the pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Ringtone request carried across the permission screens: one of the REQUEST_PERMISSION_*
     * codes plus the playlist row. -1 in either field means nothing is pending, and every deny,
     * cancel or completion path resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Row to start playing, taken from the launching intent's "AutoPlayTrack" extra, with -1 for
     * none. It is consumed once by whichever of onServiceConnected or refreshPlaylistView first
     * has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, row 0 plays as soon as the service and the playlist are both available; the same
     * two consumers as autoPlayTrack clear it.
     */
    private boolean pendingPlayFirst;
    /**
     * True when the playlist can be expanded from remote sources, which keeps the refresh action
     * in the options menu; it is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item, or null before the menu exists or after the item was removed;
     * startRefreshProgress falls back to a flag while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh spinner request made before the menu existed, so onCreateOptionsMenu can
     * start the spinner once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * serviceBound follows the connection callbacks, and serviceBindRequested marks that
     * bindService was called. onStart binds only when both are false, and onStop unbinds only when
     * a bind was requested, so each bind is matched by one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    /**
     * Contents and state of the track info dialog. They are written to the saved state so a
     * recreated activity can show the same dialog, with the same scroll offset, without fetching
     * again.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private LocalBroadcastManager localBroadcastManager;
    private boolean playlistIsExpandable;
    // Set while the activity is being retained across a configuration change
    private boolean retainingInstance;
    /**
     * The playlist list and its layout manager. saveListPosition and restoreListPosition use the
     * layout manager to keep the scroll row between visits.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Item whose metadata is being looked up; non-null while GET_INFO_DIALOG is pending. It is
     * parcelled into the saved state so the lookup can restart after recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * URL of the last stream whose info lookup reported an error. isNewUrl compares against it so
     * the same stream is not queried again, and empty metadata is shown instead. It is written
     * from the stream info error callback.
     */
    volatile String lastBadUrl;
    /**
     * The playlist this screen shows. It can be a different object from the service's playlist, so
     * isPlayingCurrentPlaylist compares the two with isSameAs.
     */
    private Playlist currentPlaylist;
    private AudioCacheService audioCacheService;
    private AudioCacheBinding audioCacheBinding;
    /**
     * The running metadata loader, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Background task that reconciles cache states with the playlist. It is started when the cache
     * service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog. onCreateDialog inflates it, onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Switches for the long-press menu entries; onContextItemSelected checks them again before
     * acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When true, the share item is pinned to the toolbar with an icon; otherwise it is removed
     * from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Lower-cases the fixed prefix and appends the suffix, which gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Static, so it is shared by every instance of this screen; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    private static boolean defaultEnabled = true;

    private AudioService audioService;

    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private String statusText;

    /**
     * Phase of the blink: the next tick shows the elapsed time when this is true and hides it when
     * false.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it. Dialog
     * changes requested by loader callbacks go through it.
     */
    private final Handler handler = new Handler();

    /**
     * While playback is paused, the controller's ticks flash the elapsed time. Starting from
     * false, the first tick hides the view and flips the flag to true, and the next tick shows it
     * again. stopBlink stops the ticks and forces the view visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Until setCurrentTime has looked up the view, ticks do nothing and the phase stays
            // where it is.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Starting colors; applyThemeColors replaces them when an accent or the toolbar theme supplies
     * one.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    /**
     * String resource id for the app name used in share text. It is -1 until onCreate resolves it,
     * and it is kept if already set.
     */
    int appTitleResId = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio547249_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be navigated to is decided by the shared checker for the
        // "material" parent.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Shows the pause button when playback is on and play otherwise. The caller's flag counts only
     * while the service plays this screen's playlist, so a service playing another screen's list
     * leaves the play button showing. Both buttons are looked up on first use and then cached.
     */
    private void setPlayPauseVisible(boolean playing) {

        if (playing && isPlayingCurrentPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

        if (playButton == null) {
            playButton =findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Colors the player controls from the tool bar swatches.
     *
     * @param swatchColor The background color for the player controls, or -1.
     * @param accentColor The color used for the controls, or -1 for the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // -1 means no swatch, and the controls keep their current background; otherwise the color
        // is remembered and painted behind the control bar.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout playerControls = findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }
        // The accent goes on to the control tint; -1 lets applyThemeColors take the text color of
        // the toolbar theme.
        applyThemeColors(accentColor);
    }

    /**
     * Picks an active color, either the given one or the toolbar theme's text color when the
     * argument is -1, and derives an inactive color from the same theme. The buttons, the title
     * and both time labels are tinted active. The shuffle and repeat indicators start inactive
     * until their update methods recolor the modes that are on. Missing views are skipped, so it
     * can run before the control stub is inflated.
     */
    private void applyThemeColors(int overflowColor) {
        if (overflowColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
            }
        } else {
            activeColor = overflowColor;
        }
        // Without a toolbar theme the inactive color falls back to the active one, so the
        // indicators look the same whether on or off.
        inactiveColor = activeColor;

        // The toolbar theme is resolved again here, so an accent passed by the caller still gets
        // its inactive shade from the theme.
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarThemeId), activeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators get the inactive tint here; updateRepeatIndicator and
        // updateShuffleIndicator switch them to active when a mode is on.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView() {
        // Layout hook called by the base activity; the music control bar is inflated into this
        // layout's stub afterwards, in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores the dialog and title state, and then starts getting a
     * playlist. If the manager is idle, an expandable list is loaded from its saved file and a
     * fixed list is built from resources at once. If the manager is busy, the screen waits for its
     * broadcast. The service is not touched here; onStart binds it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio547249_activity_title);

        // Replaces the stub with the control bar layout. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout instead of taking the stub's.
        ViewStub musicControlStub = findViewById(R.id.music_controls);
        if(musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (musicControlStub.inflate() == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // Each control routes to onClick; the play and pause buttons are cached for
        // setPlayPauseVisible.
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

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Fixed size tells the RecyclerView that item changes do not resize it. The adapter is
        // attached later, in refreshPlaylistView, once a playlist exists.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleResId == -1) {
            appTitleResId = AppConfig.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // Restores the dialog, title and refresh state. A parcelled pending lookup also counts as
        // restoring track info, and that changes the max age used for the playlist load.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again right away; updateControls may later replace it from
            // the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Only AutoPlayTrack is kept from the launching intent; -1 when it is absent.
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on each creation, so a first-track request does not outlive the activity
        // instance.
        pendingPlayFirst = false;

        // If the manager is not already loading or expanding, a playlist is requested or built
        // now. Otherwise a load started earlier, for example before a configuration change, is
        // still running, and its broadcast delivers the list.
        if (!Audio547249_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio547249_track_types, R.array.Audio547249_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;

                // The saved playlist file is accepted when it is at most 24*60*60*1000 =
                // 86,400,000 ms old, unless a track info dialog is being restored, in which case 0
                // is passed as the max age.
                boolean fromSaved = !showingTrackInfo && !restoringTrackInfo;
                loadPlaylist(fromSaved ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // A fixed list is built in place from the file, title, description and type
                // arrays, with the saved shuffle and repeat modes and the class name as its id,
                // and is shown without involving the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio547249/playlist_1";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio547249_track_files, R.array.Audio547249_track_titles, R.array.Audio547249_track_descriptions, R.array.Audio547249_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                currentPlaylist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio547249_track_types, R.array.Audio547249_track_files);
            }

            // The manager is expanding, so the spinner is requested; it appears once the menu
            // exists.
            if (Audio547249_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        // Remember the initial display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tints the controls from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch accent.
        applyThemeColors(-1);
    }

    /**
     * Inflates the list menu, then pins or removes the share item and keeps the refresh item only
     * for expandable playlists. A spinner requested before the menu existed is started here, now
     * that refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes. The shuffle entry is off only for
     * SEQUENTIAL, and the repeat entry defaults to off for any mode other than ONE_TRACK or
     * ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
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

    /**
     * Runs menu actions. Items left with handled false are passed to the superclass, and its
     * answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track: {
                // The service reports the index of its current item within this playlist, or -1;
                // with no service the index is -1 and a toast says there is no current track.
                int row = (audioService != null) ? audioService.indexOfCurrentIn(currentPlaylist) : -1;
                if (row >= 0) {
                    layoutManager.scrollToPosition(row);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.refresh: {
                //  Save current position
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat changes need a playlist; with none, the item falls through to the
                // superclass.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                // After the mode is applied, handled stays false, so the item is also passed on to
                // the superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop: {
                // Stop goes to the service as a started-service intent carrying its stop action,
                // and does nothing while unbound.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.share: {
                // Share text prefers the service's now-playing title unless it equals the "no
                // track" placeholder, followed by the item's URI for remote items. Without a
                // service track it uses the playlist's current row; if still empty, it names the
                // app.
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem playing = audioService.getCurrentItem();
                    if (playing != null && playing.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += playing.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem playing = currentPlaylist.getCurrentItem();
                    title = getListeningToText(playing);
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppConfig.getAppName(this, appTitleResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // Stores the scroll row and playback position on every pause, so returning to the screen
        // restores them.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata lookup and drops the item and service references, so late
        // results have nothing to act on.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        // The blink ticks hold this screen; they end with it.
        blinkController.stop();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the pending lookup, the failed URL, the dialog contents and the UI flags. The
        // scroll offset is read from the live dialog only while it is showing; otherwise the last
        // stored trackInfoScrollY is not written.
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being retained across a configuration change; onPause
        // clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        // On return to the screen, an expandable playlist is refreshed according to the manager's
        // status: EXPANDED expands it again, SAVED reloads the file with the 24-hour age limit,
        // and other statuses leave it alone.
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio547249_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries the content banner when the base activity signals a delayed ad load.
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the manager service to read the saved playlist file, accepting it only within maxAge
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * makes PlaylistManagerReceiver expand instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev546104.app989479.Audio547249.PlaylistManager.action.LOAD", null, this, Audio547249_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", "Audio547249_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist shell carrying the name, modes and id, then passes the
     * resource array ids so the service can fill it. The service also saves the result to the
     * playlist file. PLAYLIST_EXPANDED delivers the finished list, and the spinner runs until that
     * or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app989479.Audio547249.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio547249_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio547249/playlist_1";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio547249_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILES_RES_ID", R.array.Audio547249_track_files);
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio547249_track_titles);
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio547249_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio547249_track_types);
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", "Audio547249_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Swaps the refresh icon for the progress layout. If the menu item does not exist yet, it only
     * sets the flag that onCreateOptionsMenu checks.
     */
    private void startRefreshProgress() {
        //   If icon exists, animate it, otherwise set a flag so it can be done so
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the progress view, which brings the icon back, and drops any deferred request so a
     * later menu creation does not start a spinner.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stores the first fully visible row, and the playlist's playback state and current index, in
     * this activity's own preferences file. NO_POSITION, which occurs with an empty list or when
     * no row is fully visible, is stored as row 0. commit writes synchronously before the screen
     * is left.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int itemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemPos == RecyclerView.NO_POSITION) {
                itemPos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemPos);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the stored row, or to row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int itemPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemPos);
            }
        }
    }

    /**
     * Binds the audio and cache services once per start and registers the three local receivers,
     * each guarded by a null check so a repeated onStart does not register twice. updateControls
     * then shows the idle state until onServiceConnected supplies the service.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev546104.app989479.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Service broadcasts about state, now-playing text, position, track and errors all go
            // to AudioServiceReceiver.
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
            // Results from the ringtone service.
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app989479.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app989479.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Results from the playlist manager service: loaded, not loaded, saved, expanded or
            // error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app989479.Audio547249.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app989479.Audio547249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app989479.Audio547249.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app989479.Audio547249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app989479.Audio547249.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Connection to the playback service. The service instance is taken from the binder's
     * reference and can be null, which the steps after it check.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Marks the service bound and refreshes the controls, starting the blink when this
        // playlist is paused. It then reconciles playlists: a non-empty service list that isSameAs
        // ours replaces our copy, keeping the service's order and index; a missing or empty one is
        // given our list. Finally it handles any pending auto-play.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateControls();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            //  Ensure we have the current playlist
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (currentPlaylist.isSameAs(playlist)) {
                        currentPlaylist = playlist;
                        // startIndex 0 and autoStart false keep a mere bind from starting
                        // playback.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerViewAdapter;
                            audioListAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A requested row wins over the play-first request, and both are cleared so a
                // reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlayFirst = false;
                } else {
                    if (pendingPlayFirst) {
                        playTrack(0);
                        pendingPlayFirst = false;
                    }
                }
            }
            // Indicators are refreshed last because getRepeatMode and getShuffleMode can fall back
            // to the now-connected service.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the last instance until
            // onDestroy.
            serviceBound = false;
        }

    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        // Points the cache service at the shared cache file and passes it this screen's own cache
        // file name through requestMergeAndDelete. The sync task starts after these calls, and the
        // activity reference is set before execute so doInBackground can read it.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio547249_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio547249.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheBinding = null;
        }
    };

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding it. The
        // sync task is then cancelled, and both services are unbound, since onStart binds them
        // together.
        super.onStop();

        if (playlistIsExpandable && !Audio547249_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBindRequested) {
            unbindService(audioServiceConnection);
            unbindService(audioCacheServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again. A null titleView also makes
        // updateControls copy the service's track title on the next start.
        titleView = null;
        seekBar = null;
        // Also clears a deferred spinner request, so the next menu creation does not show a stale
        // spinner.
        stopRefreshProgress();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Applies playback broadcasts to the controls, and ignores them unless the service plays this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev546104.app989479.broadcast.STATE_CHANGED".equals(action)) { // state changed
                // The STATE extra must be a PlaybackState name; valueOf throws on null or an
                // unknown name.
                String playbackStateString = intent.getStringExtra("com.mivorio.dev546104.app989479.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app989479.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
                switch (playbackState) {
                    // Preparing shows the pause button and resets the position to 0:00 while the
                    // track loads.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        setPlayPauseVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // On Stopped the title is blanked unless it already shows the "no track"
                    // placeholder.
                    case Stopped: {
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateControls();
                        setPlayPauseVisible(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        setPlayPauseVisible(false);
                        startBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are rebound on each state change so the playing row's display follows.
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app989479.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are dropped while seekBar is null, which it is after onStop until
                // updateControls runs.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev546104.app989479.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev546104.app989479.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing text shows the "no track" placeholder. When the service is stopped and
                // the title already shows something other than the placeholder, the new text is
                // replaced by an empty title.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev546104.app989479.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev546104.app989479.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev546104.app989479.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app989479.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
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
     * Handles playlist manager results: adopts loaded or expanded playlists, falls back to
     * expanding when loading fails, and stops the spinner on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app989479.Audio547249.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before currentPlaylist is replaced. It is true when the service has no
                // playlist or is on one that isSameAs ours; with a null service playlist, for
                // example, the new list is handed over.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
                // The modes come from the stored preferences, so the loaded list takes the user's
                // current shuffle and repeat choice rather than what was saved in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlist = Audio547249_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The adopted list is written back, so the file carries the reapplied modes.
                    savePlaylistFile();
                    if (wasPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev546104.app989479.Audio547249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved file that could not be used leads to a rebuild from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app989479.Audio547249.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlist = Audio547249_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Unlike the loaded case, no save follows here, because the expand request
                    // already asked the manager to save.
                    if (wasPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev546104.app989479.Audio547249.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev546104.app989479.Audio547249.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name; only an expansion error has an
                // effect, which is stopping the spinner.
                String playlistStatusString = intent.getStringExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Does nothing without a bound service or a playlist.
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.beginMerge();
                // When the service's list no longer matches ours, the service's current track is
                // carried into the new list. A service list that is a different playlist
                // altogether stops the method, and the service keeps its own list.
                if (!serviceList.matches(currentPlaylist)) {
                    if (!serviceList.isSameAs(playlist)) {
                        return;
                    }
                    // The service list's index is trusted only if its item is the one the service
                    // is actually on. Otherwise the new list is searched for that item, first by
                    // item and then by URI; a track at row 3 that is now at row 5 ends up selected
                    // at 5.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own selection
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so rows can show the service's state.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only when a service is bound and it holds a playlist that isSameAs this screen's; most
     * control and broadcast paths check it first.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The SAVE intent carries only the file name, so the manager's current playlist must be set
     * before the service is started.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev546104.app989479.Audio547249.PlaylistManager.action.SAVE", null, this, Audio547249_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", "Audio547249_playlist.json");
        Audio547249_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * False without a cache service or for a null or empty name; otherwise checks the disk at the
     * path the service gives.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * RowHolder clicked
     * @param position The playlist index of the item
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the row in the playlist, then plays it through the service when both the adapter
     * item and the service exist. Without a bound connection it also binds with the same intent,
     * so onServiceConnected refreshes the controls; otherwise updateControls runs at once.
     * Clearing titleView makes that refresh take the new track title from the service.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (audioListAdapter != null) {
            item = audioListAdapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app989479.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * RowHolder long clicked
     *
     * @param menu  The context menu created by the adapter
     * @param position The playlist index of the item
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        // Each action is added with its code as the group id and the row position as the item id,
        // and onContextItemSelected reads both back. Download actions appear only for downloadable
        // items; the ringtone entry also needs telephony, and the other sound and share entries
        // follow their flags.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            final AudioItem item = currentPlaylist.getItem(position);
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
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasPhone()) {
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
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist row set by onItemContextMenu; -1 marks an item that did not
        // come from there.
        int audioListIndex = item.getItemId();
        if (audioListIndex == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
            // The ringtone path first makes sure system settings can be written, then asks for
            // storage permission, and only then sets the sound. requestWriteSettingsPermission
            // resumes the chain from onActivityResult.
            case 1: {// Set Ringtone
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, audioListIndex);
                    } else {
                        requestStoragePermission(REQUEST_PERMISSION_RINGTONE, audioListIndex);
                    }
                }
                break;
            }
            case 2: {// Set Notification Sound
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, audioListIndex);
                    } else {
                        requestStoragePermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, audioListIndex);
                    }
                }
                break;
            }
            case 3: {// Set Alarm Sound
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM_SOUND, audioListIndex);
                    } else {
                        requestStoragePermission(REQUEST_PERMISSION_ALARM_SOUND, audioListIndex);
                    }
                }
                break;
            }
            case 11: {// Download and play
                // Wraps a PLAY intent for the service in a PendingIntent and lets the cache
                // service fire it once the download finishes. Each PendingIntent gets a fresh
                // request code from IdGenerator, so it does not match and replace an earlier one.
                // A load intent is attached as well so the player can reload this playlist. Live
                // sources are skipped.
                if (currentPlaylist != null) {
                    AudioItem theItem = currentPlaylist.getItem(audioListIndex);
                    if (theItem != null) {
                        if (theItem.isDownloadable() && !theItem.source.isLive()) {
                            int pendingId = IdGenerator.next();
                            Playlist playlist = currentPlaylist;
                            String listeningToText = theItem.title;
                            Intent audioServiceIntent = new Intent("com.mivorio.dev546104.app989479.audio.action.PLAY", null, this, AudioService.class);
                            audioServiceIntent.putExtra("com.mivorio.dev546104.app989479.extra.TRACK_INDEX", audioListIndex);
                            audioServiceIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                audioServiceIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYLIST_ID", playlist.id);
                            }
                            audioServiceIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYLIST_MANAGER_PREFIX", Audio547249_PlaylistManager.getActionPrefix());
                            if (listeningToText != null && !listeningToText.isEmpty()) {
                                audioServiceIntent.putExtra("com.mivorio.dev546104.app989479.extra.TITLE", listeningToText);
                            }
                            Intent loadIntent = Audio547249_PlaylistManager.createLoadIntent(this, "Audio547249_playlist.json");
                            audioServiceIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingAudioServiceIntent = PendingIntent.getService(this, pendingId, audioServiceIntent, 0);
                            // If the PendingIntent cannot be created, a toast is shown and nothing
                            // is downloaded.
                            if (pendingAudioServiceIntent == null) {
                                Toast.makeText(Audio547249.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }
                            // The bound cache service is called directly; without it, a DOWNLOAD
                            // intent with the autoplay extras starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(theItem.uri, false, true, pendingAudioServiceIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev546104.app989479.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev546104.app989479.extra.FROM_URI", theItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev546104.app989479.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev546104.app989479.extra.AUTOPLAY_INTENT", pendingAudioServiceIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }
            case 12: {// Download
                // Download without playing, for non-live downloadable items, through the bound
                // service or a started-service intent when unbound.
                if (currentPlaylist != null) {
                    AudioItem theItem = currentPlaylist.getItem(audioListIndex);
                    if (theItem != null) {
                        if (theItem.isDownloadable() && !theItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(theItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev546104.app989479.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev546104.app989479.extra.FROM_URI", theItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev546104.app989479.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            }
            case 13: {// Download Manager Clear
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem theItem = currentPlaylist.getItem(audioListIndex);
                    if (theItem != null) {
                        audioCacheService.cancelDownload(theItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {// Item click - Play
                playTrack(audioListIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: { // Pause
                if (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isPlayable(audioListIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: { // Stop
                if (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isPlayable(audioListIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: { // Cancel
                // When this row is what the service is playing, playback is rewound to 0 and the
                // cached size is reset to 0. For any other row only the cached size is reset,
                // which needs the cache service. Rows are rebound only if something changed.
                if (audioService != null && currentPlaylist != null) {
                    boolean anyCancelled = false;
                    if (currentPlaylist.isSameAs(audioService.getPlaylist())
                            && currentPlaylist.isPlayable(audioListIndex)
                    ) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setFileSize(currentPlaylist.uriAt(audioListIndex), 0);
                        }
                        anyCancelled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setFileSize(currentPlaylist.uriAt(audioListIndex), 0);
                        anyCancelled = true;
                    }
                    if (anyCancelled) {
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: { // Delete
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when unbound.
                if (currentPlaylist != null) {
                    AudioItem theItem = currentPlaylist.getItem(audioListIndex);
                    if (theItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(theItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev546104.app989479.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev546104.app989479.extra.FROM_URI", theItem.uri);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 6: { // Track info
                // Remembers the item and opens the progress dialog; onPrepareDialog starts the
                // actual lookup.
                if (currentPlaylist != null) {
                    AudioItem infoItem = currentPlaylist.getItem(audioListIndex);
                    if (infoItem != null) {
                        gettingTrackInfo = infoItem;
                        showDialog(GET_INFO_DIALOG);
                    }
                }
                break;
            }
            case 4: {// Share Audio
                // Row share: the listening-to text, or the app name when the item gives nothing. A
                // missing item or playlist shows an error toast instead.
                if (shareEnabled) {
                    Intent intent = null;
                    String shareText = null;
                    if (currentPlaylist != null) {
                        AudioItem shareItem = currentPlaylist.getItem(audioListIndex);
                        if (shareItem != null) {
                            shareText = getListeningToText(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppConfig.getAppName(this, appTitleResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Builds "title (album, artist, year)", joining only the parts that are present with ", " and
     * leaving out the brackets when none are. Remote items add a space and their URI, and an item
     * without a title uses its URI. For title "Song", no album, artist "Band" and year "1999", the
     * result is "Song (Band, 1999)", wrapped in the listening_to string.
     */
    private String getListeningToText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = false;
                boolean haveArtist = false;
                boolean haveYear = false;
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                title += ", " + year;
                            }
                        }
                    } else {
                        if (haveArtist) {
                            title += artist;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                title = "";
                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                }
            }
            shareText = title;
        }
        // Nothing to name gives "", so the caller falls back to the app name.
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    /**
     * Both buttons report to the same listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The dialog view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Dismissing by OK or by cancel clears the flag, so saved state
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            case GET_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the lookup, and removeDialog makes the next showDialog
                        // build a fresh dialog instead of reusing this one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfo = null;
                            removeDialog(GET_INFO_DIALOG);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Each time TRACK_INFO_DIALOG opens, its text is refreshed from the trackInfo* fields.
        // Each time GET_INFO_DIALOG opens, a lookup for gettingTrackInfo starts.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the "no title" placeholder instead.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each optional section has a heading, a divider line and text, and all three are
                // hidden together when the value is null or empty.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until the new text has been laid out, when
                            // its height is known and the restored offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
        } else if (id == GET_INFO_DIALOG) {
            final AudioItem infoItem = gettingTrackInfo;
            if (infoItem != null) {
                // Live streams get server status from StreamInfoTask. A URL that failed before
                // skips the query and shows the dialog with empty metadata.
                if (infoItem.source.isLive()) {
                    if (!isNewUrl(infoItem.uri)) {
                        showTrackInfo(infoItem, StreamMetadata.empty());
                    } else {
                        final StreamInfoTask infoTask = new StreamInfoTask(new StreamInfoListener() {
                            @Override
                            public void onResult(StreamMetadata data) {
                                showTrackInfo(infoItem, data);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // The failure is only recorded, so the next request for the same
                                // stream skips the query.
                                lastBadUrl = infoItem.uri;
                            }
                        });
                        metadataTask = infoTask;
                        infoTask.execute(infoItem.uri);
                    }
                } else {
                    // Shared callback for asset and remote loaders. A result clears the lookup
                    // state, then posts the dialog swap to the handler. A missing title falls back
                    // to the item's own title, and a null result goes through onError, which shows
                    // the item with empty metadata.
                    final TrackInfoCallback callback = new TrackInfoCallback() {
                        public void onResult(final String title, final String album, final String artist, final String year) {
                            metadataTask = null;
                            gettingTrackInfo = null;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GET_INFO_DIALOG);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : infoItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = infoItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            if (info != null) {
                                onResult(info.title, info.album, info.artist, info.year);
                            } else {
                                onError();
                            }
                        }

                        public void onError() {
                            showTrackInfo(infoItem, StreamMetadata.empty());
                        }
                    };

                    // Asset paths are relative to the playlist folder when one is set; folder
                    // "music" and URI "a.mp3" give "music/a.mp3".
                    if (infoItem.isAsset()) {
                        final AssetInfoLoader infoTask = new AssetInfoLoader(callback);
                        metadataTask = infoTask;
                        try {
                            String assetPath = infoItem.uri;
                            String playlistFolder = currentPlaylist.folder;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                assetPath = playlistFolder + "/" + assetPath;
                            }
                            AssetFileDescriptor fd = this.getAssets().openFd(assetPath);
                            infoTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_INFO_DIALOG);
                                        fillStreamInfo(infoItem, StreamMetadata.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        // Anything that is neither live nor an asset is read by URI with
                        // RemoteInfoLoader.
                        final RemoteInfoLoader infoTask = new RemoteInfoLoader(callback);
                        metadataTask = infoTask;
                        infoTask.execute(infoItem.uri);
                    }
                }
            } else {
                // With no item to look up, for example after a restore, the progress dialog is
                // just removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GET_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the lookup state at once, then posts to the handler, which removes the progress
     * dialog, fills the fields and opens the details dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_INFO_DIALOG);
                    fillStreamInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    private void fillStreamInfo(AudioItem item, StreamMetadata metadata) {
        // The identity comparison with the empty sentinel marks a lookup that brought nothing
        // back. With real data, the title gains the stream name after two line separators, and the
        // status text lists the online state, listeners, peak, maximum and bitrate on separate
        // lines.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamName().length() > 0 ? item.title + newline + newline + metadata.getStreamName() : item.title;
            trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream info has no artist, album or year, so those sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Off the main thread, brings each row's cache record into line with the offline setting, the
     * files on disk and the service's playback. It returns a Boolean telling whether anything
     * changed, and onPostExecute uses it to rebind the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio547249 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change during a run applies from the
                // next one.
                boolean offlineEnabled = CachePrefs.isKeepOffline();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Only rows of the list the service is playing can be marked as the current
                    // track.
                    boolean playingThisList = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used, so no row
                    // counts as the current track.
                    AudioItem playingItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int limit = activity.currentPlaylist.size();
                    for (int i = 0; i < limit && !isCancelled(); ++i) {
                        AudioItem currentItem = activity.currentPlaylist.getItem(i);
                        if (currentItem != null) {
                            String fileName = currentItem.uri;
                            boolean currentTrack = currentItem.matches(playingItem);
                            // Update cache information for all tracks
                            if (activity.audioCacheService.isDownloaded(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                                if (cacheItem.pinned) {
                                    if (!(offlineEnabled && activity.cachedFileExists(cacheItem.filename))) {
                                        activity.audioCacheService.setFileFlag(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (offlineEnabled && activity.cachedFileExists(cacheItem.filename)) {
                                        activity.audioCacheService.setFileFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setFileStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows start downloading only when auto-download is on and
                                // the row is downloadable and not live. A row marked PLAYING or
                                // STREAMING that is not the service's current track is set to
                                // STOPPED.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (currentItem.isDownloadable() && !currentItem.source.isLive()) {
                                        activity.audioCacheService.download(currentItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !currentTrack)) {
                                    activity.audioCacheService.setFileStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Override cache info in current track, since it may have just been downloaded or updated
                            if (playingThisList && currentTrack) {
                                CacheItem.CacheState playingState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setFileStatus(fileName, playingState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Update cache information for all tracks
                    int limit = activity.currentPlaylist.size();
                    for (int i = 0; i < limit && !isCancelled(); ++i) {
                        AudioItem currentItem = activity.currentPlaylist.getItem(i);
                        if (currentItem != null) {
                            String fileName = currentItem.uri;
                            if (activity.audioCacheService.isDownloaded(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                                if (cacheItem.pinned) {
                                    if (offlineEnabled && activity.cachedFileExists(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFileFlag(fileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (offlineEnabled && activity.cachedFileExists(cacheItem.filename)) {
                                        activity.audioCacheService.setFileFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setFileStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Cancelled runs and runs without changes leave the list as it is.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks up the seek bar again and, when the service plays this playlist, sets the range,
     * position, times, title and buttons from the service. The progress ticker is scheduled a
     * second later while playing. Otherwise every control returns to the idle "no track" state and
     * the rows are rebound.
     */
    private void updateControls() {
        seekBar = Audio547249.this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is copied only when no title view is cached or the current
                    // text is null or the placeholder, so an error message shown earlier stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    String position;
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        position = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        position = "0:00";
                    }
                    setCurrentTime(position);
                    final int totalDuration = audioService.getDuration();
                    setTotalTime(totalDuration != -1 ? TimeFormat.format(totalDuration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service, so setProgress calls made from
                        // broadcasts and the ticker do not loop back into it.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Resets the progress to zero and the elapsed time to 0:00, looking the seek bar up if it has
     * been dropped.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlink() {
        // Does nothing until the time view has been found. It then ends the ticks and forces the
        // view visible, since the blink can stop while the text is hidden.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Refreshes the position once a second and reschedules itself only while the service is
     * playing, so a pause ends the loop. It stops early when seekBar has been cleared in onStop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                String position;
                final int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    position = TimeFormat.format(currentPosition);
                } else {
                    seekBar.setProgress(currentPosition);
                    position = "0:00";
                }
                setCurrentTime(position);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio547249.this.progressRunnable, 1000);
                }
            }
        }
    };

    @Override
    public void onClick(View view) {
        int id;

        if (view == null) {
            return;
        }
        if ((id = view.getId()) == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev546104.app989479.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL turns shuffle off; SEQUENTIAL turns it on.
            Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (getShuffleMode() == newMode)
                newMode = Playlist.ShuffleMode.SHUFFLE;
            String shuffleMessage = getString(newMode == Playlist.ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
            setShuffleMode(newMode, shuffleMessage);
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode) {
                case OFF: {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    String repeatMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(newMode, repeatMessage);
                    break;
                }
                case ONE_TRACK: {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    String repeatMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(newMode, repeatMessage);
                    break;
                }
                case ALL_TRACKS: {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    String repeatMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(newMode, repeatMessage);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * statusText is set even when the view is missing, so onSaveInstanceState keeps the title.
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

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Applies the mode to the service and this playlist, updates the indicator, stores the mode
     * name under "REPEAT_MODE" and shows the message if it is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins, and it defaults to OFF when the key is absent. The playlist,
     * then service, then OFF fallbacks apply only when loadRepeatModePref returns null, which
     * happens only when getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws if the stored name is not a RepeatMode name.
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in
        // the active tint, and ALL_TRACKS the plain icon in the active tint.
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Same fallback order as getRepeatMode, with the mode stored under "PLAYLIST_MODE" and
     * SEQUENTIAL as its default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE changes only the tint and keeps the current icon; SEQUENTIAL and any other
            // mode reset to the shuffle icon in the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Turning shuffle on reshuffles this playlist and rebinds the rows. Turning it off only
        // sets the mode field.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        // The service's list gets the same mode. When shuffling, it is reshuffled only if
        // isSameOrder reports that its order differs from this playlist's.
        if (playlist != null) {
            boolean sameList = false;
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist != null) {
                    sameList = playlist.isSameOrder(currentPlaylist);
                }
                if (!sameList) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The choice is stored under "PLAYLIST_MODE", where getShuffleMode reads it first.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * False for null and for the URL that failed last; true otherwise.
     */
    private boolean isNewUrl(String newUrl) {
        return newUrl != null && !newUrl.equals(lastBadUrl);
    }

    private void refreshPlaylistView() {
        // Attaches the adapter on first use, with this activity as its click and menu listener;
        // later calls only swap its playlist. The stored scroll row is then restored.
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
        PlaylistAdapter audioListAdapter;
        if (recyclerViewAdapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio547249));
        } else {
            audioListAdapter = (PlaylistAdapter) recyclerViewAdapter;
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListPosition();

        if (currentPlaylist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on another playlist, so
            // playback already running is not interrupted. The request is cleared either way: with
            // the service paused on this same list, nothing plays and autoPlayTrack still becomes
            // -1.
            if (autoPlayTrack >= 0) {
                boolean playingThis = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingPlayFirst) {
                boolean playingThis = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(0);
                }
            } else
                return;
            pendingPlayFirst = false;
        }
    }

    /**
     * Shared preferences file for the shuffle and repeat modes, separate from the per-activity
     * file that saveListPosition writes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app989479.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * One Toast is reused, so quick repeated changes replace its text instead of queuing several
     * toasts.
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
     * Checks in order for mounted storage, a playlist, a valid row, a non-live source and, for
     * ringtones, telephony, and shows a toast for the first check that fails. It then hands the
     * item, folder and type to SetRingtoneService.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        String typeString = getRingtoneTypeName(type);
                        Toast.makeText(Audio547249.this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio547249.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent i = new Intent(Audio547249.this, SetRingtoneService.class);
                    i.putExtra("com.mivorio.dev546104.app989479.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("com.mivorio.dev546104.app989479.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    i.putExtra("com.mivorio.dev546104.app989479.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(i);
                } else {
                    Toast.makeText(Audio547249.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio547249.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeString = getRingtoneTypeName(type);
            Toast.makeText(Audio547249.this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int descriptionResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                descriptionResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                descriptionResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                descriptionResId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(descriptionResId);
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone being present.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the request code back to a RingtoneManager type and sets the pending row when the first
     * result was granted. Codes that are not ringtone requests go to the superclass. The pending
     * fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_PERMISSION_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request, then sets the sound at once if storage access is granted. Otherwise it
     * asks for permission, first showing an explanation dialog when the system says one is due.
     * The stored type is used as the permission request code, so onRequestPermissionsResult can
     * tell the kinds apart.
     */
    private void requestStoragePermission(int requestType, int index) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio547249.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            }
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            int ringtoneType = RingtoneManager.TYPE_RINGTONE;
            switch (requestType) {
                case REQUEST_PERMISSION_RINGTONE: {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(index, ringtoneType);
                    break;
                }
                case REQUEST_PERMISSION_NOTIFICATION_SOUND: {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(index, ringtoneType);
                    break;
                }

                case REQUEST_PERMISSION_ALARM_SOUND: {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(index, ringtoneType);
                    break;
                }
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request and asks for confirmation. OK opens the system write-settings screen for
     * this package, and onActivityResult continues from there. Negative, any other button and
     * cancel all clear the pending fields.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch( which ){
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app989479"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 writing settings needs no runtime grant, so this returns true; from API 23
        // Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Back from the settings screen: if writing is now allowed and a request is pending, it
        // continues to the storage permission step; otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Overridden with an empty body, so the superclass version of this hook does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }
}
