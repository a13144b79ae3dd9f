package org.jalsazo.android.londatiga;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuickActionTest {

    @Test
    public void clickReportsItsPositionAndActionIdAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View anchor = new View(activity);
        activity.setContentView(anchor);
        QuickAction quickAction = new QuickAction(activity);
        quickAction.addActionItem(new ActionItem(5, "اقتباس"));
        quickAction.addActionItem(new ActionItem(6, "نسخ"));
        quickAction.addActionItem(new ActionItem(8, "رد"));
        final int[] got = {-1, -1};
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                got[0] = pos;
                got[1] = actionId;
            }
        });
        quickAction.show(anchor);

        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView item = (TextView) ((ViewGroup) window.getContentView()).getChildAt(1);
        assertEquals("نسخ", item.getText().toString());
        item.performClick();
        assertEquals(1, got[0]);
        assertEquals(6, got[1]);
        assertFalse(window.isShowing());
    }
}
