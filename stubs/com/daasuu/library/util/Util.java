package com.daasuu.library.util;

import android.content.Context;

/**
 * Stand-in for FPSAnimator's Util (com.daasuu.library.util, served by no registry).
 */
public class Util {

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
