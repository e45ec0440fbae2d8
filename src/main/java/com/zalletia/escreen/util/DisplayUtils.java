package com.zalletia.escreen.util;

import android.content.Context;

public class DisplayUtils {
    /** Density-independent pixels to screen pixels, rounded. */
    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
