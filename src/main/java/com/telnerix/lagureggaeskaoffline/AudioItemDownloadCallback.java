/*
 * Passes a finished metadata download for one item to the activity to show, and on error codes -3
 * or -1 records the item's URI as lastBadUri.
 */
package com.telnerix.lagureggaeskaoffline;

final class AudioItemDownloadCallback implements MetadataFetchTask.DownloadCallback {
	final Audio615359 activity;
	final AudioItem item;
	
	AudioItemDownloadCallback(Audio615359 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String html, int errno) {
		switch (errno) {
		case -3:
		case -1:
			activity.lastBadUri = item.uri;
			break;
		}
	}
}
