package com.telnerix.lagureggaeskaoffline;

final class Audio615361$18 implements Runnable {
    final Audio615361 owner;
    final AudioItem item;

    Audio615361$18(Audio615361 audio615361, AudioItem item) {
        owner = audio615361;
        this.item = item;
    }

    /**
     * Shows the track info dialog with only the item's own title and description, clearing every
     * other field.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissProgressDialog();
        // Unlike the metadata callback, this prepares the dialog before the fields are set.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
