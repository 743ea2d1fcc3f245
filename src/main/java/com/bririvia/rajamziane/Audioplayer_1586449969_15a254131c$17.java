package com.bririvia.rajamziane;

final class Audioplayer_1586449969_15a254131c$17 implements ResultCallback {
    final /* synthetic */ Audioplayer_1586449969_15a254131c this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1586449969_15a254131c$17(Audioplayer_1586449969_15a254131c this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1586449969_15a254131c.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        Audioplayer_1586449969_15a254131c.access$5100(this.this$0);
        this.this$0.showTrackInfo = true;
        Audioplayer_1586449969_15a254131c.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
