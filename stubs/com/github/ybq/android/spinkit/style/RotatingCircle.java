package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.github.ybq.android.spinkit.sprite.Sprite;

/**
 * Stand-in for SpinKit's RotatingCircle (com.github.ybq.android.spinkit.style, served by no
 * registry): a disc turning over, first about its horizontal axis, then about its vertical one.
 */
public class RotatingCircle extends Sprite {

    public RotatingCircle() {
        super(1200);
    }

    @Override
    protected void draw(Canvas canvas, Rect bounds, float fraction) {
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        float turned = (float) Math.abs(Math.cos(Math.PI * 2 * fraction));
        float rx = fraction < 0.5f ? radius : radius * turned;
        float ry = fraction < 0.5f ? radius * turned : radius;
        paintColor(1f);
        canvas.drawOval(new RectF(bounds.exactCenterX() - rx, bounds.exactCenterY() - ry,
                bounds.exactCenterX() + rx, bounds.exactCenterY() + ry), paint);
    }
}
