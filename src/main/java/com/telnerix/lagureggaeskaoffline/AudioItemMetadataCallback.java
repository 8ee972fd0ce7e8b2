package com.telnerix.lagureggaeskaoffline;

final class AudioItemMetadataCallback implements MetadataCallback {
	final Audio615359 activity;
	final AudioItem item;
	
	AudioItemMetadataCallback(Audio615359 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackInfo trackInfo) {
		// Removes dialog 3 before showing dialog 2 with the fetched metadata.
		activity.removeDialog(3);
		activity.removeStreamingEvents();
		activity.trackTitle = item.title;
		// When no metadata is returned, the fields are cleared so that values from the previous
		// track are not shown.
		if (trackInfo != null) {
		    activity.trackArtist = trackInfo.artist;
		    activity.trackAlbum = trackInfo.album;
		    activity.trackYear = trackInfo.year;
		}
		else {
			activity.trackArtist = "";
		    activity.trackAlbum = "";
		    activity.trackYear = "";
		}
		// The shoutcast field is always cleared because metadata for an item never supplies it.
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.cacheTrackInfoViewFields();
		activity.showingTrackInfo = true;
		activity.setTrackInfoDismissListener();
		activity.showDialog(2);
	}
}
