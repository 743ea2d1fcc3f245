/*
 * Takes a track's info once TrackData posts it to the main thread.
 */
package com.bririvia.rajamziane;

interface ResultCallback {
    void onResult(TrackInfo info);
}
