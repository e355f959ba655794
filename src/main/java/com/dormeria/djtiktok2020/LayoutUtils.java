package com.dormeria.djtiktok2020;

import android.content.Context;

/**
 * Layout figures taken from the app's resources.
 */
public final class LayoutUtils {

    private LayoutUtils() {
    }

    /**
     * Whether a grid picks its column count from its width.
     */
    public static boolean shouldAdaptColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adapt_grid_columns);
    }

    /**
     * The width in pixels that the grid's initial column count (R.integer.grid_columns) was
     * chosen for.
     */
    public static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_reference_width);
    }
}
