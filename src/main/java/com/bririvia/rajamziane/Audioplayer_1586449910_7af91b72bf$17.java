package com.bririvia.rajamziane;

/**
 * Details callback for one item. Title and path always come from the item.
 */
final class Audioplayer_1586449910_7af91b72bf$17 implements ResultCallback {
	final Audioplayer_1586449910_7af91b72bf this$0;

	final AudioItem val$item;

	Audioplayer_1586449910_7af91b72bf$17(final Audioplayer_1586449910_7af91b72bf this$0,
			final AudioItem item)
	{
		this.this$0 = this$0;
		val$item = item;
	}

	@Override
	public final void onResult(final TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		Audioplayer_1586449910_7af91b72bf.access$5300(this$0);
		this$0.infoTitle = val$item.title;
		// Null details leave artist, album and year empty rather than keeping values from an
		// earlier track.
		if (trackInfo != null)
		{
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoYear = trackInfo.year;
		}
		else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoComment = "";
		this$0.infoPath = val$item.path;
		Audioplayer_1586449910_7af91b72bf.access$5100(this$0);
		this$0.trackInfoLoaded = true;
		Audioplayer_1586449910_7af91b72bf.access$5500(this$0);
		this$0.showDialog(2);
	}
}
