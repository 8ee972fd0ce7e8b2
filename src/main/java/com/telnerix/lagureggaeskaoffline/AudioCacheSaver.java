package com.telnerix.lagureggaeskaoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that private file and answers
 * SAVED, CANCELLED (nothing registered under the name) or ERROR, echoing the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    // Apart from the download notification, so ending a save does not take that one down.
    static final int NOTIFICATION_ID = 0x0cac4e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The quiet notification of the cache's short foreground jobs (channel of AudioCacheService). */
    static Notification notification(Context context) {
        // On API 26 and later this shows only if the "audio_cache" channel exists before it is
        // posted.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build();
    }

    /** Answers a request of the cache's IntentServices: a local broadcast that carries the request's extras. */
    static void reply(Context context, String action, Intent request) {
        Intent reply = new Intent(action);
        // LocalBroadcastManager delivers the reply only to filters that list CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries the request's extras, so a receiver can tell which request it answers
        // by FILENAME or KEY.
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(NOTIFICATION_ID, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telnerix.lagureggaeskaoffline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "SAVED";
        // With nothing registered under the name, nothing is written and any existing file stays
        // as it is.
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                map.writeFile(this, filename);
            } catch (IOException e) {
                // Write failures are reported in the reply and not thrown, so the reply is always
                // sent.
                result = "ERROR";
            }
        }
        reply(this, "com.telnerix.lagureggaeskaoffline.AudioCacheSaver.broadcast." + result, intent);
    }
}
