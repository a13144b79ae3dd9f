package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

/**
 * Stand-in for SpinKit's Wave (com.github.ybq.android.spinkit.style, served by no registry): five
 * upright bars stretching one after another, like a wave passing.
 */
public class Wave extends Sprite {

    public Wave() {
        super(1200);
    }

    @Override
    protected void draw(Canvas canvas, Rect bounds, float fraction) {
        float slot = bounds.width() / 5f;
        paintColor(1f);
        for (int i = 0; i < 5; i++) {
            float half = bounds.height() / 2f * (0.4f + 0.6f * bump(fraction, i * 0.1f));
            canvas.drawRect(bounds.left + slot * i + slot * 0.15f, bounds.exactCenterY() - half,
                    bounds.left + slot * (i + 1) - slot * 0.15f, bounds.exactCenterY() + half, paint);
        }
    }
}
