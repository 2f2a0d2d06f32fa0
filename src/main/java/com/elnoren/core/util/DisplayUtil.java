package com.elnoren.core.util;

import android.content.Context;

public class DisplayUtil {

    /** Pixels per page unit: the screen's density. */
    public static float getScale(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /** Where the page starts below the top of its view, in pixels: pages are drawn from the top. */
    public static int getTopOffset(Context context) {
        return 0;
    }
}
