package org.jalsazo.android.link_builder;

import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link movement that remembers the clickable span under the finger from the touch down until the
 * touch ends, so LinkConsumableTextView can keep the gesture while a link is pressed. The span is
 * clicked when the finger lifts on it.
 */
public class TouchableMovementMethod extends LinkMovementMethod {

    private ClickableSpan pressedSpan;

    @Override
    public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent event) {
        int action = event.getAction();
        boolean onSpan;
        if (action == MotionEvent.ACTION_DOWN) {
            pressedSpan = getSpanAt(textView, spannable, event);
            onSpan = pressedSpan != null;
            if (pressedSpan != null) {
                Selection.setSelection(spannable, spannable.getSpanStart(pressedSpan), spannable.getSpanEnd(pressedSpan));
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (pressedSpan != null && getSpanAt(textView, spannable, event) != pressedSpan) {
                pressedSpan = null;
                Selection.removeSelection(spannable);
            }
            onSpan = pressedSpan != null;
        } else if (action == MotionEvent.ACTION_UP) {
            onSpan = pressedSpan != null;
            if (pressedSpan != null) {
                pressedSpan.onClick(textView);
            }
            pressedSpan = null;
            Selection.removeSelection(spannable);
        } else {
            onSpan = pressedSpan != null;
            pressedSpan = null;
            Selection.removeSelection(spannable);
        }
        // Touches off the links scroll the text as in any text view.
        return onSpan || Touch.onTouchEvent(textView, spannable, event);
    }

    public ClickableSpan getPressedSpan() {
        return pressedSpan;
    }

    private ClickableSpan getSpanAt(TextView textView, Spannable spannable, MotionEvent event) {
        int x = (int) event.getX() - textView.getTotalPaddingLeft() + textView.getScrollX();
        int y = (int) event.getY() - textView.getTotalPaddingTop() + textView.getScrollY();
        int line = textView.getLayout().getLineForVertical(y);
        int offset = textView.getLayout().getOffsetForHorizontal(line, x);
        ClickableSpan[] spans = spannable.getSpans(offset, offset, ClickableSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }
}
