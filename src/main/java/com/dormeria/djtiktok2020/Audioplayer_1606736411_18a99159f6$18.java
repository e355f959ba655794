package com.dormeria.djtiktok2020;

final class Audioplayer_1606736411_18a99159f6$18 implements Runnable {
    Audioplayer_1606736411_18a99159f6$18(final Audioplayer_1606736411_18a99159f6 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        Audioplayer_1606736411_18a99159f6.access$5300(activity);

        Audioplayer_1606736411_18a99159f6.access$5500(activity);

        // Unlike the track-info callback, access$5500 runs here before the fields are filled.
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;

        Audioplayer_1606736411_18a99159f6.access$5100(activity);

        activity.infoDialogRequested = true;

        activity.showDialog(2);
    }

    private final Audioplayer_1606736411_18a99159f6 activity;

    private final AudioItem item;
}
