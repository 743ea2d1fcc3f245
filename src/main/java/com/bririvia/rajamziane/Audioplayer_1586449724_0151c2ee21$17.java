package com.bririvia.rajamziane;

/**
 * Fills the info fields for val$item and shows dialog 2, replacing dialog 3.
 */
class Audioplayer_1586449724_0151c2ee21$17 implements ResultCallback
{
    final Audioplayer_1586449724_0151c2ee21 this$0;
    final AudioItem val$item;
    
    Audioplayer_1586449724_0151c2ee21$17(final Audioplayer_1586449724_0151c2ee21 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public void onResult(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1586449724_0151c2ee21.access$5300(this.this$0);
        // Title and description always come from the item, never from trackInfo.
        this.this$0.infoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        }
        else {
            // With no trackInfo, these fields are cleared so values from an earlier track do not
            // show.
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audioplayer_1586449724_0151c2ee21.access$5100(this.this$0);
        // Set before showDialog so the dialog finds the info ready.
        this.this$0.infoAvailable = true;
        Audioplayer_1586449724_0151c2ee21.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
