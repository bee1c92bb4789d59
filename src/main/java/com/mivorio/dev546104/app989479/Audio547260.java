/*
 * Runs a playlist screen that binds to an audio playback service and a cache service, lists the
 * tracks in a RecyclerView, and mirrors the playback service in a seek bar, time labels,
 * play/pause buttons and shuffle/repeat indicators. onCreate either builds the playlist straight
 * from resource arrays or asks the playlist manager service to load or expand it, and the
 * manager's replies arrive as local broadcasts handled by PlaylistManagerReceiver. onStart binds
 * both services and registers the receivers, and onStop saves an expandable playlist, unbinds and
 * unregisters them. When the service's playlist matches the screen's, both refer to one Playlist
 * object, so index, shuffle and repeat changes reach both. Context-menu actions set a track as a
 * ringtone, notification or alarm sound after a write-settings and storage permission chain, share
 * it, show its metadata in a dialog, or drive downloads through the cache service.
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

public class Audio547260 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean enabled = true;
   /**
    * One checker shared by every instance of this screen; isParentReachable asks it with the key
    * "material".
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
   /**
    * Set only when onToolbarSwatchReady receives a color other than -1, and then painted onto the
    * music controls bar.
    */
   private int toolbarColor;
   /**
    * Last text given to setTrackTitle. It survives recreation through the "StatusText" key, and
    * updateControls and the Stopped broadcast compare it with the no_track string to decide
    * whether to overwrite it.
    */
   private String statusText;
   /**
    * Set when serviceConnection connects and cleared in onDestroy; onServiceDisconnected only
    * clears serviceBound, so each use checks this field for null instead.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   private boolean cacheBound;
   /**
    * While null, the download, download-and-play and delete actions fall back to starting the
    * cache service with an intent, and cancel-download does nothing.
    */
   private AudioCacheService cacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * Started each time the cache service connects and cancelled in onStop, so at most one sync
    * runs per started screen.
    */
   private CacheSyncTask syncTask;
   /**
    * View of the track-info dialog (id 2); onPrepareDialog fills it and onSaveInstanceState reads
    * its scroll offset.
    */
   private View infoView;
   /**
    * Scroll offset of the description in the track-info dialog; saved on recreation and reset to 0
    * whenever a new track's info is shown.
    */
   int infoScrollY;
   /**
    * These six strings are written by fillTrackInfo, displayed by onPrepareDialog for dialog 2 and
    * carried through the saved instance state, so a recreated screen can redisplay the same info
    * without fetching again.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose metadata dialog 3 is fetching. A non-null value in the saved state tells onCreate
    * that a fetch was running, which changes the playlist load age.
    */
   AudioItem pendingItem;
   /**
    * Running metadata fetch; cancelled from the progress dialog's cancel listener and from
    * onDestroy.
    */
   MetadataTask metadataTask;
   /**
    * Marker of the last failed metadata fetch. isDifferentHtml compares a live item's URI with it
    * and, on a match, the dialog shows empty stream metadata instead of fetching again. It is
    * volatile because the metadata callbacks can write it from outside the main thread.
    */
   volatile String lastBadHtml;
   /**
    * True when the track arrays must be expanded by the playlist manager; it decides whether
    * onStop saves the playlist and whether onRestart reloads or re-expands it.
    */
   private boolean playlistExpandable;
   /**
    * When true, the first track is played once both the playlist and the service are ready;
    * serviceConnection and refreshList clear it after acting.
    */
   private boolean autoPlayPending;
   private boolean retained;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh entry of the options menu, or null when the menu has none or has not been built yet;
    * showRefreshIcon and hideRefreshIcon swap its action view.
    */
   private MenuItem refreshItem;
   /**
    * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
    * apply it later.
    */
   private boolean progressStarted;
   /**
    * Keeps the refresh item in the options menu; true only for expandable playlists.
    */
   private boolean needRefresh;
   /**
    * True while the track-info dialog is open; both of its close paths set it back to false.
    */
   boolean showingTrackInfo;
   /**
    * Screen's playlist. After the service connects it may be replaced by the service's own object,
    * so changes made through either reference are seen by both.
    */
   private Playlist playlist;
   private AudioCacheBinding cacheBinding;
   /**
    * Looked up again by each updateControls call and nulled in onStop, so the progress runnable
    * and receivers treat a null as the screen being stopped.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 means the app name resource has not been resolved yet; onCreate fills it in.
    */
   int appNameResId = -1;
   /**
    * -1 in both fields means no pending sound request. pendingOption holds the option (1 ringtone, 2
    * notification, 3 alarm) and pendingItemIndex the playlist row.
    */
   private int pendingOption;
   private int pendingItemIndex;
   /**
    * Read from the podcast preferences at every onStart.
    */
   private PlayerType streamMode;
   /**
    * One toast reused by showToast, so a new message replaces the text of the one on screen rather
    * than queuing another.
    */
   private Toast toast;
   /**
    * Both colors start from the same constant and are replaced by applyToolbarColors during
    * onCreate; normalColor tints the main controls and activeColor the indicators in their
    * inactive states.
    */
   private int normalColor;
   private int activeColor;
   /**
    * Set by serviceConnection on connect and cleared both on disconnect and by hand in onStop.
    */
   private boolean serviceBound;
   /**
    * True from the bind call until onStop unbinds; guards against a second bind while the first is
    * still connecting and decides whether onStop must unbind.
    */
   private boolean bindRequested;
   /**
    * These flags gate the context-menu entries and the share action; all start true and nothing
    * here changes them.
    */
   private boolean showRingtoneOption;
   private boolean showNotificationOption;
   private boolean showAlarmOption;
   private boolean showShareOption;
   private boolean showShareAction;
   /**
    * Visibility flipped by each blink tick of the current-time label.
    */
   private boolean blinkVisible;
   /**
    * Created while the activity is constructed on the main thread, so its posts run there;
    * metadata results and error toasts are delivered through it.
    */
   private final Handler handler;
   /**
    * Display rotation read once in onCreate; -1 until then.
    */
   private int rotation;
   /**
    * Row to play once the service and playlist are ready, taken from the "AutoPlayTrack" intent
    * extra; -1 means none, and it is reset to -1 after one use.
    */
   private int autoPlayTrack;
   private ServiceConnection serviceConnection;
   private ServiceConnection cacheConnection;
   /**
    * Runs the blink runnable below repeatedly while playback is paused; stopBlinking and onDestroy
    * stop it.
    */
   private BlinkController blinker;
   /**
    * Refreshes the seek bar once a second while the service plays.
    */
   private Runnable progressUpdater;

   public Audio547260() {
      // -1 in both pending fields means no ringtone, notification or alarm request is waiting on a
      // permission step.
      this.pendingOption = -1;
      this.pendingItemIndex = -1;
      this.streamMode = PlayerType.STREAM;
      this.toast = null;
      // Both colors begin with this value until applyToolbarColors resolves them from the theme.
      this.normalColor = -536870913;
      this.activeColor = -536870913;
      this.serviceBound = false;
      this.bindRequested = false;
      this.showRingtoneOption = true;
      this.showNotificationOption = true;
      this.showAlarmOption = true;
      this.showShareOption = true;
      this.showShareAction = true;
      this.blinkVisible = false;
      this.handler = new Handler();
      this.rotation = -1;
      this.autoPlayTrack = -1;
      // On connect this stores the service, redraws the controls, restarts blinking when the
      // service is paused on this playlist, then reconciles the two playlists and performs any
      // pending auto play.
      this.serviceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the null checks that follow cover
            // a null result.
            Audio547260.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio547260.this.serviceBound = true;
            Audio547260.this.updateControls();
            if (Audio547260.this.audioService != null && Audio547260.this.isServicePlayingPlaylist() && Audio547260.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio547260.this.blinker != null) {
               Audio547260.this.blinker.start();
            }

            // Reconciliation: when the service holds a non-empty playlist equal to ours, the
            // screen adopts the service's object; when the service has none or an empty one, ours
            // is handed over. A different non-empty service playlist is left alone.
            if (Audio547260.this.playlist != null && Audio547260.this.audioService != null) {
               Playlist servicePlaylist = Audio547260.this.audioService.getPlaylist();
               if (servicePlaylist != null && servicePlaylist.size() != 0) {
                  if (Audio547260.this.playlist.isSameAs(servicePlaylist)) {
                     Audio547260.this.playlist = servicePlaylist;
                     // startIndex 0 and setAutoStart(false) follow the handover here just as they
                     // do after other setPlaylist calls in this file.
                     Audio547260.this.audioService.startIndex = 0;
                     Audio547260.this.audioService.setAutoStart(false);
                     // The adapter is switched to the service's object so the list highlights the
                     // service's current row.
                     PlaylistAdapter adapter = (PlaylistAdapter) Audio547260.this.recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               } else {
                  Audio547260.this.audioService.setPlaylist(Audio547260.this.playlist);
                  Audio547260.this.audioService.startIndex = 0;
                  Audio547260.this.audioService.setAutoStart(false);
               }

               // An explicit AutoPlayTrack row takes precedence over the general pending flag;
               // both are cleared so the launch triggers only one play.
               if (Audio547260.this.autoPlayTrack >= 0) {
                  Audio547260.this.playTrack(Audio547260.this.autoPlayTrack);
                  Audio547260.this.autoPlayTrack = -1;
                  Audio547260.this.autoPlayPending = false;
               } else if (Audio547260.this.autoPlayPending) {
                  Audio547260.this.playTrack(0);
                  Audio547260.this.autoPlayPending = false;
               }
            }

            // Indicators are redrawn after the playlist exchange because getShuffleMode and
            // getRepeatMode can fall back to the playlist or the service.
            Audio547260.this.updateShuffleIndicator(Audio547260.this.getShuffleMode());
            Audio547260.this.updateRepeatIndicator(Audio547260.this.getRepeatMode());
         }

         @Override
         public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio547260.this.serviceBound = false;
         }
      };
      // On connect this names the cache file, asks the service to merge the per-screen cache file,
      // then starts a CacheSyncTask against the current playlist.
      this.cacheConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio547260.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio547260.this.cacheBound = true;
            // The shared cache file is selected before the per-screen file is passed to
            // requestMergeAndDelete.
            Audio547260.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio547260.this.cacheService.requestMergeAndDelete("Audio547260_cache.dat");
            // activity must be set before execute, because doInBackground reads the playlist and
            // both services through it.
            Audio547260.this.syncTask = new CacheSyncTask();
            Audio547260.this.syncTask.activity = Audio547260.this;
            Audio547260.this.syncTask.execute();
         }

         @Override
         public final void onServiceDisconnected(ComponentName className) {
            Audio547260.this.cacheBound = false;
            Audio547260.this.cacheBinding = null;
         }
      };
      // Each tick sets the label from blinkVisible and then flips it, so the current time
      // alternates between shown and hidden while paused.
      this.blinker = new BlinkController(new Runnable() {
         @Override
         public final void run() {
            if (Audio547260.this.currentTimeView != null) {
               Audio547260.this.currentTimeView.setVisibility(Audio547260.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
               Audio547260.this.blinkVisible = !Audio547260.this.blinkVisible;
            }
         }
      });
      // Reads the service position and reschedules itself one second later only while the service
      // is playing, so the loop ends on its own when playback pauses or stops.
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            if (Audio547260.this.audioService != null && Audio547260.this.seekBar != null) {
               int pos = Audio547260.this.audioService.getPosition();
               // A position of -1 means the service has none; the bar still gets -1 and the label
               // shows 0:00.
               if (pos != -1) {
                  Audio547260.this.seekBar.setProgress(pos);
                  Audio547260.this.setCurrentTime(TimeFormat.format(pos));
               } else {
                  Audio547260.this.seekBar.setProgress(pos);
                  Audio547260.this.setCurrentTime("0:00");
               }

               if (Audio547260.this.audioService.isPlaying()) {
                  Audio547260.this.seekBar.postDelayed(Audio547260.this.progressUpdater, 1000L);
               }
            }
         }
      };
   }

   /**
    * Always yields "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * SEQUENTIAL and any other mode show the shuffle icon tinted with activeColor; SHUFFLE keeps
    * the current icon and tints it with normalColor.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         switch (shuffleMode) {
            case SEQUENTIAL:
               shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               shuffleButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
         }
      }
   }

   /**
    * Applies the mode to the screen's playlist and to the service's playlist, redraws the
    * indicator, persists the mode under PLAYLIST_MODE and optionally shows a toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
      if (this.playlist != null) {
         this.playlist.shuffleMode = shuffleMode;
         // Only switching to SHUFFLE reorders the screen's playlist and refreshes the list;
         // switching back to SEQUENTIAL only changes the mode field.
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
            if (recyclerView.getAdapter() != null) {
               recyclerView.getAdapter().notifyDataSetChanged();
            }
         }
      }

      Playlist servicePlaylist = null;
      if (this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      }

      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.isSameOrder(this.playlist))) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIndicator(shuffleMode);
      // commit writes synchronously, so getShuffleMode reads the new value right away.
      SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         this.showToast(toastMessage);
      }
   }

   /**
    * OFF and any unknown mode use the plain repeat icon tinted with activeColor; ONE_TRACK
    * switches to the repeat-one icon and ALL_TRACKS keeps the plain icon, both tinted with
    * normalColor.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView repeatButton = this.findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         switch (repeatMode) {
            case OFF:
               repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeatButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
         }
      }
   }

   /**
    * Applies the mode to the service and the screen's playlist, redraws the indicator, persists it
    * under REPEAT_MODE and optionally shows a toast; a null or empty toast message shows nothing.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      this.updateRepeatIndicator(repeatMode);
      SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         this.showToast(toastMessage);
      }
   }

   /**
    * Inflates the music controls, wires their click listeners, prepares the list, restores saved
    * dialog and title state, then either builds the playlist from resources or asks the playlist
    * manager for it, and finally sets up volume keys, the ad banner, rotation and colors.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio547260_activity_title);
      // The controls live in a ViewStub so they are inflated here with their own layout; if
      // inflation yields no view the stub is hidden.
      ViewStub stub = this.findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // View.NO_ID keeps the id declared in the inflated layout instead of overriding it.
         stub.setInflatedId(View.NO_ID);
         View newView = stub.inflate();
         if (newView == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // Buttons are fetched only when their fields are still null; updatePlayPauseButtons uses the
      // same lookup.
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

      ImageButton prevButton = this.findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = this.findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // The list is required by this layout; later code calls recyclerView.getAdapter without a
      // null check.
      this.recyclerView = this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if (this.appNameResId == -1) {
         this.appNameResId = AppConfig.getAppNameResId(this);
      }

      boolean gettingInfo = false;
      // Restores what onSaveInstanceState wrote; a saved pendingItem means a metadata fetch was
      // under way when the screen was destroyed.
      if (savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (this.pendingItem != null) {
            gettingInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         // The saved title is pushed to the view at once so it shows before the service
         // reconnects.
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = this.getIntent();
      if (intent != null) {
         // -1 when the extra is absent, which disables the targeted auto play.
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.autoPlayPending = false;
      // When the playlist manager is idle, an expandable playlist is loaded from its saved file;
      // otherwise the playlist is built directly from the resource arrays. When the manager is
      // busy, its broadcasts deliver the playlist later.
      if (!Audio547260_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio547260_track_types, R.array.Audio547260_track_files);
         if (this.playlistExpandable) {
            this.needRefresh = true;
            // The maximum age is one day (86,400,000 ms) in the normal case; with the track-info
            // dialog open or a fetch pending, 0 is passed instead.
            this.loadPlaylist(!this.showingTrackInfo && !gettingInfo ? 86400000L : 0L);
         } else {
            // The expander is given a name, the four resource arrays, the stored modes and this
            // class's name as id, which also identifies the playlist in the play intent of the
            // download-and-play action.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.name = "Audio547260/playlist_5";
            Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio547260_track_files, R.array.Audio547260_track_titles, R.array.Audio547260_track_descriptions, R.array.Audio547260_track_types);
            resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
            resourceExpander.shuffleMode = this.getShuffleMode();
            resourceExpander.repeatMode = this.getRepeatMode();
            resourceExpander.id = this.getClass().getName();
            this.playlist = resourceExpander.build();
            this.refreshList();
         }
      } else {
         if (savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio547260_track_types, R.array.Audio547260_track_files);
            this.needRefresh = this.playlistExpandable;
         }

         // The spinner is shown while an expansion is already running; PLAYLIST_EXPANDED or
         // ERROR_EXPANDING hides it.
         if (Audio547260_PlaylistManager.isExpanding(this)) {
            this.showRefreshIcon();
         }
      }

      // The volume keys adjust the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadBanner(this, this.findViewById(R.id.contentAdLayout));
      WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null) {
         this.rotation = display.getRotation();
      }

      // -1 asks applyToolbarColors to take the text color from the toolbar theme.
      this.applyToolbarColors(-1);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio547260_activity_title);
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * color -1 means no swatch was found, so only the text colors are reapplied; selectedTextColor
    * -1 likewise falls back to the theme color inside applyToolbarColors.
    */
   @Override
   protected void onToolbarSwatchReady(int color, int selectedTextColor) {
      if (color != -1) {
         this.toolbarColor = color;
         LinearLayout musicControls = this.findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarColors(selectedTextColor);
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Dialog 2 shows track info, and both its OK button and cancel clear showingTrackInfo. Dialog 3
    * is the indeterminate progress shown while metadata is fetched; cancelling it cancels the task
    * and removes the dialog, so the next showDialog(3) builds it again and onPrepareDialog starts
    * a fresh fetch.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog result;
      switch (id) {
         case 2:
            // The inflated view is kept in a field because onPrepareDialog and onSaveInstanceState
            // reach into it later.
            this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            result = new android.support.v7.app.AlertDialog.Builder(this).setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  Audio547260.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio547260.this.showingTrackInfo = false;
               }
            }).create();
            break;
         case 3:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(this.getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  if (Audio547260.this.metadataTask != null) {
                     Audio547260.this.metadataTask.cancel(true);
                     Audio547260.this.metadataTask = null;
                     Audio547260.this.pendingItem = null;
                     Audio547260.this.removeDialog(3);
                  }
               }
            });
            result = dialog;
            break;
         default:
            result = super.onCreateDialog(id);
      }

      return result;
   }

   /**
    * The same click listener serves OK and Cancel; callers tell them apart by the which argument.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Below API 23 writing system settings needs no runtime grant, so this is true there.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
   }

   /**
    * First step for ringtone-type actions when the system-settings grant is missing: the request
    * is stored, OK opens the system page for this package with request code 50, and Cancel, back
    * or dismissal clear the pending request.
    */
   private void requestWriteSettingsPermission(int options, int itemIndex) {
      this.pendingOption = options;
      this.pendingItemIndex = itemIndex;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.mivorio.dev546104.app989479"));
                  Audio547260.this.startActivityForResult(intent, 50);
                  break;
               default:
                  Audio547260.this.pendingOption = -1;
                  Audio547260.this.pendingItemIndex = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio547260.this.pendingOption = -1;
            Audio547260.this.pendingItemIndex = -1;
         }
      });
   }

   /**
    * Returning from the settings page with request 50 continues to the storage permission step
    * with the stored option and row when the grant now exists; otherwise the pending request is
    * dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (this.canWriteSettings()) {
            if (this.pendingOption != -1 && this.pendingItemIndex != -1) {
               this.requestSaveTypePermission(this.pendingOption, this.pendingItemIndex);
            }
         } else {
            this.pendingOption = -1;
            this.pendingItemIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Second step: stores the option and row; without storage permission it asks for it, using the
    * option 1 to 3 as the request code so onRequestPermissionsResult can map the reply back. With
    * the permission already held, the sound is set at once and the pending request cleared.
    */
   private void requestSaveTypePermission(int options, int itemIndex) {
      this.pendingOption = options;
      this.pendingItemIndex = itemIndex;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // The rationale dialog appears only when the platform says the user denied the request
         // before. The request code is read back from pendingOption when the dialog is
         // confirmed.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio547260.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio547260.this.pendingOption);
                        break;
                     default:
                        Audio547260.this.pendingOption = -1;
                        Audio547260.this.pendingItemIndex = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio547260.this.pendingOption = -1;
                  Audio547260.this.pendingItemIndex = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, options);
         }
      } else {
         // Option 1 maps to ringtone, 2 to notification and 3 to alarm; any other value sets
         // nothing but still clears the pending request.
         switch (options) {
            case 1:
               this.setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               this.setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               this.setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
         }

         this.pendingOption = -1;
         this.pendingItemIndex = -1;
      }
   }

   /**
    * The request code is the option saved by requestSaveTypePermission and the row comes from
    * pendingItemIndex. An empty or denied result sets nothing, and the pending fields are cleared
    * in every case, including codes passed on to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingOption = -1;
      this.pendingItemIndex = -1;
   }

   /**
    * Pins the share item as an always-visible action when enabled, keeps the refresh item only
    * when the playlist can be refreshed, and applies a spinner requested before the menu existed.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (this.showShareAction) {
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

      // refreshItem is captured here because showRefreshIcon can only swap the view once the menu
      // exists; without a refresh entry the field is nulled.
      if (this.needRefresh) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if (this.progressStarted) {
            this.showRefreshIcon();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Items that set handled skip the superclass; the two shuffle items leave it false, so the
    * superclass also sees them after the mode change.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      int id = item.getItemId();
      Intent intent = null;
      switch (id) {
         case R.id.goto_current_track:
            // Example: with the service on row 4 of this playlist the list scrolls to row 4; a -1
            // from indexOfCurrentIn or no service shows no_current_track.
            int row = (this.audioService != null) ? this.audioService.indexOfCurrentIn(this.playlist) : -1;
            if (row >= 0) {
               layoutManager.scrollToPosition(row);
            } else {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
         case R.id.refresh:
            this.saveListPosition();
            this.expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
         default:
            break;
         case R.id.repeat_mode_all:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_off:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.share:
            // Share text priority: the service's current title wrapped in listening_to (unless it
            // is the no_track text), followed by a space and the URI for a remote item; otherwise
            // the description of the playlist's current item; otherwise listening_to with the app
            // name.
            String shareText = "";
            if (this.audioService != null && this.audioService.hasTrack()) {
               String trackTitle = this.audioService.getTrackTitle();
               if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                  shareText = this.getString(R.string.listening_to, trackTitle);
               }

               AudioItem track = this.audioService.getCurrentItem();
               if (track != null && track.isRemote()) {
                  if (shareText.length() > 0) {
                     shareText = shareText + " ";
                  }

                  shareText = shareText + track.uri;
               }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               shareText = this.describeTrack(this.playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
               shareText = this.getString(R.string.listening_to, AppConfig.getAppName(this, this.appNameResId));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            this.startActivity(intent);
            handled = true;
            break;
         case R.id.shuffle_mode_off:
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         // Stop is delivered as a startService intent carrying the service's own stop action, so
         // the service handles it like its other commands.
         case R.id.stop:
            if (this.audioService != null) {
               Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(serviceIntent);
            }

            handled = true;
      }

      if (!handled) {
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   /**
    * Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3 starts the
    * metadata fetch for pendingItem, choosing a stream query, an asset reader or a remote reader.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case 2:
            if (this.showingTrackInfo && this.infoView != null) {
               TextView titleText = this.infoView.findViewById(R.id.title_text);
               if (titleText != null) {
                  // An empty or null title shows the track_has_no_title text rather than a blank
                  // line.
                  if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                     titleText.setText(this.trackInfoTitle);
                  } else {
                     titleText.setText(this.getString(R.string.track_has_no_title));
                  }
               }

               // Each section (artist, album, year, shoutcast, description) shows its heading,
               // divider and text only when its string is non-empty and hides all three otherwise,
               // so an empty section leaves no gap.
               View artistHeading = this.infoView.findViewById(R.id.artist_heading);
               View artistLine = this.infoView.findViewById(R.id.artist_line);
               TextView artistText = this.infoView.findViewById(R.id.artist_text);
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

               View albumHeading = this.infoView.findViewById(R.id.album_heading);
               View albumLine = this.infoView.findViewById(R.id.album_line);
               TextView albumText = this.infoView.findViewById(R.id.album_text);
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

               View yearHeading = this.infoView.findViewById(R.id.year_heading);
               View yearLine = this.infoView.findViewById(R.id.year_line);
               TextView yearText = this.infoView.findViewById(R.id.year_text);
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

               View shoutcastHeading = this.infoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = this.infoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastText = this.infoView.findViewById(R.id.shoutcast_text);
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

               View descriptionHeading = this.infoView.findViewById(R.id.description_heading);
               View descriptionLine = this.infoView.findViewById(R.id.description_line);
               TextView descriptionText = this.infoView.findViewById(R.id.description_text);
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
                     // The scroll is posted so it runs after layout, when the description has its
                     // height; an immediate scrollTo could be clamped to 0.
                     final ScrollView scroll = this.infoView.findViewById(R.id.scrollview);
                     if (scroll != null) {
                        scroll.post(new Runnable() {
                           @Override
                           public final void run() {
                              scroll.scrollTo(0, Audio547260.this.infoScrollY);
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
            break;
         case 3:
            // Live items ask the stream for its metadata unless their URI equals lastBadHtml, in
            // which case empty metadata is shown at once. Other items go through
            // TrackInfoCallback, reading assets through a file descriptor and remote files by URI.
            final AudioItem item = this.pendingItem;
            if (item != null) {
               if (item.source.isLive()) {
                  if (this.isDifferentHtml(item.uri)) {
                     this.pendingItem = item;
                     final Audio547260 context = this;
                     StreamInfoListener listener = new StreamInfoListener() {
                        @Override
                        public final void onResult(StreamMetadata metadata) {
                           context.showTrackInfo(item, metadata);
                           context.metadataTask = null;
                        }

                        @Override
                        public final void onError(final String html, int code) {
                              context.runOnUiThread(new Runnable() {
                                 @Override
                                 public final void run() {
                                    context.lastBadHtml = html;
                                    context.pendingItem = null;
                                    context.metadataTask = null;
                                    context.showToast(context.getString(R.string.error_unable_to_get_metadata));
                                 }
                              });
                        }
                     };
                     StreamInfoTask task = new StreamInfoTask(listener);
                     this.metadataTask = task;
                     task.execute(new String[]{item.uri});
                     return;
                  }

                  this.showTrackInfo(item, StreamMetadata.empty());
                  return;
               }

               this.pendingItem = item;
               final Audio547260 context = this;
               TrackInfoCallback listener = new TrackInfoCallback() {
                  @Override
                  public final void onTrackInfo(final TrackInfo metadata) {
                     new TrackInfoMetadataListener(context, item).onTrackInfo(metadata);
                     context.metadataTask = null;
                     context.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                           if (metadata == null) {
                              context.lastBadHtml = item.uri;
                              context.showToast(context.getString(R.string.error_unable_to_get_metadata));
                           }

                           context.pendingItem = null;
                           context.metadataTask = null;
                        }
                     });
                  }
               };
               if (item.isAsset()) {
                  AssetInfoLoader task = new AssetInfoLoader(listener);
                  this.metadataTask = task;

                  try {
                     String assetFilename = item.uri;
                     // Assets sit under the playlist folder when one is set; for example folder
                     // "audio" and URI "a.mp3" open "audio/a.mp3", while a null or empty folder
                     // opens the URI as is.
                     String folder = this.playlist.folder;
                     if (folder != null && !"".equals(folder)) {
                        assetFilename = folder + "/" + assetFilename;
                     }

                     task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetFilename)});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.metadataTask = null;
                     this.pendingItem = null;
                     if (this.handler != null) {
                        this.handler.post(new Runnable() {
                           @Override
                           public final void run() {
                              context.removeDialog(3);
                              context.lastBadHtml = item.uri;
                              context.showToast(context.getString(R.string.error_unable_to_get_metadata));
                           }
                        });
                     }
                  }
               } else {
                  RemoteInfoLoader task = new RemoteInfoLoader(listener);
                  this.metadataTask = task;
                  task.execute(new String[]{item.uri});
               }
            } else if (this.handler != null) {
               this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                     Audio547260.this.showToast(Audio547260.this.getString(R.string.error_unable_to_get_metadata));
                  }
               });
            }
      }
   }

   /**
    * Checks the submenu entry that matches the current modes; any shuffle mode other than
    * SEQUENTIAL checks shuffle on, and any repeat mode other than ONE_TRACK or ALL_TRACKS checks
    * repeat off.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleModeMenuItem != null) {
         SubMenu menuTree = shuffleModeMenuItem.getSubMenu();
         if (menuTree != null) {
            MenuItem menuItem = menuTree.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }

      MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
      if (repeatModeMenuItem != null) {
         SubMenu menuTree = repeatModeMenuItem.getSubMenu();
         if (menuTree != null) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            int id = R.id.repeat_mode_off;
            switch (repeatMode) {
               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }

            MenuItem menuItem = menuTree.findItem(id);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * bindRequested prevents a second bind while the first is still connecting. BIND_AUTO_CREATE creates the
    * service if it is not running. The receivers are registered only when null; onStop nulls them,
    * so each start registers each receiver once.
    */
   @Override
   public void onStart() {
      super.onStart();
      // The player type preference is reread each start, since it may have changed while the
      // screen was stopped.
      this.streamMode = PodcastPreferences.getPlayerType(this);
      if (!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         // Both services are bound under the same guard, so onStop can unbind both whenever
         // bindRequested is set.
         Intent intent = new Intent("com.mivorio.dev546104.app989479.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
         this.bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }

      if (this.audioReceiver == null) {
         // AudioServiceReceiver acts on these broadcasts only while the service plays this
         // screen's playlist.
         IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app989479.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev546104.app989479.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev546104.app989479.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev546104.app989479.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev546104.app989479.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioReceiver = new AudioServiceReceiver();
         if (this.audioReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioReceiver, filter);
         }
      }

      if (this.ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app989479.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev546104.app989479.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if (this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      if (this.playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app989479.Audio547260.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev546104.app989479.Audio547260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev546104.app989479.Audio547260.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev546104.app989479.Audio547260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev546104.app989479.Audio547260.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistReceiver = new PlaylistManagerReceiver();
         if (this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
         }
      }

      // The service may not be connected yet, so this usually shows the no-track state until
      // serviceConnection calls updateControls again.
      this.updateControls();
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * Reads the row saved by saveListPosition from the activity's private preferences, which are
    * separate from the file getPrefs opens; 0 when nothing was saved.
    */
   private void restoreListPosition() {
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         int topVisible = prefs.getInt("listIndex", 0);
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(topVisible);
         }
      }
   }

   /**
    * Stores the first fully visible row, with -1 (no fully visible row) stored as 0, plus the
    * playlist's playback state name and current index.
    */
   private void saveListPosition() {
      if (this.layoutManager != null) {
         int topVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (topVisible == -1) {
            topVisible = 0;
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", topVisible);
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
    * The list position is saved on every pause, so restoreListPosition can return to it after the
    * playlist is reloaded.
    */
   @Override
   public void onPause() {
      super.onPause();
      this.saveListPosition();
      this.retained = false;
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * The playlist travels to the manager through setCurrentPlaylist, not the intent; the intent
    * carries only the action and the file name.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev546104.app989479.Audio547260.PlaylistManager.action.SAVE", null, this, Audio547260_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", "Audio547260_playlist.json");
      Audio547260_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
    * cache sync, unbinds both services, unregisters the three receivers, forgets cached views and
    * hides the spinner.
    */
   @Override
   public void onStop() {
      super.onStop();
      if (this.playlistExpandable && !Audio547260_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if (this.syncTask != null) {
         this.syncTask.cancel(true);
         this.syncTask = null;
      }

      if (this.bindRequested) {
         this.unbindService(this.serviceConnection);
         this.unbindService(this.cacheConnection);
         // Unbinding does not call onServiceDisconnected, so the flags are reset by hand for the
         // next onStart to bind again.
         this.serviceBound = false;
         this.bindRequested = false;
      }

      if (this.audioReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if (this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if (this.playlistReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // Forgetting these views makes setTrackTitle and updateControls look them up again after
      // restart.
      this.titleView = null;
      this.seekBar = null;
      this.hideRefreshIcon();
   }

   /**
    * Negative positions, such as a row with no adapter position, are ignored.
    */
   @Override
   public void onItemClick(int position) {
      if (position >= 0) {
         this.playTrack(position);
         getEventName();
         this.getActivityTitleForAnalytics();
      }
   }

   /**
    * Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; shuffle toggles between SEQUENTIAL
    * and SHUFFLE. Next and previous go to the service when it plays this playlist and otherwise
    * only move the playlist's current row and redraw the list.
    */
   @Override
   public void onClick(View v) {
      if (v != null) {
         Intent intent;
         switch (v.getId()) {
            case R.id.indicator_repeat:
               Playlist.RepeatMode repeatMode = this.getRepeatMode();
               switch (repeatMode) {
                  case OFF:
                     this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                     break;
                  case ONE_TRACK:
                     this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                     break;
                  case ALL_TRACKS:
                     this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                     break;
                  default:
                     break;
               }
               break;
            case R.id.indicator_shuffle:
               Playlist.ShuffleMode mode = this.getShuffleMode();
               if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                  this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
               } else {
                  this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
               }
               break;
            case R.id.next:
               if (this.isServicePlayingPlaylist()) {
                  intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                  this.startService(intent);
               } else if (this.playlist != null) {
                  this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;
            case R.id.pause:
               if (this.audioService != null) {
                  intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                  this.startService(intent);
               }
               break;
            case R.id.play:
               if (this.audioService != null) {
                  this.audioService.setPlaylist(this.playlist);
                  this.audioService.startIndex = 0;
                  intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                  // The service starts from the playlist's current row, or row 0 when there is no
                  // playlist.
                  intent.putExtra("com.mivorio.dev546104.app989479.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                  intent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYER_TYPE", 0);
                  this.startService(intent);
                  getEventName();
                  this.getActivityTitleForAnalytics();
               }
               break;
            case R.id.prev:
               if (this.isServicePlayingPlaylist()) {
                  intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                  this.startService(intent);
               } else if (this.playlist != null) {
                  this.playlist.previous();
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;
            case R.id.stop:
               if (this.audioService != null) {
                  intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                  this.startService(intent);
               }
         }
      }
   }

   /**
    * For expandable playlists the manager's last status decides the refresh: EXPANDED starts
    * another expansion, SAVED reloads the file with a one-day maximum age, and any other status
    * leaves the playlist alone.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus playlistStatus = Audio547260_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if (playlistStatus == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadBanner(this, this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Writes the keys onCreate reads back, including the "LastBad7Html" key as spelled there; the
    * dialog scroll offset is saved only while the info dialog is open.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if (this.showingTrackInfo && this.infoView != null) {
         View scroll = this.infoView.findViewById(R.id.scrollview);
         if (scroll != null) {
            this.infoScrollY = scroll.getScrollY();
            outState.putInt("TrackInfoScrollY", this.infoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.progressStarted);
      outState.putBoolean("NeedRefreshAction", this.needRefresh);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retained = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * The metadata task is cancelled and references dropped before the superclass tears the
    * activity down.
    */
   @Override
   public void onDestroy() {
      if (this.metadataTask != null) {
         this.metadataTask.cancel(true);
         this.metadataTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
      // The blink ticks hold this screen; they end with it.
      this.blinker.stop();
      super.onDestroy();
   }

   /**
    * Named preferences file holding the PLAYLIST_MODE and REPEAT_MODE keys, separate from the
    * activity's own preferences used for the list position.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.mivorio.dev546104.app989479.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Stored preferences win; because loadRepeatMode defaults to OFF, the playlist and service
    * fallbacks apply only when no preferences object is returned.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode result = this.loadRepeatMode();
      if (result == null) {
         if (this.playlist != null) {
            result = this.playlist.repeatMode;
         } else if (this.audioService != null) {
            result = this.audioService.getRepeatMode();
         } else {
            result = Playlist.RepeatMode.OFF;
         }
      }

      return result;
   }

   /**
    * Same order as getRepeatMode: stored value, then playlist, then service, then SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode result = this.loadShuffleMode();
      if (result == null) {
         if (this.playlist != null) {
            result = this.playlist.shuffleMode;
         } else if (this.audioService != null) {
            result = this.audioService.getShuffleMode();
         } else {
            result = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return result;
   }

   /**
    * valueOf throws IllegalArgumentException if the stored name matches no RepeatMode constant.
    */
   private Playlist.RepeatMode loadRepeatMode() {
      Playlist.RepeatMode result = null;
      SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      return result;
   }

   /**
    * valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode constant.
    */
   private Playlist.ShuffleMode loadShuffleMode() {
      Playlist.ShuffleMode result = null;
      SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      return result;
   }

   /**
    * Asks the manager to read the saved JSON playlist no older than the given age; the reply is
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
    */
   private void loadPlaylist(long expirationIntervalMillis) {
      Intent intent = new Intent("com.mivorio.dev546104.app989479.Audio547260.PlaylistManager.action.LOAD", null, this, Audio547260_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", "Audio547260_playlist.json");
      intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationIntervalMillis);
      this.startService(intent);
   }

   /**
    * Stores a playlist shell with the name, modes and id, then sends the four resource array ids
    * so the manager can fill it and save it afterwards. The application context keeps the intent
    * independent of this activity, and the spinner stays until PLAYLIST_EXPANDED or
    * ERROR_EXPANDING.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev546104.app989479.Audio547260.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio547260_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.name = "Audio547260/playlist_5";
      expander.loadMode = Playlist.LoadMode.AUTOMATIC;
      expander.shuffleMode = this.getShuffleMode();
      expander.repeatMode = this.getRepeatMode();
      expander.id = this.getClass().getName();
      Audio547260_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILES_RES_ID", R.array.Audio547260_track_files);
      intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio547260_track_titles);
      intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio547260_track_descriptions);
      intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio547260_track_types);
      intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.FILENAME", "Audio547260_playlist.json");
      intent.putExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshIcon();
   }

   /**
    * Creates the adapter the first time and swaps its playlist later, restores the scroll, then
    * performs a pending auto play. It plays only when the service is stopped, or paused on another
    * playlist; for example, a service paused on this same playlist keeps its paused track.
    */
   private void refreshList() {
      if (this.recyclerView == null) {
         return;
      }

      if (this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio547260));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      this.restoreListPosition();
      if (this.playlist != null && this.audioService != null) {
         if (this.autoPlayTrack >= 0) {
            boolean playingPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !playingPlaylist) {
               this.playTrack(this.autoPlayTrack);
            }

            this.autoPlayTrack = -1;
         } else {
            // With nothing pending this returns before the flag reset below, which leaves
            // autoPlayPending unchanged.
            if (!this.autoPlayPending) {
               return;
            }

            boolean playingPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !playingPlaylist) {
               this.playTrack(0);
            }
         }

         this.autoPlayPending = false;
      }
   }

   /**
    * True when the service's playlist equals the screen's, whether or not anything is playing at
    * the moment.
    */
   private boolean isServicePlayingPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   private static boolean isStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * The group id is the action code read back by onContextItemSelected, and the item id is the
    * row. Track info needs an item, the ringtone entry needs a phone, and the download entries
    * appear only for downloadable items; an invalid row gets no entries.
    */
   @Override
   public void onItemContextMenu(ContextMenu menu, int position) {
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (this.showRingtoneOption && this.isPhoneAvailable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (this.showNotificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (this.showAlarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (this.showShareOption) {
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
    * A missing TelephonyManager counts as a phone being present, so the ringtone option stays
    * available in that case.
    */
   private boolean isPhoneAvailable() {
      TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * The group id encodes the action and the item id encodes the list row, matching
    * onItemContextMenu. Every handled group returns true even when its preconditions fail and
    * nothing happens.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int position = menuItem.getItemId();
      if (position == -1) {
         return super.onContextItemSelected(menuItem);
      } else {
         switch (menuItem.getGroupId()) {
            // Groups 1 to 3 start the permission chain: the write-settings page first when that
            // grant is missing, otherwise the storage permission step directly.
            case 1:
               if (this.showRingtoneOption) {
                  if (this.canWriteSettings()) {
                     this.requestSaveTypePermission(1, position);
                  } else {
                     this.requestWriteSettingsPermission(1, position);
                  }
               }
               break;
            case 2:
               if (this.showNotificationOption) {
                  if (this.canWriteSettings()) {
                     this.requestSaveTypePermission(2, position);
                  } else {
                     this.requestWriteSettingsPermission(2, position);
                  }
               }
               break;
            case 3:
               if (this.showAlarmOption) {
                  if (this.canWriteSettings()) {
                     this.requestSaveTypePermission(3, position);
                  } else {
                     this.requestWriteSettingsPermission(3, position);
                  }
               }
               break;
            case 4:
               if (this.showShareOption) {
                  Intent intent = null;
                  if (this.playlist != null) {
                     AudioItem item = this.playlist.getItem(position);
                     if (item != null) {
                        // describeTrack returns "" for an item with neither title nor URI, which
                        // falls back to the app-name text.
                        String text = this.describeTrack(item);
                        if (text.length() == 0) {
                           text = this.getString(R.string.listening_to, AppConfig.getAppName(this, this.appNameResId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (intent != null) {
                     this.startActivity(intent);
                  }
               }
               break;
            default:
               return super.onContextItemSelected(menuItem);
            case 6:
               // showDialog(3) triggers onPrepareDialog, which starts the metadata fetch for
               // pendingItem.
               if (this.playlist != null) {
                  AudioItem item = this.playlist.getItem(position);
                  if (item != null) {
                     this.pendingItem = item;
                     this.showDialog(3);
                  }
               }
               break;
            // Download-and-play builds a PLAY intent for the service with the row, playlist id,
            // manager prefix and title, plus a PendingIntent that reloads the saved playlist.
            // Fresh request codes from IdGenerator keep each PendingIntent separate, since the
            // platform reuses a PendingIntent with the same code and an equal intent.
            case 11:
               if (this.playlist != null) {
                  AudioItem item = this.playlist.getItem(position);
                  if (item != null && item.isDownloadable() && !item.source.isLive()) {
                     int uniqueId = IdGenerator.next();
                     Playlist thisPlaylist = this.playlist;
                     String title = item.title;
                     Intent playIntent = new Intent("com.mivorio.dev546104.app989479.audio.action.PLAY", null, this, AudioService.class);
                     playIntent.putExtra("com.mivorio.dev546104.app989479.extra.TRACK_INDEX", position);
                     playIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYER_TYPE", 0);
                     if (thisPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYLIST_ID", thisPlaylist.id);
                     }

                     playIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYLIST_MANAGER_PREFIX", Audio547260_PlaylistManager.getActionPrefix());
                     if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev546104.app989479.extra.TITLE", title);
                     }

                     Intent loadIntent = Audio547260_PlaylistManager.createLoadIntent(this, "Audio547260_playlist.json");
                     playIntent.putExtra("com.mivorio.dev546104.app989479.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                     PendingIntent pendingIntent = PendingIntent.getService(this, uniqueId, playIntent, 0);
                     if (pendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     } else {
                        // A bound cache service is called directly; otherwise the same URI,
                        // autoplay flag and PendingIntent go in a DOWNLOAD intent.
                        if (this.cacheService != null) {
                           this.cacheService.startDownload(item.uri, false, true, pendingIntent);
                        } else {
                           Intent downloadIntent = new Intent("com.mivorio.dev546104.app989479.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.mivorio.dev546104.app989479.extra.FROM_URI", item.uri);
                           downloadIntent.putExtra("com.mivorio.dev546104.app989479.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.mivorio.dev546104.app989479.extra.AUTOPLAY_INTENT", pendingIntent);
                           this.startService(downloadIntent);
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                     }
                  }
               }
               break;
            case 12:
               if (this.playlist != null) {
                  AudioItem item = this.playlist.getItem(position);
                  if (item != null && item.isDownloadable() && !item.source.isLive()) {
                     if (this.cacheService != null) {
                        this.cacheService.download(item.uri);
                     } else {
                        Intent cacheIntent = new Intent("com.mivorio.dev546104.app989479.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev546104.app989479.extra.FROM_URI", item.uri);
                        cacheIntent.putExtra("com.mivorio.dev546104.app989479.extra.AUTOPLAY", false);
                        this.startService(cacheIntent);
                     }
                  }
               }
               break;
            // Cancelling needs the bound cache service; without it the selection is consumed and
            // nothing happens.
            case 13:
               if (this.playlist != null && this.cacheService != null) {
                  AudioItem item = this.playlist.getItem(position);
                  if (item != null) {
                     this.cacheService.cancelDownload(item.uri);
                  }
               }
               break;
            case 14:
            case 15:
               this.playTrack(position);
               getEventName();
               this.getActivityTitleForAnalytics();
               break;
            // Pause and stop act only when the service plays this playlist and the row is
            // playable; startIndex and auto start are reset first, as with other commands in this
            // file.
            case 16:
               if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(position)) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoStart(false);
                  Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                  this.startService(serviceIntent);
               }
               break;
            case 17:
               if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(position)) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoStart(false);
                  Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                  this.startService(serviceIntent);
               }
               break;
            // Reset rewinds the service and zeroes the cached size of the row's URI when the
            // service plays this playlist; otherwise only the cached size is zeroed, and only with
            // a bound cache service. The list is redrawn when either happened.
            case 18:
               boolean doUpdate = false;
               if (this.audioService != null && this.playlist != null) {
                  if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(position)) {
                     this.audioService.startIndex = 0;
                     this.audioService.setAutoStart(false);
                     this.audioService.seekTo(0);
                     if (this.cacheService != null) {
                        this.cacheService.setFileSize(this.playlist.uriAt(position), 0);
                     }

                     doUpdate = true;
                  } else if (this.cacheService != null) {
                     this.cacheService.setFileSize(this.playlist.uriAt(position), 0);
                     doUpdate = true;
                  }

                  if (doUpdate) {
                     RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            case 19:
               if (this.playlist != null) {
                  AudioItem item = this.playlist.getItem(position);
                  if (item != null) {
                     if (this.cacheService != null) {
                        this.cacheService.deleteCacheFile(item.uri);
                     } else {
                        Intent deleteIntent = new Intent("com.mivorio.dev546104.app989479.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev546104.app989479.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                     }
                  }
               }
         }

         return true;
      }
   }

   /**
    * Checks in order: storage mounted, a playlist, an item at the row, not a live stream, and a
    * phone when the type is ringtone; each failure shows its own toast. Only then does
    * SetRingtoneService receive the item, the playlist folder and the RingtoneManager type.
    */
   private void setAsSound(int itemIndex, int type) {
      if (isStorageMounted()) {
         if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         } else {
            AudioItem item = null;
            if (this.playlist.isValidIndex(itemIndex)) {
               item = this.playlist.getItem(itemIndex);
            }

            if (item == null) {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.source.isLive()) {
               Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            } else if (!this.isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.mivorio.dev546104.app989479.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.mivorio.dev546104.app989479.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("com.mivorio.dev546104.app989479.SetRingtoneService.RINGTONE_TYPE", type);
               this.startService(intent);
            }
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Two states: when no service is bound or it plays another playlist, the bar is disabled and
    * zeros, no_track and a redrawn list are shown; otherwise the bar gets the service duration and
    * position, the title is set if none is shown, and the progress loop starts while playing.
    */
   private void updateControls() {
      this.seekBar = this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         if (this.audioService == null || !this.isServicePlayingPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The service title replaces the current one only when no title view is cached, no
               // text was set, or the no_track text is showing, so a message set by a receiver is
               // kept.
               if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getTrackTitle());
               }

               int pos = this.audioService.getPosition();
               if (pos != -1) {
                  this.seekBar.setProgress(pos);
                  this.setCurrentTime(TimeFormat.format(pos));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }

               int duration = this.audioService.getDuration();
               if (duration != -1) {
                  this.setTotalTime(TimeFormat.format(duration));
               } else {
                  this.setTotalTime("0:00");
               }

               if (this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // A new listener is attached on each call. User drags seek the service only while it
            // plays this playlist, but the time label follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser && Audio547260.this.audioService != null) {
                     if (Audio547260.this.isServicePlayingPlaylist()) {
                        Audio547260.this.audioService.seekTo(progress);
                     }

                     Audio547260.this.setCurrentTime(TimeFormat.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         }
      }
   }

   /**
    * Exactly one of play and pause is visible; pause shows only when active is true and the
    * service plays this playlist.
    */
   private void updatePlayPauseButtons(boolean active) {
      boolean playing = active && this.isServicePlayingPlaylist();
      if (this.playButton == null) {
         this.playButton = this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         if (playing) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if (this.pauseButton == null) {
         this.pauseButton = this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         if (playing) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * For real stream metadata the title gets the stream name after a blank line; for example title
    * "Song" and name "Radio" give "Song", two line breaks, "Radio". The shoutcast text lists
    * status, listeners, peak, maximum and bitrate on five lines. Artist, album and year are always
    * emptied, so those dialog sections stay hidden.
    */
   private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
      String shoutcastInfo;
      // The empty metadata object is compared by identity, as the one StreamMetadata.empty()
      // returns.
      if (metadata != null && metadata != StreamMetadata.empty()) {
         String br = System.getProperty("line.separator");
         if (metadata.getStreamName().length() > 0) {
            this.trackInfoTitle = item.title + br + br + metadata.getStreamName();
         } else {
            this.trackInfoTitle = item.title;
         }

         shoutcastInfo = this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br
               + this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + br
               + this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + br
               + this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + br
               + this.getString(R.string.metadata_bitrate, metadata.bitrate);
      } else {
         this.trackInfoTitle = item.title;
         shoutcastInfo = "";
      }

      this.trackInfoShoutcast = shoutcastInfo;
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /**
    * May be called from a task thread: the fetch state is cleared at once, and the UI work is
    * posted to swap the progress dialog for the info dialog with a fresh scroll offset.
    */
   void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
      this.metadataTask = null;
      this.pendingItem = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio547260.this.removeDialog(3);
               Audio547260.this.fillTrackInfo(item, metadata);
               Audio547260.this.infoScrollY = 0;
               Audio547260.this.showingTrackInfo = true;
               Audio547260.this.showDialog(2);
               Audio547260.this.isDifferentHtml(item.uri);
            }
         });
      }
   }

   /**
    * False for a null URL or one equal to lastBadHtml; only these two cases send live items
    * straight to empty metadata.
    */
   private boolean isDifferentHtml(String url) {
      return url != null && !url.equals(this.lastBadHtml);
   }

   /**
    * False without a bound cache service or with a null or empty name; otherwise checks the file
    * at the cache path.
    */
   private boolean cachedFileExists(String fileName) {
      return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachePath(fileName)).exists();
   }

   // Keeps the service's playlist position in step when the loaded playlist replaces the one it is playing.
   private void syncWithServicePlaylist(Playlist newPlaylist) {
      if (this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if (servicePlaylist != null) {
            // When the service's playlist differs from the screen's, the update continues only if
            // the new playlist is the same list. The service's index is kept if it still points to
            // the service's current item; otherwise that item is looked up in the new playlist by
            // item and then by URI.
            Playlist.beginMerge();
            if (!servicePlaylist.matches(this.playlist)) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }

               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOf(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The new playlist inherits the service's playback state, then replaces the service's
            // playlist; with no service playlist the new one is handed over unchanged.
            newPlaylist.playbackState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startIndex = 0;
      }
   }

   /**
    * Example: title "A" with artist "B" and album "C" gives "A (B, C)". A remote item adds a space
    * and its URL. With no title, the URL alone is used. The result is wrapped in the listening_to
    * string, or "" when there is nothing to name.
    */
   private String describeTrack(AudioItem item) {
      String desc = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            desc = title;
            // With only album "C" and year "D" the parenthesis reads "(C, D)"; with only a year
            // "D" it reads "(D)".
            if (hasArtist || hasAlbum || hasYear) {
               desc = desc + " (";
               if (hasArtist) {
                  desc = desc + artist;
                  if (hasAlbum) {
                     desc = desc + ", " + album;
                  }

                  if (hasYear) {
                     desc = desc + ", " + year;
                  }
               } else if (hasAlbum) {
                  desc = desc + album;
                  if (hasYear) {
                     desc = desc + ", " + year;
                  }
               } else if (hasYear) {
                  desc = desc + year;
               }

               desc = desc + ")";
            }

            if (item.isRemote()) {
               if (desc.length() > 0) {
                  desc = desc + " ";
               }

               desc = desc + item.uri;
            }
         } else {
            String url = item.uri;
            if (url != null && url.length() > 0) {
               desc = item.uri;
            }
         }
      }

      return desc.length() > 0 ? this.getString(R.string.listening_to, desc) : "";
   }

   /**
    * Without the menu item the request is remembered in progressStarted, and onCreateOptionsMenu
    * applies it once the item exists.
    */
   private void showRefreshIcon() {
      if (this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
         this.progressStarted = false;
      } else {
         this.progressStarted = true;
      }
   }

   /**
    * Clears both the spinner view and a remembered request, so a later menu build shows the plain
    * refresh icon.
    */
   private void hideRefreshIcon() {
      if (this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
      }

      this.progressStarted = false;
   }

   /**
    * Only the three RingtoneManager types used in this file are accepted; any other type throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int soundType) {
      String result;
      switch (soundType) {
         case RingtoneManager.TYPE_RINGTONE:
            result = this.getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            result = this.getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            result = this.getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }

      return result;
   }

   /**
    * Stores the text even when the view is missing, so updateControls and a later recreation can
    * still see it.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if (this.titleView == null) {
         this.titleView = this.findViewById(R.id.track_title);
      }

      if (this.titleView != null) {
         this.titleView.setText(text);
      }
   }

   private void setCurrentTime(String text) {
      if (this.currentTimeView == null) {
         this.currentTimeView = this.findViewById(R.id.time_current);
      }

      if (this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }
   }

   private void setTotalTime(String text) {
      if (this.totalTimeView == null) {
         this.totalTimeView = this.findViewById(R.id.time_total);
      }

      if (this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }
   }

   /**
    * Sets the playlist's current row, reads the item through the adapter, and with a service hands
    * it the playlist and sends PLAY for the row. If not bound yet, it binds with the same intent
    * so serviceConnection updates the controls; otherwise the controls are refreshed now.
    */
   private void playTrack(int index) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(index) : null;
      if (item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoStart(false);
         Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         serviceIntent.putExtra("com.mivorio.dev546104.app989479.extra.TRACK_INDEX", index);
         this.startService(serviceIntent);
         // The title view is looked up again by the next setTrackTitle call.
         this.titleView = null;
         if (!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.updateControls();
         }
      }
   }

   /**
    * Null or empty messages are ignored.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }
   }

   /**
    * selectedTextColor -1 takes normalColor from the toolbar theme; activeColor is the theme's
    * inactive variant of normalColor, or normalColor when the theme attribute is missing. Main
    * controls get normalColor and the shuffle and repeat indicators activeColor.
    */
   private void applyToolbarColors(int selectedTextColor) {
      if (selectedTextColor == -1) {
         int appTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if (appTheme != 0) {
            this.normalColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, appTheme));
         }
      } else {
         this.normalColor = selectedTextColor;
      }

      this.activeColor = this.normalColor;
      int appTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (appTheme != 0) {
         this.activeColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, appTheme), this.normalColor);
      }

      ImageView button = this.findViewById(R.id.play);
      if (button != null) {
         button.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
      }

      button = this.findViewById(R.id.pause);
      if (button != null) {
         button.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
      }

      TextView text = this.findViewById(R.id.track_title);
      if (text != null) {
         text.setTextColor(this.normalColor);
      }

      text = this.findViewById(R.id.time_current);
      if (text != null) {
         text.setTextColor(this.normalColor);
      }

      button = this.findViewById(R.id.prev);
      if (button != null) {
         button.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
      }

      button = this.findViewById(R.id.next);
      if (button != null) {
         button.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
      }

      button = this.findViewById(R.id.indicator_shuffle);
      if (button != null) {
         button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      button = this.findViewById(R.id.indicator_repeat);
      if (button != null) {
         button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      text = this.findViewById(R.id.time_total);
      if (text != null) {
         text.setTextColor(this.normalColor);
      }
   }

   /**
    * Stops only when the time label exists, and leaves it visible so blinking never ends with the
    * time hidden.
    */
   private void stopBlinking() {
      if (this.blinker != null && this.currentTimeView != null) {
         this.blinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Reconciles cache entries for every playlist track with the keep-offline and auto-download
    * preferences and with the service's current track, in the background, returning whether any
    * entry changed. Pinned entries are unpinned when caching is off or their file is gone;
    * unpinned downloaded entries are pinned if the file exists, else reset to NONE.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio547260 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = this.activity.playlist;
         boolean result = false;
         if (playlist != null && this.activity.cacheService != null) {
            boolean cachingEnabled = CachePrefs.isKeepOffline();
            boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
            if (this.activity.audioService != null) {
               boolean sameAsServicePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
               // When another playlist is playing, the empty item stands for no current track, so
               // no track here matches it.
               AudioItem serviceTrack = sameAsServicePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = this.activity.playlist.size();
               // Checking isCancelled on each pass lets the cancel in onStop end the loop early.
               for (int i = 0; i < count && !this.isCancelled(); i++) {
                  AudioItem track = this.activity.playlist.getItem(i);
                  if (track != null) {
                     String key = track.uri;
                     boolean currentTrack = track.matches(serviceTrack);
                     if (this.activity.cacheService.isDownloaded(key)) {
                        CacheItem item = this.activity.cacheService.getCacheItem(key);
                        if (item.pinned) {
                           if (!(cachingEnabled && this.activity.cachedFileExists(item.filename))) {
                              this.activity.cacheService.setFileFlag(key, false);
                              result = true;
                           }
                        } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                           if (cachingEnabled && this.activity.cachedFileExists(item.filename)) {
                              this.activity.cacheService.setFileFlag(key, true);
                           } else {
                              this.activity.cacheService.setFileStatus(key, CacheItem.CacheState.NONE);
                           }

                           result = true;
                        }

                        // QUEUED entries start downloading when auto-download is on; PLAYING or
                        // STREAMING entries that are not the service's current track are set to
                        // STOPPED.
                        CacheItem.CacheState state = item.state;
                        if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                           if (track.isDownloadable() && !track.source.isLive()) {
                              this.activity.cacheService.download(track.uri);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAsServicePlaylist || !currentTrack)) {
                           this.activity.cacheService.setFileStatus(key, CacheItem.CacheState.STOPPED);
                           result = true;
                        }
                     }

                     // The current track's entry mirrors the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused.
                     if (sameAsServicePlaylist && currentTrack) {
                        if (this.activity.audioService.isPlaying()) {
                           if (this.activity.audioService.isStreaming()) {
                              this.activity.cacheService.setFileStatus(key, CacheItem.CacheState.STREAMING);
                           } else {
                              this.activity.cacheService.setFileStatus(key, CacheItem.CacheState.PLAYING);
                           }

                           result = true;
                        } else if (this.activity.audioService.isPaused()) {
                           this.activity.cacheService.setFileStatus(key, CacheItem.CacheState.PAUSED);
                           result = true;
                        }
                     }
                  }
               }
            } else {
               // Without a bound playback service only the pin and downloaded states are
               // reconciled; play states are left as they are.
               int count = this.activity.playlist.size();
               for (int i = 0; i < count && !this.isCancelled(); i++) {
                  AudioItem track = this.activity.playlist.getItem(i);
                  if (track != null) {
                     String key = track.uri;
                     if (this.activity.cacheService.isDownloaded(key)) {
                        CacheItem item = this.activity.cacheService.getCacheItem(key);
                        if (item.pinned) {
                           if (cachingEnabled && this.activity.cachedFileExists(item.filename)) {
                              continue;
                           }

                           this.activity.cacheService.setFileFlag(key, false);
                        } else {
                           if (item.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if (cachingEnabled && this.activity.cachedFileExists(item.filename)) {
                              this.activity.cacheService.setFileFlag(key, true);
                           } else {
                              this.activity.cacheService.setFileStatus(key, CacheItem.CacheState.NONE);
                           }
                        }

                        result = true;
                     }
                  }
               }
            }
         }

         return result;
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         // doInBackground always returns a Boolean, so the cast holds; the list is redrawn only
         // when something changed and the task was not cancelled.
         Boolean changed = (Boolean) result;
         if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Every broadcast is ignored unless the service plays this screen's playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (Audio547260.this.isServicePlayingPlaylist()) {
            if ("com.mivorio.dev546104.app989479.broadcast.STATE_CHANGED".equals(action)) {
               String stateString = intent.getStringExtra("com.mivorio.dev546104.app989479.extra.STATE");
               intent.getIntExtra("com.mivorio.dev546104.app989479.extra.PLAYER_TYPE", 0);
               // valueOf throws if the state extra is missing or names no PlaybackState.
               switch (AudioService.PlaybackState.valueOf(stateString)) {
                  case Preparing:
                     if (Audio547260.this.audioService != null) {
                        Audio547260.this.setTrackTitle(Audio547260.this.audioService.getTrackTitle());
                     }

                     Audio547260.this.updatePlayPauseButtons(true);
                     Audio547260.this.stopBlinking();
                     if (Audio547260.this.seekBar != null) {
                        Audio547260.this.seekBar.setProgress(0);
                     }

                     Audio547260.this.setCurrentTime("0:00");
                     break;
                  // Stopped resets the bar and time, shows the play button, stops blinking and
                  // clears the title unless it already shows no_track.
                  case Stopped:
                     if (Audio547260.this.seekBar == null) {
                        Audio547260.this.seekBar = Audio547260.this.findViewById(R.id.seekbar);
                     }

                     if (Audio547260.this.seekBar != null) {
                        Audio547260.this.seekBar.setProgress(0);
                     }

                     Audio547260.this.setCurrentTime("0:00");
                     Audio547260.this.updatePlayPauseButtons(false);
                     Audio547260.this.stopBlinking();
                     if (Audio547260.this.statusText != null && !Audio547260.this.statusText.equals(Audio547260.this.getString(R.string.no_track))) {
                        Audio547260.this.setTrackTitle("");
                     }
                     break;
                  case Playing:
                     Audio547260.this.updateControls();
                     Audio547260.this.updatePlayPauseButtons(true);
                     Audio547260.this.stopBlinking();
                     break;
                  // Paused shows the play button and starts the blinking time label.
                  case Paused:
                     Audio547260.this.updatePlayPauseButtons(false);
                     if (Audio547260.this.blinker != null) {
                        Audio547260.this.blinker.start();
                     }
                     break;
                  default:
                     break;
               }

               // The list is redrawn after every state change so the row markers follow the
               // service.
               RecyclerView.Adapter adapter = Audio547260.this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if ("com.mivorio.dev546104.app989479.broadcast.POSITION_CHANGED".equals(action)) {
               if (Audio547260.this.seekBar != null) {
                  int pos = intent.getIntExtra("com.mivorio.dev546104.app989479.extra.SEEK_POSITION", 0);
                  Audio547260.this.seekBar.setProgress(pos);
                  Audio547260.this.setCurrentTime(TimeFormat.format(pos));
               }
            } else if ("com.mivorio.dev546104.app989479.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app989479.extra.NOW_PLAYING_TEXT");
               // Non-empty text is blanked while the service is stopped and a title other than
               // no_track is showing; empty or missing text becomes the no_track string.
               if (nowPlayingText != null && nowPlayingText.length() != 0) {
                  if (Audio547260.this.audioService != null && Audio547260.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio547260.this.statusText != null && !Audio547260.this.statusText.equals(Audio547260.this.getString(R.string.no_track))) {
                     nowPlayingText = "";
                  }
               } else {
                  nowPlayingText = Audio547260.this.getString(R.string.no_track);
               }

               Audio547260.this.setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev546104.app989479.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev546104.app989479.broadcast.ERROR".equals(action)) {
               String message = intent.getStringExtra("com.mivorio.dev546104.app989479.extra.ERROR_MESSAGE");
               if (message != null) {
                  Audio547260.this.setTrackTitle(message);
               }
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.mivorio.dev546104.app989479.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev546104.app989479.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * PLAYLIST_LOADED adopts the manager's playlist with the stored modes, syncs it with the
    * service, refreshes the list and indicators, saves it and updates the controls.
    * PLAYLIST_NOT_LOADED starts an expansion. PLAYLIST_EXPANDED adopts without saving and hides
    * the spinner, as ERROR does for ERROR_EXPANDING.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev546104.app989479.Audio547260.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist is replaced: true when the service has no playlist or
            // one equal to the old screen playlist, so the service receives the new one.
            boolean needsNewPlaylist = Audio547260.this.audioService != null && (Audio547260.this.audioService.getPlaylist() == null || Audio547260.this.audioService.getPlaylist().isSameAs(Audio547260.this.playlist));
            Playlist.RepeatMode repeatMode = Audio547260.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio547260.this.getShuffleMode();
            Playlist loadedPlaylist = Audio547260_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               Audio547260.this.playlist = loadedPlaylist;
               Audio547260.this.playlist.repeatMode = repeatMode;
               Audio547260.this.playlist.shuffleMode = shuffleMode;
               Audio547260.this.syncWithServicePlaylist(Audio547260.this.playlist);
               Audio547260.this.refreshList();
               Audio547260.this.updateShuffleIndicator(Audio547260.this.getShuffleMode());
               Audio547260.this.updateRepeatIndicator(Audio547260.this.getRepeatMode());
               Audio547260.this.savePlaylist();
               if (needsNewPlaylist) {
                  Audio547260.this.audioService.setPlaylist(Audio547260.this.playlist);
                  Audio547260.this.audioService.startIndex = 0;
               }

               Audio547260.this.updateControls();
               if (Audio547260.this.audioService != null && Audio547260.this.isServicePlayingPlaylist() && Audio547260.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio547260.this.blinker != null) {
                  Audio547260.this.blinker.start();
               }
            }
         } else if ("com.mivorio.dev546104.app989479.Audio547260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved file leads to building the playlist from resources.
            Audio547260.this.expandPlaylist();
         } else if ("com.mivorio.dev546104.app989479.Audio547260.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean needsNewPlaylist = Audio547260.this.audioService != null && (Audio547260.this.audioService.getPlaylist() == null || Audio547260.this.audioService.getPlaylist().isSameAs(Audio547260.this.playlist));
            Playlist.RepeatMode repeatMode = Audio547260.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio547260.this.getShuffleMode();
            Playlist expandedPlaylist = Audio547260_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
               Audio547260.this.playlist = expandedPlaylist;
               Audio547260.this.playlist.repeatMode = repeatMode;
               Audio547260.this.playlist.shuffleMode = shuffleMode;
               Audio547260.this.syncWithServicePlaylist(Audio547260.this.playlist);
               Audio547260.this.refreshList();
               Audio547260.this.updateShuffleIndicator(Audio547260.this.getShuffleMode());
               Audio547260.this.updateRepeatIndicator(Audio547260.this.getRepeatMode());
               if (needsNewPlaylist) {
                  Audio547260.this.audioService.setPlaylist(Audio547260.this.playlist);
                  Audio547260.this.audioService.startIndex = 0;
               }
            }

            Audio547260.this.hideRefreshIcon();
         } else if (!"com.mivorio.dev546104.app989479.Audio547260.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev546104.app989479.Audio547260.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.mivorio.dev546104.app989479.PlaylistManager.extra.STATUS");
            if (status != null) {
               // valueOf throws if the status extra names no PlaylistStatus.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus) {
                  case ERROR_EXPANDING:
                     Audio547260.this.hideRefreshIcon();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }
}
