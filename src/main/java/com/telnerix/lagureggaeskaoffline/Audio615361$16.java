package com.telnerix.lagureggaeskaoffline;

/**
 * Callback for fetching stream details for one item. The details are passed to the owner on
 * success.
 */
final class Audio615361$16 implements TrackInfoFetcher.DownloadCallback {
    final Audio615361 owner;
    final AudioItem item;

    Audio615361$16(Audio615361 audio615361, AudioItem item) {
        owner = audio615361;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int failureReason) {
        // Only for failure codes -3 and -1 is the returned HTML kept on the owner. Other failures
        // are ignored here.
        if (failureReason == -3 || failureReason == -1) {
            owner.lastBadHtml = html;
        }
    }
}
