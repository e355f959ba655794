/*
 * Declares what a client can do with the audio cache by key: query an item's file, name and state,
 * start, queue or cancel its download, delete its file, set its fields, and pick or load the
 * current cache file.
 */
package com.dormeria.djtiktok2020;

import android.app.PendingIntent;

/**
 * What a client of the audio cache can ask of it. AudioCacheService implements it.
 */
public interface AudioCacheController {

    /**
     * AudioCacheMap calls this from setStatus after releasing its lock, with the key and the
     * status just set.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void setCurrentFile(String fileName);

    void loadCacheFile(String fileName);

    String getCacheDirectory();

    String getFileName(String key);

    String getFilePath(String key);

    boolean isCached(String key);

    boolean hasItem(String key);

    CacheItem getItem(String key);

    boolean downloadFile(String key);

    boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayAction);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    void setItemDownloaded(String key, boolean isDownloaded);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemProgress(String key, int bytes);

    void updateItem(String key, int bytes, CacheItem.CacheStatus status);
}
