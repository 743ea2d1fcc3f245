package com.bririvia.rajamziane;

import android.widget.Toast;

/**
 * On failure, removes dialog 3 and shows a long toast; duration 1 is Toast.LENGTH_LONG.
 */
final class Audioplayer_1586449910_7af91b72bf$19 implements Runnable {
	final Audioplayer_1586449910_7af91b72bf this$0;

	Audioplayer_1586449910_7af91b72bf$19(final Audioplayer_1586449910_7af91b72bf this$0)
	{
		this.this$0 = this$0;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
