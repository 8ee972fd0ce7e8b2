/*
 * Handles metadata that arrives for one item: it removes dialog 3, clears infoTask and
 * pendingItem, fills the activity's track fields and shows dialog 2 with the scroll reset.
 */
package com.telnerix.lagureggaeskaoffline;

final class AudioItemMetadataCallback implements MetadataCallback {
	final Audio615359 activity;
	final AudioItem item;
	
	AudioItemMetadataCallback(Audio615359 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingItem = null;
		activity.trackTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings rather than null.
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
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
