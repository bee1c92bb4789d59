/*
 * Keeps a bounded, access-ordered map from a track URL to a CacheItem, which holds the file name,
 * pinned flag, download state and size. Setters create the entry on first use; when a field really
 * changes, they tell statusListener after leaving the lock. Reads hand out copies. Evicting a
 * pinned entry that has a file deletes that file in the background and reports to deleteListener.
 * write and read save and restore the entries in recency order, with AudioCacheLoader doing the
 * reading and AudioCacheService receiving the result.
 */
package com.mivorio.dev546104.app989479;

import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev546104.app989479.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: maps a track's URL to its {@link CacheItem}, with the files in the cache
 * folder. It holds at most {@code capacity} entries; the least recently used entry beyond that is
 * dropped and its file deleted, which {@link #deleteListener} hears of. Every change of an entry is
 * reported to {@link #statusListener}.
 */
public class AudioCacheMap {

    /**
     * Told of each background file deletion that an eviction starts, with the evicted key, the
     * full path and whether the deletion succeeded.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** A shared map that holds nothing; it is never written to. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

    /**
     * Both listeners are volatile and are read once into a local before use, so either can be
     * swapped or set to null from another thread without locking.
     */
    public volatile StatusListener statusListener;
    public volatile FileDeleteListener deleteListener;

    /**
     * Access-ordered: get and put move an entry to the end, so iteration runs from least to most
     * recently used. Every access goes through this map's monitor.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put that adds a key, and drops the one eldest entry when the
                // size passes capacity. For example, with capacity 2, put a, put b, get a, put c
                // evicts b.
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only a pinned entry with a file name has its file deleted; an unpinned one is
                // simply forgotten.
                if (item.pinned && item.filename.length() > 0) {
                    deleteFile(eldest.getKey(), resolve(item.filename));
                }
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        // Deletion runs through FileDeleter, and deleteListener is read when the deletion
        // finishes, not when it starts.
        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onDeleted(boolean success) {
                FileDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(key, path, success);
                }
            }
        }).execute(path);
    }

    /** The cache folder on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev546104.app989479/files/audio_cache").getPath();
    }

    /** A path in the cache folder for the file downloaded from url. */
    public String createPath(String url) {
        // The URL's hash in hex comes before the guessed file name, so two URLs ending in the same
        // name get different paths. For example, a URL ending in song.mp3 gives a name of the form
        // hash_song.mp3.
        String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /** A bare file name is taken to be in the cache folder. */
    private String resolve(String name) {
        if (name == null || name.length() == 0) {
            return "";
        }
        // For example, "x.mp3" becomes the cache folder plus "/x.mp3", while an absolute path is
        // returned as it is.
        return new File(name).isAbsolute() ? name : new File(getDirectory(), name).getPath();
    }

    public synchronized boolean contains(String key) {
        // containsKey does not count as an access, so it leaves the recency order alone, unlike
        // getItem and getStatus.
        return items.containsKey(key);
    }

    /** A copy of the entry, or an empty one when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The copy keeps callers from changing the stored entry outside the lock.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheState.NONE;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    /**
     * The full path of the entry's file; for a key that is not in the map, the key itself taken
     * as a file name. Never null.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return resolve(item != null ? item.filename : key);
    }

    /** The key whose file is at path, or "". */
    public synchronized String getKey(String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            String itemPath = resolve(entry.getValue().filename);
            // A linear scan over all entries; an entry with no file name never matches.
            if (itemPath.length() > 0 && itemPath.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Callers must hold the monitor. The put for a new key can evict the eldest entry.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(key);
            // The change is detected under the lock but reported after the lock is released, so
            // the listener never runs while this map is locked. itemFor creates the entry even
            // when nothing changes.
            changed = item.state != state;
            item.state = state;
        }
        if (changed) {
            notifyChanged(key);
        }
    }

    /** Sets the state stored as a number; a number that names no state gives defaultStatus. */
    public void setState(String key, int downloadStatus, CacheState defaultStatus) {
        CacheState[] states = CacheState.values();
        // CacheState is indexed by ordinal, the form that write stores. For example, -1 or any
        // number at or past the count of states gives defaultStatus. Reordering CacheState changes
        // what saved numbers mean.
        setStatus(key, downloadStatus >= 0 && downloadStatus < states.length
                ? states[downloadStatus] : defaultStatus);
    }

    public void setCached(String key, boolean cached) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(key);
            changed = item.pinned != cached;
            item.pinned = cached;
        }
        if (changed) {
            notifyChanged(key);
        }
    }

    /** A path in the cache folder is kept as the bare file name. */
    public void setPath(String key, String path) {
        String name = path == null ? "" : path;
        File file = new File(name);
        // For example, the cache folder plus "/x.mp3" is stored as "x.mp3". A bare name, whose
        // parent is null, or a path in any other folder is kept whole.
        if (getDirectory().equals(file.getParent())) {
            name = file.getName();
        }
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(key);
            changed = !item.filename.equals(name);
            item.filename = name;
        }
        if (changed) {
            notifyChanged(key);
        }
    }

    public void setSize(String key, int size) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(key);
            changed = item.size != size;
            item.size = size;
        }
        if (changed) {
            notifyChanged(key);
        }
    }

    private void notifyChanged(String key) {
        StatusListener listener = statusListener;
        if (listener != null) {
            // The status is reported for any field change, not only a state change, and getStatus
            // takes the lock again.
            listener.onStatusChanged(key, getStatus(key));
        }
    }

    /** Copies the other map's entries into this one; where both hold a key, the other's wins. */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock, then inserted under this one. The two locks
        // are never held together, so two threads merging maps into each other cannot deadlock.
        // Each entry is copied, the puts can evict entries here, and no status is reported.
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                items.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
    }

    /** Writes the entries, least recently used first, in the form {@link #read} takes. */
    synchronized void write(DataOutputStream out) throws IOException {
        // Layout: the entry count, then for each entry its key, file name, pinned flag, state
        // ordinal and size. writeUTF fails on a string whose encoding exceeds 65535 bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filename);
            out.writeBoolean(item.pinned);
            out.writeInt(item.state.ordinal());
            out.writeInt(item.size);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        // The new map has no statusListener or deleteListener, so the setters below report
        // nothing. A file holding more entries than the default capacity loses its oldest entries
        // as they are read.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // A zero or negative count gives an empty map.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            // Fields must be read in exactly the order write puts them out; setPath comes first
            // and creates the entry.
            map.setPath(key, in.readUTF());
            map.setCached(key, in.readBoolean());
            map.setState(key, in.readInt(), CacheState.NONE);
            map.setSize(key, in.readInt());
        }
        return map;
    }
}
