package com.bririvia.rajamziane;

/**
 * Forwards the loaded track data, together with the item it was requested for, to the activity.
 */
final class Audioplayer_1586450014_62a3b949ff$16 implements TrackDataLoader.LoadCallback {
    final AudioItem audioItem;
    final Audioplayer_1586450014_62a3b949ff activity;
    
    Audioplayer_1586450014_62a3b949ff$16(final Audioplayer_1586450014_62a3b949ff activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onLoaded(final TrackData trackData) {
        Audioplayer_1586450014_62a3b949ff.access$3300(this.activity, this.audioItem, trackData);
    }
    
    @Override
    public final void onError(final String message, final int n) {
        // Only codes -3 and -1 store the message as the activity's error; any other status is
        // ignored.
        if (n == -3 || n == -1) {
            this.activity.errorMessage = message;
        }
    }
}
