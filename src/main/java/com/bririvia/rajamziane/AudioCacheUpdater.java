package com.bririvia.rajamziane;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a download finished in a cache file other than the one AudioCacheService has open: KEY
 * becomes available and DOWNLOADED at PATH in the map published under AUDIO_CACHE_FILENAME, else
 * in the file of that name, which is then saved. SAVED or ERROR is broadcast with the intent's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.bririvia.rajamziane.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        String filename = intent.getStringExtra("com.bririvia.rajamziane.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.bririvia.rajamziane.extra.KEY");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            cache.setFilePath(key, intent.getStringExtra("com.bririvia.rajamziane.extra.PATH"));
            cache.setAvailable(key, true);
            cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            cache.save(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent("com.bririvia.rajamziane.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        stopForeground(true);
    }
}
