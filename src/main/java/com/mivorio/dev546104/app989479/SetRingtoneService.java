/*
 * Runs as an IntentService, so requests are handled one at a time on its worker thread.
 * onHandleIntent rejects live streams and asks openAudio for an input stream, either an asset or a
 * cached download. It passes that stream to addToMediaStore, which copies the audio to shared
 * storage and inserts a media store row, and then makes that row the default for the type.
 * addToMediaStore closes the input stream and copy closes the output stream. Every path ends in
 * exactly one local broadcast.
 */
package com.mivorio.dev546104.app989479;

import android.app.IntentService;
import android.content.ContentResolver;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound. The screens start it
 * with the track (AUDIO_ITEM), its playlist's asset folder (AUDIO_FOLDER) and the RingtoneManager
 * type (RINGTONE_TYPE). It copies the audio, an asset track or a remote track's file in the audio
 * cache, to shared storage, adds it to the media store flagged for that type, makes it the
 * type's default, and answers with a local RINGTONE_SET broadcast, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Qualifies the extra and action names with the class's package and name, so they cannot
     * collide with the keys of other components.
     */
    private static final String PREFIX = "com.mivorio.dev546104.app989479.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";
    public static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    /** The audio cache the screens have the cache service keep. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Callers must send AUDIO_ITEM; without it item is null and the next line throws.
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without the extra the type defaults to TYPE_RINGTONE, and addToMediaStore also treats
        // any unknown type as a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String error = null;
        // A live stream has no finite file to copy, so the request fails before any I/O.
        if (item.source.isLive()) {
            error = getString(R.string.set_ringtone_live_stream, item.title);
        } else {
            try {
                InputStream in = openAudio(item, folder);
                // null means a remote track that has not been downloaded into the cache yet.
                if (in == null) {
                    error = getString(R.string.set_ringtone_not_stored, item.title);
                } else {
                    // The default is set only after the copy and the insert succeed;
                    // addToMediaStore throws instead of returning null, so a missing row never
                    // becomes the default.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(in, item, type));
                }
            } catch (IOException e) {
                e.printStackTrace();
                error = getString(R.string.set_ringtone_failed, item.title);
            }
        }
        // Success sends RINGTONE_SET with no extras; any failure sends ERROR with the message
        // attached.
        Intent reply = new Intent(error == null ? RINGTONE_SET : ERROR);
        if (error != null) {
            reply.putExtra(ERROR_MESSAGE, error);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** The item's audio: the asset folder/uri, or the cached file of a remote track; else null. */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the playlist's folder, and a null or empty folder means
            // the asset root. For example, folder "tones" and uri "chime.ogg" open
            // "tones/chime.ogg".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // A null cache is treated like a miss: both return null and lead to the "not stored"
        // message.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && cache.isCached(item.uri)) {
            return new FileInputStream(cache.getPath(item.uri));
        }
        return null;
    }

    /** Copies the audio to the type's shared folder and returns its media store entry. */
    private Uri addToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
        String name = new File(item.uri).getName();
        String directory;
        String flag;
        // Each type maps to its standard public folder and to the media store flag that marks the
        // file for that type; any other type falls through to the ringtone folder and flag.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // getMimeTypeFromExtension returns null for an unknown or missing extension, and in that
        // case the MIME column is stored as null.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(flag, true);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        try {
            // From Android 10 (Q) on, apps write shared storage through the media store: the row
            // is inserted first with RELATIVE_PATH, and the audio is then written through the URI
            // it returns. Earlier versions write the file directly and record its path in DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // If insert returns null nothing is copied; that null becomes an IOException
                // below, after the input stream has been closed.
                if (uri != null) {
                    copy(in, resolver.openOutputStream(uri));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is not checked, because it is also false for a folder that
                // already exists; a real failure shows up when the FileOutputStream opens.
                dir.mkdirs();
                File file = new File(dir, name);
                // FileOutputStream truncates an existing file, so an earlier copy with the same
                // name is overwritten.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
        } finally {
            // The input stream is closed on every path, including a failed insert or copy, because
            // the caller hands its ownership to this method.
            in.close();
        }
        if (uri == null) {
            throw new IOException("The media store took no entry for " + name);
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8 KB chunks until read returns -1. The output stream is closed even when a
            // read or write fails, but closing the input stream is left to the caller.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
