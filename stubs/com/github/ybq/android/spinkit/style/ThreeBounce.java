package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

/**
 * Stand-in for SpinKit's ThreeBounce (com.github.ybq.android.spinkit.style, served by no
 * registry): three dots in a row, swelling one after another.
 */
public class ThreeBounce extends Sprite {

    public ThreeBounce() {
        super(1400);
    }

    @Override
    protected void draw(Canvas canvas, Rect bounds, float fraction) {
        float radius = Math.min(bounds.width() / 3f, bounds.height()) / 2f;
        paintColor(1f);
        for (int i = 0; i < 3; i++) {
            canvas.drawCircle(bounds.left + radius * (2 * i + 1), bounds.exactCenterY(),
                    radius * bump(fraction, i * 0.16f), paint);
        }
    }
}
