package com.dormeria.djtiktok2020;

/**
 * The audio service's side of the playlist hand-over: the playlist managers hand it each playlist
 * they load or expand, and it keeps the last one.
 */
public class AudioService {

    static volatile Playlist playlist;

    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
