package com.bririvia.rajamziane;

final class Audioplayer_1586449969_15a254131c$18 implements Runnable {
    final /* synthetic */ Audioplayer_1586449969_15a254131c this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1586449969_15a254131c$18(Audioplayer_1586449969_15a254131c this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1586449969_15a254131c.access$5300(this.this$0);
        Audioplayer_1586449969_15a254131c.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        Audioplayer_1586449969_15a254131c.access$5100(this.this$0);
        this.this$0.showTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
