package com.daasuu.library;

import android.graphics.Canvas;

/**
 * Stand-in for FPSAnimator's DisplayBase (com.daasuu.library, served by no registry): anything an
 * FPSTextureView can hold. Each frame moves it one step and draws it.
 */
public abstract class DisplayBase {

    /**
     * One frame: moves, then draws on canvas (null while the view has no surface) of the given
     * height.
     */
    abstract void tick(Canvas canvas, int height);
}
