/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained; unlike the
 * success paths, it leaves infoTask and pendingItem unchanged.
 */
package com.telnerix.lagureggaeskaoffline;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio615360 audio;

    UnableToGetTrackInfoRunnable(Audio615360 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
