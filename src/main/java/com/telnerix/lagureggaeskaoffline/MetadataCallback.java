package com.telnerix.lagureggaeskaoffline;

/**
 * Receives the result of a {@link FileMetadataTask} on the main thread.
 */
interface MetadataCallback {
    /** @param info the file's tags, or null when the file could not be read */
    void onTrackInfo(TrackInfo info);
}
