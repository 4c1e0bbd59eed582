/*
 * Deletes the given files on a background thread and passes one combined result to the callback on
 * the main thread. Because the per-file results are ANDed, the result is true only when every
 * delete succeeded, and it is true when no paths are given.
 */
package com.velsatix.johnnyhallydaysongs;

import android.os.AsyncTask;

import java.io.File;

public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        this.callback.onDeleteResult(deleted);
    }

    public interface DeleteCallback {
        void onDeleteResult(boolean deleted);
    }
}
