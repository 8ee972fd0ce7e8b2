package com.telnerix.lagureggaeskaoffline;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients. Keys are track URIs; setCurrent and
 * loadInBackground take the name of a cache index file.
 */
public interface AudioCacheApi {

    interface StatusListener {
        /**
         * AudioCacheMap calls this only when a state really changes, and outside its lock, so a
         * listener may call back into the map.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    void setItem(String key, int size);

    void setItem(String key, int size, CacheItem.CacheState status);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemFlag(String key, boolean flagValue);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadItem(String key);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isItemSaved(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    void setCurrent(String key);

    void loadInBackground(String key);
}
