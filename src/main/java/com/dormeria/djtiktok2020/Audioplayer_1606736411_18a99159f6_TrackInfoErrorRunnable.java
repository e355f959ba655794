/*
 * Ends a failed track-info read: closes waiting dialog 3 and shows a long toast, leaving the info
 * fields and hasTrackInfo unchanged.
 */
package com.dormeria.djtiktok2020;

import android.widget.Toast;

final class Audioplayer_1606736411_18a99159f6_TrackInfoErrorRunnable implements Runnable {
    Audioplayer_1606736411_18a99159f6_TrackInfoErrorRunnable(final AudioplayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final AudioplayerActivity activity;
}
