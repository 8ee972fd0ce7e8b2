package com.telnerix.lagureggaeskaoffline;

/**
 * Passes download results on to Audio615360 and remembers a stream whose server has no usable status page.
 */
final class TrackInfoDownloadCallback implements MetadataFetchTask.DownloadCallback {
    final Audio615360 audio;
    final AudioItem item;

    TrackInfoDownloadCallback(Audio615360 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadError(String html, int state) {
        // Only statuses -3 and -1 (no usable status page) store the item's url, so it is not
        // fetched again; other statuses leave lastBadUri unchanged.
        if ((state == -3) || (state == -1)) {
            audio.lastBadUri = item.uri;
        }
    }
}
