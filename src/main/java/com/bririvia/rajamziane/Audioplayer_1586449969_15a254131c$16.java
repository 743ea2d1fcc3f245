package com.bririvia.rajamziane;

/**
 * Track data callback for val$item. A successful load is passed on to this$0.
 */
final class Audioplayer_1586449969_15a254131c$16 implements TrackDataLoader.LoadCallback {
    final /* synthetic */ Audioplayer_1586449969_15a254131c this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1586449969_15a254131c$16(Audioplayer_1586449969_15a254131c this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(TrackData createTrackData) {
        Audioplayer_1586449969_15a254131c.access$3300(this.this$0, this.val$item, createTrackData);
    }

    @Override
    public final void onError(String str, int requestCode) {
        // Only these two codes record the message. Every other error is ignored.
        if (requestCode == -3 || requestCode == -1) {
            this.this$0.lastErrorMessage = str;
        }
    }
}
