/*
 * Displays its image through an image matrix. fitImage resets the matrix to a centred fit at zoom
 * 1 whenever the image or the view size changes. The scale detector multiplies it by pinch factors
 * clamped to a zoom between 1 and 4, and one-finger moves translate it. After every change
 * keepInside corrects the translation so the picture stays centred or covers the view's edges.
 * While zoom is above 1, the parent is asked not to intercept touches, so a pager does not take
 * over the drag.
 */
package org.jalsazo.imageslider.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows a picture fitted to the view; two fingers zoom it up to four times, one finger moves the
 * zoomed picture. While zoomed the view keeps the gesture from a parent pager.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    /**
     * Holds the picture's current scale and offset; zoom tracks only the pinch part, relative to
     * the fit.
     */
    private Matrix matrix;
    /**
     * A scratch array for reading the matrix, reused so each move does not allocate.
     */
    private final float[] values = new float[9];
    /**
     * Zoom relative to the fitted scale, always kept between 1 and MAX_ZOOM.
     */
    private float zoom = 1f;
    private float lastX, lastY;
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // For example, zoom 3 with a scale factor of 1.5 would give 4.5, which is clamped
                // to 4, so the factor actually applied is 4/3.
                float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                float factor = newZoom / zoom;
                zoom = newZoom;
                // Scaling about the fingers' focus keeps the point under them in place until
                // keepInside adjusts.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInside();
                return true;
            }
        });
        // This runs from the constructor, when the view has no size yet, so fitImage returns
        // early; onSizeChanged does the real fit.
        fitImage();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // A new picture always starts fitted at zoom 1.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first so it can track pinches alongside the move handling
        // below.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning is skipped during a pinch or with more than one finger, but the last
                // position is still updated so the next move does not jump.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepInside();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the screen carries the move on.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            default:
                break;
        }
        // This is also sent at zoom 1, which lets the parent intercept again once the picture is
        // zoomed back out.
        getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Scales the picture to fit the view, centred, at zoom 1.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // An unreadable picture leaves a drawable without size: nothing to fit.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        // The smaller ratio fits the whole picture: a 1000x500 picture in a 500x500 view scales by
        // 0.5 and is centred with 125 px above and below.
        float scale = Math.min(getWidth() / dw, getHeight() / dh);
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - dw * scale) / 2f, (getHeight() - dh * scale) / 2f);
        zoom = 1f;
        setImageMatrix(matrix);
    }

    /**
     * Centres the picture on an axis where it is smaller than the view, and keeps its edges at or
     * beyond the view's edges where it is larger.
     */
    private void keepInside() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            matrix.getValues(values);
            // The shown size is the intrinsic size times the matrix scale.
            float imageWidth = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
            float imageHeight = drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
            float dx = correction(values[Matrix.MTRANS_X], imageWidth, getWidth());
            float dy = correction(values[Matrix.MTRANS_Y], imageHeight, getHeight());
            matrix.postTranslate(dx, dy);
        }
        setImageMatrix(matrix);
    }

    private static float correction(float translation, float imageSize, float viewSize) {
        if (imageSize <= viewSize) {
            // Smaller than the view: move it to the centring offset.
            return (viewSize - imageSize) / 2f - translation;
        }
        // Larger, but its left or top edge has come inside the view: pull it back to 0.
        if (translation > 0) {
            return -translation;
        }
        // Larger, but its far edge is inside: shift so that edge meets the view's edge. With a
        // view of 500 and a picture of 1000 at -600, the picture ends at 400, so it moves by 100
        // to -500.
        if (translation + imageSize < viewSize) {
            return viewSize - imageSize - translation;
        }
        return 0;
    }
}
