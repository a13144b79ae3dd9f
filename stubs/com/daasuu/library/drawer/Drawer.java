package com.daasuu.library.drawer;

import android.graphics.Canvas;

/**
 * Stand-in for FPSAnimator's drawer base (com.daasuu.library.drawer, served by no registry): what
 * a DisplayObject draws at its position.
 */
public abstract class Drawer {

    /** Advances the drawer's own animation by one frame; most drawers have none. */
    public void tick() {
    }

    /** Draws with the top left corner at x, y. */
    public abstract void draw(Canvas canvas, float x, float y);

    public abstract float getHeight();
}
