/*
 * Operations a client bound to the audio cache service may call: setting an item's progress,
 * status or downloaded flag, starting, cancelling and deleting downloads, switching or merging
 * cache files, and looking up items and paths by URL.
 */
package com.norvirix.souratalkahf;

/**
 * What a bound client may ask of the audio cache; AudioCacheService implements it.
 */
public interface AudioCacheApi {
    /**
     * Receives a URL and its new status; AudioCacheMap calls it from setStatus after releasing its
     * lock.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }

    void setItemProgress(String url, int progress);

    void setItemProgressStatus(String url, int progress, CacheItem.Status status);

    void setItemStatus(String url, CacheItem.Status status);

    void setItemDownloaded(String url, boolean downloaded);

    String getCacheDirectory();

    boolean downloadFile(String remoteUrl);

    boolean deleteDownload(String remoteUrl);

    void mergeAndDelete(String filename);

    void switchCurrentFile(String filename);

    CacheItem getCacheItem(String url);

    boolean isInCache(String url);

    boolean isAvailable(String url);

    void cancelDownload(String remoteUrl);

    String getFilePath(String url);

    String getTempPath(String url);
}
