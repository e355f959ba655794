/*
 * Keeps one in-memory AudioCacheMap for the current cache file and starts downloads of keyed audio
 * items through the FileDownloader service. Four inner receivers take results from the downloader,
 * loader, saver and updater services. They update the map entries, the pending-download set and a
 * foreground counter, and they rebroadcast outcomes under the AudioCache actions. Maps reach the
 * loader and saver services through a static registry keyed by file name. Switching files saves
 * the outgoing map and loads the new one. Other saves run when lastChangeTime passes lastSaveTime,
 * mostly after the last pending download ends and in onDestroy.
 */
package com.dormeria.djtiktok2020;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheController. The public final methods read or change the current map and
 * start other services, and the inner receivers apply the results those services report back.
 */
public class AudioCacheService extends Service
        implements AudioCacheController {

    /**
     * Outside listener that cacheStatusListener calls after its own broadcast; when it is null
     * that call is skipped.
     */
    private AudioCacheController.StatusListener statusListener;
    /**
     * currentFileName names the cache file whose entries live in cache, and an empty value means
     * no file has been chosen yet, which setCurrentFile treats as the merge case. A non-empty
     * queuedFileName is loaded once the running save reports any result.
     */
    private String currentFileName = "", queuedFileName = "";
    /**
     * All three are System.currentTimeMillis values. isDirty compares the first two, and
     * saveStartTime holds the start of the running save so that SAVED can copy it into
     * lastSaveTime.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * The single load and single save this service tracks. startLoader and startSaver refuse a
     * second request for the same name, and receivers ignore results for other names and reset the
     * matching field to "" when done.
     */
    private String loadingFileName, savingFileName;
    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * onDestroy unregisters it and sets the field back to null.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Keys of downloads started or reported as running that have not finished yet. Every remover
     * sets the field to null once the set is empty, so null is the empty state.
     */
    private Set<String> pendingDownloads;
    /**
     * Built once and reused, so each progress update edits the same builder that showForeground
     * posted.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Counts started downloads that have no final result yet. Each final result lowers it by one,
     * clamped at zero, and at zero the map is saved if dirty and the foreground notification is
     * removed.
     */
    private int foregroundCount;
    // caches handed over to the saver/loader services, keyed by cache file name
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Assigned in onCreate; every broadcast below uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Passed to each map this service creates and reattached to reused maps. A delete result
     * becomes a DELETED broadcast or an ERROR broadcast whose message includes the path.
     */
    private AudioCacheMap.DeleteCallback deleteListener=
            new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * The field initializer makes cache non-null from construction; onCreate replaces this map
     * only if it is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Size passed to every AudioCacheMap this service constructs.
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * Each call raises foregroundCount by one and posts under the same notification id, so
     * repeated calls replace one notification rather than stacking several.
     */
    private void showForeground(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored. A null cache removes the entry, so registering null
     * unregisters the name.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName!=null && fileName.length()>0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(fileName, cache);
                } else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, a registry not yet created, or a name with no entry.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap cache = null;
        if (fileName!=null && fileName.length()>0 &&
                cacheRegistry != null) {
            cache = cacheRegistry.get(fileName);
        }
        return cache;
    }

    /**
     * Stores a true flag under "notfound_" plus the name, e.g. "notfound_a.cache" for "a.cache",
     * in this service's private preferences. loadCacheFile reads the flag and skips such files;
     * apply writes asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName!=null && fileName.length()>0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Ignores empty names, a null map and a repeat of the file already being saved. The map is
     * registered before the intent goes out, so getCache returns it for the FILENAME extra.
     * saveStartTime is taken before the start, so changes made during the save still count as
     * dirty afterwards.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length()>0 && cache != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            intent.putExtra("com.dormeria.djtiktok2020.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A repeat of the file already loading is ignored. Clearing a matching queuedFileName keeps
     * the saver receiver from starting the same load a second time.
     */
    final void startLoader(String fileName) {
        if (fileName!=null && fileName.length()>0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dormeria.djtiktok2020.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Reuses a cache already registered under fileName and points its listeners at this service.
     * Otherwise the file is loaded asynchronously, meanwhile into an empty cache, or with
     * allowMerge into the outgoing one, whose entries the load then merges. With allowMerge, the
     * outgoing cache's entries are merged into the reused one.
     */
    private void switchToFile(String fileName, boolean allowMerge) {
        // A registered map means the file was loaded before or a load into a placeholder is
        // already running, so no new load starts.
        AudioCacheMap prevCache = getCache(fileName);
        if (prevCache == null) {
            // Without merge, or with no current map, the placeholder starts empty; with merge the
            // outgoing map itself becomes the placeholder and keeps its entries.
            if (!allowMerge || cache == null) {
                cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            }
            cache.statusListener = cacheStatusListener;
            // Registering before the load starts lets a later switch to the same name find this
            // placeholder through getCache instead of starting a second load.
            registerCache(fileName, cache);
            startLoader(fileName);
        } else {
            // A registered map may carry other listeners or none. Pointing them here makes its
            // changes broadcast from this service and stamp lastChangeTime.
            prevCache.deleteCallback = deleteListener;
            prevCache.statusListener = cacheStatusListener;
            // The identity check keeps a map from merging into itself when the current map is the
            // registered one.
            if (allowMerge && cache != null && prevCache != cache) {
                prevCache.mergeFrom(cache);
            }
            cache = prevCache;
        }
        currentFileName = fileName;
    }

    /**
     * Saves under currentFileName with the current map. startSaver ignores an empty name, so
     * nothing is saved before a file has been chosen.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app see it. FROM_URI
     * carries the key and TO_PATH the path of the file already present.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dormeria.djtiktok2020.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dormeria.djtiktok2020.extra.FROM_URI", key);
        intent.putExtra("com.dormeria.djtiktok2020.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent when a download that belongs to the current file, or that this service tracked as
     * pending, has finished.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dormeria.djtiktok2020.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dormeria.djtiktok2020.extra.FROM_URI", key);
        intent.putExtra("com.dormeria.djtiktok2020.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Used by both deleteListener and deleteCachedFile, with the deleted path in TO_PATH.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dormeria.djtiktok2020.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dormeria.djtiktok2020.extra.FROM_URI", key);
        intent.putExtra("com.dormeria.djtiktok2020.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent after a loaded file's map has become the current map.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dormeria.djtiktok2020.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dormeria.djtiktok2020.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Used for cancelled loads and cancelled saves alike, so listeners tell them apart only by
     * FILENAME.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dormeria.djtiktok2020.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dormeria.djtiktok2020.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The FILE extra carries whatever the caller passes, which is an item key at both call sites.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.dormeria.djtiktok2020.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dormeria.djtiktok2020.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dormeria.djtiktok2020.extra.FILE", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no message; it is used for load and save failures and for download
     * errors that came without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dormeria.djtiktok2020.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dormeria.djtiktok2020.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * lastChangeTime moves on every status change and on a finished load. lastSaveTime moves only
     * when the saver confirms the current file, to the time that save started.
     */
    private boolean isDirty() {
        // Example: a change at 1000 with a confirmed save that started at 900 leaves 1000 > 900,
        // so the map is dirty; a save that started at 1200 makes it clean.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder targets the "audio_cache" channel that onCreate creates on Android O and later.
     * Ongoing plus alert-once lets progress updates repost it without alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * False for a null key and whenever no download is pending.
     */
    final boolean isPending(String key) {
        boolean isPending = false;
        if (pendingDownloads != null && key!=null) {
            isPending = pendingDownloads.contains(key);
        }
        return isPending;
    }

    /**
     * Being a set, it ignores a key already present, so the DOWNLOADING broadcast can add a key
     * that enqueueDownload already added.
     */
    private void addPending(String key) {
        if (pendingDownloads==null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Always saves the current map, whatever name is given, so a SAVE_CACHE for another name
     * writes the current entries under that name.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Each status change stamps lastChangeTime, so any change after the last confirmed save makes
     * isDirty true. It then broadcasts STATUS_CHANGE with the enum name and the key before calling
     * the outside listener.
     */
    private AudioCacheController.StatusListener cacheStatusListener =
            new AudioCacheController.StatusListener() {

                @Override
                public void onStatusChanged(String key, CacheItem.CacheStatus status) {

                    lastChangeTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction("com.dormeria.djtiktok2020.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dormeria.djtiktok2020.extra.STATUS", status.name());
                    intent.putExtra("com.dormeria.djtiktok2020.extra.FILE", key);
                    broadcaster.sendBroadcast(intent);
                    if (statusListener != null) {
                        statusListener.onStatusChanged(key, status);
                    }
                }
            };

    /**
     * fileName must not be null. Switching away from a named file first registers and saves the
     * outgoing cache, unless that file is still loading, then switches without merging so those
     * entries stay with the old file. When no file was named yet, entries gathered so far are
     * merged into the new file's cache.
     */
    public final void setCurrentFile(String fileName) {
        // An empty name is ignored, and a null name fails on length().
        if (fileName.length() > 0) {
            if (cache != null) {
                // Choosing the current file again returns early, with no save and no reload.
                if (fileName.equals(currentFileName)) {
                    return;
                } else if (currentFileName != null &&
                        currentFileName.length() > 0) {
                    // A file still loading has only a placeholder, which would be saved over it.
                    if (!currentFileName.equals(loadingFileName)) {
                        // The outgoing map stays registered after the switch, so switching back to
                        // that file reuses it without reloading.
                        registerCache(currentFileName, cache);
                        saveCache(currentFileName);
                    }
                    // No merge here: the new file starts from its registered map or from an empty
                    // placeholder, not from the old file's entries.
                    switchToFile(fileName, false);
                } else {
                    switchToFile(fileName, true);
                }
            } else {
                // cache is null only after onDestroy, and then a fresh placeholder is made.
                switchToFile(fileName, false);
            }
        }
    }

    /**
     * Asks the loader for another file with MERGE_AND_DELETE. The loader receiver's merge branch
     * then folds the current entries into that file's map, keeps the result as the current file,
     * deletes the source file and flags it. A flagged file and the current file are both skipped.
     */
    public final void loadCacheFile(String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences preferences =
                    getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_"+fileName, false);
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dormeria.djtiktok2020.extra.FILENAME", fileName);
                intent.putExtra("com.dormeria.djtiktok2020.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    public final String getCacheDirectory() {
        String cacheDir = "";
        // Every accessor below falls back to "", false or CacheItem.empty() when no map exists.
        if (cache != null) {
            cacheDir = cache.getDirectory();
        }
        return cacheDir;
    }

    public final String getFileName(String key) {
        String fileName = "";
        if (cache != null) {
            fileName = cache.getFileName(key);
        }
        return fileName;
    }

    public final String getFilePath(String key) {
        String filePath = "";
        if (cache != null) {
            filePath = cache.getFilePath(key);
        }
        return filePath;
    }

    public final boolean isCached(String key) {
        boolean isCached = false;
        if (cache != null) {
            isCached = cache.isCached(key);
        }
        return isCached;
    }

    public final boolean hasItem(String key) {
        boolean hasItem = false;
        if (cache != null) {
            hasItem = cache.contains(key);
        }
        return hasItem;
    }

    public final CacheItem getItem(String key) {
        CacheItem item;
        if (cache != null) {
            item = cache.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    public final boolean downloadFile(String key) {
        // Plain download: no overwrite, no autoplay and no autoplay action.
        return enqueueDownload(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or newly
     * started. It returns false for a null or empty key, a missing map, or no network.
     */
    public final boolean enqueueDownload(String key, boolean overwrite,
                                   boolean autoplay, PendingIntent autoplayAction) {
        if (isPending(key)) {
            return true;
        }

        if (cache != null && key != null && key.length() > 0) {
            // has file already been cached?
            if (!overwrite && cache.isCached(key)) {
                String fileName = cache.getFilePath(key);
                File checkFile = new File(fileName);
                if (checkFile.exists()) {
                    // ensure state is "up to date"
                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(key, fileName);
                    return true;
                }
            } // else file needs to be downloaded

            // Offline requests return false before any status, notification or pending change.
            if (!NetworkUtils.isConnected()) {
                return false;
            }
            // Only a download that is started raises foregroundCount. The receivers lower the
            // count once per final download result.
            showForeground(getNotificationBuilder()
                    .setContentText("")
                    .build());
            // The status is set to QUEUED first, then the directory is created and the map chooses
            // a path and stores it, so TO_PATH reads the stored path.
            cache.setStatus(key, CacheItem.CacheStatus.QUEUED);
            File dir = new File(cache.getDirectory());
            dir.mkdirs();
            String filePath = cache.createFilePath(key);
            cache.setFilePath(key, filePath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.dormeria.djtiktok2020.extra.FROM_URI", key);
            intent.putExtra("com.dormeria.djtiktok2020.extra.TO_PATH", cache.getFilePath(key));
            intent.putExtra("com.dormeria.djtiktok2020.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.dormeria.djtiktok2020.extra.AUTOPLAY", autoplay);
            // Tags the download with the file current at this moment. FileDownloaderReceiver
            // compares the tag with currentFileName to tell whether the result belongs to the
            // current map.
            intent.putExtra("com.dormeria.djtiktok2020.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.dormeria.djtiktok2020.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayAction != null) {
                intent.putExtra("com.dormeria.djtiktok2020.extra.AUTOPLAY_INTENT", autoplayAction);
            }
            intent.putExtra("com.dormeria.djtiktok2020.extra.OVERWRITE", false);
            ArrayList<String> MIME_type_exclusions = new ArrayList<>();
            MIME_type_exclusions.add("text/html");
            intent.putStringArrayListExtra("com.dormeria.djtiktok2020.extra.UNACCEPTABLE_MIME_TYPES", MIME_type_exclusions);
            startService(intent);
            // Added only after the service start, so a second request for the same key returns
            // true at the top without starting another download.
            addPending(key);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled, and the status change arrives later through
     * the downloader's CANCELLED broadcast, not here.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(key);
            // only queued or running downloads can be cancelled
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.dormeria.djtiktok2020.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dormeria.djtiktok2020.extra.FROM_URI", key);
                intent.putExtra("com.dormeria.djtiktok2020.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dormeria.djtiktok2020.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Needs a non-empty cached key, a map and a network connection. It returns true once those
     * hold, even for an empty stored path and before the delete finishes.
     */
    public final boolean deleteCachedFile(String key) {
        if (cache != null && key != null && key.length()>0 &&
                NetworkUtils.isConnected() && cache.isCached(key)) {
            String fileName = cache.getFilePath(key);
            if (fileName != null && fileName.length()>0) {
                File checkFile = new File(fileName);
                if (checkFile.exists()) {
                    // The result arrives later in onResult. On success the entry stays but is
                    // marked not downloaded and READY; on failure an ERROR broadcast names the
                    // path.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                cache.setDownloaded(key, false);
                                cache.setStatus(key, CacheItem.CacheStatus.READY);
                                broadcastDeleted(key, fileName);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fileName));
                            }
                        }
                    });
                    task.execute(fileName);
                } else {
                    // A file already gone resets the entry the same way as a delete that
                    // succeeded, but without any broadcast.
                    cache.setDownloaded(key, false);
                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * These setters change the current map only and do nothing when there is no map.
     */
    public final void setItemDownloaded(String key, boolean isDownloaded) {
        if (cache != null) {
            cache.setDownloaded(key, isDownloaded);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setItemProgress(String key, int bytes) {
        if (cache != null) {
            cache.setProgress(key, bytes);
        }
    }

    public final void updateItem(String key, int bytes, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.update(key, bytes, status);
        }
    }

    /**
     * Handles loader results. The MERGE_AND_DELETE extra separates loadCacheFile requests (true)
     * from startLoader requests (false); only the latter use loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dormeria.djtiktok2020.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.dormeria.djtiktok2020.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.dormeria.djtiktok2020.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        AudioCacheMap prevCache = null;
                        if (fileName!=null && fileName.length()>0 &&
                                !fileName.equals(currentFileName)) {
                            prevCache = getCache(fileName);
                        }
                        if (prevCache != null) {
                            prevCache.deleteCallback = deleteListener;
                            prevCache.statusListener = cacheStatusListener;
                            // The current entries are merged into the loaded map, which then
                            // replaces the current map.
                            if (prevCache != cache && cache != null) {
                                prevCache.mergeFrom(cache);
                            }
                            cache = prevCache;
                            // Registered under the current name, so the current file now owns the
                            // merged entries.
                            registerCache(currentFileName, cache);
                            // getFileStreamPath gives the file's path in the app's private files
                            // directory. The source is deleted, flagged not found and removed from
                            // the registry, so its entries survive only in the current file.
                            File file = getFileStreamPath(fileName);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public void onResult(boolean deleted) {
                                    }
                                });
                                task.execute(path);
                            }
                            markNotFound(AudioCacheService.this, fileName);
                            if (fileName!=null && fileName.length()>0 && cacheRegistry!=null) {
                                cacheRegistry.remove(fileName);
                            }
                            // Stamping the change time makes the merged map dirty so that it is
                            // saved later.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Non-merge path: a result for a file that is no longer current stays in
                        // the registry for a later switch back. switchToFile with merge folds
                        // entries changed during the load into the loaded cache.
                        if (fileName.equals(currentFileName)) {
                            switchToFile(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // The loading slot is freed only after the switch, so nothing can
                            // start a second load of this file while it is being folded in.
                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) {
                            // A result for a file that is no longer current just frees the loading
                            // slot.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.dormeria.djtiktok2020.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dormeria.djtiktok2020.extra.FILENAME");
                // A cancel is reported only for the file this service is loading.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.dormeria.djtiktok2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.dormeria.djtiktok2020.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.dormeria.djtiktok2020.extra.MERGE_AND_DELETE", false);
                // A missing merge source is flagged so that loadCacheFile stops requesting it,
                // with no broadcast, because merge loads never set loadingFileName.
                if (merge) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.dormeria.djtiktok2020.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dormeria.djtiktok2020.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.dormeria.djtiktok2020.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped silently.
                if (!merge && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles saver results. Each of the three outcomes is ignored unless it names savingFileName;
     * it then frees the save slot and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dormeria.djtiktok2020.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.dormeria.djtiktok2020.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a confirmed save of the current file moves lastSaveTime, and only to
                    // when it started, so later changes stay dirty. Cancel and error leave the
                    // cache dirty.
                    if (fileName.equals(currentFileName)) {
                        lastSaveTime = saveStartTime;
                    }
                    // The confirmation is rebroadcast under the AudioCache SAVED action with the
                    // same file name.
                    Intent fwdIntent = new Intent();
                    fwdIntent.setAction("com.dormeria.djtiktok2020.AudioCache.broadcast.SAVED");
                    fwdIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    fwdIntent.putExtra("com.dormeria.djtiktok2020.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(fwdIntent);
                    savingFileName = "";
                    // The queued load waits until the save has ended with any outcome, so it never
                    // runs beside the save.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.dormeria.djtiktok2020.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dormeria.djtiktok2020.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.dormeria.djtiktok2020.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dormeria.djtiktok2020.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles updater results for downloads whose items were recorded in a cache file other than
     * the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormeria.djtiktok2020.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dormeria.djtiktok2020.extra.KEY");
                if (key != null && key.length()>0) {
                    String path = intent.getStringExtra("com.dormeria.djtiktok2020.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.dormeria.djtiktok2020.extra.AUTOPLAY", false);
                    // Autoplay fires here because FileDownloaderReceiver only triggers it for
                    // downloads tagged with the current file.
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.dormeria.djtiktok2020.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                                // ignore when it's already canceled
                            }
                        }
                    }
                    // Pending and foreground bookkeeping runs only for keys this service tracks,
                    // but DOWNLOADED is broadcast in both cases.
                    if (AudioCacheService.this.isPending(key)) {
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // When the last tracked download ends, a dirty map is saved and the
                        // notification removed.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount=0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.dormeria.djtiktok2020.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dormeria.djtiktok2020.extra.KEY");
                // A cancel or error from the updater only settles the bookkeeping for a pending
                // key, with no broadcast.
                if (key != null && key.length()>0 && AudioCacheService.this.isPending(key)) {
                    if (pendingDownloads!=null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount=0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.dormeria.djtiktok2020.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dormeria.djtiktok2020.extra.KEY");
                if (key != null && key.length()>0 && AudioCacheService.this.isPending(key)) {
                    if (pendingDownloads!=null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount=0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * download is true when the result's tagged cache file is current. downloadAndDelete is true
     * when it names another file but the key also exists in the current map, and then the current
     * map is updated too. Each action block checks its own action, so only one runs per broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.dormeria.djtiktok2020.extra.AUDIO_CACHE_FILENAME");
            boolean download = (fileName != null) && fileName.equals(currentFileName);
            boolean downloadAndDelete = false;
            if ("com.dormeria.djtiktok2020.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.dormeria.djtiktok2020.extra.FROM_URI");
                if (key != null && key.length()>0) {
                    if (!download) {
                        downloadAndDelete = AudioCacheService.this.cache.contains(key);
                    }
                    if (download||downloadAndDelete) {
                        String path = intent.getStringExtra("com.dormeria.djtiktok2020.extra.TO_PATH");
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                        // The key is marked pending even if it was started with another file
                        // current, so its final result still lowers foregroundCount.
                        addPending(key);
                        Intent fwd = new Intent();
                        fwd.setAction("com.dormeria.djtiktok2020.AudioCache.broadcast.DOWNLOADING");
                        fwd.addCategory(Intent.CATEGORY_DEFAULT);
                        fwd.putExtra("com.dormeria.djtiktok2020.extra.FROM_URI", key);
                        fwd.putExtra("com.dormeria.djtiktok2020.extra.TO_PATH", path);
                        broadcaster.sendBroadcast(fwd);
                    }
                }
            }

            if ("com.dormeria.djtiktok2020.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.dormeria.djtiktok2020.extra.FROM_URI");
                if (key!=null && key.length()>0) {
                    // Reuses a downloadAndDelete found earlier; otherwise it checks whether the
                    // current map holds the key.
                    if (!download && !downloadAndDelete) {
                        downloadAndDelete = AudioCacheService.this.cache.contains(key);
                    }

                    if (download||downloadAndDelete) {
                        String path = intent.getStringExtra("com.dormeria.djtiktok2020.extra.TO_PATH");
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                        // For another cache file, the updater's result autoplays and broadcasts.
                        boolean autoplay = intent.getBooleanExtra("com.dormeria.djtiktok2020.extra.AUTOPLAY", false);
                        if (autoplay && download) {
                            PendingIntent autoplayIntent
                                    = intent.getParcelableExtra("com.dormeria.djtiktok2020.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                    // ignore when it's already canceled
                                }
                            }
                        }
                        // only lock in decrementing if pending
                        boolean decrement = download || isPending(key);
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Only downloads for the current file broadcast here; the others broadcast
                        // when the updater reports SAVED.
                        if (download) {
                            broadcastDownloaded(key, path);
                        }
                        if (decrement) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Every result tagged with another file is also passed to the updater, even
                    // when the current map was updated above. All original extras are copied, then
                    // the file name, KEY and PATH are set.
                    if (!download) {
                        // the item belongs to another cache file, let the updater record it there
                        fileName = intent.getStringExtra("com.dormeria.djtiktok2020.extra.AUDIO_CACHE_FILENAME");
                        String path = intent.getStringExtra("com.dormeria.djtiktok2020.extra.TO_PATH");
                        if (fileName!=null && !fileName.isEmpty()&&
                                key!=null && !key.isEmpty() &&
                                path!=null && !path.isEmpty()) {
                            Intent itemUpdateIntent=
                                    new Intent("com.dormeria.djtiktok2020.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class);
                            if (intent!=null) {
                                itemUpdateIntent.putExtras(intent.getExtras());
                            }
                            itemUpdateIntent.putExtra("com.dormeria.djtiktok2020.extra.AUDIO_CACHE_FILENAME", fileName);
                            itemUpdateIntent.putExtra("com.dormeria.djtiktok2020.extra.KEY", key);
                            itemUpdateIntent.putExtra("com.dormeria.djtiktok2020.extra.PATH", path);
                            // Started with startForegroundService, the same way as the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, itemUpdateIntent);
                        }
                    }
                }
            }

            if ("com.dormeria.djtiktok2020.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.dormeria.djtiktok2020.extra.FROM_URI");
                if (key!=null && key.length()>0) {
                    if (!download) {
                        // Progress is shown for current-file downloads and for any key the current
                        // map holds.
                        download = AudioCacheService.this.cache.contains(key);
                    }
                    if (download) {
                        long progressBytes = intent.getLongExtra("com.dormeria.djtiktok2020.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.dormeria.djtiktok2020.extra.TOTAL_BYTES", 0L);
                        String filePath = intent.getStringExtra("com.dormeria.djtiktok2020.extra.TO_PATH");
                        // Example: "/music/a/song.mp3" gives "song.mp3". Backslash is tried only
                        // when no '/' exists, and a path with neither is shown whole.
                        String baseName = "";
                        if (filePath != null) {
                            int lastSlash = filePath.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = filePath.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                baseName = filePath.substring(lastSlash + 1);
                            } else {
                                baseName = filePath;
                            }
                        }
                        // The byte counts are cast to int for setProgress, with totalBytes as the
                        // maximum.
                        Notification notification = getNotificationBuilder()
                                .setContentText(baseName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the id passed to startForeground, so it updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.dormeria.djtiktok2020.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dormeria.djtiktok2020.extra.FROM_URI");
                if (key!=null && key.length()>0) {
                    if (!download) {
                        downloadAndDelete = AudioCacheService.this.cache.contains(key);
                    }
                    if (download || downloadAndDelete) {
                        // The status becomes CANCELLED even for keys not pending, but the counter
                        // drops only for current-file downloads or pending keys.
                        cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                        if (download || isPending(key)) {
                            // only lock in decrementing if pending
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.dormeria.djtiktok2020.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dormeria.djtiktok2020.extra.FROM_URI");
                if (key!=null && key.length()>0) {
                    if (!download) {
                        downloadAndDelete = AudioCacheService.this.cache.contains(key);
                    }
                    if (download || downloadAndDelete) {
                        // An error message is forwarded under the key; without one, broadcastError
                        // sends an empty FILE.
                        cache.setStatus(key, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.dormeria.djtiktok2020.extra.ERROR_MESSAGE");
                        if (errorMessage!=null && errorMessage.length()>0) {
                            Intent fwd = new Intent();
                            fwd.setAction("com.dormeria.djtiktok2020.AudioCache.broadcast.ERROR");
                            fwd.addCategory(Intent.CATEGORY_DEFAULT);
                            fwd.putExtra("com.dormeria.djtiktok2020.extra.ERROR_MESSAGE", errorMessage);
                            fwd.putExtra("com.dormeria.djtiktok2020.extra.FILE", key);
                            broadcaster.sendBroadcast(fwd);
                        } else {
                            broadcastError();
                        }
                        if (download || isPending(key)) {
                            // only lock in decrementing if pending
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands out a ServiceBinder around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, because the receiver registrations and all broadcasts below depend on
        // it.
        broadcaster = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later need the "audio_cache" channel before a notification can post on it.
        // Low importance, a secret lock-screen view, and no badge, lights or vibration keep it
        // quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The EMPTY map is replaced, so later setters and merges never change that shared map.
        if (cache == null || (cache==AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Attached here because the map made by the field initializer had no status listener
        // before onCreate.
        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dormeria.djtiktok2020.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dormeria.djtiktok2020.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dormeria.djtiktok2020.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dormeria.djtiktok2020.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dormeria.djtiktok2020.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver!=null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dormeria.djtiktok2020.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dormeria.djtiktok2020.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dormeria.djtiktok2020.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver!=null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // The save and load slots start as "" once their receivers are registered, so
                // equals checks compare against a non-null value.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dormeria.djtiktok2020.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dormeria.djtiktok2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dormeria.djtiktok2020.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dormeria.djtiktok2020.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dormeria.djtiktok2020.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dormeria.djtiktok2020.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dormeria.djtiktok2020.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver!=null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action must be non-null, as equals is called on it directly.
        String action = intent.getAction();
        if (action.equals("com.dormeria.djtiktok2020.AudioCache.action.START")) {
            // service started... already doing stuff in onCreate()
        } else if (action.equals("com.dormeria.djtiktok2020.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.dormeria.djtiktok2020.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file.
            if ((fileName==null || fileName.length()==0) && currentFileName!=null && currentFileName.length()>0) {
                fileName = currentFileName;
            }
            boolean changedOnly = intent.getBooleanExtra("com.dormeria.djtiktok2020.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, a clean map is not saved.
            if (!changedOnly || isDirty()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.dormeria.djtiktok2020.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.dormeria.djtiktok2020.extra.FILENAME");
            if ((fileName==null || fileName.length()==0) && currentFileName!=null && currentFileName.length()>0) {
                fileName = currentFileName;
            }
            startLoader(fileName);
        } else if (action.equals("com.dormeria.djtiktok2020.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.dormeria.djtiktok2020.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.dormeria.djtiktok2020.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dormeria.djtiktok2020.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dormeria.djtiktok2020.extra.AUTOPLAY", false);
            PendingIntent action_autoplay = intent.getParcelableExtra("com.dormeria.djtiktok2020.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; failures show only as missing broadcasts.
            enqueueDownload(key, overwrite, autoplay, action_autoplay);
        } else if (action.equals("com.dormeria.djtiktok2020.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.dormeria.djtiktok2020.extra.FROM_URI");
            deleteCachedFile(key);
        }
        // START_NOT_STICKY: the system does not recreate this service after killing it unless new
        // start intents arrive.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent removedTask) {
        super.onTaskRemoved(removedTask);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind on the next bind to this instance.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result arrives after the map is dropped below.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // A last save if dirty. startSaver registers the map, so the registry still holds it after
        // this field is cleared.
        saveIfChanged();

        if (cache != null) {
            // The map can stay in the registry, so detaching the listeners stops it from calling
            // into this destroyed service.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }
}
