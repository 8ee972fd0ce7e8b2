package com.telnerix.lagureggaeskaoffline;

/**
 * Shows the track info dialog from fetched metadata. A null result blanks artist, album and year,
 * while title and description always come from the item.
 */
final class Audio615362$17 implements MetadataCallback {

	final AudioItem item;
	final Audio615362 outer; 

	Audio615362$17(Audio615362 paramAudio, AudioItem paramAudioItem) {
		outer = paramAudio;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is dismissed before dialog 2 opens, and the fields are set before showDialog so
		// the dialog shows current values.
		outer.removeDialog(3);
		outer.delayedThreadLink();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.initTrackInfoFields(outer);
		outer.showingTrackInfo = true;
		outer.unthreadLink();
		outer.showDialog(2);
	}

}
