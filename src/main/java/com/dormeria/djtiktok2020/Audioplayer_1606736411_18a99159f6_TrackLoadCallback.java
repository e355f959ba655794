/*
 * Load callback that, on success, passes the loaded track and the item captured at construction to
 * the activity, and on failure records the message only for codes -3 and -1.
 */
package com.dormeria.djtiktok2020;

final class Audioplayer_1606736411_18a99159f6_TrackLoadCallback implements TrackLoader.LoadCallback {
    Audioplayer_1606736411_18a99159f6_TrackLoadCallback(final AudioplayerActivity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(final Track track) {
        activity.showTrackInfo(item, track);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Any other code, such as -2 or 0, leaves lastErrorMessage as it was.
        if ((code == -3) || (code == -1)) {
            // Keep the message for these error codes
            activity.lastErrorMessage = message;
        }
    }

    private final AudioplayerActivity activity;

    private final AudioItem item;
}
