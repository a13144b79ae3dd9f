/*
 * Checks under Robolectric that emoji in text become EmojiSpan runs, and that the emoji popup
 * inserts, reports and deletes emoji in an EmojiEditText. The spans helper collects every
 * EmojiSpan over a text, and each test builds a plain Activity to host its views.
 */
package org.jalsazo.android.emoji;

import android.app.Activity;
import android.text.Spanned;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.PopupWindow;

import org.jalsazo.R;
import org.jalsazo.android.emoji.emoji.Emoji;
import org.jalsazo.android.emoji.listeners.OnEmojiClickedListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EmojiTest {

    /**
     * Casts to Spanned, so it works only on text that came back from an emoji view.
     */
    private static EmojiHandler.EmojiSpan[] spans(CharSequence text) {
        return ((Spanned) text).getSpans(0, text.length(), EmojiHandler.EmojiSpan.class);
    }

    @Test
    public void messageTextSpansEachEmojiRunAtTheSmileySize() {
        EmojiTextViewz view = new EmojiTextViewz(Robolectric.buildActivity(Activity.class).setup().get());
        // Two adjacent emoji should form one run, and a heart with a variation selector another;
        // letters, spaces and the period stay unspanned.
        view.setText("hi \uD83D\uDE00\uD83D\uDC4D x \u2764\uFE0F.");
        CharSequence text = view.getText();
        EmojiHandler.EmojiSpan[] spans = spans(text);
        // Adjacent emoji share a span, so there are two spans, not three.
        assertEquals(2, spans.length);
        assertEquals("\uD83D\uDE00\uD83D\uDC4D", text.subSequence(((Spanned) text).getSpanStart(spans[0]), ((Spanned) text).getSpanEnd(spans[0])).toString());
        assertEquals("\u2764\uFE0F", text.subSequence(((Spanned) text).getSpanStart(spans[1]), ((Spanned) text).getSpanEnd(spans[1])).toString());
        assertEquals(80, spans[0].getSize());
    }

    @Test
    public void popupInsertsClickedEmojiAndBackspaceDeletesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        EmojiEditText edit = new EmojiEditText(activity);
        root.addView(edit);
        activity.setContentView(root);
        // A one-element array lets the anonymous listener count clicks.
        final int[] heard = new int[1];
        EmojiPopup popup = EmojiPopup.Builder.fromRootView(root).setOnEmojiClickedListener(new OnEmojiClickedListener() {
            @Override
            public void onEmojiClicked(Emoji emoji) {
                heard[0]++;
            }
        }).build(edit);

        // toggle shows the popup; the application's latest PopupWindow is the popup's window.
        popup.toggle();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        // The grid is the first child of the grid container; cell 0 is the emoji inserted twice
        // below.
        GridView grid = (GridView) ((FrameLayout) window.getContentView().findViewById(R.id.emoji_popup_grid)).getChildAt(0);
        // The cell is built directly from the adapter, without a layout pass.
        View cell = grid.getAdapter().getView(0, null, grid);
        cell.performClick();
        cell.performClick();
        assertEquals("\uD83D\uDE00\uD83D\uDE00", edit.getText().toString());
        assertEquals(2, heard[0]);
        // Spans of earlier passes are replaced, not stacked.
        assertEquals(1, spans(edit.getText()).length);

        // Backspace removes one whole emoji, meaning both UTF-16 units of its surrogate pair.
        window.getContentView().findViewById(R.id.emoji_popup_backspace).performClick();
        assertEquals("\uD83D\uDE00", edit.getText().toString());

        // dismiss must close the same window that toggle opened.
        popup.dismiss();
        assertFalse(window.isShowing());
    }
}
