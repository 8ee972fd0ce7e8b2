/*
 * Takes the result of a metadata lookup and shows it in Audio615360's track-info dialog, replacing
 * dialog 3 with dialog 2. It resets the scroll position and clears the pending item and info task.
 */
package com.telnerix.lagureggaeskaoffline;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio615360 audio;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio615360 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog; the tag fields are set to empty strings so values
        // from an earlier track are not shown.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
