/*
 * Callback for finished track-info lookups: it removes dialog 3 and the refresh button, fills the
 * activity's info fields from the item captured at construction plus any loaded track info,
 * refreshes the info dialog, marks track info as present, updates the button image and shows
 * dialog 2.
 */
package com.dormeria.djtiktok2020;

final class Audioplayer_1606736411_18a99159f6_TrackInfoLoadedCallback implements TrackInfoCallback {
    Audioplayer_1606736411_18a99159f6_TrackInfoLoadedCallback(final AudioplayerActivity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        activity.removeDialog(3);

        // Fill in the track details, falling back to empty strings without track info
        {
            activity.removeTrackInfoRefreshButton();

            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            activity.infoDescription = item.description;

            // With a null trackInfo, artist, album and genre stay as the empty strings set above;
            // the comment field is empty in every case, and title and description always come from
            // the item.
            if (trackInfo != null) {
                activity.infoArtist = trackInfo.artist;
                activity.infoAlbum = trackInfo.album;
                activity.infoGenre = trackInfo.genre;
            }

            activity.updateInfoDialog();

            activity.hasTrackInfo = true;

            activity.updateTrackInfoButtonResource();

            activity.showDialog(2);
        }
    }

    private final AudioplayerActivity activity;

    private final AudioItem item;
}
