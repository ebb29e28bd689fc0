/*
 * Runs as an IntentService. Requests queue up and onHandleIntent takes them one at a time on a
 * worker thread, while onStartCommand records cancel times on the main thread before queuing. Each
 * download streams into a .part file beside the target and is renamed into place only when
 * complete. Progress, completion, cancellation and errors go out as local broadcasts built by
 * broadcastFor. The static cancelTimes map is the only state shared between the two threads.
 */
package com.welvivik.karam.androapp2020;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches a URL over HTTP into a file, one request at a time, and tells how it goes through local
 * broadcasts. CANCEL stops the download of its URL, running or queued.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.welvivik.karam.androapp2020.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.welvivik.karam.androapp2020.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.welvivik.karam.androapp2020.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.welvivik.karam.androapp2020.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.welvivik.karam.androapp2020.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.welvivik.karam.androapp2020.FileDownloader.broadcast.ERROR";

    /**
     * Progress is broadcast about every 64 KiB written, not on every read.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    /** The latest cancel time of each URL: downloads asked for before it do not go on. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** CANCEL is acted on here, on the main thread, so it reaches a download already running. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

            if (fromUri != null) {
                // The cancel uses the request's timestamp when it has one, otherwise the current
                // time. A later cancel for the same URL replaces the earlier time.
                cancelTimes.put(fromUri,
                        intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }

        // Cancel intents still reach the queue through super, where onHandleIntent drops them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A cancel at or after the request's time stops it. For example, a request at 1000 with a
     * cancel at 1500 is cancelled, but a new request at 2000 goes on.
     */
    private static boolean isCancelled(String fromUri, long requestTime) {
        Long cancelTime = cancelTimes.get(fromUri);
        return (cancelTime != null) && (cancelTime >= requestTime);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were already recorded in onStartCommand, so a queued cancel has nothing left to
        // do here.
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // Without a timestamp the request counts as made now, so only a cancel recorded at or
        // after this moment stops it.
        long requestTime = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());

        if ((fromUri == null) || (toPath == null)) {
            error(intent, "Nothing to download");
            return;
        }

        // A request cancelled while it waited in the queue ends here, before any network use.
        if (isCancelled(fromUri, requestTime)) {
            reply(intent, BROADCAST_CANCELLED);
            return;
        }

        File target = new File(toPath);

        // An existing target counts as already downloaded unless EXTRA_OVERWRITE is set, and then
        // no connection is opened.
        if (target.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            reply(intent, BROADCAST_DOWNLOADED);
            return;
        }

        // Bytes go to a .part file first, so a failed or cancelled download never leaves a
        // truncated target.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);

            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();

            // Any code other than 200, 206 included, ends in an error such as "HTTP 404 Not
            // Found". The finally block still disconnects.
            if (code != HttpURLConnection.HTTP_OK) {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            String contentType = connection.getContentType();
            // Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes "audio/mpeg".
            // Locale.US keeps lowercasing independent of the device locale. A missing type becomes
            // an empty string.
            String mimeType = (contentType != null) ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            List<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);

            if ((unacceptable != null) && unacceptable.contains(mimeType)) {
                error(intent, "Unacceptable content type " + mimeType);
                return;
            }

            // The length is -1 when the server gives none. DOWNLOADING goes out only after the
            // status and type checks pass.
            long total = connection.getContentLengthLong();
            reply(intent, BROADCAST_DOWNLOADING);
            File dir = part.getParentFile();

            if (dir != null) {
                // The result of mkdirs is ignored. If the folder cannot be made, opening the part
                // file throws and the catch reports it.
                dir.mkdirs();
            }

            long done = 0;
            boolean cancelled = false;

            // Both streams are closed when this block ends, before the part file is deleted or
            // renamed below.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long reported = 0;

                for (int n; (n = in.read(buffer)) != -1;) {
                    // Cancellation is checked once per chunk, and a chunk already read is dropped
                    // unwritten.
                    if (isCancelled(fromUri, requestTime)) {
                        cancelled = true;
                        break;
                    }

                    out.write(buffer, 0, n);
                    done += n;

                    // With full 8192-byte reads this reports at 65536, 131072 and so on. Shorter
                    // reads report at the first total at least 65536 past the last report.
                    if (done - reported >= PROGRESS_STEP) {
                        progress(intent, done, total);
                        reported = done;
                    }
                }
            }

            if (cancelled) {
                part.delete();
                reply(intent, BROADCAST_CANCELLED);
                return;
            }

            // A final progress always goes out. With an unknown length the total equals the bytes
            // received, so 300000 bytes reads as 300000 of 300000.
            progress(intent, done, (total > 0) ? total : done);
            // Any old target is removed first, so an overwrite leaves only the new download under
            // toPath.
            target.delete();

            if (!part.renameTo(target)) {
                throw new IOException("Unable to move the download to " + toPath);
            }

            reply(intent, BROADCAST_DOWNLOADED);
        } catch (IOException e) {
            part.delete();
            error(intent, e.toString());
        } finally {
            // Disconnecting here covers every path, the early returns for bad status or type
            // included.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void progress(Intent request, long bytes, long total) {
        Intent intent = broadcastFor(request, BROADCAST_PROGRESS);
        intent.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, bytes);
        intent.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void error(Intent request, String message) {
        Intent intent = broadcastFor(request, BROADCAST_ERROR);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void reply(Intent request, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastFor(request, action));
    }

    /** A broadcast that echoes the request's URL, path, cache file and autoplay extras. */
    private static Intent broadcastFor(Intent request, String action) {
        // Every broadcast carries these request extras, so a receiver can match it to its request
        // without keeping its own state.
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
                request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);

        if (autoplayIntent != null) {
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }

        return intent;
    }
}
