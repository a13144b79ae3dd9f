package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

/**
 * Stand-in for SpinKit's DoubleBounce (com.github.ybq.android.spinkit.style, served by no
 * registry): two see-through circles on one centre, growing and shrinking in turn.
 */
public class DoubleBounce extends Sprite {

    public DoubleBounce() {
        super(2000);
    }

    @Override
    protected void draw(Canvas canvas, Rect bounds, float fraction) {
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        paintColor(0.6f);
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius * bump(fraction, 0f), paint);
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius * bump(fraction, 0.5f), paint);
    }
}
