/*
 * Paints the send button's shape on top of whatever the ImageView itself draws. onDraw first lets
 * the ImageView draw, then fills a paper plane or a microphone centred in the padded area and
 * scaled from half its shorter side. goToState switches the shape and calls invalidate only when
 * the state really changes.
 */
package org.jalsazo.android.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The chat's send button: a microphone while the message field is empty (state 1, hold to
 * record), a send arrow once there is text (state 2). The icon is drawn in white through the
 * view's colour filter.
 */
public class AnimButton extends ImageView {

    public static final int STATE_MIC = 1;
    public static final int STATE_SEND = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private int state = STATE_MIC;

    public AnimButton(Context context) {
        super(context);
    }

    public AnimButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Any int is accepted. Every value other than STATE_SEND draws the microphone.
     */
    public void goToState(int state) {
        if (this.state != state) {
            this.state = state;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // w and h are the content size inside the padding, s is half of the shorter one, and cx,
        // cy is the content centre. For a 48 x 40 view with 4 px padding on each side: w = 40, h =
        // 32, s = 16, cx = 24, cy = 20.
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float s = Math.min(w, h) / 2f;
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        paint.setColor(0xffffffff);
        // The ImageView's current colour filter is copied on every draw, so a tint set through
        // setColorFilter also applies to the painted shape.
        paint.setColorFilter(getColorFilter());
        if (state == STATE_SEND) {
            // A paper plane pointing right.
            paint.setStyle(Paint.Style.FILL);
            path.reset();
            path.moveTo(cx - s * 0.7f, cy - s * 0.6f);
            path.lineTo(cx + s * 0.7f, cy);
            path.lineTo(cx - s * 0.7f, cy + s * 0.6f);
            // The fourth point pulls the tail in to 0.45s left of centre, cutting a notch between
            // the two wings.
            path.lineTo(cx - s * 0.45f, cy);
            path.close();
            canvas.drawPath(path, paint);
        } else {
            // A microphone: capsule, holder arc and stand.
            paint.setStyle(Paint.Style.FILL);
            rect.set(cx - s * 0.22f, cy - s * 0.65f, cx + s * 0.22f, cy + s * 0.15f);
            canvas.drawRoundRect(rect, s * 0.22f, s * 0.22f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(s * 0.1f);
            rect.set(cx - s * 0.4f, cy - s * 0.3f, cx + s * 0.4f, cy + s * 0.35f);
            // A sweep from 0 to 180 degrees draws the lower half of the oval, the cradle under the
            // capsule.
            canvas.drawArc(rect, 0, 180, false, paint);
            canvas.drawLine(cx, cy + s * 0.35f, cx, cy + s * 0.6f, paint);
            canvas.drawLine(cx - s * 0.25f, cy + s * 0.6f, cx + s * 0.25f, cy + s * 0.6f, paint);
        }
    }
}
