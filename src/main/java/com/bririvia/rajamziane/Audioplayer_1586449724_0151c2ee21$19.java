package com.bririvia.rajamziane;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that no track info could be obtained.
 */
class Audioplayer_1586449724_0151c2ee21$19 implements Runnable
{
    final Audioplayer_1586449724_0151c2ee21 this$0;
    
    Audioplayer_1586449724_0151c2ee21$19(final Audioplayer_1586449724_0151c2ee21 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
