package com.telnerix.lagureggaeskaoffline;

import android.os.AsyncTask;

/**
 * Common type of the two track-info lookups (stream status and file tags), so that a screen can
 * keep the running lookup in one field and cancel it when the progress dialog is cancelled.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
