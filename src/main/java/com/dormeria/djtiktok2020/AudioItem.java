package com.dormeria.djtiktok2020;

/**
 * One track of a playlist: its file (a local path or a URL), title, description and track type.
 */
public class AudioItem {
    public String file;
    public String title;
    public String description;
    public String trackType;

    public AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
