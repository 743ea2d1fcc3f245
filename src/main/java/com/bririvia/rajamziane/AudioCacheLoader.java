/*
 * Loads a saved cache map on the IntentService worker thread, publishes it through
 * AudioCacheService under its file name, and reports the outcome as a local broadcast whose action
 * ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.bririvia.rajamziane;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME, publishes its map with AudioCacheService.putCache and broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR, passing on FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.bririvia.rajamziane.extra.FILENAME");
        String result;
        try {
            // The map is published only if load returns, so a failed read never replaces what
            // AudioCacheService already holds under this name.
            AudioCacheService.putCache(filename, AudioCacheMap.load(getFileStreamPath(filename)));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.bririvia.rajamziane.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bririvia.rajamziane.extra.FILENAME", filename);
        // The flag is not used here; it is only passed back to receivers, as false when the
        // request lacked it.
        broadcastIntent.putExtra("com.bririvia.rajamziane.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.bririvia.rajamziane.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
