package com.bririvia.rajamziane;

final class Audioplayer_1586449783_36c9787b1d$17 implements ResultCallback {
  final Audioplayer_1586449783_36c9787b1d this$0;
  
  final AudioItem val$item;
  
  Audioplayer_1586449783_36c9787b1d$17(Audioplayer_1586449783_36c9787b1d paramAudioplayer_1586449783_36c9787b1d, AudioItem paramAudioItem) {
    this$0 = paramAudioplayer_1586449783_36c9787b1d;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void onResult(TrackInfo paramTrackInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    Audioplayer_1586449783_36c9787b1d.access$5300(this$0);
    this$0.dialogTitle = val$item.title;
    // With no track info, artist, album and genre are blanked so that values from an earlier
    // dialog do not show.
    if (paramTrackInfo != null) {
      this$0.dialogArtist = paramTrackInfo.artist;
      this$0.dialogAlbum = paramTrackInfo.album;
      this$0.dialogGenre = paramTrackInfo.genre;
    } else {
      this$0.dialogArtist = "";
      this$0.dialogAlbum = "";
      this$0.dialogGenre = "";
    } 
    this$0.dialogComment = "";
    this$0.dialogDescription = val$item.description;
		Audioplayer_1586449783_36c9787b1d.access$5100(this$0);
    // Set before showDialog(2) is called.
    this$0.showingTrackInfo = true;
		Audioplayer_1586449783_36c9787b1d.access$5500(this$0);
    this$0.showDialog(2);
  }
}
