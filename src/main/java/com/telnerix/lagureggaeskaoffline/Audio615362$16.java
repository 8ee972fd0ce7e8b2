package com.telnerix.lagureggaeskaoffline;

/**
 * Download callback for track metadata that hands a successful result to the activity.
 */
final class Audio615362$16 implements MetadataFetchTask.DownloadCallback {

	final AudioItem item;
	final Audio615362 outer; 

	Audio615362$16(Audio615362 paramAudio, AudioItem paramAudioItem) {
		outer = paramAudio;
		item = paramAudioItem;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		outer.processDownloadedTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String errorHtml, int returnCode) {
		// Only return codes -3 and -1 keep the error page text; other failures are ignored here.
		if ((returnCode == -3) || (returnCode == -1)) {
			outer.lastErrorHtml = errorHtml;				
		}
	}

}
