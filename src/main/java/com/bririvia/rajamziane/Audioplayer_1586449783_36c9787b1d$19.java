package com.bririvia.rajamziane;

import android.widget.Toast;

final class Audioplayer_1586449783_36c9787b1d$19 implements Runnable {
  final Audioplayer_1586449783_36c9787b1d this$0;
  
  Audioplayer_1586449783_36c9787b1d$19(Audioplayer_1586449783_36c9787b1d paramAudioplayer_1586449783_36c9787b1d) {
    this$0 = paramAudioplayer_1586449783_36c9787b1d;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
