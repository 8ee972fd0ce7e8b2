package com.telnerix.lagureggaeskaoffline;

import android.os.Environment;

/**
 * What the audio cache may do right now, from the state of the external storage that holds its
 * folder (AudioCacheMap.directory).
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /** Files can be written to the cache folder (the storage is mounted writable), so downloads may start. */
    public static boolean isStorageReady() {
        // Only a writable mount counts here; a read-only mount still serves files but cannot take
        // new ones. An empty directory name means no cache folder.
        return AudioCacheMap.directory.length() > 0
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Cached files can be read, so a downloaded file counts as in the cache. A storage mounted
     * read-only still serves its files.
     */
    public static boolean isCacheEnabled() {
        String state = Environment.getExternalStorageState();
        return AudioCacheMap.directory.length() > 0
                && (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }
}
