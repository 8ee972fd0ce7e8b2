package com.telnerix.lagureggaeskaoffline;

import android.widget.Toast;

final class Audio615361$19 implements Runnable {
    final Audio615361 owner;

    Audio615361$19(Audio615361 audio615361) {
        owner = audio615361;
    }

    /**
     * Removes dialog 3 and tells the user that track info could not be fetched.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
