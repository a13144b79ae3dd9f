/*
 * Editable text field that runs EmojiHandler.addEmojis over its whole content after every text
 * change. The emoji size comes from the emoji styleable, or else the current text size. input puts
 * an emoji's text at the cursor or over the selection, and backspace sends a delete key press.
 * Both edits reach onTextChanged and so get the same processing.
 */
package org.jalsazo.android.emoji;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import org.jalsazo.R;
import org.jalsazo.android.emoji.emoji.Emoji;

public class EmojiEditText extends EditText {
    private int emojiSize;

    public EmojiEditText(Context context) {
        super(context);
        init(null);
    }

    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public EmojiEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(@Nullable AttributeSet attrs) {
        if (attrs == null) {
            this.emojiSize = (int) this.getTextSize();
        } else {
            TypedArray a = this.getContext().obtainStyledAttributes(attrs, R.styleable.emoji);

            try {
                this.emojiSize = (int) a.getDimension(0, this.getTextSize());
            } finally {
                a.recycle();
            }
        }

        // Setting the text again runs onTextChanged now that emojiSize is set, so text given in
        // XML is processed at that size.
        this.setText(this.getText());
    }

    protected void onTextChanged(CharSequence text, int start, int before, int count) {
        EmojiHandler.addEmojis(this.getContext(), this.getText(), this.emojiSize);
    }

    public void setEmojiSize(int emojiSize) {
        this.emojiSize = emojiSize;
    }

    public void backspace() {
        this.dispatchKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
    }

    public void input(Emoji emoji) {
        if (emoji != null) {
            int start = this.getSelectionStart();
            int end = this.getSelectionEnd();
            if (start < 0) {
                this.append(emoji.getEmoji());
            } else {
                // min and max cover a selection made backwards: start 5 and end 2 replace
                // characters 2 to 5.
                this.getText().replace(Math.min(start, end), Math.max(start, end), emoji.getEmoji(), 0, emoji.getEmoji().length());
            }

        }
    }
}
