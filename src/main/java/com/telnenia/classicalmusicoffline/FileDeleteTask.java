/*
 * Runs a batch of file deletions as an AsyncTask: doInBackground deletes every path and folds the
 * results into one boolean, which onPostExecute passes to the callback on the main thread.
 */
package com.telnenia.classicalmusicoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on the main thread whether all went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= still tries every later path after a failure. An empty
            // batch reports true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The callback must not be null, and it runs only if the task was not cancelled.
        callback.onResult(result);
    }
}
