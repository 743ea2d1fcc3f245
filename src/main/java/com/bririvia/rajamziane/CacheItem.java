package com.bririvia.rajamziane;

/**
 * One cached URI: where its file is, whether the file is there to play, and how its download
 * goes.
 */
public class CacheItem {
    public enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filePath = "";
    public boolean available;
    public CacheItemStatus status = CacheItemStatus.READY;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
