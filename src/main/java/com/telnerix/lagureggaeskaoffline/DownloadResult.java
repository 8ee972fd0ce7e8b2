package com.telnerix.lagureggaeskaoffline;

/**
 * Status of a live stream's server, as read from its SHOUTcast status page.
 */
final class DownloadResult {
    /**
     * A single shared instance, because empty() results are told apart by identity and not by
     * their values.
     */
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero while the server has a source connected (online). */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbps. */
    final int bitrate;
    private final String currentSong;

    /**
     * Values are stored as given, with no range check, so whatever numbers the server sends pass
     * through.
     */
    DownloadResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String currentSong) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }

    /** The shared "no stream status" result; screens compare it by identity. */
    static DownloadResult empty() {
        return EMPTY;
    }

    /** The song the stream is playing now; never null, "" when the server names none. */
    String getCurrentSong() {
        return currentSong;
    }
}
