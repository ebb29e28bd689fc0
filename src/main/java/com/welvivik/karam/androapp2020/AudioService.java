/*
 * Turns action intents into MediaPlayer calls and keeps one playlist and current track, as a
 * service that is both started and bound. onStartCommand dispatches PLAY, PAUSE, STOP, PREV and
 * NEXT. A PLAY for a playlist not yet held records the wanted track and fires the playlist's load
 * intent. The playlist manager later calls onPlaylistLoaded or onPlaylistExpanded from its own
 * thread, and these hop to the main looper before the track starts. Each track gets a new
 * MediaPlayer prepared asynchronously; onPrepared starts it and onCompletion asks the playlist
 * what comes next.
 */
package com.welvivik.karam.androapp2020;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer. Clients bind to it and send it intents; it tells
 * them what happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    static final String ACTION_PLAY = "com.welvivik.karam.androapp2020.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.welvivik.karam.androapp2020.audio.action.PAUSE";
    static final String ACTION_STOP = "com.welvivik.karam.androapp2020.audio.action.STOP";
    static final String ACTION_PREV = "com.welvivik.karam.androapp2020.audio.action.PREV";
    static final String ACTION_NEXT = "com.welvivik.karam.androapp2020.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.welvivik.karam.androapp2020.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.welvivik.karam.androapp2020.extra.PLAYER_TYPE";
    static final String EXTRA_TITLE = "com.welvivik.karam.androapp2020.extra.TITLE";
    static final String EXTRA_PLAYLIST_ID = "com.welvivik.karam.androapp2020.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.welvivik.karam.androapp2020.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.welvivik.karam.androapp2020.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.welvivik.karam.androapp2020.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.welvivik.karam.androapp2020.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.welvivik.karam.androapp2020.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.welvivik.karam.androapp2020.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.welvivik.karam.androapp2020.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.welvivik.karam.androapp2020.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.welvivik.karam.androapp2020.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.welvivik.karam.androapp2020.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.welvivik.karam.androapp2020.broadcast.ERROR";

    /** The running service, which onPlaylistLoaded and onPlaylistExpanded hand playlists to. */
    private static volatile AudioService running;

    /** Where the next prepared track starts, in milliseconds; used once. */
    public int startIndex;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release. seekTo, getPosition and getDuration check
     * it, so they never call into a player that is still preparing.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * The track last handed to MediaPlayer. onPlay compares it by reference to spot a repeated
     * PLAY of the same track.
     */
    private AudioItem currentItem;
    private boolean autoPlay;
    /**
     * A PLAY waiting for its playlist: the playlist id, the requested index (-1 when none) and the
     * title shown meanwhile. takePlaylist consumes them when the playlist arrives.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;
    private int playerType;
    /**
     * Fallback modes, returned only while no playlist is held; setPlaylist copies the playlist's
     * modes in.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    private LocalBroadcastManager broadcastManager;
    /**
     * Main-thread handler. handOn posts arriving playlists here, so playlist and pending fields
     * are changed only on the main thread.
     */
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();

        // Cleared only if no newer instance has replaced it.
        if (running == this) {
            running = null;
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder for this instance, through which clients call the public
        // methods directly.
        return new ServiceBinder<AudioService>(this);
    }

    public String playAction() {
        return ACTION_PLAY;
    }

    public String pauseAction() {
        return ACTION_PAUSE;
    }

    public String stopAction() {
        return ACTION_STOP;
    }

    public String prevAction() {
        return ACTION_PREV;
    }

    public String nextAction() {
        return ACTION_NEXT;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Without the extra, the last player type is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();

            if (ACTION_PLAY.equals(action)) {
                onPlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                // PAUSE is ignored while preparing or stopped.
                if ((state == PlaybackState.Playing) && (player != null)) {
                    player.pause();
                    setState(PlaybackState.Paused);
                }
            } else if (ACTION_STOP.equals(action)) {
                // Clearing the pending id means a playlist arriving later no longer matches in
                // takePlaylist, so it does not start playback.
                pendingPlaylistId = null;
                releasePlayer();
                setState(PlaybackState.Stopped);
            } else if (ACTION_PREV.equals(action)) {
                if ((playlist != null) && (playlist.size() > 0)) {
                    // previous moves the playlist's index and play reads it back; an empty
                    // playlist is left alone.
                    playlist.previous();
                    play(playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                // When advance returns false, the current track keeps its state.
                if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    play(playlist.getCurrentIndex());
                }
            }
        }

        // If the process is killed, the system does not recreate the service until a new intent
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX, or the current track. A PLAYLIST_ID that names a playlist this service
     * does not hold has the playlist loaded first (PLAYLIST_LOAD_INTENT, unless its manager is
     * loading already) and the track played once it arrives.
     */
    private void onPlay(Intent intent) {
        // -1 when absent; an invalid index falls back to the playlist's current one below.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // Example: holding playlist "a" and asked for "b" at index 2, the service stores "b" and 2
        // and returns. play(2) happens in takePlaylist once "b" arrives.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            autoPlay = true;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);

            if (pendingTitle != null) {
                broadcastNowPlaying(pendingTitle);
            }

            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

            // The load intent is not fired again when the manager's preferences already show
            // LOADING or EXPANDING. The playlist is still taken when it arrives.
            if ((loadIntent != null) && !isManagerLoading(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX))) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    broadcastError(getString(R.string.error_no_playlist));
                }
            }

            return;
        }

        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }

        AudioItem item = playlist.getItem(index);

        // Same track object with a live player: resume if paused, otherwise leave it playing or
        // preparing.
        if ((item != null) && (item == currentItem) && (player != null)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }

            return;
        }

        if (item == null) {
            // No item at the resolved index: step forward and play that, or give up when advance
            // finds nothing.
            if (!playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                return;
            }

            index = playlist.getCurrentIndex();
        }

        play(index);
    }

    /** Reads the playlist manager's STATUS preference, kept under its prefix. */
    private boolean isManagerLoading(String prefix) {
        if ((prefix == null) || prefix.isEmpty()) {
            return false;
        }

        // Example: prefix "pm." reads the preferences file "pm"; a prefix without a trailing dot
        // is used as is.
        String name = prefix.endsWith(".") ? prefix.substring(0, prefix.length() - 1) : prefix;
        String status = getSharedPreferences(name, Context.MODE_PRIVATE).getString("STATUS", "");
        return PlaylistStatus.LOADING.name().equals(status) || PlaylistStatus.EXPANDING.name().equals(status);
    }

    private void play(int index) {
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();

        // Returns before releasePlayer, so an index the playlist yields no item for leaves current
        // playback running.
        if (item == null) {
            return;
        }

        // The old player is released before the new one is built, so at most one MediaPlayer
        // exists at a time.
        releasePlayer();
        currentItem = item;
        pendingTitle = null;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (item.isAsset()) {
                String path = item.location;

                if ((playlist.folder != null) && !"".equals(playlist.folder)) {
                    // Example: folder "music" and location "a.mp3" open the asset "music/a.mp3".
                    path = playlist.folder + "/" + path;
                }

                // The descriptor is closed once setDataSource returns.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.location);
            }

            // Receivers see Preparing, then the track change and its title, before preparation
            // begins. prepareAsync returns at once, and onPrepared or onError follows later.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcastNowPlaying(item.title);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure setting the source goes through onError: the player is released, the
            // state becomes Stopped, and an error names the track.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }

        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;

        // The start offset is applied to one track only and then reset to 0.
        if (startIndex > 0) {
            mp.seekTo(startIndex);
            startIndex = 0;
        }

        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end the playlist's repeat and shuffle modes choose what plays next. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            // When advance declines, playback stops and the player is freed.
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.unable_to_play, (currentItem != null) ? currentItem.title : ""));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;

        if (playlist != null) {
            // The playlist carries the state too, for any code holding only the playlist.
            playlist.playbackState = newState;
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // Carries the player type last set by onStartCommand.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastNowPlaying(String text) {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    static void onPlaylistLoaded(Playlist loaded) {
        handOn(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        handOn(expanded);
    }

    /** Called from the playlist manager's thread: the service takes the playlist on its own. */
    private static void handOn(final Playlist arrived) {
        // running is read once into a local, so the check and the posted call use the same
        // instance. With no service or a null playlist, nothing happens.
        final AudioService service = running;

        if ((service != null) && (arrived != null)) {
            // Posting to the main looper runs takePlaylist on the same thread as onStartCommand,
            // so the pending fields need no lock.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(arrived);
                }
            });
        }
    }

    /** Plays the track waiting for this playlist; else takes the playlist only if it holds none. */
    private void takePlaylist(Playlist arrived) {
        // A waiting PLAY wins: the arrived playlist replaces the current one even if another is
        // held.
        if (autoPlay && arrived.id != null && arrived.id.equals(pendingPlaylistId)) {
            int index = pendingTrackIndex;
            // The pending fields are cleared before play, so a second delivery of the same
            // playlist does not restart it.
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            autoPlay = false;
            setPlaylist(arrived);

            // The default -1, or an index past the end, sets the playlist but plays nothing.
            if (arrived.isValidIndex(index)) {
                play(index);
            }
        } else if (playlist == null) {
            setPlaylist(arrived);
        }
    }

    public boolean hasTrack() {
        return (state != PlaybackState.Stopped) && (currentItem != null);
    }

    /** The playing track's title, the awaited track's title, or the no-track text. */
    public String getTitle() {
        if (hasTrack()) {
            return currentItem.title;
        }

        // pendingTitle is cleared by play, so it only shows while a PLAY waits for its playlist.
        return (pendingTitle != null) ? pendingTitle : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;

        // A null playlist leaves the fallback modes as they were.
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
            shuffleMode = playlist.shuffleMode;
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** Whether a playlist that arrives for a waiting PLAY is played; false drops the wait. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;

        if (!autoPlay) {
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
        }
    }

    public void seekTo(int position) {
        if ((player != null) && prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            // The position broadcast is sent only when the seek was actually made.
            broadcast(intent);
        }
    }

    /** Milliseconds into the track, or -1 when unknown. */
    public int getPosition() {
        return ((player != null) && prepared) ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 when unknown. */
    public int getDuration() {
        return ((player != null) && prepared) ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isLoading() {
        // Also true while a PLAY waits for its playlist, before any player exists.
        return (state == PlaybackState.Preparing) || (pendingPlaylistId != null);
    }

    public boolean isStreaming() {
        return hasTrack() && currentItem.isStreamed();
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;

        if (playlist != null) {
            // Written to both, so the mode survives if the playlist is later dropped.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's mode takes precedence; the service's copy answers only when no playlist
        // is held.
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : shuffleMode;
    }
}
