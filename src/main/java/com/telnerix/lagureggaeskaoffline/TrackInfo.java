package com.telnerix.lagureggaeskaoffline;

/**
 * Tags of a track file; a missing tag is "".
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    /**
     * Values are stored as given; the "" for a missing tag has to come from the caller.
     */
    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
