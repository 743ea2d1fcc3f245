package com.bririvia.rajamziane;

import android.widget.Toast;

final class Audioplayer_1586450014_62a3b949ff$19 implements Runnable {
    final Audioplayer_1586450014_62a3b949ff activity;
    
    Audioplayer_1586450014_62a3b949ff$19(final Audioplayer_1586450014_62a3b949ff activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the message is not hidden behind
        // it.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
