package com.telnerix.lagureggaeskaoffline;

/**
 * Fallback that opens the same track info dialog using only the item's own title and description,
 * leaving the fetched fields empty.
 */
final class Audio615362$18 implements Runnable {

	final AudioItem item;
	final Audio615362 outer; 

	Audio615362$18(Audio615362 paramAudio, AudioItem paramAudioItem) {
		outer = paramAudio;
		item = paramAudioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.delayedThreadLink();
		outer.unthreadLink();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.initTrackInfoFields(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
