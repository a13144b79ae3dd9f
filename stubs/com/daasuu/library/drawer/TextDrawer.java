package com.daasuu.library.drawer;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Stand-in for FPSAnimator's TextDrawer (com.daasuu.library.drawer, served by no registry): draws
 * one line of text with the given paint.
 */
public class TextDrawer extends Drawer {
    private final String text;
    private final Paint paint;

    public TextDrawer(String text, Paint paint) {
        this.text = text;
        this.paint = paint;
    }

    @Override
    public void draw(Canvas canvas, float x, float y) {
        canvas.drawText(text, x, y - paint.ascent(), paint);
    }

    @Override
    public float getHeight() {
        return paint.descent() - paint.ascent();
    }
}
