/*
 * Checks that CustomCheckboxPreference, once bound to the support library's stock preference
 * layout, lifts the title's line limit, so a long title wraps instead of being cut off.
 */
package com.dormeria.djtiktok2020;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void boundTitleWrapsOntoSeveralLines() {
        Context context = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Download every track of the playlist before it plays, also on mobile data");
        View view = LayoutInflater.from(context).inflate(android.support.v7.preference.R.layout.preference, null);
        // createInstanceForTests wraps the inflated view, so onBindViewHolder finds the title
        // through android.R.id.title.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        TextView title = view.findViewById(android.R.id.title);
        // Integer.MAX_VALUE is the TextView value for an unlimited number of lines.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
