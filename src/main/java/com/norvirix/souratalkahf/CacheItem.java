package com.norvirix.souratalkahf;

/**
 * One cached URL: where its file is, whether it is downloaded, its status and its progress.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * An empty path means no file is known; the code checks its length, not null.
     */
    public String path = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    /**
     * The item of a URL the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field, so a new field must be added here or it will be lost from copies.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.downloaded = downloaded;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
