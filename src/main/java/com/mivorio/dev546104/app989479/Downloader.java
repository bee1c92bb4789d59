/*
 * Streams the body of an HTTP GET into a file in chunks and hands each running total to a
 * listener, which also sizes the buffer, learns the announced length and may stop the transfer.
 * The status code and MIME type are checked before the output file is opened. A nested finally
 * deletes the destination whenever copying did not run to its end, whether the listener stopped it
 * or a read or write threw.
 */
package com.mivorio.dev546104.app989479;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP, reporting progress to a {@link ProgressListener} that can
 * stop it.
 */
public final class Downloader {

    public interface ProgressListener {
        /** The length the server announced, or 0 when it gave none. */
        void setTotalBytes(long bytes);

        int getBufferSize();

        /** Called after each read with the bytes so far; returning true stops the download. */
        boolean onProgress(long downloadedBytes);
    }

    private Downloader() {
    }

    /**
     * GETs url with the given Accept header and writes the body to dest. An answer that is not
     * 2xx, or whose Content-Type is one of unacceptableMimeTypes, throws an IOException before
     * dest is touched. A download stopped by the listener returns normally; its partial file is
     * removed, as is the file of a download that fails on the way.
     */
    public static void download(String url, File dest, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 throws here, e.g. a 404, or a 3xx the connection did
            // not follow itself.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are cut and the rest lowercased, e.g. "Audio/MPEG;
                // charset=x" becomes "audio/mpeg" before it is looked up.
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            // getContentLengthLong gives -1 when no length was sent, and max turns that into 0.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            byte[] buffer = new byte[listener.getBufferSize()];
            boolean complete = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(dest)) {
                long downloaded = 0;
                int count;
                boolean stopped = false;
                // The stop flag is tested before the next read, so the chunk that triggered a stop
                // has already been written; it goes when the file is deleted.
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    stopped = listener.onProgress(downloaded);
                }
                // complete stays false after a stop or after any exception thrown by the copy, so
                // only a fully copied body survives the finally below.
                complete = !stopped;
            } finally {
                if (!complete) {
                    dest.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
