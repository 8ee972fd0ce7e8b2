package com.telnerix.lagureggaeskaoffline;

/**
 * One record of the audio cache, kept by AudioCacheMap under the track URI. Callers get a copy, so
 * reading its fields never races with the service changing the record.
 */
public class CacheItem {

    /** Download state of the cached file, or the play state the screens mark on the row. */
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    /** Name of the local file inside the cache directory, "" before a download was started. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** The file is complete in the cache (set when a download ends, cleared when it is deleted). */
    public boolean cached;
    public int size;
    /** Stored playback position in milliseconds. */
    public int position;

    /** A record for a URI that the cache does not hold. */
    public static CacheItem empty() {
        // A new instance on each call, so a caller may change it without touching any other
        // record.
        return new CacheItem();
    }

    /**
     * Field-by-field copy; a field added to the class must be added here too, or callers' copies
     * lose it.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.state = state;
        item.cached = cached;
        item.size = size;
        item.position = position;
        return item;
    }
}
