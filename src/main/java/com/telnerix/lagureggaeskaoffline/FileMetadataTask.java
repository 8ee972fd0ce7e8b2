package com.telnerix.lagureggaeskaoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Tag lookup: reads title, artist, album and year of a bundled asset, run as
 * execute(AssetFileDescriptor) (the task closes it), or of a file path or http(s) url, run as
 * execute(String). The callback runs on the main thread, with null when the source cannot be read.
 */
final class FileMetadataTask extends TrackInfoTask<Object, TrackInfo> {
    private final MetadataCallback callback;

    FileMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(Object... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first source is read.
            if (sources[0] instanceof AssetFileDescriptor) {
                AssetFileDescriptor afd = (AssetFileDescriptor) sources[0];
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else {
                String uri = (String) sources[0];
                if (uri.startsWith("http://") || uri.startsWith("https://")) {
                    // The overload with a header map is the one that takes a network URL; the
                    // plain one takes a path.
                    retriever.setDataSource(uri, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(uri);
                }
            }
            return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                // The task owns the descriptor and closes it after a failure as well.
                if (sources[0] instanceof AssetFileDescriptor) {
                    ((AssetFileDescriptor) sources[0]).close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag is passed on as "".
        return value != null ? value : "";
    }
}
