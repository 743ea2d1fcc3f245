package com.bririvia.rajamziane;

import android.os.Handler;
import android.os.Looper;

/**
 * The metadata TrackDataLoader read from one track.
 */
class TrackData {
    final TrackInfo info;
    private final TrackDataLoader loader;

    TrackData(TrackInfo info, TrackDataLoader loader) {
        this.info = info;
        this.loader = loader;
    }

    /**
     * Hands the track info to the callback on the main thread, unless the loader has been
     * cancelled by then (the screen has gone or asked for another track).
     */
    void postTrackInfo(ResultCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!loader.isCancelled()) {
                callback.onResult(info);
            }
        });
    }
}
