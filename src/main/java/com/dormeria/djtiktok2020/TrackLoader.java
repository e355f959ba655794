package com.dormeria.djtiktok2020;

import java.io.File;

/**
 * Turns a playlist item into a Track, or reports why it can't: -3 when the item has no file, -1
 * when its local file does not exist.
 */
public class TrackLoader {

    public interface LoadCallback {
        void onTrackLoaded(Track track);

        void onError(String errorMessage, int errorCode);
    }

    public static void load(AudioItem item, LoadCallback callback) {
        if (item.file == null || item.file.length() == 0) {
            callback.onError("No file for " + item.title, -3);
            return;
        }
        Track track = new Track(item.file);
        if (track.isLocal() && !new File(item.file).exists()) {
            callback.onError("File not found: " + item.file, -1);
            return;
        }
        callback.onTrackLoaded(track);
    }
}
