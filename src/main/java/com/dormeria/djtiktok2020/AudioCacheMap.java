/*
 * Keeps each key's state in an insertion-ordered LinkedHashMap, with accessors synchronized on
 * this map. Setters create missing entries through item(). Any insert past the limit evicts the
 * eldest entry inside that put, and its file goes to FileDeleteTask. load and save keep the same
 * order, so a reloaded map evicts the same entries first.
 */
package com.dormeria.djtiktok2020;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The index of cached audio items, keyed by their download URL, holding at most size entries.
 * When one more is added, the eldest entry is pushed out and its downloaded file deleted. A cache
 * file holds the entries, eldest first, as a JSON array in the app's private files.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDelete(String key, String filePath, boolean deleted);
    }

    /**
     * Limit 0 makes each insert evict itself at once: item() puts the entry, size 1 exceeds 0, and
     * it is removed, so setters write to a detached item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheController.StatusListener statusListener;
    public DeleteCallback deleteCallback;
    /**
     * Insertion order: get never reorders and re-putting a present key keeps its place, so the
     * eldest is the first key added.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insert; with maxSize 3, a fourth key makes size 4, so the first
                // key is removed.
                if (size() <= maxSize) {
                    return false;
                }
                pushOut(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void pushOut(final String key, CacheItem item) {
        final String path = item.filePath;
        if (item.downloaded && path.length() > 0) {
            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onResult(boolean deleted) {
                    if (deleteCallback != null) {
                        deleteCallback.onDelete(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Unlike getItem, this inserts an empty item for an unknown key, and that insert can evict the
     * eldest entry.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Locks this map, then other. Keys already here keep their place but take other's item object,
     * which is now shared by both maps. Overflow evicts this map's eldest entries and their files.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * The audio folder inside the app's cache directory, which Android gives every app process as
     * java.io.tmpdir, so no Context is needed.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    public synchronized String getFileName(String key) {
        // An unknown key gives the path "", whose name is also "".
        return new File(getFilePath(key)).getName();
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        // The listener is called after the lock is released, so it does not run while holding this
        // map.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * The URL's last path segment, prefixed with the URL's hash so that different URLs ending
     * alike get different files.
     */
    public String createFilePath(String key) {
        // A key ending "/b%20c.mp3?x=1" loses "?x=1", keeps "b%20c.mp3" and becomes "b_20c.mp3".
        // toHexString writes negative hashes as unsigned hex.
        String name = key.replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int bytes) {
        item(key).progressBytes = bytes;
    }

    public void update(String key, int bytes, CacheItem.CacheStatus status) {
        setProgress(key, bytes);
        setStatus(key, status);
    }

    /**
     * Reads a cache file written by save into a new map of the service's default size.
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        // There is no delete callback here. With a default size of 2 and three entries in the
        // file, reading pushes out the first entry and deletes its file unreported.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (InputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                // item() inserts in file order, so eldest-first survives. A repeated key
                // overwrites the same item and keeps its first place.
                CacheItem item = map.item(entry.getString("key"));
                item.filePath = entry.getString("filePath");
                item.downloaded = entry.getBoolean("downloaded");
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // caught below.
                item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
                item.progressBytes = entry.getInt("progressBytes");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // FileNotFoundException is not caught here, so callers can tell a missing file from an
            // unreadable one.
            throw new IOException("Unreadable cache file " + fileName, e);
        }
        return map;
    }

    public synchronized void save(Context context, String fileName) throws IOException {
        JSONArray entries = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                entries.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("filePath", item.filePath)
                        .put("downloaded", item.downloaded)
                        .put("status", item.status.name())
                        .put("progressBytes", item.progressBytes));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(entries.toString().getBytes("UTF-8"));
        }
    }
}
