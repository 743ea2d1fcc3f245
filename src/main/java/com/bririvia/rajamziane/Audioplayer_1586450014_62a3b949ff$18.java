package com.bririvia.rajamziane;

/**
 * Fallback with no track info: dismisses dialog 3 and shows dialog 2 with only the item's title
 * and description, other fields blank.
 */
final class Audioplayer_1586450014_62a3b949ff$18 implements Runnable {
    final AudioItem audioItem;
    final Audioplayer_1586450014_62a3b949ff activity;
    
    Audioplayer_1586450014_62a3b949ff$18(final Audioplayer_1586450014_62a3b949ff activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1586450014_62a3b949ff.access$5300(this.activity);
        Audioplayer_1586450014_62a3b949ff.access$5500(this.activity);
        this.activity.infoTitle = this.audioItem.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.audioItem.description;
        Audioplayer_1586450014_62a3b949ff.access$5100(this.activity);
        this.activity.infoDialogRequested = true;
        this.activity.showDialog(2);
    }
}
