package com.dormeria.djtiktok2020;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app under Robolectric, which stands in for the device: launches AudioplayerActivity,
 * runs the services it starts, and prints what the screen shows, then taps the first track and
 * prints the info dialog. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerStart {

    @Test
    public void start() throws Exception {
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        StartedServices.runAll();
        RecyclerView grid = activity.findViewById(R.id.track_grid);
        System.out.println(activity.getTitle() + ": " + grid.getChildCount() + " tracks");
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("  " + ((TextView) grid.getChildAt(i).findViewById(android.R.id.text1)).getText()
                    + " - " + ((TextView) grid.getChildAt(i).findViewById(android.R.id.text2)).getText());
        }
        grid.getChildAt(0).performClick();
        StartedServices.waitFor(() -> activity.hasTrackInfo);
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        System.out.println("After tapping the first track:\n" + message.getText());
    }
}
