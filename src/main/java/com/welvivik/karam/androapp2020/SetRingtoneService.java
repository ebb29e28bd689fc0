/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent reads the
 * item, its asset folder and the ringtone type from the extras. store then inserts a media store
 * row for the chosen kind of sound and copies the audio into it, taking the bytes from open.
 * Finally the row's URI is set as the system default for that type. The result broadcast is sent
 * on every path, success or failure.
 */
package com.welvivik.karam.androapp2020;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it into the external
 * storage folder for that kind of sound through the media store, marked as that kind, and sets it
 * with RingtoneManager. Ends with the local broadcast RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.welvivik.karam.androapp2020.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.welvivik.karam.androapp2020.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.welvivik.karam.androapp2020.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.welvivik.karam.androapp2020.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.welvivik.karam.androapp2020.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR and changes only after the new default has been read back, so any
        // exception or a setting that did not take still broadcasts ERROR.
        String action = ERROR;

        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // Without the extra the request is treated as TYPE_RINGTONE.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            Uri uri = store(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            // The setting is read back and compared, because a write that returns without error is
            // not taken as proof that the default changed.
            if (uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                action = RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        Intent result = new Intent(action);
        // An intent carrying a category matches only receiver filters that list that category, so
        // listeners must add CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Registers the copy with the media store, marked as the type's sound, in the external folder
     * for that type, then writes the audio into it.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // TYPE_NOTIFICATION maps to DIRECTORY_NOTIFICATIONS and TYPE_ALARM to DIRECTORY_ALARMS.
        // Every other value, including TYPE_RINGTONE and TYPE_ALL, maps to DIRECTORY_RINGTONES.
        String kind = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file keeps its source name. For example, a location ending in /show/song.mp3 gives
        // "song.mp3", extension "mp3", and MimeTypeMap returns its audio type; an extension it
        // does not know falls back to audio/mpeg.
        String name = Uri.parse(item.location).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        // Exactly one of the three flags is true for the chosen type. IS_MUSIC stays false so the
        // copy is not catalogued as a music track.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table;

        // From Android Q on, the media store places the file itself from DISPLAY_NAME and
        // RELATIVE_PATH. Before Q the app must create the public directory and give an absolute
        // DATA path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, kind);
            table = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(kind);

            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to make " + dir);
            }

            String path = new File(dir, name).getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            table = MediaStore.Audio.Media.getContentUriForPath(path);
        }

        // A null URI means no row was created, which is turned into an IOException so the request
        // ends in ERROR.
        Uri uri = getContentResolver().insert(table, values);

        if (uri == null) {
            throw new IOException("The media store did not take " + name);
        }

        // Both streams close whether or not the copy completes; the inserted row's output stream
        // receives the bytes in 8 KB chunks until read returns -1.
        try (InputStream in = open(item, folder); OutputStream out = getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];

            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
        }

        return uri;
    }

    /**
     * Chooses the source from the item's kind. An asset is resolved under folder when one is
     * given: folder "sounds" and location "a.mp3" give "sounds/a.mp3". A streamed item is read
     * over its URL, and anything else is opened as a file path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            boolean inFolder = (folder != null) && !folder.isEmpty();
            return getAssets().open(inFolder ? folder + "/" + item.location : item.location);
        }

        if (item.isStreamed()) {
            return new URL(item.location).openStream();
        }

        return new FileInputStream(item.location);
    }
}
