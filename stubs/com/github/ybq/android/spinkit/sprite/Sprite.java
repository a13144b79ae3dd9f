package com.github.ybq.android.spinkit.sprite;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Stand-in for SpinKit's sprite base (com.github.ybq.android.spinkit, served by no registry): an
 * animated loading drawable in one colour. While running it redraws itself every frame with the
 * time's fraction of its cycle; each style draws its shapes for that fraction.
 */
public abstract class Sprite extends Drawable implements Animatable {
    private static final long FRAME = 16;

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final long cycle;
    private int color = Color.WHITE;
    private int alpha = 255;
    private boolean running;
    private long startTime;
    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            invalidateSelf();
        }
    };

    protected Sprite(long cycle) {
        this.cycle = cycle;
    }

    public void setColor(int color) {
        this.color = color;
        invalidateSelf();
    }

    @Override
    public void start() {
        if (running)
            return;
        running = true;
        startTime = SystemClock.uptimeMillis();
        invalidateSelf();
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(nextFrame);
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void draw(Canvas canvas) {
        float fraction = running ? (SystemClock.uptimeMillis() - startTime) % cycle / (float) cycle : 0f;
        draw(canvas, getBounds(), fraction);
        if (running) {
            unscheduleSelf(nextFrame);
            scheduleSelf(nextFrame, SystemClock.uptimeMillis() + FRAME);
        }
    }

    /** Draws the shapes for the given fraction (0 to 1) of the cycle within bounds. */
    protected abstract void draw(Canvas canvas, Rect bounds, float fraction);

    /** Sets the paint to the sprite's colour at the given opacity (0 to 1). */
    protected void paintColor(float opacity) {
        paint.setColor(color);
        paint.setAlpha((int) (Color.alpha(color) * alpha / 255 * opacity));
    }

    /** A rise and fall from 0 to 1 and back over the first 80% of the cycle, starting delay later. */
    protected static float bump(float fraction, float delay) {
        float phase = (fraction - delay + 1f) % 1f;
        return phase < 0.8f ? (float) Math.sin(Math.PI * phase / 0.8f) : 0f;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
