/*
 * Fills Audio615360's track-info fields from the item's own title and description alone, blanking
 * artist, album, year and stream text. It then replaces dialog 3 with dialog 2, scrolled to the
 * top.
 */
package com.telnerix.lagureggaeskaoffline;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio615360 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio615360 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
