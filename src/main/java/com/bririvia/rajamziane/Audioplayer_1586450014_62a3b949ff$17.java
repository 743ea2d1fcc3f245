package com.bririvia.rajamziane;

/**
 * Fills the activity's info fields from the fetched track info, then shows dialog 2 in place of
 * dialog 3.
 */
final class Audioplayer_1586450014_62a3b949ff$17 implements ResultCallback {
    final AudioItem audioItem;
    final Audioplayer_1586450014_62a3b949ff activity;
    
    Audioplayer_1586450014_62a3b949ff$17(final Audioplayer_1586450014_62a3b949ff activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onResult(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1586450014_62a3b949ff.access$5300(this.activity);
        this.activity.infoTitle = this.audioItem.title;
        // A null result blanks artist, album and genre, so values from a previously shown track
        // are not displayed.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.audioItem.description;
        Audioplayer_1586450014_62a3b949ff.access$5100(this.activity);
        // The flag is set before showDialog(2) is called.
        this.activity.infoDialogRequested = true;
        Audioplayer_1586450014_62a3b949ff.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
