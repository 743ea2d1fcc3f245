package com.bririvia.rajamziane;

/**
 * Track-info callback that forwards the result together with the item captured at creation.
 */
final class Audioplayer_1586449910_7af91b72bf$16 implements TrackDataLoader.LoadCallback {
	final Audioplayer_1586449910_7af91b72bf this$0;

	final AudioItem val$item;

	Audioplayer_1586449910_7af91b72bf$16(final Audioplayer_1586449910_7af91b72bf this$0,
			final AudioItem item)
	{
		this.this$0 = this$0;
		val$item = item;
	}

	@Override
	public final void onLoaded(TrackData trackData)
	{
		Audioplayer_1586449910_7af91b72bf.access$3300(this$0, val$item, trackData);
	}

	@Override
	public final void onError(String message, int statusCode)
	{
		// Only status codes -3 and -1 store the message; other codes are dropped.
		if (statusCode == -3 || statusCode == -1)
		{
			this$0.errorMessage = message;
		}
	}
}
