package org.jalsazo.android;

import android.graphics.Color;

/**
 * Theme of the app: light, on a white background.
 */
public class Colors {
    public static boolean isLight = true;
    public static int BACKGROUND = Color.WHITE;
}
