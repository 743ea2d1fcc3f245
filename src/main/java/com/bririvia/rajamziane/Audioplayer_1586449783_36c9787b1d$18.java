package com.bririvia.rajamziane;

final class Audioplayer_1586449783_36c9787b1d$18 implements Runnable {
  final Audioplayer_1586449783_36c9787b1d this$0;
  
  final AudioItem val$item;
  
  Audioplayer_1586449783_36c9787b1d$18(Audioplayer_1586449783_36c9787b1d paramAudioplayer_1586449783_36c9787b1d, AudioItem paramAudioItem) {
    this$0 = paramAudioplayer_1586449783_36c9787b1d;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audioplayer_1586449783_36c9787b1d.access$5300(this$0);
		Audioplayer_1586449783_36c9787b1d.access$5500(this$0);

    this$0.dialogTitle = val$item.title;
    this$0.dialogArtist = "";
    this$0.dialogAlbum = "";
    this$0.dialogGenre = "";
    this$0.dialogComment = "";
    this$0.dialogDescription = val$item.description;
		Audioplayer_1586449783_36c9787b1d.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
