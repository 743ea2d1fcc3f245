package com.bririvia.rajamziane;

import android.widget.Toast;

final class Audioplayer_1586449969_15a254131c$19 implements Runnable {
    final /* synthetic */ Audioplayer_1586449969_15a254131c this$0;

    Audioplayer_1586449969_15a254131c$19(Audioplayer_1586449969_15a254131c this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
