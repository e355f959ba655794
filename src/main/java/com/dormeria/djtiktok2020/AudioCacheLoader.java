/*
 * Loads a named cache file on the IntentService worker thread, one request at a time, and
 * registers the map with AudioCacheService only if it loads. It then sends a local broadcast
 * naming the outcome, with the file name and the request's MERGE_AND_DELETE flag.
 */
package com.dormeria.djtiktok2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file off the main thread and registers its map with AudioCacheService before
 * broadcasting LOADED; FILE_NOT_FOUND or ERROR otherwise.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dormeria.djtiktok2020.extra.FILENAME");
        String result;
        try {
            // A missing file reaches the first catch through openFileInput, and a malformed one
            // reaches the second because load wraps JSON errors in IOException.
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.dormeria.djtiktok2020.AudioCacheLoader.broadcast." + result);
        // Each category on the intent must appear in a receiver's filter, so receivers have to
        // list CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dormeria.djtiktok2020.extra.FILENAME", fileName);
        broadcast.putExtra("com.dormeria.djtiktok2020.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.dormeria.djtiktok2020.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
