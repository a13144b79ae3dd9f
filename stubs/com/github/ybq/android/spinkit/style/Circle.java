package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

/**
 * Stand-in for SpinKit's Circle (com.github.ybq.android.spinkit.style, served by no registry):
 * twelve dots on a ring, growing and shrinking one after another around it.
 */
public class Circle extends Sprite {

    public Circle() {
        super(1200);
    }

    @Override
    protected void draw(Canvas canvas, Rect bounds, float fraction) {
        float size = Math.min(bounds.width(), bounds.height());
        float dot = size / 12f;
        float ring = size / 2f - dot;
        paintColor(1f);
        for (int i = 0; i < 12; i++) {
            double angle = Math.PI * 2 * i / 12;
            float scale = bump(fraction, i / 12f);
            canvas.drawCircle(bounds.exactCenterX() + (float) (ring * Math.sin(angle)),
                    bounds.exactCenterY() - (float) (ring * Math.cos(angle)), dot * scale, paint);
        }
    }
}
