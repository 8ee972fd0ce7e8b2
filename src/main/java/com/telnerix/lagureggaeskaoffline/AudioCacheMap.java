package com.telnerix.lagureggaeskaoffline;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache index: track URI -> CacheItem. Bound screens call it from their AsyncTasks, so
 * every access is synchronized. Beyond maxEntries the record used longest ago is dropped and its
 * file deleted, which is reported to the DeleteListener.
 */
public class AudioCacheMap {

    /** A map that holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /** Folder of the audio files; AudioCacheService sets it from its context when it is created. */
    static volatile String directory = "";

    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int maxEntries;
    /**
     * Access order (true) makes iteration run from the record used longest ago to the newest.
     * Every get() counts as a use; containsKey() does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each put. With maxEntries 0, as in EMPTY, every new record is dropped at
            // once. A record with no file name is dropped without touching any file, and the
            // listener hears only of files that existed.
            boolean evict = size() > maxEntries;
            if (evict && eldest.getValue().fileName.length() > 0) {
                File file = new File(getDirectory(), eldest.getValue().fileName);
                DeleteListener listener = deleteListener;
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (listener != null) {
                        listener.onDeleted(eldest.getKey(), file.getPath(), deleted);
                    }
                }
            }
            return evict;
        }
    };

    public AudioCacheMap(int maxEntries, DeleteListener listener) {
        this.maxEntries = maxEntries;
        deleteListener = listener;
    }

    // The record for key, made when missing. A null key gets a record that is not kept.
    private CacheItem obtain(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        if (item == null) {
            item = new CacheItem();
            if (key != null) {
                items.put(key, item);
            }
        }
        return item;
    }

    public synchronized void setItem(String key, int size) {
        obtain(key).size = size;
    }

    public void setItem(String key, int size, CacheItem.CacheState status) {
        setItem(key, size);
        setItemStatus(key, status);
    }

    /** Sets the state, adding the record if needed; the status listener hears of real changes. */
    public void setItemStatus(String key, CacheItem.CacheState status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.state != status;
            item.state = status;
        }
        // The listener is read once and called outside the lock, so it may call back into the map.
        // Setting the same state again tells it nothing.
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.CacheState getItemStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setItemFlag(String key, boolean flagValue) {
        obtain(key).cached = flagValue;
    }

    public synchronized void setPlaybackPosition(String key, int position) {
        obtain(key).position = position;
    }

    public synchronized void setItemFileName(String key, String fileName) {
        obtain(key).fileName = fileName != null ? fileName : "";
    }

    public synchronized String getItemFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /** Full path of the item's file, "" when the item has no file name. */
    public String getItemPath(String key) {
        String fileName = getItemFileName(key);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    public synchronized boolean isItemSaved(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized boolean hasItem(String key) {
        // Unlike get(), containsKey() leaves the access order, and so the eviction order, as it
        // is.
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A file name for the URI: its last path segment made safe (at most 64 characters, so the
     * extension stays), after the hash of the whole URI so that equal names from different
     * places do not clash.
     */
    public String makeFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        // Keeps the tail, so the extension stays. A 70-character segment loses its first 6
        // characters.
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        // toHexString prints the hash unsigned, so a negative hash gives 8 hex digits and no minus
        // sign. A URI with no path segment gives the hash and "_" alone.
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }

    /** Copies the other map's records into this one; they replace records under the same key. */
    public void merge(AudioCacheMap other) {
        // The copies are taken under other's lock and stored under this lock, never holding both.
        // Two maps merging into each other therefore cannot deadlock.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.add(new java.util.AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), entry.getValue().copy()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Each put counts as a use and can evict this map's oldest records, deleting their
                // files.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Reads an index written by writeFile from the app's private files. */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        // The map gets the default size and no delete listener. Records beyond the limit are
        // evicted as they are read, and their files are still deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // The records come in the order writeFile wrote them, oldest use first, so the
            // eviction order carries over. A count of zero or less reads nothing, and a short file
            // ends in an EOFException.
            for (int count = in.readInt(); count > 0; --count) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                // An unknown state name throws IllegalArgumentException, which is turned into an
                // IOException below.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.size = in.readInt();
                item.position = in.readInt();
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache index " + filename, e);
        } finally {
            in.close();
        }
        return map;
    }

    /**
     * Writes the map to the app's private file through a temporary file, so a reader never sees
     * half an index. One write at a time, as the saver and the updater may write the same name.
     */
    void writeFile(Context context, String filename) throws IOException {
        // The class lock is shared by every map, so two maps writing the same name never
        // interleave on the one temp file.
        synchronized (AudioCacheMap.class) {
            File temp = context.getFileStreamPath(filename + ".tmp");
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(temp.getName(), Context.MODE_PRIVATE)));
            try {
                synchronized (this) {
                    // Layout: record count, then per record the key, file name, state name, cached
                    // flag, size and position. readFile reads in the same order, so both must
                    // change together.
                    out.writeInt(items.size());
                    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                        CacheItem item = entry.getValue();
                        out.writeUTF(entry.getKey());
                        out.writeUTF(item.fileName);
                        out.writeUTF(item.state.name());
                        out.writeBoolean(item.cached);
                        out.writeInt(item.size);
                        out.writeInt(item.position);
                    }
                }
            } finally {
                out.close();
            }
            // The index is replaced only once the temp file is complete. A failed rename leaves
            // the old index and the .tmp file.
            if (!temp.renameTo(context.getFileStreamPath(filename))) {
                throw new IOException("Cannot write " + filename);
            }
        }
    }
}
