package com.bririvia.rajamziane;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute() off the main thread, then tells the listener
 * on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteListener {
        void onDeleted(boolean status);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleted(deleted);
    }
}
