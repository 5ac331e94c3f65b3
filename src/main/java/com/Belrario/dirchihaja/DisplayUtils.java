package com.Belrario.dirchihaja;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Sizes for ColumnGridLayoutManager. The grid is designed for the narrower side of the screen.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    static int getGridWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /** Columns adjust when the screen is wider than the grid. */
    static boolean shouldAdjustColumns(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels > getGridWidth(context);
    }
}
