package com.selmelix.zombiesounds;

/**
 * One cached audio file: where it is, its status, whether it is downloaded and how far
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String path = "";
    CacheStatus status = CacheStatus.NONE;
    boolean downloaded;
    int progress;

    /**
     * The item of a URI that the cache doesn't hold
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
