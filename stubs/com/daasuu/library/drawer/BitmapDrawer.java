package com.daasuu.library.drawer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Stand-in for FPSAnimator's BitmapDrawer (com.daasuu.library.drawer, served by no registry):
 * draws a bitmap, at its pixel size or, after dpSize(context), with its size read as dp.
 */
public class BitmapDrawer extends Drawer {
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private float scale = 1f;

    public BitmapDrawer(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public BitmapDrawer dpSize(Context context) {
        scale = context.getResources().getDisplayMetrics().density;
        return this;
    }

    @Override
    public void draw(Canvas canvas, float x, float y) {
        canvas.drawBitmap(bitmap, null, new RectF(x, y, x + bitmap.getWidth() * scale, y + getHeight()), paint);
    }

    @Override
    public float getHeight() {
        return bitmap.getHeight() * scale;
    }
}
