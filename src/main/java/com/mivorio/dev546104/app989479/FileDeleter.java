/*
 * Deletes a batch of paths on AsyncTask's background thread and hands a single all-succeeded flag
 * to an optional callback on the main thread.
 */
package com.mivorio.dev546104.app989479;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that no longer exists counts as deleted. One failed delete makes the result
            // false, but the rest are still tried. No paths at all give true.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
