package com.dormeria.djtiktok2020;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to that file off the main thread; SAVED or ERROR.
 * It is started with startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification of a cache file being written, on AudioCacheService's channel.
     */
    static void showForeground(Service service) {
        service.startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dormeria.djtiktok2020.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.dormeria.djtiktok2020.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dormeria.djtiktok2020.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
