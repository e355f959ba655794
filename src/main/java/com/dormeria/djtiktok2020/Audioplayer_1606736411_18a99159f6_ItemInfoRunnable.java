/*
 * Shows the info dialog with only the item's title and description. It closes waiting dialog 3,
 * hides the refresh button, blanks the other fields and refreshes any open dialog 2, then sets
 * hasTrackInfo and shows it.
 */
package com.dormeria.djtiktok2020;

final class Audioplayer_1606736411_18a99159f6_ItemInfoRunnable implements Runnable {
    Audioplayer_1606736411_18a99159f6_ItemInfoRunnable(final AudioplayerActivity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        activity.removeTrackInfoRefreshButton();

        activity.updateTrackInfoButtonResource();

        // Unlike the track-info callback, updateTrackInfoButtonResource runs here before the fields are filled.
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;

        activity.updateInfoDialog();

        // The button icon was updated before this, so it keeps the old flag's look until its next
        // update.
        activity.hasTrackInfo = true;

        activity.showDialog(2);
    }

    private final AudioplayerActivity activity;

    private final AudioItem item;
}
