/*
 * Shows track info for an item from its own title and description alone, with empty artist, album,
 * year and shoutcast fields: it removes dialog 3, resets scrolling and shows dialog 2.
 */
package com.telnerix.lagureggaeskaoffline;

final class AudioItemInfoRunnable implements Runnable {
	final Audio615359 activity;
	final AudioItem item;
	
	AudioItemInfoRunnable(Audio615359 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
