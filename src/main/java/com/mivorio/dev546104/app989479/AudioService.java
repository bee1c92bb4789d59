/*
 * Plays a held Playlist through one MediaPlayer at a time and reports progress to the screens by
 * local broadcasts. Commands arrive as start intents in onStartCommand, while screens bind to read
 * state and set the list. Playlists loaded or expanded on worker threads reach the running
 * instance through a weak static reference and a main-thread post. playTrack builds a fresh player
 * per track from an asset, a cached file or a URL and prepares it asynchronously. onPrepared,
 * onCompletion and onError then drive the states through setState, which also updates the
 * foreground notification and the playlist's own state.
 */
package com.mivorio.dev546104.app989479;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the playlist it holds with a MediaPlayer: asset tracks from the app's assets, cached
 * files through AudioCacheService, other tracks streamed from their URL. The screens bind it
 * (START) to read its state and hand it their playlist, and start it with the PLAY, PAUSE, STOP,
 * NEXT and PREVIOUS actions; it reports back through local broadcasts and stays in the
 * foreground with a notification while a track is preparing or playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    public static final String ACTION_START = "com.mivorio.dev546104.app989479.audio.action.START";
    public static final String ACTION_PLAY = "com.mivorio.dev546104.app989479.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivorio.dev546104.app989479.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.mivorio.dev546104.app989479.audio.action.STOP";
    public static final String ACTION_NEXT = "com.mivorio.dev546104.app989479.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.mivorio.dev546104.app989479.audio.action.PREVIOUS";

    public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev546104.app989479.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev546104.app989479.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app989479.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = "com.mivorio.dev546104.app989479.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev546104.app989479.extra.PLAYLIST_LOAD_INTENT";

    public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev546104.app989479.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev546104.app989479.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev546104.app989479.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev546104.app989479.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev546104.app989479.broadcast.ERROR";

    public static final String EXTRA_STATE = "com.mivorio.dev546104.app989479.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev546104.app989479.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev546104.app989479.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev546104.app989479.extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, for the static playlist hooks. */
    private static WeakReference<AudioService> instance;

    /** The track to play once the requested playlist arrives (see {@link #setAutoStart}). */
    public int startIndex;

    /**
     * autoStart, pendingPlaylistId and startIndex together describe one deferred PLAY. play sets
     * them and playlistArrived uses them at most once.
     */
    private boolean autoStart;
    private String pendingPlaylistId;

    /**
     * Shared with the screens: setPlaylist swaps it, and setState writes the playback state into
     * it.
     */
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer; every call that needs a prepared
     * player checks it first.
     */
    private boolean prepared;
    /**
     * True only when the current track's data source is its URL.
     */
    private boolean streaming;
    /**
     * The item being prepared, played or paused; play compares a request with it to decide between
     * resuming and restarting.
     */
    private AudioItem currentItem;
    private String trackTitle = "";

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Null until the cache service connects. Until then, remote tracks stream from their URL even
     * when they are cached.
     */
    private AudioCacheService audioCacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static playlist hooks reach this service; a WeakReference does not keep a
        // destroyed service reachable.
        instance = new WeakReference<>(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O; IMPORTANCE_LOW keeps the playback
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // BIND_AUTO_CREATE creates the cache service if it is not running; onDestroy undoes the
        // binding.
        bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The player is released before the cache binding goes away.
        releasePlayer();
        unbindService(cacheConnection);
        // Another instance may have replaced the reference already, so it is cleared only when it
        // still refers to this one.
        if ((instance != null) && (instance.get() == this)) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // advance picks the next index by the playlist's modes; -1 means there is none,
                // and the current playback is left as it is.
                int next = playlist.advance(Playlist.AdvanceReason.MANUAL);
                if (next != -1) {
                    playTrack(next);
                }
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                int previous = playlist.previous();
                if (previous != -1) {
                    playTrack(previous);
                }
            }
        }
        // START_NOT_STICKY: the system does not recreate the service to redeliver a command after
        // its process is killed.
        return START_NOT_STICKY;
    }

    /**
     * A playlist manager has loaded a playlist. Called on its worker thread; the work is done on
     * the main thread.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        postPlaylist(playlist);
    }

    /**
     * A playlist manager has expanded a playlist and passes the expanded list.
     * Called on its worker thread; the work is done on the main thread.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        postPlaylist(playlist);
    }

    /**
     * The Handler is bound to the main looper, so this may be called from any thread. instance is
     * read when the Runnable runs, so a service destroyed in between is skipped.
     */
    private static void postPlaylist(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = (instance != null) ? instance.get() : null;
                if (service != null) {
                    service.playlistArrived(playlist);
                }
            }
        });
    }

    /**
     * Plays the pending track when the list a deferred PLAY asked for arrives and holds it. A list
     * without that track leaves the request pending.
     */
    private void playlistArrived(Playlist loaded) {
        // All conditions must hold: a pending request, a list whose id is the requested one, and a
        // valid startIndex. autoStart is cleared before playing, so a second arrival of the same
        // list does not restart the track.
        if (autoStart && (loaded != null) && (loaded.id != null) && loaded.id.equals(pendingPlaylistId)
                && loaded.isValidIndex(startIndex)) {
            autoStart = false;
            setPlaylist(loaded);
            playTrack(startIndex);
        }
    }

    /**
     * PLAY: plays TRACK_INDEX of the held list (its current track, or the first, without one),
     * resuming it when it is the paused track. A PLAY for a playlist the service does not hold
     * (PLAYLIST_ID) has the list loaded through PLAYLIST_LOAD_INTENT and plays once it arrives.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY naming a list other than the held one is deferred. Index, id and title are kept
        // and the loader is fired; the list comes back through onPlaylistLoaded or
        // onPlaylistExpanded.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            startIndex = index;
            autoStart = true;
            pendingPlaylistId = playlistId;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                // The title is shown at once, before the list has loaded.
                setTrackTitle(title);
            }
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent, the request stays pending until a list with that id arrives
            // some other way.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // With no playlist id and no held list, there is nothing to play.
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // When TRACK_INDEX is missing (-1), the list's current track is used, or 0 when the
            // current index is negative: max(-1, 0) = 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // If the requested track is already active, a paused one resumes and a playing or
        // preparing one is left alone rather than restarted.
        if ((state != PlaybackState.Stopped) && (item != null) && AudioItem.areSame(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playTrack(index);
    }

    /** Starts the track at index of the held list, from its asset, its cached file or its URL. */
    private void playTrack(int index) {
        // The old player goes first, which also clears prepared and streaming for the new track.
        releasePlayer();
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            // An index with no item stops playback and the service.
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // The asset path is folder/uri when the list has a non-empty folder, else just
                // uri: folder "songs" and uri "a.mp3" give "songs/a.mp3".
                String path = ((playlist.folder != null) && (playlist.folder.length() > 0))
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // setDataSource has already taken the descriptor, so it can be closed here.
                afd.close();
            } else if ((audioCacheService != null) && audioCacheService.isCached(item.uri)) {
                player.setDataSource(audioCacheService.getCachePath(item.uri));
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A missing asset or a bad source ends here; fail stops the service and broadcasts the
            // error.
            fail();
            return;
        }
        // Title, state and TRACK_CHANGED go out before prepareAsync, so screens see Preparing
        // before onPrepared can run.
        setTrackTitle(item.title);
        setState(PlaybackState.Preparing);
        localBroadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared is set even when the track was paused while preparing; resume then takes its
        // prepared branch and starts the player.
        prepared = true;
        // A pause while preparing keeps the prepared track paused.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /** Moves on by the repeat mode: the same track (ONE_TRACK), the next one, or wraps (ALL_TRACKS). */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When there is no playlist, or advance returns -1, playback stops and the service ends.
        int next = (playlist != null) ? playlist.advance(Playlist.AdvanceReason.COMPLETED) : -1;
        if (next != -1) {
            playTrack(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    /**
     * Stops, then reports that the current track cannot be played: the screens show the message
     * as the title, so it comes after the Stopped state that blanks the title.
     */
    private void fail() {
        // The message is built before stop, because stop clears currentItem.
        String message = getString(R.string.audio_error_playing, (currentItem != null) ? currentItem.title : "");
        stop();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // While preparing, there is no started player to pause; changing the state alone makes
            // onPrepared skip the start.
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // A track that is not yet prepared returns to Preparing, so onPrepared starts it when
        // preparation completes.
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        setTrackTitle("");
        // stopSelf ends the started service; while screens stay bound, it keeps running until they
        // unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there is no player, so prepared never outlives the player it refers to.
        prepared = false;
        streaming = false;
    }

    /**
     * Sets the state on the service and on its playlist, keeps the notification in step and
     * broadcasts STATE_CHANGED.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // Foreground only while Preparing or Playing. Paused leaves the foreground but keeps the
        // notification (false); Stopped also removes it (true).
        if ((newState == PlaybackState.Preparing) || (newState == PlaybackState.Playing)) {
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else {
            stopForeground(newState == PlaybackState.Stopped);
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // This service always reports player type 0.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void setTrackTitle(String title) {
        // A null title is stored and broadcast as an empty string.
        trackTitle = (title != null) ? title : "";
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, trackTitle);
        localBroadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** The playing notification; it opens the screen that owns the playlist (its id is the class name). */
    private Notification buildNotification() {
        // The playlist id is used as an activity class name; with no id, the intent names no
        // component.
        Intent open = new Intent();
        if ((playlist != null) && (playlist.id != null)) {
            open.setClassName(this, playlist.id);
        }
        open.putExtra("fromNotification", true);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE is added only from Android M, the first level that defines it.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(trackTitle)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, flags))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /** May be null. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /** Only swaps the list: what plays goes on playing. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a deferred PLAY starts its track once its playlist arrives; screens clear it. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True when the service is idle (Stopped), so a screen may start a track of its own. */
    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current track is played from the network, not from an asset or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** True when a track is prepared (playing or paused). */
    public boolean hasTrack() {
        return prepared;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    /** The track being played, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The index in list of the track playing or paused, when list is the service's list; else -1. */
    public int indexOfCurrentIn(Playlist list) {
        // Only Playing or Paused count; while Preparing or Stopped, the result is -1.
        if ((isPlaying() || isPaused()) && list != null && list.isSameAs(playlist)) {
            return list.indexOf(currentItem);
        }
        return -1;
    }

    /** The position in ms, or -1 without a prepared track. */
    public int getPosition() {
        // prepared guards player: releasePlayer nulls the player and clears prepared together.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, or -1 without a prepared track (the player gives -1 for a live stream). */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Seeks the prepared track to ms and broadcasts POSITION_CHANGED. */
    public void seekTo(int ms) {
        // Without a prepared track, nothing happens and no broadcast is sent.
        if (prepared) {
            player.seekTo(ms);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist or a set mode, the result is OFF.
        return ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist, the mode is not stored anywhere and is lost.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist or a set mode, the result is SEQUENTIAL.
        return ((playlist != null) && (playlist.shuffleMode != null)) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }
}
