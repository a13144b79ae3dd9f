package mbanje.kurt.fabbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Stand-in for FabButton (mbanje.kurt.fabbutton, served by no registry): a round button with an
 * icon in the middle and, while progress is shown, a ring around it filled to the progress
 * (0 to 100). At 100 the icon turns to the end icon; resetIcon() brings the first one back.
 */
public class FabButton extends FrameLayout {
    private final ImageView iconView;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private Drawable icon;
    private Drawable endIcon;
    private float progress;
    private boolean progressShown;

    public FabButton(Context context) {
        this(context, null);
    }

    public FabButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FabButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getBackground() == null) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(0xff2196f3);
            setBackground(circle);
        }
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        ringPaint.setColor(Color.WHITE);
    }

    public void setIcon(Drawable icon, Drawable endIcon) {
        this.icon = icon;
        this.endIcon = endIcon;
        iconView.setImageDrawable(progress >= 100 ? endIcon : icon);
    }

    public void resetIcon() {
        iconView.setImageDrawable(icon);
    }

    public void showProgress(boolean show) {
        progressShown = show;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        if (progress >= 100)
            iconView.setImageDrawable(endIcon);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!progressShown)
            return;
        float inset = ringPaint.getStrokeWidth() / 2;
        ring.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(ring, -90, 360 * Math.max(0, Math.min(progress, 100)) / 100, false, ringPaint);
    }
}
