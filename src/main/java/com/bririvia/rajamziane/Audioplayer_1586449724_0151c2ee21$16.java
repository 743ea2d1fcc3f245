package com.bririvia.rajamziane;

/**
 * Receives track data loaded for val$item.
 */
class Audioplayer_1586449724_0151c2ee21$16 implements TrackDataLoader.LoadCallback
{
    final Audioplayer_1586449724_0151c2ee21 this$0;
    final AudioItem val$item;
    
    Audioplayer_1586449724_0151c2ee21$16(final Audioplayer_1586449724_0151c2ee21 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public void onError(final String s, final int n) {
        // Only codes -1 and -3 store the message in trackErrorMessage. All other codes are
        // ignored.
        if (n == -1 || n == -3) {
            this.this$0.trackErrorMessage = s;
        }
    }
    
    @Override
    public void onLoaded(final TrackData trackData) {
        Audioplayer_1586449724_0151c2ee21.access$3300(this.this$0, this.val$item, trackData);
    }
}
