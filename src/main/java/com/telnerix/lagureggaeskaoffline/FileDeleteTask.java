package com.telnerix.lagureggaeskaoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback on the main thread whether all of them
 * are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already missing counts as deleted; one path left on disk makes the
            // result false. No paths gives true.
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onDeleteFinished(deleted);
        }
    }
}
