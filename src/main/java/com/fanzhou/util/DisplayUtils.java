/*
 * Converts dp to pixels by multiplying by the display density and rounding; 10 dp at density 1.5
 * gives 15.
 */
package com.fanzhou.util;

import android.content.Context;

public class DisplayUtils {

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
