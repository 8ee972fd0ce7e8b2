package com.telnerix.lagureggaeskaoffline;

import android.widget.Toast;

/**
 * Failure path that closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audio615362$19 implements Runnable {

	final Audio615362 outer;

	Audio615362$19(Audio615362 paramAudio) {
		outer = paramAudio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
