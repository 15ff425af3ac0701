// Stand-in for the ZxingScanner camera scanner library (com.mylhyl.zxing.scanner), which is not served:
// dp/sp to pixel conversion used by the project's ViewfinderView.
package com.mylhyl.zxing.scanner.common;

import android.content.Context;
import android.util.TypedValue;

public final class DimenUtils {
    private DimenUtils() {
    }

    public static int dipToPx(Context context, int dip) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics()));
    }

    public static int spToPx(Context context, int sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()));
    }
}
