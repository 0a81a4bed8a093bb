package com.selmelix.zombiesounds;

/**
 * The database of the cached audio files, each kept by the URI it was downloaded from
 * 
 * @see AudioCacheMap
 */
public interface CacheStore {

    /**
     * Told about every status change of a cached item
     */
    public interface CacheListener {
        void onStatusChanged(String fileUri, CacheItem.CacheStatus status);
    }

    void setProgress(String fromUri, int progress);

    void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status);

    String getFilePath(String fromUri);

    CacheItem.CacheStatus getStatus(String fromUri);

    boolean isCached(String fromUri);

    boolean contains(String fromUri);

    void setStatus(String fromUri, CacheItem.CacheStatus status);

    void setDownloaded(String fromUri, boolean downloaded);

    void setPath(String fromUri, String toPath);

    void setListener(CacheListener listener);

    String getTempPath(String fromUri);

    String generatePath(String fromUri);

    /**
     * The folder of the audio files; a Context has a getCacheDir() of its own
     */
    String getCacheDirPath();

    CacheItem getItem(String fromUri);
}
