/*
 * Exercises StreamInfoTask, AssetInfoLoader and RemoteInfoLoader under Robolectric. Each loader
 * runs as an AsyncTask with a Recorder as its listener, and finish waits for the background work,
 * then idles the main looper so the result callbacks run. The assertions then read what the
 * Recorder stored in calls. The stream tests use the MediaServer started once for the class. The
 * tag tests register metadata on Robolectric's ShadowMediaMetadataRetriever for a data source, so
 * the loaders read those tags instead of decoding files. StreamInfoTask.parse is also checked
 * directly on status-page bodies.
 */
package com.mivorio.dev546104.app989479;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info loaders against the stand-in media server and registered tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {
    /**
     * Callbacks in arrival order: StreamMetadata or TrackInfo objects, a null TrackInfo, or "url
     * code" strings from onError. JUnit makes a new instance per test, so each test starts with an
     * empty list.
     */
    private final List<Object> calls = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // start returns at once if this JVM already runs the server. A BindException means the
        // port is taken, and the tests go on against whatever listens there.
        try {
            MediaServer.start();
        } catch (java.net.BindException e) {
            // another test run on this machine serves the same stream
        }
    }

    @AfterClass
    public static void stopServer() {
        // If start failed with BindException, server stayed null, so this does nothing.
        MediaServer.stop();
    }

    private class Recorder implements StreamInfoListener, TrackInfoCallback {
        @Override
        public void onResult(StreamMetadata result) {
            // Results must arrive on the main looper, that is after the task's background work,
            // not from the worker thread.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            calls.add(result);
        }

        @Override
        public void onError(String url, int code) {
            // The url and code are flattened into one string so a test can compare them with a
            // single assertEquals.
            calls.add(url + " " + code);
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            calls.add(trackInfo);
        }
    }

    /**
     * get waits up to 20 seconds for the background work, rethrowing its exception or a
     * TimeoutException. The posted result callback runs only during the idle that follows.
     */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamLoaderReadsTheLiveStreamsStatusPage() throws Exception {
        // Reading the first bytes registers a listener on the server and guarantees the song title
        // is set, since live() sets it before writing. The stream is closed only after the loader
        // finishes, so the counts are still up.
        InputStream listener = new URL(MediaServer.BASE_URL + "/live").openStream();
        try {
            listener.read(new byte[100]);
            finish(new StreamInfoTask(new Recorder()).execute(MediaServer.BASE_URL + "/live"));
        } finally {
            listener.close();
        }
        assertEquals(1, calls.size());
        StreamMetadata status = (StreamMetadata) calls.get(0);
        // The server reports status 1 whenever its media directory holds files.
        assertTrue(status.online != 0);
        assertTrue(status.currentListeners >= 1 && status.uniqueListeners >= 1);
        // 100 and 64 are MediaServer's MAX_LISTENERS and BITRATE_KBPS.
        assertEquals(100, status.maxListeners);
        assertEquals(64, status.bitrate);
        // The title is titleOf the file being streamed, so a file named remote2.ogg shows as
        // "Remote 2".
        assertTrue(status.getStreamName(), status.getStreamName().matches("(Episode|Remote) \\d"));
    }

    @Test
    public void streamLoaderReportsABadUrlAndThenTheEmptyResult() throws Exception {
        // Text that isn't a URL makes the loader call onError with code -1 and then deliver the
        // shared empty StreamMetadata, which assertSame checks by identity.
        finish(new StreamInfoTask(new Recorder()).execute("no stream here"));
        assertEquals("no stream here -1", calls.get(0));
        assertSame(StreamMetadata.empty(), calls.get(1));
    }

    @Test
    public void statusPageTitleMayHoldCommasAndOtherPagesAreRejected() {
        // The fields are current, status, peak, max, unique, bitrate and title, in that order:
        // here peak is 3, unique 2 and bitrate 128. The title keeps everything after the sixth
        // comma, commas included.
        StreamMetadata status = StreamInfoTask.parse("<html><body>1,1,3,100,2,128,Some Song, with comma</body></html>");
        assertEquals(3, status.peakListeners);
        assertEquals(2, status.uniqueListeners);
        assertEquals(128, status.bitrate);
        assertEquals("Some Song, with comma", status.getStreamName());
        // A body without the comma-separated fields gives null rather than an empty status.
        assertNull(StreamInfoTask.parse("<html><body>not found</body></html>"));
    }

    @Test
    public void assetLoaderReadsTheTagsOfTheTrack() throws Exception {
        // The temp file stays empty. Only its descriptor and length matter, because the shadow
        // retriever answers with the metadata registered for the data source made from that
        // descriptor, offset 0 and length.
        File file = File.createTempFile("track", ".ogg");
        file.deleteOnExit();
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Asset One");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stand-ins");
        // Ogg files carry a DATE comment, no year: the date stands in for it.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2024");
        // The AssetFileDescriptor handed to the loader wraps the same descriptor, offset and
        // length, so the loader's retriever resolves to the registered tags.
        finish(new AssetInfoLoader(new Recorder()).execute(afd));
        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Asset One", info.title);
        assertEquals("Mivorio", info.artist);
        assertEquals("Stand-ins", info.album);
        assertEquals("2024", info.year);
    }

    @Test
    public void remoteLoaderReadsTheTagsAtTheUriOrGivesNull() throws Exception {
        String uri = MediaServer.BASE_URL + "/audio/remote1.ogg";
        // Only title and year are registered for this URI, so artist must come back null.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote 1");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        String broken = MediaServer.BASE_URL + "/audio/missing.ogg";
        // Registering an exception for this data source makes the loader's retriever fail on it,
        // and the loader answers with a null TrackInfo.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        // The loaders run one after the other, so calls holds the good result first and the null
        // second.
        finish(new RemoteInfoLoader(new Recorder()).execute(uri));
        finish(new RemoteInfoLoader(new Recorder()).execute(broken));
        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Remote 1", info.title);
        assertNull(info.artist);
        assertEquals("2023", info.year);
        assertNull(calls.get(1));
    }
}
