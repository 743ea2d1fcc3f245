package com.bririvia.rajamziane;

/**
 * Shows dialog 2 with only the item's title and path; every other info field is emptied.
 */
final class Audioplayer_1586449910_7af91b72bf$18 implements Runnable {
	final Audioplayer_1586449910_7af91b72bf this$0;

	final AudioItem val$item;

	Audioplayer_1586449910_7af91b72bf$18(final Audioplayer_1586449910_7af91b72bf this$0,
			final AudioItem item)
	{
		this.this$0 = this$0;
		val$item = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audioplayer_1586449910_7af91b72bf.access$5300(this$0);
		Audioplayer_1586449910_7af91b72bf.access$5500(this$0);
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoPath = val$item.path;
		Audioplayer_1586449910_7af91b72bf.access$5100(this$0);
		this$0.trackInfoLoaded = true;
		this$0.showDialog(2);
	}
}
