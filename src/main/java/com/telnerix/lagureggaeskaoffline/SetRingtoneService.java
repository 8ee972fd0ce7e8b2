/*
 * Runs on the IntentService worker thread, handling one intent at a time. onHandleIntent reads the
 * track, folder and sound type from the intent and passes them to setSound. setSound maps the type
 * to a shared folder and a media-store flag, then opens the source as an asset, URL or file. It
 * either lets the media store create the file and fills it (Android Q and later), or writes the
 * file itself and then registers its path. Last, it sets the new entry as the default for that
 * type. A result broadcast is sent after every intent, success or not.
 */
package com.telnerix.lagureggaeskaoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it into the
 * shared folder for sounds of that type (Ringtones, Notifications, Alarms), enters the copy in the
 * media store and sets it as the default. Reports RINGTONE_SET, or ERROR when any step fails, by
 * local broadcast. A remote track is read from its URL; the screens refuse live streams before they
 * start this service.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Intent extra holding the AudioItem parcelable to use.
     */
    public static final String AUDIO_ITEM = "com.telnerix.lagureggaeskaoffline.SetRingtoneService.AUDIO_ITEM";
    /**
     * Optional asset folder, prefixed to the item's uri only for asset tracks.
     */
    public static final String AUDIO_FOLDER = "com.telnerix.lagureggaeskaoffline.SetRingtoneService.AUDIO_FOLDER";
    /**
     * One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other value ends
     * in ERROR.
     */
    public static final String RINGTONE_TYPE = "com.telnerix.lagureggaeskaoffline.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.telnerix.lagureggaeskaoffline.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.telnerix.lagureggaeskaoffline.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // ERROR is the default, so a missing item or any thrown exception still broadcasts ERROR;
        // only a completed setSound changes it.
        String result = ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            if (item != null) {
                setSound(item, intent.getStringExtra(AUDIO_FOLDER),
                        intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
                result = RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set sound", e);
        }
        Intent broadcast = new Intent(result);
        // Every category on the intent must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to get these results.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                throw new IllegalArgumentException("Unknown sound type " + type);
        }
        // The last path segment of the uri, e.g. "songs/rain.mp3" gives "rain.mp3". It names the
        // copy and is the title when the item has none.
        String name = new File(item.uri).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && !item.title.isEmpty() ? item.title : name);
        values.put(flag, true);
        ContentResolver resolver = getContentResolver();
        Uri soundUri;
        // The input stream is closed when this block ends, in both storage branches. Asset
        // example: folder "tracks" and uri "rain.mp3" open "tracks/rain.mp3"; a null or empty
        // folder opens the uri as given.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)
                : item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file in the shared folder and hands out
                // a stream to fill it; it takes the mime type from the name's extension.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // If the insert is refused, nothing is written and the null check after the block
                // throws.
                if (soundUri != null) {
                    // The output stream is closed before the default is set, so the file is
                    // complete by then.
                    try (OutputStream out = resolver.openOutputStream(soundUri)) {
                        copy(in, out);
                    }
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // mkdirs is tried only when the folder is missing, and failing to create it aborts
                // with IOException.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                // A file with the same name in that folder is overwritten.
                File copy = new File(dir, name);
                try (OutputStream out = new FileOutputStream(copy)) {
                    copy(in, out);
                }
                // The entry is inserted only after the copy is finished, and the DATA column
                // points the media store at that file.
                values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
                soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        // Covers both branches: a refused insert on either path ends here as IOException.
        if (soundUri == null) {
            throw new IOException("Media store refused " + name);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
    }

    /**
     * Copies in 8192-byte chunks until read returns -1. It does not close either stream; the
     * callers' try-with-resources blocks do.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
