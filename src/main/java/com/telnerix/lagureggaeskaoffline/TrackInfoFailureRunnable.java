/*
 * Removes dialog 3 and shows the unable_to_get_track_info message in a long toast.
 */
package com.telnerix.lagureggaeskaoffline;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Audio615359 activity;
	
	TrackInfoFailureRunnable(Audio615359 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		 .show();
	}
}
