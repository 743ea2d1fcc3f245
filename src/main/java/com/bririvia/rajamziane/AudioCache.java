package com.bririvia.rajamziane;

/**
 * The audio cache as its clients see it: each item is a downloaded copy of one URI.
 */
public interface AudioCache {
    interface AudioCacheStatusListener {
        void onStatusChanged(String uri, CacheItem.CacheItemStatus status);
    }

    String getCacheDirectory();

    void setAvailable(String fromUri, boolean available);

    void setStatus(String fromUri, CacheItem.CacheItemStatus status);

    void setProgress(String fromUri, int progress);

    void setStatusWithProgress(String fromUri, int progress, CacheItem.CacheItemStatus status);

    CacheItem getItem(String key);

    boolean isInCache(String uri);

    boolean isReady(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);
}
