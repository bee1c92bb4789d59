/*
 * doInBackground builds the status page URL from params[0], then fetches and parses the page;
 * whenever it returns null it first stores the error code in a field. onPostExecute runs on the
 * main thread and turns a null result into an onError call followed by the empty metadata. Because
 * the url and errorCode fields carry state from the background step to onPostExecute, each task
 * instance serves a single execution. parse is static and needs no connection, so a body can be
 * parsed on its own.
 */
package com.mivorio.dev546104.app989479;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, /7.html on the stream's scheme, host and port,
 * whose body is "current,status,peak,max,unique,bitrate,songtitle", off the main thread. Its
 * listener gets the result on the main thread; a failure is reported with the URL and a code
 * first, and then {@link StreamMetadata#empty()} is delivered.
 */
class StreamInfoTask extends MetadataTask<String, StreamMetadata> {
    /** The URL can't be used, or its server has no status page: not worth asking again. */
    static final int ERROR_BAD_URL = -1;
    /** The server could not be reached or the connection broke: it may answer later. */
    static final int ERROR_CONNECTION = -2;
    /** The page is not in the status page's form: not worth asking again. */
    static final int ERROR_BAD_PAGE = -3;

    /**
     * The timeout applies to connecting and to reading separately, so a silent server fails each
     * phase after 15 s with a SocketTimeoutException, which is reported as ERROR_CONNECTION.
     */
    private static final int TIMEOUT_MILLISECS = 15000;

    private final StreamInfoListener listener;
    private String url;
    /**
     * Meaningful only when doInBackground returned null; it is written in the background step and
     * read in onPostExecute.
     */
    private int errorCode;

    StreamInfoTask(StreamInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // A SHOUTcast server sends the page, rather than the stream, to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // Any answer other than 200, such as a 404 from a server without the page, counts as
            // permanent (ERROR_BAD_URL) and is not retried.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_BAD_URL;
                return null;
            }
            StreamMetadata result = parse(read(connection.getInputStream()));
            // A 200 answer whose body does not parse is reported separately, as ERROR_BAD_PAGE.
            if (result == null) {
                errorCode = ERROR_BAD_PAGE;
            }
            return result;
        } catch (MalformedURLException e) {
            errorCode = ERROR_BAD_URL;
            return null;
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            // disconnect runs on every path, while read closes the input stream itself.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        if (result == null) {
            listener.onError(url, errorCode);
            result = StreamMetadata.empty();
        }
        listener.onResult(result);
    }

    /**
     * The numbers and song title between &lt;body&gt; and &lt;/body&gt;, or null when the page
     * has another form. Only the first six commas separate fields: the title may hold commas.
     */
    static StreamMetadata parse(String html) {
        int start = html.indexOf("<body>");
        int end = html.indexOf("</body>");
        // indexOf finds the first occurrence of each tag; a page with no <body>, or with </body>
        // before <body>, is rejected.
        if (start < 0 || end < start) {
            return null;
        }
        // A limit of 7 keeps any further commas in the last field. For example,
        // "3,1,10,50,7,128,Song, Part 2" gives six numbers and the title "Song, Part 2".
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        // Fewer than six commas means at least one field is missing.
        if (fields.length < 7) {
            return null;
        }
        try {
            // Only the numbers are trimmed, so the title keeps any spaces it was sent with; a
            // field that is not a number ends in the catch below and gives null.
            return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The whole body is buffered and decoded as UTF-8, whatever charset the response
            // declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
