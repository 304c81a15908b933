package com.dralerio.lagureggaecoverterbaru;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background; the callback is told whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean deleted = true;
        for (final String path : paths) {
            final File file = new File(path);
            // A path counts as gone if delete() succeeds or nothing exists there, so a missing
            // file is no failure. One failure makes the result false, but the remaining paths are
            // still tried.
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
