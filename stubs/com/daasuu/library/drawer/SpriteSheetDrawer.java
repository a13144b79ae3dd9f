package com.daasuu.library.drawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Stand-in for FPSAnimator's SpriteSheetDrawer (com.daasuu.library.drawer, served by no
 * registry): plays the frames of a sprite sheet (frameNum frames of frameWidth x frameHeight,
 * framesPerLine to a row), one frame every frequency frames, once or in a loop.
 */
public class SpriteSheetDrawer extends Drawer {
    private final Bitmap bitmap;
    private final float frameWidth;
    private final float frameHeight;
    private final int frameNum;
    private final int framesPerLine;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private boolean loop;
    private int frequency = 1;
    private int ticks;
    private int frame;

    public SpriteSheetDrawer(Bitmap bitmap, float frameWidth, float frameHeight, int frameNum, int framesPerLine) {
        this.bitmap = bitmap;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.frameNum = frameNum;
        this.framesPerLine = framesPerLine;
    }

    public SpriteSheetDrawer spriteLoop(boolean loop) {
        this.loop = loop;
        return this;
    }

    public SpriteSheetDrawer frequency(int frequency) {
        this.frequency = frequency;
        return this;
    }

    @Override
    public void tick() {
        if (++ticks < frequency)
            return;
        ticks = 0;
        if (frame + 1 < frameNum)
            frame++;
        else if (loop)
            frame = 0;
    }

    @Override
    public void draw(Canvas canvas, float x, float y) {
        int left = (int) (frame % framesPerLine * frameWidth);
        int top = (int) (frame / framesPerLine * frameHeight);
        canvas.drawBitmap(bitmap, new Rect(left, top, (int) (left + frameWidth), (int) (top + frameHeight)),
                new RectF(x, y, x + frameWidth, y + frameHeight), paint);
    }

    @Override
    public float getHeight() {
        return frameHeight;
    }
}
