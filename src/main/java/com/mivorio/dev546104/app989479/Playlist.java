/*
 * Holds a screen's track list with its cursor, modes and player state, plus two helpers that
 * produce such lists. PlaylistExpander gathers metadata and tracks, from resource arrays or by
 * fetching podcast RSS feeds, and its build copies them into a new Playlist, shuffled when shuffle
 * mode is set. PlaylistLoader writes a Playlist's fields and items to a private JSON file and
 * reads them back into a new Playlist. Each helper keeps a volatile state that another thread may
 * set to cancelled; its synchronized moveTo never leaves that state, so a cancelled job never
 * later reports done or failed.
 */
package com.mivorio.dev546104.app989479;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of {@link AudioItem}s with its cursor (the current index), its shuffle and
 * repeat modes and the state of the player that plays it. A playlist is known by its owner id
 * (the screen's class name) and its name ("AudioNNNNNN/playlist_k"). Lists are built by a
 * {@link PlaylistExpander} and stored by a {@link PlaylistLoader}.
 */
public class Playlist {

    /**
     * advance and previous ignore this mode; build calls shuffle() when it is SHUFFLE.
     */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * Read by advance and previous. ONE_TRACK repeats a track only when advance is called with
     * COMPLETED.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** Why the list moves on: the user asked for the next track, or the current one finished. */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    public enum LoadMode {
        AUTOMATIC
    }

    /** Asset tracks are stored below this folder of the app's assets. */
    static final String ASSET_FOLDER = "audio";

    /** The owner's id: the class name of the screen that built the list. */
    public String id;
    /** The list's name (its key), e.g. "Audio547245/playlist_0". */
    public String name;
    public String title;
    public String description;
    public String subtitle;
    public String imageUrl;
    public String author;
    public String source;
    public String album;
    public String genre;
    public String info;
    public String basePath;
    public String titlePath;
    public String descriptionPath;
    public String trackTypePath;
    /** The assets folder of the asset tracks; the file opened is folder + "/" + uri. */
    public String folder;
    public List<AudioItem> items = new ArrayList<>();
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The state of the player playing this list; never null. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * setCurrentIndex, advance, previous and shuffle each leave this at -1 or at an index inside
     * items as they are at that moment.
     */
    private int currentIndex = -1;

    /**
     * True when the track types name a podcast feed: such a list must be expanded (the feed
     * fetched) by the playlist manager, while other lists are built at once from the arrays.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Only positions present in both arrays are checked; e.g. with three types and two files,
        // only the first two pairs count.
        for (int i = 0; i < types.length && i < files.length; ++i) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PODCAST
                    && files[i] != null && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Called before a loaded list is merged into the service's; the model needs no preparation. */
    public static void beginMerge() {
    }

    /** The current index, or -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes index current; an index outside the list leaves no track current (-1). */
    public void setCurrentIndex(int index) {
        // On a three-item list, setCurrentIndex(5) and setCurrentIndex(-2) both give -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when index is outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The current item, or null when none is current. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The uri of the item at index, or null when index is outside the list. */
    public String uriAt(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** True when index is the current index. */
    public boolean isPlayable(int index) {
        // Only the current index passes, so with current 2, isPlayable(2) is true and
        // isPlayable(3) is false. When nothing is current, no index passes.
        return index != -1 && index == currentIndex;
    }

    /** Puts the items in random order; the current item stays current at its new index. */
    public void shuffle() {
        // The current item is remembered by reference before shuffling, then found again by
        // identity, so equal but distinct items cannot take its place.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            for (int i = 0; i < items.size(); ++i) {
                if (items.get(i) == current) {
                    currentIndex = i;
                    break;
                }
            }
        }
    }

    /** True when other is the same playlist: the same owner id and name. Null is never the same. */
    public boolean isSameAs(Playlist other) {
        // Tracks are not compared, so lists with the same id and name but different tracks count
        // as the same playlist.
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    /** True only when other is this very object. */
    public boolean matches(Object other) {
        // Unlike isSameAs, two separately loaded copies of one saved list never match.
        return this == other;
    }

    /** True when other holds the same tracks in the same order. */
    public boolean isSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        // A length mismatch fails at once, before any item is compared.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); ++i) {
            // Pairs are compared position by position with AudioItem.areSame, so the same tracks
            // in another order give false.
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The index of item: the very object first, else a matching track; -1 when absent. */
    public int indexOf(AudioItem item) {
        if (item == null) {
            return -1;
        }
        // The list's own equals-based lookup runs first. Only when it finds nothing is
        // item.matches tried against each entry, and the first match wins.
        int index = items.indexOf(item);
        if (index == -1) {
            for (int i = 0; i < items.size(); ++i) {
                if (item.matches(items.get(i))) {
                    return i;
                }
            }
        }
        return index;
    }

    /** The index of the first item with this uri, or -1. */
    public int indexOf(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); ++i) {
                // The comparison starts from the uri argument, so items with a null uri are
                // skipped rather than failing.
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Moves to the next track and returns its index. A finished track (COMPLETED) plays again
     * under ONE_TRACK. After the last track the list wraps to the first under ALL_TRACKS;
     * otherwise it stays where it is and -1 is returned. An empty list returns -1.
     */
    public int advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        // A manual skip moves on even under ONE_TRACK. A COMPLETED advance with no current track
        // also falls through and starts at index 0.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return currentIndex;
        }
        // From -1 the next index is 0, so advancing a list with nothing current starts it at the
        // first track.
        int next = currentIndex + 1;
        if (next >= items.size()) {
            // For three items at index 2: under OFF or ONE_TRACK next is 3, so -1 is returned and
            // the index stays 2. Under ALL_TRACKS it wraps to 0.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            next = 0;
        }
        currentIndex = next;
        return next;
    }

    /**
     * Moves to the previous track and returns its index. From the first track it wraps to the
     * last under ALL_TRACKS and stays on the first otherwise. An empty list returns -1.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        if (currentIndex > 0) {
            currentIndex--;
        } else if (currentIndex == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            // For four items at index 0 under ALL_TRACKS, the index becomes 3.
            currentIndex = items.size() - 1;
        } else {
            // Covers both index 0 without ALL_TRACKS and no current track (-1). Each lands on the
            // first track.
            currentIndex = 0;
        }
        return currentIndex;
    }

    private static boolean equal(String a, String b) {
        // Null-safe string comparison: two nulls are equal, and null never equals a string.
        return (a == null) ? (b == null) : a.equals(b);
    }

    private static String at(String[] values, int index) {
        // Gives "" when the array is null or shorter than index+1, so optional arrays may be
        // missing or shorter than the files array.
        return (values != null && index < values.length) ? values[index] : "";
    }

    /**
     * Builds a {@link Playlist}. A screen sets the name, owner id and modes, and either fills the
     * tracks at once from its four resource arrays ({@link #withResources}) or hands the empty
     * list to its playlist manager, which expands it with {@link #expand} on its worker thread:
     * each podcast entry's feed is fetched and gives one track for each enclosure.
     */
    public static class PlaylistExpander {
        /**
         * Lifecycle of an expansion. Only CANCELLED is final, because moveTo refuses to leave it.
         */
        private enum State {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        public String id;
        public String name;
        public String title;
        public String description;
        public String subtitle;
        public String imageUrl;
        public String author;
        public String source;
        public String album;
        public String genre;
        public String info;
        public String basePath;
        public String titlePath;
        public String descriptionPath;
        public String trackTypePath;
        public List<AudioItem> items = new ArrayList<>();
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Volatile so that cancel() on one thread is seen by the expansion loop and the feed
         * parser on another.
         */
        private volatile State state = State.PENDING;

        /** For a screen: it sets the name, owner id and modes itself. */
        public PlaylistExpander(Context context) {
        }

        /** For a playlist manager expanding the list with this owner id and name. */
        public PlaylistExpander(String id, String name) {
            // The id and name identify the playlist the manager is expanding, and build copies
            // them into the Playlist.
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks named by four string arrays: files, titles, descriptions and track types. */
        public PlaylistExpander withResources(Context context, int filesArrayRes, int titlesArrayRes,
                                              int descriptionsArrayRes, int trackTypesArrayRes) {
            Resources resources = context.getResources();
            // All four arrays are read from resources and passed to expand on the calling thread,
            // so a podcast entry fetches its feed here too.
            return expand(resources.getStringArray(filesArrayRes), resources.getStringArray(titlesArrayRes),
                    resources.getStringArray(descriptionsArrayRes), resources.getStringArray(trackTypesArrayRes));
        }

        /**
         * Adds one track for each entry; a podcast entry's feed is fetched (so this must not run
         * on the main thread) and gives one track for each enclosure. A failed fetch makes
         * {@link #build} return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // moveTo fails only once cancelled, so a cancelled expander adds nothing. After DONE
            // or FAILED it runs again and appends to the tracks it already holds.
            if (!moveTo(State.RUNNING)) {
                return this;
            }
            // Tracks are gathered in a copy, so items changes only when every entry has been read;
            // a failed fetch leaves the earlier tracks as they were.
            List<AudioItem> expanded = new ArrayList<>(items);
            try {
                // Cancellation is tested before each entry, so at most the entry in progress
                // finishes after cancel().
                for (int i = 0; i < files.length && !isCancelled(); ++i) {
                    // A missing type, title or description is read through at, so e.g. three files
                    // with two titles give the third track an empty title.
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(at(trackTypes, i));
                    if (type == AudioItem.TrackType.PODCAST) {
                        readFeed(files[i], expanded);
                    } else {
                        expanded.add(new AudioItem(files[i], type, at(titles, i), at(descriptions, i)));
                    }
                }
                // When cancel() ran during the loop, items is still replaced, but moveTo(DONE) is
                // refused and build then returns null.
                items = expanded;
                moveTo(State.DONE);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // FAILED makes build return null; the expander's items keep the tracks from before
                // this call.
                moveTo(State.FAILED);
            }
            return this;
        }

        /** The list, or null when expanding failed or was cancelled. */
        public Playlist build() {
            // A PENDING or RUNNING expander still builds, from whatever tracks it holds at that
            // moment.
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.source = source;
            playlist.album = album;
            playlist.genre = genre;
            playlist.info = info;
            playlist.basePath = basePath;
            playlist.titlePath = titlePath;
            playlist.descriptionPath = descriptionPath;
            playlist.trackTypePath = trackTypePath;
            // The folder is always ASSET_FOLDER, whatever the tracks' types.
            playlist.folder = ASSET_FOLDER;
            // A copy, so tracks the expander adds later don't reach a list already built.
            playlist.items = new ArrayList<>(items);
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // A list built with SHUFFLE comes out shuffled, as switching shuffle on leaves it.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The playlist has no current track yet, so shuffle only reorders the items.
                playlist.shuffle();
            }
            return playlist;
        }

        /** Stops an expansion; safe to call from another thread. */
        public void cancel() {
            moveTo(State.CANCELLED);
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** True before expand has started. */
        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /** A cancelled expander stays cancelled. */
        private synchronized boolean moveTo(State next) {
            // The check and the set happen under one lock, so a cancel() from another thread
            // between them cannot be overwritten by RUNNING, DONE or FAILED.
            if (state == State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /** Reads an RSS feed and adds an item for each enclosure of its items. */
        private void readFeed(String feedUrl, List<AudioItem> out) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Connecting and reading each give up after 15 seconds with an IOException, which
            // expand turns into FAILED.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any code but 200 throws, which fails the whole expansion, not just this feed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the document.
                parser.setInput(in, null);
                String itemTitle = null;
                String itemDescription = null;
                String enclosureUrl = null;
                boolean inItem = false;
                // Cancellation is tested on every parse event, so a cancel stops reading mid-feed
                // and leaves only the tracks added so far.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        // The inItem test skips title and description tags outside an item, such
                        // as the channel's own.
                        if ("item".equals(tag)) {
                            inItem = true;
                            // Fields are reset at each item start, so a value from the previous
                            // item never carries over.
                            itemTitle = itemDescription = enclosureUrl = null;
                        } else if (inItem && "title".equals(tag)) {
                            // nextText moves the parser to the element's end tag, so the next
                            // event follows the closing title tag.
                            itemTitle = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            itemDescription = parser.nextText();
                        } else if (inItem && "enclosure".equals(tag)) {
                            // Each enclosure overwrites the url, so an item with two enclosures
                            // gives one track, from the last.
                            enclosureUrl = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        inItem = false;
                        // An item whose url is missing or empty adds nothing. Titles and
                        // descriptions are trimmed, and missing ones become empty strings.
                        if (enclosureUrl != null && enclosureUrl.length() > 0) {
                            out.add(new AudioItem(enclosureUrl, AudioItem.TrackType.URL,
                                    (itemTitle != null) ? itemTitle.trim() : "",
                                    (itemDescription != null) ? itemDescription.trim() : ""));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder, with the time of saving, and
     * loads it back. Cancelling (from another thread) sets {@link #state} to CANCELLED.
     */
    public static class PlaylistLoader {
        /**
         * SAVING and LOADING mark work in progress. DONE and FAILED are set at the end, and
         * CANCELLED is final.
         */
        public enum LoadState {
            IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        /**
         * Public and volatile, so another thread can cancel directly and the loading thread sees
         * it between buffer reads.
         */
        public volatile LoadState state = LoadState.IDLE;
        /** When the loaded file was saved, in ms since the epoch. */
        public long timestamp;

        /**
         * Set only by the saving constructor and read by save.
         */
        private Playlist playlist;
        /**
         * The parsed file, kept from load until createPlaylist turns it into a Playlist. A failed
         * or cancelled load does not set it.
         */
        private JSONObject loaded;

        /** A loader for reading a file. */
        public PlaylistLoader() {
        }

        /** A loader for saving playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** True when the file was read but holds no readable playlist. */
        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException; a file
         * that is not a playlist leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancelled loader neither reads nor changes state.
            if (!moveTo(LoadState.LOADING)) {
                return;
            }
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Cancellation is tested after each 8 KB read; a cancel ends the loop, and the
                // bytes read so far are dropped below.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                text = bytes.toString("UTF-8");
            } catch (IOException e) {
                // The state becomes FAILED (unless already cancelled), and the caller still gets
                // the exception, e.g. FileNotFoundException for a missing file.
                moveTo(LoadState.FAILED);
                throw e;
            }
            // A cancelled read is not parsed, so loaded and timestamp keep their earlier values.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject object = new JSONObject(text);
                // A file without a numeric timestamp counts as not a playlist: getLong throws,
                // loaded stays unset and the state becomes FAILED.
                timestamp = object.getLong("timestamp");
                loaded = object;
                moveTo(LoadState.DONE);
            } catch (JSONException e) {
                e.printStackTrace();
                moveTo(LoadState.FAILED);
            }
        }

        /** The playlist read by {@link #load}, or null when none was read. */
        public Playlist createPlaylist(Context context) {
            // Null after a failed or cancelled load, or before any load.
            if (loaded == null) {
                return null;
            }
            JSONObject o = loaded;
            Playlist p = new Playlist();
            // optString with a null fallback gives null for every key save left out, since putOpt
            // skips null values.
            p.id = o.optString("id", null);
            p.name = o.optString("name", null);
            p.title = o.optString("title", null);
            p.description = o.optString("description", null);
            p.subtitle = o.optString("subtitle", null);
            p.imageUrl = o.optString("imageUrl", null);
            p.author = o.optString("author", null);
            p.source = o.optString("source", null);
            p.album = o.optString("album", null);
            p.genre = o.optString("genre", null);
            p.info = o.optString("info", null);
            p.basePath = o.optString("basePath", null);
            p.titlePath = o.optString("titlePath", null);
            p.descriptionPath = o.optString("descriptionPath", null);
            p.trackTypePath = o.optString("trackTypePath", null);
            p.folder = o.optString("folder", null);
            // Each mode is restored from its stored name; an absent key gives the class default.
            p.loadMode = LoadMode.valueOf(o.optString("loadMode", LoadMode.AUTOMATIC.name()));
            p.shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray array = o.optJSONArray("items");
            // A file with no items array gives an empty list rather than an error.
            for (int i = 0; array != null && i < array.length(); ++i) {
                JSONObject j = array.optJSONObject(i);
                // The type text goes through TrackType.fromName, matching the lowercased name save
                // writes.
                AudioItem item = new AudioItem(j.optString("uri", null), AudioItem.TrackType.fromName(j.optString("type")),
                        j.optString("title", null), j.optString("description", null));
                item.artist = j.optString("artist", null);
                item.album = j.optString("album", null);
                item.year = j.optString("year", null);
                p.items.add(item);
            }
            // setCurrentIndex turns a stored index that no longer fits into -1, e.g. 5 with three
            // items. The player state is not stored, so the list returns as Stopped.
            p.setCurrentIndex(o.optInt("currentIndex", -1));
            return p;
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            // A cancelled loader writes nothing and leaves any existing file alone.
            if (!moveTo(LoadState.SAVING)) {
                return;
            }
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                Playlist p = playlist;
                JSONObject o = new JSONObject();
                // The timestamp is set before anything is written, so it changes even when writing
                // then fails.
                timestamp = System.currentTimeMillis();
                o.put("timestamp", timestamp);
                // putOpt leaves out null fields, which load then reads back as null.
                o.putOpt("id", p.id);
                o.putOpt("name", p.name);
                o.putOpt("title", p.title);
                o.putOpt("description", p.description);
                o.putOpt("subtitle", p.subtitle);
                o.putOpt("imageUrl", p.imageUrl);
                o.putOpt("author", p.author);
                o.putOpt("source", p.source);
                o.putOpt("album", p.album);
                o.putOpt("genre", p.genre);
                o.putOpt("info", p.info);
                o.putOpt("basePath", p.basePath);
                o.putOpt("titlePath", p.titlePath);
                o.putOpt("descriptionPath", p.descriptionPath);
                o.putOpt("trackTypePath", p.trackTypePath);
                o.putOpt("folder", p.folder);
                o.put("loadMode", p.loadMode.name());
                o.put("shuffleMode", p.shuffleMode.name());
                o.put("repeatMode", p.repeatMode.name());
                // The index is written as it is, -1 included, and setCurrentIndex checks it again
                // on load.
                o.put("currentIndex", p.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : p.items) {
                    JSONObject j = new JSONObject();
                    j.putOpt("uri", item.uri);
                    // The type is stored as item.source's enum name in lower case, the form load
                    // passes to fromName.
                    j.put("type", item.source.name().toLowerCase());
                    j.putOpt("title", item.title);
                    j.putOpt("description", item.description);
                    j.putOpt("artist", item.artist);
                    j.putOpt("album", item.album);
                    j.putOpt("year", item.year);
                    array.put(j);
                }
                o.put("items", array);
                // Written as UTF-8, the charset load decodes with.
                out.write(o.toString().getBytes("UTF-8"));
                moveTo(LoadState.DONE);
            } catch (JSONException e) {
                // JSON errors are wrapped, so callers only handle IOException, with the state
                // already FAILED.
                moveTo(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoadState.FAILED);
                throw e;
            }
        }

        /** A cancelled loader stays cancelled. */
        private synchronized boolean moveTo(LoadState next) {
            // Check and set share the lock, so a cancel from another thread is never overwritten
            // by a later state.
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }
    }
}
