package com.dormeria.djtiktok2020;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A playable track: a local file, or a URL, whose info can't be read without fetching it.
 */
public class Track {
    public final String file;

    public Track(String file) {
        this.file = file;
    }

    public boolean isLocal() {
        return !file.contains("://");
    }

    /**
     * Reads artist, album and genre from the local file; a RuntimeException or an IOException
     * when it can't be read.
     */
    public TrackInfo readTrackInfo() throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file);
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            return info;
        } finally {
            retriever.release();
        }
    }
}
