package com.bririvia.rajamziane;

final class Audioplayer_1586449783_36c9787b1d$16 implements TrackDataLoader.LoadCallback {
  final Audioplayer_1586449783_36c9787b1d this$0;
  final AudioItem val$item;
  
  Audioplayer_1586449783_36c9787b1d$16(Audioplayer_1586449783_36c9787b1d paramAudioplayer_1586449783_36c9787b1d, AudioItem paramAudioItem) {
    this$0 = paramAudioplayer_1586449783_36c9787b1d;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(TrackData paramTrackData) {
    Audioplayer_1586449783_36c9787b1d.access$3300(this$0, val$item, paramTrackData);
  }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    // Only codes -3 and -1 record the message. Other error codes are ignored.
    if (paramInt == -3 || paramInt == -1)
      this$0.trackInfoError = paramString; 
  }
}
