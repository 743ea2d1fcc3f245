package com.bririvia.rajamziane;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, genre and comment are
 * cleared.
 */
class Audioplayer_1586449724_0151c2ee21$18 implements Runnable
{
    final Audioplayer_1586449724_0151c2ee21 this$0;
    final AudioItem val$item;
    
    Audioplayer_1586449724_0151c2ee21$18(final Audioplayer_1586449724_0151c2ee21 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1586449724_0151c2ee21.access$5300(this.this$0);
        Audioplayer_1586449724_0151c2ee21.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audioplayer_1586449724_0151c2ee21.access$5100(this.this$0);
        // Set before showDialog so the dialog finds the info ready.
        this.this$0.infoAvailable = true;
        this.this$0.showDialog(2);
    }
}
