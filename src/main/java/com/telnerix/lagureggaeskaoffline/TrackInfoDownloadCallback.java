package com.telnerix.lagureggaeskaoffline;

/**
 * Passes download results on to Audio615360 and keeps the page text of failed statuses.
 */
final class TrackInfoDownloadCallback implements MetadataFetchTask.DownloadCallback {
    final Audio615360 audio;
    final AudioItem item;

    TrackInfoDownloadCallback(Audio615360 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        Audio615360.access$3300(audio, item, result);
    }

    @Override
    public final void onStatus(String html, int state) {
        // Only statuses -3 and -1 store the html; other statuses leave lastBadHtml unchanged.
        if ((state == -3) || (state == -1)) {
            audio.lastBadHtml = html;
        }
    }
}
