/*
 * Stand-in media server for tests and manual runs: it replaces the remote audio hosts, the live stream
 * and the podcast feed that the app's playlists name, which can't be reached from here. JDK HTTP server,
 * loopback only, port 8089. Run alone with `java stubs/server/MediaServer.java` from the project root.
 *
 *   GET /audio/NAME  an audio file of stubs/server/media/ (audio/ogg)
 *   GET /live        the live stream: the media files one after another, endlessly, at BITRATE_KBPS
 *   GET /7.html      the live stream's status page in the SHOUTcast form
 *                    (current,status,peak,max,unique,bitrate,songtitle in the body)
 *   GET /podcast.xml an RSS 2.0 feed with one item (and enclosure) for each episode*.ogg file
 *   GET /            a small HTML page
 */
package com.mivorio.dev546104.app989479;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class MediaServer {
    public static final int PORT = 8089;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT;
    static final int BITRATE_KBPS = 64;
    static final int MAX_LISTENERS = 100;

    private static HttpServer server;
    private static final File MEDIA = new File(System.getProperty("media.dir", "stubs/server/media"));
    private static final Map<String, Integer> listeners = new HashMap<>();
    private static int current;
    private static int peak;
    private static volatile String songTitle = "";

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 16);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "MediaServer");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", MediaServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Media server on " + BASE_URL);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/audio/")) {
                File f = new File(MEDIA, path.substring(7));
                if (!f.isFile() || !f.getParentFile().equals(MEDIA)) {
                    send(ex, 404, "text/plain", "not found");
                } else {
                    send(ex, 200, "audio/ogg", Files.readAllBytes(f.toPath()));
                }
            } else if (path.equals("/live")) {
                live(ex);
            } else if (path.equals("/7.html")) {
                String body;
                synchronized (listeners) {
                    // The status field here is 1 whenever the media directory holds any file, and
                    // the listener counts cover only /live requests to this server. A SHOUTcast
                    // server derives the status from its connected source.
                    body = current + "," + (MEDIA.list().length > 0 ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + ","
                            + listeners.size() + "," + BITRATE_KBPS + "," + songTitle;
                }
                send(ex, 200, "text/html", "<html><body>" + body + "</body></html>");
            } else if (path.equals("/podcast.xml")) {
                send(ex, 200, "application/rss+xml", feed());
            } else if (path.equals("/")) {
                send(ex, 200, "text/html", "<html><head><title>Mivorio</title></head><body><h1>Mivorio</h1>"
                        + "<p><a href=\"/podcast.xml\">Podcast</a></p></body></html>");
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } finally {
            ex.close();
        }
    }

    /** Streams the media files in turn at the stream's bit rate until the client goes away. */
    private static void live(HttpExchange ex) throws IOException {
        String client = ex.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listeners) {
            current++;
            peak = Math.max(peak, current);
            listeners.merge(client, 1, Integer::sum);
        }
        ex.getResponseHeaders().set("Content-Type", "audio/ogg");
        // The response is plain HTTP 200 with no icy-* headers, and any Icy-MetaData request
        // header is ignored. The song title therefore appears only on the status page, not inline
        // in the stream as SHOUTcast sends it to clients that ask for metadata.
        ex.sendResponseHeaders(200, 0);
        File[] files = MEDIA.listFiles((d, n) -> n.endsWith(".ogg"));
        Arrays.sort(files);
        int bytesPerTick = BITRATE_KBPS * 1000 / 8 / 10;
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; ; i = (i + 1) % files.length) {
                songTitle = titleOf(files[i].getName());
                byte[] data = Files.readAllBytes(files[i].toPath());
                for (int off = 0; off < data.length; off += bytesPerTick) {
                    out.write(data, off, Math.min(bytesPerTick, data.length - off));
                    out.flush();
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException gone) {
            // the listener went away
        } finally {
            synchronized (listeners) {
                current--;
                if (listeners.merge(client, -1, Integer::sum) == 0) {
                    listeners.remove(client);
                }
            }
        }
    }

    private static String feed() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Stand-in Feed</title><link>" + BASE_URL + "/</link><description>Episodes of the stand-in server</description>");
        File[] files = MEDIA.listFiles((d, n) -> n.startsWith("episode") && n.endsWith(".ogg"));
        Arrays.sort(files);
        for (File f : files) {
            sb.append("<item><title>").append(titleOf(f.getName())).append("</title><description>")
                    .append(f.getName()).append(", ").append(f.length()).append(" bytes</description><enclosure url=\"")
                    .append(BASE_URL).append("/audio/").append(f.getName()).append("\" length=\"").append(f.length())
                    .append("\" type=\"audio/ogg\"/></item>");
        }
        return sb.append("</channel></rss>\n").toString();
    }

    /** "episode1.ogg" → "Episode 1". */
    static String titleOf(String file) {
        String base = file.replaceFirst("\\.ogg$", "");
        String word = base.replaceAll("[0-9]+$", "");
        return Character.toUpperCase(word.charAt(0)) + word.substring(1) + " " + base.substring(word.length());
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
