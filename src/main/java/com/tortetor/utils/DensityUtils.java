package com.tortetor.utils;

import android.content.Context;

/** Converts layout sizes from dp to the display's pixels. */
public final class DensityUtils {
    private DensityUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
