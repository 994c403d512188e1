/*
 * Deletes each given path on AsyncTask's worker thread, then hands one overall result to the
 * callback on the main thread. A null callback is skipped, and with no paths the result is true.
 */
package com.velsatix.shaniatwainsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether they are all gone.
 */
class DeleteFileTask
        extends AsyncTask<String, Void, Boolean> {

    interface DeleteFileCallback {
        void onComplete(boolean success);
    }

    private final DeleteFileCallback callback;

    DeleteFileTask(DeleteFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A failed delete counts only if the file is still there, so a path that was already
            // missing is a success.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
