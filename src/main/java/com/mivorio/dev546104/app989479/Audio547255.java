/*
 * Runs a playlist screen that lists audio tracks, drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService, and mirrors their state in the controls and rows.
 * onCreate either builds the playlist from resource arrays or asks Audio547255_PlaylistManager to
 * load a saved JSON copy, whose answer comes back as a local broadcast to PlaylistManagerReceiver.
 * onStart binds both services and registers three receivers; onStop undoes this and saves the
 * playlist, so service callbacks and broadcasts reach only a started screen. Clicks, row
 * context-menu groups and options items become service intents or calls, and shuffle and repeat
 * choices persist in SharedPreferences.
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, which is why refreshPlaylistView passes this three
 * times when it creates the adapter.
 */
public class Audio547255 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Lowercases "Audio" and appends "_event", so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each receiver is null while unregistered; onStart creates and registers it only when null,
     * and onStop unregisters and nulls it, so each is registered at most once per start and stop.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Resource id handed to AppConfig.getAppName when a share message has no track details and
     * falls back to the app's name.
     */
    int appNameResId = -1;

    /**
     * Remembers which sound type (1 ringtone, 2 notification, 3 alarm) and which row were asked
     * for while a permission dialog or the system settings screen is in front; -1 in both means
     * nothing is pending, and every result path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The item whose details are being fetched for the info dialog; it is saved in the bundle as
     * "GettingTrackInfo", and onPrepareDialog(3) reads it to start the fetch, so clearing it ends
     * the request.
     */
    AudioItem pendingItem;
    /**
     * The running info loader, one of StreamInfoTask, AssetInfoLoader or RemoteInfoLoader; the
     * progress dialog's cancel and onDestroy cancel it through this reference.
     */
    MetadataTask metadataTask;

    /**
     * Texts shown by the track info dialog (id 2); setTrackInfo or the asset callback fill them,
     * and they travel through the bundle so the dialog can be rebuilt after recreation. An empty
     * or null value hides that section.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Scroll offset of the info dialog's scroll view; captured in onSaveInstanceState, reapplied
     * in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int infoScrollY;
    /**
     * URL of the last stream whose info fetch failed with a bad page or bad URL; volatile so a
     * write from the stream callback is seen by later reads in isNewHtml on any thread.
     */
    volatile String lastBadHtml;

    /**
     * The inflated info layout of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads
     * the scroll position from it.
     */
    private View infoView;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Views looked up lazily by their getters; onStop clears titleView and seekBar, and
     * playTrackAt clears titleView, so the next access calls findViewById again.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * True while the info dialog is up; its OK button and cancel clear it. A restored true value
     * makes onCreate pass a max age of 0 instead of 86400000 to loadPlaylistFile.
     */
    boolean showingTrackInfo;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * One Toast is kept and its text replaced, so a new message reuses the same toast object
     * instead of creating another.
     */
    private Toast toast = null;

    /**
     * Null or empty text shows nothing; the toast is created on first use with empty text and
     * filled in before each show.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Set only when the swatch callback supplies a background other than -1, and painted onto the
     * music_controls area.
     */
    private int toolbarColor;

    /**
     * Starting tints only; applyToolbarColors replaces both, and the shuffle and repeat indicators
     * pick between them by mode.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * -1 from the swatch means no colour for that role: a -1 background leaves the control area as
     * it is, and a -1 foreground makes applyToolbarColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout controlArea = findViewById(R.id.music_controls);
            if (controlArea != null) {
                controlArea.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(fgColor);
    }

    /**
     * Picks the active colour from fgColor, or from the text colour of the toolbar_theme attribute
     * when fgColor is -1; if that attribute resolves to 0, the previous activeColor stays. It then
     * tints every control, with the shuffle and repeat indicators taking the inactive colour.
     */
    private void applyToolbarColors(int fgColor) {
        if (fgColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            activeColor = fgColor;
        }

        // Starts equal to activeColor, so without a toolbar theme both tints match.
        inactiveColor = activeColor;
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeRes), activeColor);
        }

        // Set colors for player controls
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
        // Shuffle and repeat get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator later recolour them according to the current mode.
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

    /**
     * serviceBinding is set before bindService (onStart, playTrackAt) and serviceBound only in
     * onServiceConnected; onStop unbinds only when serviceBinding is set, whether or not the
     * connection completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy; every use checks it for
     * null because it is absent until the connection completes.
     */
    private AudioService audioService;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The screen's playlist; PlaylistManagerReceiver replaces it with the manager's result, and
     * onServiceConnected may swap it for the service's own instance so both share one object.
     */
    private Playlist playlist;

    /**
     * Each flag gates one row context-menu entry in onItemContextMenu and its handler in
     * onContextItemSelected; shareMenuEnabled decides whether the share action stays in the
     * options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private LocalBroadcastManager broadcastManager;

    /**
     * Flipped on every blink tick; decides whether the current-time label is shown or hidden on
     * the next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here by
     * loader callbacks run on the main thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 when none;
     * onServiceConnected or refreshPlaylistView consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Menu item that carries the refresh spinner; null until onCreateOptionsMenu runs or when the
     * refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show the spinner that arrived before refreshItem existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean refreshNeeded;

    /**
     * Whether the track list has to be expanded by the playlist manager service; it chooses the
     * load, save and expand paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * Asks for track 0 to be played once both the playlist and the service are ready; consumed in
     * onServiceConnected or refreshPlaylistView.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource the toolbar title uses.
        return getString(R.string.Audio547255_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is answered by the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first, so the toolbar and layout exist before the lookups below.
        super.onCreate(savedInstanceState);

        // Local broadcasts stay within this process; all three receivers registered in onStart use
        // this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio547255_activity_title);

        // The controls are inflated from the stub into the music_controls layout; with NO_ID as
        // the inflated id the inflated root keeps the id its own layout gives it.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View infView = viewStub.inflate();
            if (infView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached because updatePlayPauseButtons toggles their
        // visibility often; every control routes to this activity's onClick, which dispatches on
        // the view id.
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

        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip a full relayout on data updates.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name resource has not been looked up yet.
        if (appNameResId == -1) {
            appNameResId = AppConfig.getAppNameResId(this);
        }

        // Restores what onSaveInstanceState wrote, under the same keys; a non-null pendingItem
        // means an info fetch was running, and the recreated progress dialog's onPrepareDialog(3)
        // starts it again from this item.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // statusText is put back into the title view at once so the screen shows the last
            // message before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only the "AutoPlayTrack" extra is kept; -1 when absent.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create, so no deferred play of track 0 is requested here.
        this.refreshPending = false;

        // While the manager is not busy, an expandable list is loaded from its saved file and
        // anything else is built directly from resource arrays; while it is busy, its broadcast
        // will deliver the playlist and this branch only restores state.
        if (!Audio547255_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio547255_track_types, R.array.Audio547255_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Max age is 86400000 ms (24 hours) normally, and 0 when an info dialog is shown
                // or pending; e.g. showingTrackInfo false and no pendingItem gives 86400000.
                loadPlaylistFile(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Builds the playlist directly from the four parallel resource arrays, with
                // shuffle and repeat taken from saved preferences, and shows it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio547255/playlist_3";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio547255_track_files,
                        R.array.Audio547255_track_titles,
                        R.array.Audio547255_track_descriptions,
                        R.array.Audio547255_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes these; after recreation the restored bundle values
            // stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio547255_track_types, R.array.Audio547255_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already under way shows the refresh spinner, or records the request in
            // progressStartPending if the menu is not yet built.
            if (Audio547255_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad banner into contentAdLayout; onDelayedAdLoad repeats this.
        AdManager.loadBanner(this,
                findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Theme colours are applied until onToolbarSwatchReady supplies a real foreground.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again into the same layout when the base class signals a delayed ad
        // load.
        AdManager.loadBanner(this,
                findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The info loader is cancelled and pendingItem dropped so neither stays tied to this
        // activity instance after it is destroyed.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        // Dropping the service reference makes later null checks skip any work for this instance.
        audioService = null;
        // The blink ticks hold this screen; they end with it.
        blinkTimer.stop();

        super.onDestroy();
    }

    /**
     * Looked up once and cached; onStop and playTrackAt null the cache.
     */
    private TextView getTitleView() {
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        return titleView;
    }

    private String statusText;

    /**
     * statusText keeps the text even when the view is missing, so it can be saved in the bundle
     * and compared with no_track by the receivers.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        TextView view = getTitleView();
        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * Cached lookup of the elapsed-time label, also used by the blink runnable.
     */
    private TextView getCurrentTimeView() {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        return currentTimeView;
    }

    /**
     * Does nothing when the label is not in the layout.
     */
    private void setCurrentTimeText(String text) {
        TextView view = getCurrentTimeView();
        if (view != null) {
            view.setText(text);
        }
    }

    private TextView getTotalTimeView() {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        return totalTimeView;
    }

    /**
     * Does nothing when the total-time label is not in the layout.
     */
    private void setTotalTimeText(String text) {
        TextView view = getTotalTimeView();
        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * On connection it refreshes the controls, starts the blink if this list is paused, then
     * reconciles playlists: a non-empty service playlist that isSameAs ours replaces ours so both
     * share one instance; an empty or missing one receives ours. A different non-empty service
     * list is left alone, so the controls stay idle.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through the binder's serviceRef; later steps still check
            // audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex 0 and autoStart off are set on every handover, so adopting or
                        // giving a playlist never starts playback by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A pending autoPlayTrack takes priority over refreshPending; both are cleared
                // once used.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators are redrawn here because the service's modes can now feed getShuffleMode
            // and getRepeatMode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * cacheService is null until cacheConnection connects, and the context-menu download actions
     * fall back to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheBinding cachedTrack;
    private CacheSyncTask cacheTask;

    /**
     * On connection it points the cache service at "audio_cache.dat", passes
     * "Audio547255_cache.dat" to requestMergeAndDelete, then starts a CacheSyncTask that
     * reconciles each playlist row's cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio547255_cache.dat");
            // A new task runs per connection; its activity field must be set before execute
            // because doInBackground reads it. onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio547255.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Nulling cachedTrack with the flag keeps no cache data from the lost connection.
            cachedTrack = null;
        }
    };

    // Runnable to animate the track position
    private Runnable progressUpdater = new Runnable() {
        // Copies the service position into the seek bar and label, and posts itself again after
        // 1000 ms only while playing, so the chain ends by itself on pause or stop and
        // updatePlayerUi restarts it.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar is given -1 and the label
                    // reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Repeat this runnable again in a second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks the seek bar up again when onStop has cleared it, then zeroes both bar and label.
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

    // Updates UI elements with current state of AudioService
    private void updatePlayerUi() {
        // Looked up on every call because onStop nulls the field.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Controls are live only when the bound service holds this playlist; otherwise the
            // else branch shows the idle state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values are positions in
                    // the same unit the service reports.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when unset or showing no_track, so
                    // a now-playing text from a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    // Repeat the progress update every second
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress chain while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Allow user to seek
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act; programmatic setProgress calls from the updater are
                        // ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // Update the seek position label also
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The visible button follows whether the service is playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: bar disabled and zeroed, play button visible, times "0:00", title
                // no_track, blink stopped.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                // Rows are redrawn so any playing marker reflects that this list is not the
                // service's.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * holds this list, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playBtnHide = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            playBtnHide = true;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playBtnHide) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playBtnHide) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !serviceBinding) {
            // serviceBinding stops a second bind between bindService and onServiceConnected.
            // onStop resets it when it unbinds, connected or not.
            serviceBinding = true;
            // Both services are bound under the same flag, and onStop unbinds both under it.
            Intent intent = new Intent("com.mivorio.dev546104.app989479.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for broadcast events
        if (serviceReceiver == null) {
            // Playback state, now-playing text, position, track and error broadcasts from the
            // service go to AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app989479.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app989479.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app989479.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app989479.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app989479.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Results of the ringtone service go to SetRingtoneReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app989479.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app989479.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Load, save, expand and error results of the playlist manager go to
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app989479.Audio547255.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app989479.Audio547255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app989479.Audio547255.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app989479.Audio547255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app989479.Audio547255.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the idle state until onServiceConnected refreshes the controls.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react: ads refresh, then the manager's status decides whether to
        // expand again or reload the saved file.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio547255_PlaylistManager.readStatus(this);
            // EXPANDED re-runs the expansion and returns, so no load is also requested; SAVED
            // reloads with a max age of 86400000 ms; any other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on each stop unless the manager is already saving or expanding, so
        // requests do not stack.
        if (playlistExpandable && !Audio547255_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the loop over rows, which checks isCancelled on every step.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds both services and resets both flags so the next onStart binds again.
        if (serviceBinding) {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // While stopped no broadcasts are received; onStart's updatePlayerUi brings the controls
        // up to date afterwards.
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View caches are dropped so the next use looks them up again.
        titleView = null;
        seekBar = null;

        // The spinner is removed, including any pending show request.
        hideRefreshItem();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list's scroll position is stored on every pause so refreshPlaylistView can restore
        // it.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here because this callback runs only when the activity is being recreated for a
        // configuration change.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys written here are the ones onCreate reads; the info-scroll key is written only while
        // the info dialog is showing, so otherwise onCreate reads its default of 0.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Stores the last failing stream URL under "LastBad7Html", the same key onCreate reads.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * When the settings screen now allows writing and both pending values exist, the request goes
     * on to the storage-permission step; if writing is still refused, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * play hands this playlist to the service and plays its current row (0 when there is no
     * playlist); pause and stop are plain service actions; prev and next move the service when it
     * holds this list and otherwise only move this list's cursor; shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Handing the playlist over first makes this list the one the service plays,
                    // so later broadcasts pass isPlayingCurrentPlaylist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev546104.app989479.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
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
            } else if (id == R.id.next) {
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
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    }

    /**
     * The item id is the row position and the group id the action, both set by menu.add in
     * onItemContextMenu; an item id of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Group 6 stores the row's item and shows progress dialog 3, whose onPrepareDialog starts
        // the info fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // Groups 1 to 3 set the track as a sound; without system-settings write access the
            // user is first sent to the settings screen, otherwise storage permission is checked
            // next.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;

            case 4:
                // Shares a text built by describeTrack, or a "listening to" message with the app
                // name when the item yields nothing.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String message = describeTrack(item);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppConfig.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download and play: a PendingIntent carries the play request with row, playlist id,
            // manager prefix, optional title and a nested PendingIntent to reload the saved
            // playlist, and the cache service fires it once the download finishes.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                        // A fresh request code per PendingIntent, because PendingIntents differing
                        // only in extras would be matched to the same one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev546104.app989479.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev546104.app989479.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio547255_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev546104.app989479.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio547255_PlaylistManager.createLoadIntent(this, "Audio547255_playlist.json");
                        playIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Flags 0 create or reuse the PendingIntent for this request code.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // same data.
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev546104.app989479.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev546104.app989479.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev546104.app989479.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev546104.app989479.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only: AUTOPLAY false and no play intent, through the bound service or a
            // started one.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev546104.app989479.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev546104.app989479.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev546104.app989479.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(item.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancel needs the bound service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service holds this list and the row is playable.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Reset seeks to 0 when the service plays this list and zeroes the cached file size;
            // with another list only the size is zeroed. Rows are redrawn only if something was
            // changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setFileSize(playlist.uriAt(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setFileSize(playlist.uriAt(itemId), 0);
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

            // Deletes the cached file, through the bound service or by starting AudioCacheService
            // with a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev546104.app989479.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev546104.app989479.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCacheFile(item.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Two managed dialogs are built here: 2 shows track info, 3 is the progress dialog shown while
     * info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Inflate the layout containing the data
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Closing by OK or by cancel clears showingTrackInfo so it is not
                                // saved as showing.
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

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Backing out cancels the loader and removes the dialog, so the next showDialog(3)
                // creates a fresh one and runs onPrepareDialog again.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, so dialog 2 always shows the current info fields and dialog 3
        // always starts a new fetch.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each optional section is filled only when its text is non-empty; otherwise its
                // heading, divider and text are all hidden. For example infoArtist "" hides all
                // three artist views.
                if (showingTrackInfo && infoView != null) {
                    // Title
                    TextView textView = infoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows track_has_no_title instead.
                        textView.setText((infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    View headerView = infoView.findViewById(R.id.artist_heading);
                    View lineView = infoView.findViewById(R.id.artist_line);
                    textView = infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    headerView = infoView.findViewById(R.id.album_heading);
                    lineView = infoView.findViewById(R.id.album_line);
                    textView = infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    headerView = infoView.findViewById(R.id.year_heading);
                    lineView = infoView.findViewById(R.id.year_line);
                    textView = infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    headerView = infoView.findViewById(R.id.shoutcast_heading);
                    lineView = infoView.findViewById(R.id.shoutcast_line);
                    textView = infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    headerView = infoView.findViewById(R.id.description_heading);
                    lineView = infoView.findViewById(R.id.description_line);
                    textView = infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Posting defers the scroll until the view has been laid out; an
                            // earlier scrollTo would be clamped against an unmeasured child.
                            final ScrollView scrollView = infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Copied to a final local because the callbacks below run later, after pendingItem
                // may have been cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams report through this callback; onResult shows the info, and
                    // onError records the URL for the two listed codes.
                    StreamInfoListener streamCallback = new StreamInfoListener() {
                        @Override
                        public void onResult(StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }

                        @Override
                        public void onError(String url, int code) {
                            // Only a bad page or a bad URL is kept, in lastBadHtml.
                            if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_BAD_URL) {
                                lastBadHtml = url;
                            }
                        }
                    };

                    // Asset and remote loaders report through this callback, which closes the
                    // progress dialog and opens dialog 2 with the loaded tags.
                    TrackInfoCallback assetCallback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            String title = (info == null) ? null : info.title;
                            String album = (info == null) ? null : info.album;
                            String artist = (info == null) ? null : info.artist;
                            String year = (info == null) ? null : info.year;
                            String description = item.description;
                            removeDialog(3);
                            metadataTask = null;
                            pendingItem = null;
                            // A non-empty tag title is appended after two line separators, e.g.
                            // item "Intro" with tag "Part 1" gives "Intro", a blank line, then
                            // "Part 1".
                            infoTitle = (title == null || title.length() == 0) ?
                                    item.title :
                                    (item.title + System.getProperty("line.separator") + System.getProperty("line.separator") + title);
                            // Missing tags become empty strings, which hides their sections in
                            // dialog 2.
                            infoAlbum = (album == null) ? "" : album;
                            infoArtist = (artist == null) ? "" : artist;
                            infoYear = (year == null) ? "" : year;
                            infoShoutcast = "";
                            infoDescription = (description == null) ? "" : description;
                            infoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    // Live items fetch stream info unless their URL is the last one that failed,
                    // in which case empty metadata is shown at once; other items read tags from an
                    // asset or from a remote URI.
                    if (item.source.isLive()) {
                        if (isNewHtml(item.uri)) {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                            metadataTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        if (item.isAsset()) {
                            AssetInfoLoader assetInfoLoader = new AssetInfoLoader(assetCallback);
                            metadataTask = assetInfoLoader;

                            String fileName = item.uri;
                            String filesSubDir = playlist.folder;

                            // The playlist folder prefixes the asset name, e.g. folder "music" and
                            // uri "a.mp3" open "music/a.mp3".
                            if (filesSubDir != null && !"".equals(filesSubDir)) {
                                fileName = filesSubDir + "/" + fileName;
                            }

                            try {
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(fileName);
                                assetInfoLoader.execute(fileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoLoader remoteInfoLoader = new RemoteInfoLoader(assetCallback);
                            metadataTask = remoteInfoLoader;
                            remoteInfoLoader.execute(item.uri);
                        }
                    }
                } else {
                    // With no item there is nothing to fetch; the posted runnable closes the
                    // progress dialog and reports the error.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                showToast(getString(R.string.error_could_not_get_selected_item));
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * False for null or for the URL that last failed, so that stream is not fetched again until a
     * different URL fails.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Real metadata, meaning any instance other than the shared StreamMetadata.empty(), appends
     * the stream name to the title and builds five lines of listener statistics; anything else
     * keeps just the item title. Artist, album and year are always cleared.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        // Compared by identity, so only the very instance returned by StreamMetadata.empty()
        // counts as empty.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String endLine = System.getProperty("line.separator");
            infoTitle = (metadata.getStreamName().length() > 0) ?
                    (item.title + endLine + endLine + metadata.getStreamName()) :
                    item.title;
            shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endLine
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + endLine
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + endLine
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + endLine
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            infoTitle = item.title;
            shoutcast = "";
        }

        infoShoutcast = shoutcast;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Task state is cleared at once, while the dialog work is posted to the main-thread handler
     * because callers include loader callbacks.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasPhoneService() {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; an unlisted
     * repeat mode checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem compatItem = menu.findItem(R.id.shuffle_mode);
        if (compatItem != null) {
            SubMenu submenu = compatItem.getSubMenu();
            if (submenu != null) {
                compatItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (compatItem != null) {
                    compatItem.setChecked(true);
                }
            }
        }

        compatItem = menu.findItem(R.id.repeat_mode);
        if (compatItem != null) {
            SubMenu submenu = compatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                compatItem = submenu.findItem(id);
                if (compatItem != null) {
                    compatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Sharing is an always-visible action with its own icon, or is removed from the menu.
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

        // The refresh item stays only when refreshNeeded; keeping refreshItem lets showRefreshItem
        // attach the spinner, and a request that came before the menu existed is replayed here.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The current row comes from the service's index of its track in this playlist; -1
                // shows a toast instead of scrolling.
                int row = (audioService != null) ? audioService.indexOfCurrentIn(playlist) : -1;
                if (row >= 0) {
                    layoutManager.scrollToPosition(row);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt by the expansion.
                saveListPosition();
                requestPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            case R.id.repeat_mode_all:
                // Repeat items act only with a playlist; without one handled stays false and the
                // base class receives the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // The message comes from the service's title plus the URI of a remote item, else from
            // describeTrack on this list's current row, else the app-name fallback. For example a
            // title "Song" on a remote item gives listening_to("Song"), a space, then the URI.
            case R.id.share: {
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getTrackTitle();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, text);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppConfig.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(shareIntent);

                handled = true;
            }
            break;

            // handled stays false for both shuffle items, so super.onOptionsItemSelected also runs
            // after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * loadShufflePref returns SEQUENTIAL when nothing is stored, and null only when getPrefs gives
     * null; then the playlist, the service, and finally SEQUENTIAL are tried in turn.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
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
     * Same lookup order as getShuffleMode, ending with OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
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
     * Sets the mode on this playlist, reshuffling it for SHUFFLE, then on the service's playlist,
     * then redraws the indicator and stores the mode under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The activity's playlist has already been shuffled above
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the toast.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The mode is stored under REPEAT_MODE. A null or empty toastText shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service gets the mode first so the running playback follows it; unlike shuffle,
        // nothing is reordered.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One private file holds shuffle and repeat; the list scroll position lives separately in
     * getPreferences, which is named after the activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app989479.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Creates the adapter once and later only swaps its playlist, restores the scroll position,
     * then serves a pending autoplay or refresh when both playlist and service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio547255));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another list, so running
                // playback is never interrupted; autoPlayTrack is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing pending: refreshPending keeps its value.
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * Defaults to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, e.g. an empty list, stores 0.
            int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisible == RecyclerView.NO_POSITION) {
                firstCompletelyVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisible);
                    if (playlist != null) {
                        // Playback state name and current index are stored alongside the scroll
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service, carrying over its current track and playback state;
     * callers have already set the playlist field to newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginMerge();
                // When the service's list does not match, it must be isSameAs the new one, or the
                // handover is skipped entirely.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track within the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if that slot still holds its current item;
                    // otherwise the item is searched in the new list, first as an item and then by
                    // URI. For example, a track at index 4 moved to index 2 is found at 2.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An invalid index, such as -1 when the track is not found, leaves the new
                    // list's cursor unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Carries the service's state so rows and controls reflect real playback.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Needs a bound cache service and a non-empty name, then checks that the cached file exists on
     * disk.
     */
    private boolean isCachedFilePresent(String file) {
        return cacheService != null && file != null && file.length() > 0
                && new File(cacheService.getCachePath(file)).exists();
    }

    /**
     * The pending values are stored first because the storage-permission answer arrives later in
     * onRequestPermissionsResult, which reads them.
     */
    private void checkPermissionAndSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is used as the permission request code, so
                                // onRequestPermissionsResult can switch on it to pick the sound
                                // type.
                                ActivityCompat.requestPermissions(Audio547255.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With permission already granted, codes 1, 2 and 3 map to ringtone, notification and
            // alarm, then the pending values are cleared.
            switch (requestCode) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the system write-settings screen for this package; the answer returns to
     * onActivityResult under request code 50.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app989479"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancel uses
     * its own listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 match the request codes passed to requestPermissions; the pending values
        // are cleared after every result, including codes forwarded to the base class.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The menu item may not exist yet, because onCreateOptionsMenu runs after onCreate. In that
     * case progressStartPending records the request, and onCreateOptionsMenu calls this again once
     * refreshItem is set.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            // Replacing the item's action view with refresh_progress shows the spinner in the
            // toolbar.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Always clears progressStartPending, so a pending show is dropped too.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        progressStartPending = false;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or absent storage stops setAsRingtone.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before Android 6.0 there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Runs on a background thread and reconciles every row's cache entry with the keep-offline and
     * auto-download preferences; when the audio service exists it also records the state of the
     * active item. Returns true when anything changed, so onPostExecute redraws rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio547255 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean needUpdate = false;

            if (playlist != null && activity.cacheService != null) {
                boolean keepOffline = CachePrefs.isKeepOffline();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // activeItem is the service's current item only when the service holds this
                    // list; otherwise it is the placeholder from AudioItem.empty().
                    AudioItem activeItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isActive = item.matches(activeItem);

                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A pinned entry stays pinned only while keep-offline is on and
                                // its file exists; an unpinned DOWNLOADED entry becomes pinned
                                // under the same condition, or is reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(keepOffline && activity.isCachedFilePresent(cacheItem.filename))) {
                                        activity.cacheService.setFileFlag(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepOffline && activity.isCachedFilePresent(cacheItem.filename)) {
                                        activity.cacheService.setFileFlag(uri, true);
                                    } else {
                                        activity.cacheService.setFileStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // sent to download; a PLAYING or STREAMING entry that is not the
                                // service's active item becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !isActive)) {
                                    activity.cacheService.setFileStatus(uri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }

                            // The active item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves the
                            // entry untouched through continue.
                            if (playingThisList && isActive) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setFileStatus(uri, state);
                                needUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pinned and downloaded flags are
                    // reconciled; playback states are not touched.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.pinned) {
                                    if (keepOffline && activity.isCachedFilePresent(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.cacheService.setFileFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepOffline && activity.isCachedFilePresent(cacheItem.filename)) {
                                        activity.cacheService.setFileFlag(uri, true);
                                    } else {
                                        activity.cacheService.setFileStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            }

            return needUpdate;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && updated && activity.recyclerView != null) {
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
     * Negative positions, such as a row without a position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu with the row position as every item id and the group as the action,
     * matching the groups in onContextItemSelected. Ringtone needs a phone service, and the
     * download entries appear only for downloadable items.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            if (item != null && item.isDownloadable()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(18, position, 0, R.string.audio_context_menu_reset);
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts. For example "Song", "",
     * "Band", "1999" gives "Song (Band, 1999)", and a title alone has no parentheses. The result
     * is wrapped in the listening_to string, or "" when there is nothing to name.
     */
    private String describeTrack(AudioItem item) {
        String fmt = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean addParen = false;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                fmt = title;
                if (hasAlbum || hasArtist || hasYear) {
                    addParen = true;
                    fmt = title + " (";
                    if (hasAlbum) {
                        fmt += album;
                        if (hasArtist) {
                            fmt += ", " + artist;
                        }
                        if (hasYear) {
                            fmt += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            fmt += artist;
                            if (hasYear) {
                                fmt += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                fmt += year;
                            }
                        }
                    }
                }
                if (addParen) {
                    fmt += ")";
                }
                // Remote items append their URI after a space.
                if (item.isRemote()) {
                    if (fmt.length() > 0) {
                        fmt += " ";
                    }
                    fmt += item.uri;
                }
            } else {
                // Without a title the URI alone is used, e.g. uri "x" yields listening_to("x").
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    fmt = item.uri;
                }
            }
        }

        return fmt.length() > 0 ? getString(R.string.listening_to, fmt) : "";
    }

    /**
     * Stops blinking and leaves the time label visible, so it does not stay hidden mid-blink;
     * nothing happens before the label has been looked up.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && currentTimeView != null) {
            this.blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick shows or hides the time label and flips blinkVisible; it is started when this list
     * is paused and stopped by stopBlink or onDestroy.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev546104.app989479.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev546104.app989479.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Only the three RingtoneManager types have a label; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int label;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                label = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                label = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }

        return getString(label);
    }

    /**
     * Checks in order: storage mounted, playlist present, valid row, not a live stream, and a
     * phone service for ringtones; only then is SetRingtoneService started with the item, folder
     * and type.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        String typeName = getSoundTypeLabel(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev546104.app989479.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev546104.app989479.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev546104.app989479.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeLabel(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when the bound service holds a playlist that isSameAs this one, whatever the playback
     * state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    /**
     * Moves this list's cursor first, then, when the row exists and the service is bound, hands
     * over the playlist and starts playback at that index.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app989479.extra.TRACK_INDEX", index);
            startService(intent);

            // Force the title view to be looked up again
            titleView = null;

            // When the connection has not completed, the play intent is also used to bind, and
            // onServiceConnected refreshes the controls instead.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon tinted inactive; SHUFFLE keeps the current icon
     * tinted active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon tinted inactive, ONE_TRACK the repeat-one icon tinted active, and
     * ALL_TRACKS the repeat icon tinted active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist, and the intent carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app989479.Audio547255.PlaylistManager.action.SAVE", null, this, Audio547255_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", "Audio547255_playlist.json");
        Audio547255_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Builds an empty named playlist carrying the current modes as the manager's template, passes
     * the four resource array ids and asks for a save after expanding; the spinner shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev546104.app989479.Audio547255.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio547255_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio547255/playlist_3";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio547255_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILES_RES_ID", R.array.Audio547255_track_files);
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio547255_track_titles);
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio547255_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio547255_track_types);
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", "Audio547255_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshItem();
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
     * expansion.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev546104.app989479.Audio547255.PlaylistManager.action.LOAD", null, this, Audio547255_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", "Audio547255_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Installs the manager's playlist on load or expansion, keeping the user's current repeat and
     * shuffle over those in the file; a failed load falls back to expansion, and an expansion
     * error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app989479.Audio547255.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service exists and either has no playlist or holds one isSameAs
                // the old list; false when there is no service or it holds another list.
                boolean wasPlaying = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist svcPlaylist = Audio547255_PlaylistManager.getCurrentPlaylist();
                if (svcPlaylist != null) {
                    playlist = svcPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the new playlist to storage
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    // A paused service on this list makes the time label blink.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app989479.Audio547255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestPlaylistExpand();
            } else if ("com.mivorio.dev546104.app989479.Audio547255.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist svcPlaylist = Audio547255_PlaylistManager.getCurrentPlaylist();
                if (svcPlaylist != null) {
                    playlist = svcPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner goes away once the expansion result is installed.
                hideRefreshItem();
            } else if ("com.mivorio.dev546104.app989479.Audio547255.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist, so playback of another
     * list never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev546104.app989479.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev546104.app989479.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app989479.extra.PLAYER_TYPE", 0);

                // Preparing shows the service title and the pause button and zeroes the position;
                // Stopped resets the bar, shows play and blanks a real title; Playing refreshes
                // all controls; Paused shows play and starts the blink. Rows are redrawn for every
                // state.
                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    case Preparing:
                        AudioService svc = audioService;
                        if (svc != null) {
                            setTrackTitle(svc.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app989479.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev546104.app989479.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev546104.app989479.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app989479.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; a stopped service with a real title blanks it
                // instead. For example text "Song" while Stopped and title "Song" sets "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev546104.app989479.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app989479.extra.ERROR_MESSAGE");
                // A non-null error message replaces the title text.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }
}
