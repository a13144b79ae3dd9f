package com.github.johnpersano.supertoasts.library;

import android.graphics.Color;

/**
 * Stand-in for SuperToasts' Style (com.github.johnpersano.supertoasts.library, served by no
 * registry): the look and timing of one toast, with the defaults a toast starts from.
 */
public class Style {
    /** How long the toast shows, in ms. */
    int duration = 2000;
    int color = 0xff9e9e9e;
    /** 1 rounded, any other a plain bar. */
    int frame = 1;
    /** 1 fade, 2 fly in from below, 3 scale, 4 pop. */
    int animations = 1;
    int progressBarColor = Color.WHITE;
}
