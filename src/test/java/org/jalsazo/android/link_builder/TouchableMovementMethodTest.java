/*
 * Checks that a LinkConsumableTextView using TouchableMovementMethod keeps a touch that lands on a
 * ClickableSpan and clicks it on release, but declines a touch on plain text.
 */
package org.jalsazo.android.link_builder;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TouchableMovementMethodTest {

    @Test
    public void linkKeepsTheTouchAndClicksOnReleasePlainTextLetsItGo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinkConsumableTextView view = new LinkConsumableTextView(activity);
        // The span covers characters 0 to 4, the word "link".
        SpannableString text = new SpannableString("link then plain words");
        final int[] clicks = new int[1];
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                clicks[0]++;
            }
        }, 0, 4, 0);
        view.setText(text);
        view.setMovementMethod(new TouchableMovementMethod());
        activity.setContentView(view);
        // Idling the main looper lets layout run, so getLayout and the padding are set before
        // touching.
        shadowOf(Looper.getMainLooper()).idle();

        long t = SystemClock.uptimeMillis();
        // Two pixels below the top padding puts the touch on the first line.
        float y = view.getTotalPaddingTop() + 2;
        // x = 3 falls inside the link; true means the view kept the gesture.
        assertTrue(view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 3, y, 0)));
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 3, y, 0));
        assertEquals(1, clicks[0]);

        // The x of character 12, which lies inside "plain", away from the link.
        float plainX = view.getLayout().getPrimaryHorizontal(12);
        // Off the link the view returns false, and the release clicks nothing, so the count stays
        // 1.
        assertFalse(view.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_DOWN, plainX, y, 0)));
        view.onTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, plainX, y, 0));
        assertEquals(1, clicks[0]);
    }
}
