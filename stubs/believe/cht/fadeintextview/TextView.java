package believe.cht.fadeintextview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;

/**
 * Stand-in for FadeInTextView (believe.cht.fadeintextview, served by no registry): a TextView
 * whose new text fades in.
 */
public class TextView extends android.widget.TextView {
    private static final long FADE = 400;

    public TextView(Context context) {
        super(context);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        boolean changed = !TextUtils.equals(text, getText());
        super.setText(text, type);
        if (!changed)
            return;
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(FADE);
        startAnimation(fade);
    }
}
