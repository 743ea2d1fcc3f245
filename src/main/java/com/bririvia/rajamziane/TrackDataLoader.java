package com.bririvia.rajamziane;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's metadata on its own thread. The callback is called on that thread: onError
 * (-1 the source could not be opened, -2 it holds no track data, -3 it could not be read) and
 * then onLoaded, with null after an error. After cancel() neither is called, nor is the info of
 * the TrackData handed on.
 */
class TrackDataLoader extends Thread {
    interface LoadCallback {
        void onLoaded(TrackData data);

        void onError(String message, int code);
    }

    private final String path;
    private final LoadCallback callback;
    private volatile boolean cancelled;

    TrackDataLoader(String path, LoadCallback callback) {
        this.path = path;
        this.callback = callback;
    }

    void cancel() {
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void run() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackData data = null;
        String message = null;
        int code = 0;
        try {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
        } catch (RuntimeException e) {
            message = "Unable to open " + path + ": " + e;
            code = -1;
        }
        if (code == 0) {
            try {
                String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                TrackInfo info = new TrackInfo(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                if (title == null && info.artist == null && info.album == null && info.genre == null
                        && info.year == null) {
                    message = "No track data in " + path;
                    code = -2;
                } else {
                    data = new TrackData(info, this);
                }
            } catch (RuntimeException e) {
                message = "Unable to read " + path + ": " + e;
                code = -3;
            }
        }
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing is left to do with the retriever.
        }
        if (cancelled) {
            return;
        }
        if (code != 0) {
            callback.onError(message, code);
        }
        callback.onLoaded(data);
    }
}
