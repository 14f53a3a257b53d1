package com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then tells the callback on the main
 * thread whether it went.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleteFinished(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public AsyncFileDeleter(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteFinished(deleted);
    }
}
