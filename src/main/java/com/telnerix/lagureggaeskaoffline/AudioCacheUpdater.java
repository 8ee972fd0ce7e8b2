package com.telnerix.lagureggaeskaoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, file at PATH) in the cache index
 * AUDIO_CACHE_FILENAME that is no longer the current one: the registered map, else the file, else
 * a new index. Answers SAVED, CANCELLED (nothing to record) or ERROR, echoing the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The same id as the saver's, so both short jobs use one notification.
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.KEY");
        String path = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.PATH");
        String result = "SAVED";
        // All three extras are needed. Any missing or empty one means nothing is read or written.
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                // The registered map comes first, so a live index changes in memory as well as on
                // disk. Otherwise the file is read, and a missing file starts a new index.
                if (map == null) {
                    try {
                        map = AudioCacheMap.readFile(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // Only the file's name is stored. getItemPath rebuilds the path from
                // AudioCacheMap.directory, so PATH has to lie in that folder.
                map.setItemFileName(key, new File(path).getName());
                map.setItemFlag(key, true);
                map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.writeFile(this, filename);
            } catch (IOException e) {
                // A corrupt index from readFile also ends here, and then nothing is recorded.
                result = "ERROR";
            }
        }
        AudioCacheSaver.reply(this, "com.telnerix.lagureggaeskaoffline.AudioCacheUpdater.broadcast." + result, intent);
    }
}
