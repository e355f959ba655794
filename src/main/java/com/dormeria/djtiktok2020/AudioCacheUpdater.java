package com.dormeria.djtiktok2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download into a cache file that is not the current one: KEY is set
 * downloaded at PATH in AUDIO_CACHE_FILENAME's cache (the registered one, else the file's), which
 * is then saved; SAVED or ERROR, carrying the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.dormeria.djtiktok2020.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.dormeria.djtiktok2020.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dormeria.djtiktok2020.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            cache.setFilePath(key, intent.getStringExtra("com.dormeria.djtiktok2020.extra.PATH"));
            cache.setDownloaded(key, true);
            cache.save(this, fileName);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.dormeria.djtiktok2020.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
