package com.dormeria.djtiktok2020;

/**
 * Receives a track's info once it has been read.
 */
public interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
