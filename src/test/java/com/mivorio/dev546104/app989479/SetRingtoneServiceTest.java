/*
 * Tests SetRingtoneService end to end under Robolectric. Each test builds the screen's Playlist
 * from resource arrays and starts the service with the item, folder and ringtone-type extras. It
 * then runs the loopers until the service's local broadcast arrives, and checks the outcome in the
 * in-memory provider and in RingtoneManager's default for that type. setUp registers
 * MediaStoreStandIn under the MediaStore authority, plus a receiver that collects RINGTONE_SET and
 * ERROR broadcasts into a shared list, which setRingtone clears before every start. Asset items
 * are expected to be copied, remote items to be copied from a registered audio cache, and any
 * other item to end in ERROR.
 */
package com.mivorio.dev546104.app989479;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** SetRingtoneService started as the screens start it, against a stand-in media store. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private Context context;
    private MediaStoreStandIn mediaStore;
    /**
     * Filled by the receiver on the main looper; setRingtone clears it before each start and
     * expects exactly one entry afterwards.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /** The media store: rows in memory, each row's audio in a file of its own. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Keyed by the full row URI that insert returns, so a lookup with the URI RingtoneManager
         * hands back finds the row only when the two URIs are equal.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids are the row count plus one, so the first insert gets id 1 and the second id 2.
            // delete never removes anything, so ids don't repeat within one provider.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            // Stored as a copy, so later changes to the caller's ContentValues don't alter the
            // row.
            rows.put(row, new ContentValues(values));
            return row;
        }

        @Override
        public String getType(Uri uri) {
            // Answers only for URIs inserted earlier; the MIME type is whatever the service put
            // into the row.
            return rows.get(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        File file(Uri uri) {
            // The file is named by the row id alone: the row with id 3 reads and writes the file
            // media3 in the cache directory.
            return new File(getContext().getCacheDir(), "media" + ContentUris.parseId(uri));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // The service writes the audio through this descriptor, and the tests read it back
                // through file(). parseMode turns a mode string such as "w" into open flags; a
                // missing file opened for reading surfaces as IllegalStateException.
                return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
            } catch (java.io.FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Creates and attaches the provider under MediaStore.AUTHORITY, so the service's
        // MediaStore calls through the content resolver reach this instance, whose rows the tests
        // then read directly.
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // Broadcasts carrying the default category match too; ones with no category match either
        // way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Starts the service as Audio547245.setRingtone does and returns its broadcast. */
    private Intent setRingtone(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev546104.app989479.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev546104.app989479.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.mivorio.dev546104.app989479.SetRingtoneService.RINGTONE_TYPE", type);
        // Cleared here so that the count checked below covers only this start.
        broadcasts.clear();
        // Flags 0 and start id 1, as for a first start of the service.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Every non-main looper is idled first so that background work posted there finishes and
        // sends its broadcast. The main looper is idled last, because that is where
        // LocalBroadcastManager delivers to the receiver.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast: none means the service never answered, and two would mean it sent
        // both a result and an error.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    private Playlist screenPlaylist() {
        // Built from the same four resource arrays the screen uses, so item 0 and item 2 below are
        // the screen's own first and third tracks.
        return new Playlist.PlaylistExpander(context).withResources(context, R.array.Audio547249_track_files,
                R.array.Audio547249_track_titles, R.array.Audio547249_track_descriptions,
                R.array.Audio547249_track_types).build();
    }

    @Test
    public void assetTrackBecomesTheDefaultSoundOfEachType() throws Exception {
        Playlist playlist = screenPlaylist();
        AudioItem item = playlist.getItem(0);
        byte[] audio;
        // The reference bytes are read straight from the APK assets at folder/uri, to be compared
        // with the file the service wrote.
        try (InputStream in = context.getAssets().open(playlist.folder + "/" + item.uri)) {
            audio = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // The same item is set once per type. Each pass must yield a row flagged for that type,
        // and the default URI for that type must point at it.
        for (int i = 0; i < types.length; i++) {
            assertEquals(SetRingtoneService.RINGTONE_SET, setRingtone(item, playlist.folder, types[i]).getAction());
            // RingtoneManager keeps the default in system settings. The URI read back here is the
            // key into the provider's rows and, through file(), into the copied audio.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            ContentValues row = mediaStore.rows.get(sound);
            assertTrue(flags[i], row.getAsBoolean(flags[i]));
            assertEquals(item.title, row.getAsString(MediaStore.MediaColumns.TITLE));
            assertArrayEquals(audio, Files.readAllBytes(mediaStore.file(sound).toPath()));
        }
    }

    @Test
    public void remoteTrackIsCopiedFromTheAudioCache() throws Exception {
        Playlist playlist = screenPlaylist();
        AudioItem item = playlist.getItem(2);
        // A four-byte file plays the downloaded track. The copied alarm must equal these bytes
        // exactly, which shows it was read from the cache path.
        File cached = new File(context.getCacheDir(), "cached.ogg");
        byte[] audio = {1, 2, 3, 4};
        Files.write(cached.toPath(), audio);
        // The map marks the item's uri as cached at that path and is registered under the cache
        // name. The finally clears the registration so other tests see no cache.
        AudioCacheMap cache = new AudioCacheMap(16, null);
        cache.setCached(item.uri, true);
        cache.setPath(item.uri, cached.getAbsolutePath());
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            assertEquals(SetRingtoneService.RINGTONE_SET,
                    setRingtone(item, playlist.folder, RingtoneManager.TYPE_ALARM).getAction());
        } finally {
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        assertArrayEquals(audio, Files.readAllBytes(mediaStore.file(sound).toPath()));
    }

    @Test
    public void liveStreamOrUnstoredTrackEndsInError() {
        Playlist playlist = screenPlaylist();
        // Every non-asset item must fail, each with a message naming its title, because no cache
        // is registered in this test.
        for (AudioItem item : playlist.items) {
            if (!item.isAsset()) {
                Intent reply = setRingtone(item, playlist.folder, RingtoneManager.TYPE_RINGTONE);
                assertEquals(SetRingtoneService.ERROR, reply.getAction());
                assertTrue(reply.getStringExtra(SetRingtoneService.ERROR_MESSAGE).contains(item.title));
            }
        }
        // After all the failures no default ringtone was written, so the setting still reads null.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
