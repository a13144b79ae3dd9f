package com.github.johnpersano.supertoasts.library.utils;

import android.graphics.Color;

/**
 * Stand-in for SuperToasts' PaletteUtils (com.github.johnpersano.supertoasts.library.utils,
 * served by no registry).
 */
public class PaletteUtils {

    /** The colour of a hex string without '#', e.g. "F44336". */
    public static int getSolidColor(String color) {
        return Color.parseColor("#" + color);
    }
}
