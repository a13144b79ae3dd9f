package org.jalsazo.android.link_builder;

import android.content.Context;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * This class extends {@link TextView}. It "consumes" the touch event when a touchable span
 * is pressed, in order to avoid conflict with parent view (e.g. RecyclerView).
 */
public class LinkConsumableTextView extends TextView {
    public LinkConsumableTextView(Context context) {
        super(context);
    }

    public LinkConsumableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkConsumableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // TextView still handles the event, so the movement method sees every touch, but its
        // return value is ignored.
        super.onTouchEvent(event);

        /* Return true if a touchable span has been clicked */
        MovementMethod method = getMovementMethod();
        // Claims the event only while a TouchableMovementMethod holds a pressed span; otherwise
        // the parent receives the rest of the gesture.
        return method instanceof TouchableMovementMethod &&
                ((TouchableMovementMethod) method).getPressedSpan() != null;
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    public boolean hasFocusable() {
        // Always reports no focusable content.
        return false;
    }
}
