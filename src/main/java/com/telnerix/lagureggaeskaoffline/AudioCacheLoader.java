package com.telnerix.lagureggaeskaoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index named by FILENAME from the app's private files, registers it with
 * AudioCacheService.putCache and answers LOADED, FILE_NOT_FOUND or ERROR, echoing the request's
 * extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCache(filename, AudioCacheMap.readFile(this, filename));
        } catch (FileNotFoundException e) {
            // Only a missing index file gives FILE_NOT_FOUND. Bad data and any runtime failure end
            // as ERROR rather than ending the service.
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        // The reply goes out in every case, so a waiting client always hears back.
        AudioCacheSaver.reply(this, "com.telnerix.lagureggaeskaoffline.AudioCacheLoader.broadcast." + result, intent);
    }
}
