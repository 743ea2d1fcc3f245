package com.bririvia.rajamziane;

import android.os.Handler;
import android.os.Looper;

/**
 * The metadata TrackDataLoader read from one track.
 */
class TrackData {
    final TrackInfo info;

    TrackData(TrackInfo info) {
        this.info = info;
    }

    /**
     * Hands the track info to the callback on the main thread.
     */
    void postTrackInfo(ResultCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(info));
    }
}
