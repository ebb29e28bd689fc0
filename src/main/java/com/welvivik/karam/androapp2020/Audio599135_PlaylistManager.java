/*
 * Background service that loads, expands and saves a playlist, handling one queued intent at a
 * time on the IntentService worker thread. Each job moves a status through setStatus, which stores
 * it both in a field and in private shared preferences, so the static readStatus and is… helpers
 * can report progress from any component; results go out as local broadcasts. The playlist itself
 * lives in a static field shared with the rest of the app: a LOAD sets it, an EXPAND needs it and
 * replaces it with the expanded copy, and a SAVE writes it to a private file. A CANCEL intent is
 * handled on arrival in onStartCommand, so it can stop a job already running.
 */
package com.welvivik.karam.androapp2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass for handling asynchronous
 * playlist-related requests in the background, separate from the
 * user interface thread.</p>
 * <p>
 * <p>Intent actions can be sent to it using
 * {@linkplain Context#startService(Intent)} or {@code startService}.</p>
 */
public class Audio599135_PlaylistManager extends IntentService {

    // Constants and (flat) fields
    private static final String PREFERENCE_PREFIX = "com.welvivik.karam.androapp2020.Audio599135.PlaylistManager";

    /**
     * Actions accepted by onHandleIntent. CANCEL is acted on in onStartCommand before it is
     * queued.
     */
    private static final String ACTION_LOAD = "com.welvivik.karam.androapp2020.Audio599135.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.welvivik.karam.androapp2020.Audio599135.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.welvivik.karam.androapp2020.Audio599135.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.welvivik.karam.androapp2020.Audio599135.PlaylistManager.action.CANCEL";

    /**
     * Intent extras read by onHandleIntent; the resource-id extras default to 0 when absent.
     */
    private static final String EXTRA_FILENAME = "com.welvivik.karam.androapp2020.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.welvivik.karam.androapp2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.welvivik.karam.androapp2020.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.welvivik.karam.androapp2020.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.welvivik.karam.androapp2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.welvivik.karam.androapp2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.welvivik.karam.androapp2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Broadcast actions sent through bcMgr. ERROR and NOT_LOADED carry the status name in
     * EXTRA_STATUS.
     */
    private static final String ACTION_LOADED = "com.welvivik.karam.androapp2020.Audio599135.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String ACTION_SAVED = "com.welvivik.karam.androapp2020.Audio599135.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_EXPANDED = "com.welvivik.karam.androapp2020.Audio599135.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_PLAYLIST_ID = "com.welvivik.karam.androapp2020.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.welvivik.karam.androapp2020.PlaylistManager.extra.STATUS";
    private static final String ACTION_NOT_LOADED =
            "com.welvivik.karam.androapp2020.Audio599135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = "com.welvivik.karam.androapp2020.Audio599135.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it outlives each service instance: the app reads it through getCurrentPlaylist
     * and may set it through setCurrentPlaylist, and EXPAND and SAVE work on whatever it holds.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker. Nothing resets it, so once it is set, every later LOAD or EXPAND in this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Serializer of the current load or save. onStartCommand and onDestroy set its state to
     * CANCELLED from the main thread, and the load result checks then see that state.
     */
    private volatile Playlist.Serializer loader = null;

    /**
     * Created in onCreate, which runs before any intent is handled, so every broadcast below can
     * use it.
     */
    private LocalBroadcastManager bcMgr;
    /**
     * Last status set; broadcastError and the NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Builder of the current expansion, kept in a field so cancellation can reach it. It stays set
     * after the job, so later loads in this instance also check it.
     */
    private volatile Playlist.Builder expander = null;

    public Audio599135_PlaylistManager() {
        super("Audio599135_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     */

    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent addressed to this class, so only this service receives the LOAD.
        Intent startIntent = new Intent(ACTION_LOAD, null, context, Audio599135_PlaylistManager.class);
        startIntent.putExtra(EXTRA_FILENAME, filename);
        startIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return startIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bcMgr = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // IntentService runs queued intents one after another, so a CANCEL left for
            // onHandleIntent would only arrive after the job it should stop. Flagging the loader
            // and expander here lets the running job see it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.Serializer.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf without a start id ends the service even with other intents still
                // queued.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

        // Stored in the field before loading, so a cancel can reach this serializer while load
        // runs.
        this.loader = new Playlist.Serializer();

        if (this.loader == null) {
            return null;
        }

        Playlist playlist = null;

        try {
            // Taken before loading, so the time spent reading does not count toward the file's
            // age.
            final long start = System.currentTimeMillis();

            this.loader.load(this, filename);

            // A cancelled or failed load leaves the status unchanged and returns null.
            if (!this.loader.isCancelled() && (this.loader.state != Playlist.Serializer.State.FAILED)) {
                final long age = start - this.loader.timestamp;

                // A timestamp later than start gives a negative age and also counts as stale. For
                // example, with one day (86,400,000 ms) allowed, a file written two days earlier
                // has age 172,800,000 and is rejected.
                if (maxAgeMillisecs > 0 && ((age < 0) || (age > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = new Playlist(this.loader, this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent broadcasts ACTION_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // A missing file gets its own status, apart from other read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the stored status, not the field, so it works from outside the service and keeps
        // reporting the last status after the service is gone. It returns UNKNOWN when nothing was
        // stored yet.
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_PREFIX, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    public static String getPreferencePrefix() {
        // Adds a dot to the prefix; the preferences file itself is named by the prefix without it.
        return PREFERENCE_PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Instance methods

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Null or empty input is reported as ERROR_SAVING with an ERROR broadcast, and nothing is
        // written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.Serializer(playlist);

        if (this.loader == null) {
            return;
        }

        this.loader.state = Playlist.Serializer.State.RUNNING;

        DataOutputStream stream = null;

        try {
            // The inner try marks the serializer FAILED and rethrows, and the outer catch sets
            // ERROR_SAVING for any IOException from opening, writing, flushing or closing.
            try {
                // If the file doesn't exist, it is created automatically.
                // If the file already exists,
                // it is overwritten.

                stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                this.loader.write(stream);
                this.loader.state = Playlist.Serializer.State.COMPLETED;
            } catch (IOException e) {
                this.loader.state = Playlist.Serializer.State.FAILED;
                throw e;
            } finally {
                // Flush runs before close, and close sits in its own finally, so the file is
                // closed even when flushing fails.
                if (stream != null) {
                    try {
                        stream.flush();
                    } finally {
                        stream.close();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVED and the ACTION_SAVED broadcast are reached only when every stream step succeeded.
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        bcMgr.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_PREFIX, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                ed.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so each caller calls setStatus right before. Filename
        // and playlist id are added only when not null.
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.bcMgr.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, so any component with a context can call them, whether
     * or not the service is running.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a load or an expansion still pending or
        // running is cancelled, and finished states stay as they are.
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            if (this.loader.state == Playlist.Serializer.State.PENDING
                    || this.loader.state == Playlist.Serializer.State.RUNNING) {
                this.loader.state = Playlist.Serializer.State.CANCELLED;
            }
        }

        if (this.expander != null) {
            if (this.expander.state == Playlist.Builder.State.PENDING
                    || this.expander.state == Playlist.Builder.State.RUNNING) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            Playlist playlist;
            String filename;
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Status goes to LOADING at once, so isLoadingOrExpanding reports it while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day. createLoadIntent passes 0, which turns the check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // The load counts as cancelled if this instance got a CANCEL, if the serializer
                // was cancelled, or if an expander left from an earlier EXPAND in this instance
                // was cancelled.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) &&
                        (this.expander == null || !this.expander.isCancelled())) {
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only when the load succeeded and was not
                        // cancelled.
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.bcMgr.sendBroadcast(localIntent);
                        return;
                    } else {
                        // A null result that was not cancelled is reported as NOT_LOADED. Its
                        // status tells STALE, NOT_FOUND and ERROR_LOADING apart, or stays LOADING
                        // after a failed read.
                        final Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, this.status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        this.bcMgr.sendBroadcast(localIntent);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                String playlistId = null;
                playlist = null;
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy of the static field, so the whole expansion works on one playlist
                // even if another thread sets a new one meanwhile.
                final Playlist currentPlaylist = Audio599135_PlaylistManager.currentPlaylist;

                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null one leaves the choice to the extra,
                // and savePlaylist then rejects it with ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources r = getResources();

                    if (r != null) {
                        // The new builder starts from the current playlist's id, name and metadata
                        // and then gets the tracks from four string arrays; build returns the
                        // expanded playlist.
                        this.expander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.name);

                        if (this.expander != null) {
                            final String[] files = r.getStringArray(filesResId);
                            final String[] titles = r.getStringArray(titlesResId);
                            final String[] descriptions = r.getStringArray(descResId);
                            final String[] trackTypes = r.getStringArray(typesResId);
                            this.expander.description = currentPlaylist.description;
                            this.expander.language = currentPlaylist.language;
                            this.expander.category = currentPlaylist.category;
                            this.expander.version = currentPlaylist.version;
                            playlist = this.expander.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked after building, since a CANCEL may arrive while
                // addTracks or build runs.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the static one before the broadcast is sent,
                    // so receivers reading getCurrentPlaylist see it.
                    Audio599135_PlaylistManager.currentPlaylist = playlist;
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.bcMgr.sendBroadcast(localIntent);

                    // Saving runs after the EXPANDED broadcast and moves the status on to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes the static playlist; when none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand()
            }
        }
    }
}
