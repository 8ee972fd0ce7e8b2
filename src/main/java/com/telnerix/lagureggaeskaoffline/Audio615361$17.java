package com.telnerix.lagureggaeskaoffline;

final class Audio615361$17 implements MetadataCallback {
    final Audio615361 owner;
    final AudioItem item;

    Audio615361$17(Audio615361 audio615361, AudioItem item) {
        owner = audio615361;
        this.item = item;
    }

    /**
     * Fills the track info dialog from the metadata. The dialog is shown even when the metadata is
     * null.
     */
    @Override
    public final void onTrackInfo(TrackInfo metaData) {
        owner.removeDialog(3);
        owner.dismissProgressDialog();
        owner.trackInfoTitle = item.title;
        if (metaData != null) {
            owner.trackInfoArtist = metaData.artist;
            owner.trackInfoAlbum = metaData.album;
            owner.trackInfoYear = metaData.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, even when metadata is present.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
