/*
 * Draws a circular button that fills the view's shorter side, with an optional icon centred at
 * half that size. hide and show change visibility only when the hidden state actually changes. The
 * Builder collects an icon and dp margins. create then makes a 56 dp square button and adds it to
 * the activity's content frame at the bottom right, with those margins.
 */
package org.jalsazo.android.vrvbnm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A round button with an icon, floating over an activity's content at its bottom right. Built
 * with {@link Builder}, which adds it to the activity.
 */
public class FloatingActionButton extends View {

    private final Paint mButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable mDrawable;
    private boolean mHidden = false;

    public FloatingActionButton(Context context) {
        super(context);
        mButtonPaint.setColor(Color.WHITE);
        setClickable(true);
    }

    public void setFloatingActionButtonColor(int color) {
        mButtonPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is half the shorter side, so a non-square view still gets a circle that fits
        // inside it.
        canvas.drawCircle(cx, cy, Math.min(cx, cy), mButtonPaint);
        if (mDrawable != null) {
            // The icon square spans half the shorter side: a 56 px button gives a centred 28 px
            // icon.
            int half = Math.min(getWidth(), getHeight()) / 4;
            mDrawable.setBounds((int) cx - half, (int) cy - half, (int) cx + half, (int) cy + half);
            mDrawable.draw(canvas);
        }
    }

    public void hideFloatingActionButton() {
        // The mHidden guard makes repeat calls do nothing; a visibility change made elsewhere does
        // not update the flag.
        if (!mHidden) {
            mHidden = true;
            setVisibility(View.GONE);
        }
    }

    public void showFloatingActionButton() {
        if (mHidden) {
            mHidden = false;
            setVisibility(View.VISIBLE);
        }
    }

    public boolean isHidden() {
        return mHidden;
    }

    public static class Builder {
        private final Activity activity;
        private Drawable drawable;
        private int left, top, right, bottom;

        public Builder(Activity context) {
            this.activity = context;
        }

        public Builder withDrawable(Drawable drawable) {
            this.drawable = drawable;
            return this;
        }

        /**
         * Margins in dp from the content's edges.
         */
        public Builder withMargins(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            return this;
        }

        public FloatingActionButton create() {
            FloatingActionButton button = new FloatingActionButton(activity);
            button.mDrawable = drawable;
            float density = activity.getResources().getDisplayMetrics().density;
            // 56 dp in pixels, e.g. 112 px at density 2.
            int size = (int) (56 * density);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.RIGHT);
            // The margins are converted from dp the same way and truncated to whole pixels.
            params.setMargins((int) (left * density), (int) (top * density), (int) (right * density), (int) (bottom * density));
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(button, params);
            return button;
        }
    }
}
