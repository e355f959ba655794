package com.dormeria.djtiktok2020;

/**
 * One entry of the audio cache: where its file lives, whether it is downloaded, its download
 * status and how many bytes have arrived so far.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String filePath = "";
    public boolean downloaded;
    public CacheStatus status = CacheStatus.READY;
    public int progressBytes;

    /**
     * A fresh item with no file, not downloaded and READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
