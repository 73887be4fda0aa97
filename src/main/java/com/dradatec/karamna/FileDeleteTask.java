/*
 * Deletes the file at the first given path on a background thread, then passes File.delete's
 * result to the callback on the main thread; further paths are ignored.
 */
package com.dradatec.karamna;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
