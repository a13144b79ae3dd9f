package org.jalsazo.android.emoji;

import android.content.Context;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;

/**
 * Marks every emoji in a text with a size span, so emoji are drawn emojiSize pixels high whatever
 * the text size. The text views and the edit field call it on each change.
 */
final class EmojiHandler {

    /**
     * Its own span type, so the spans of an earlier pass can be told from the caller's.
     */
    static final class EmojiSpan extends AbsoluteSizeSpan {
        EmojiSpan(int size) {
            super(size);
        }
    }

    private EmojiHandler() {
    }

    /**
     * Drops the spans of the previous pass and spans each run of emoji again, a run taking in the
     * joiners and variation selectors that glue one emoji together.
     */
    static void addEmojis(Context context, Spannable text, int emojiSize) {
        if (text == null) {
            return;
        }
        for (EmojiSpan old : text.getSpans(0, text.length(), EmojiSpan.class)) {
            text.removeSpan(old);
        }
        int length = text.length();
        int i = 0;
        while (i < length) {
            int codePoint = Character.codePointAt(text, i);
            if (!isEmoji(codePoint)) {
                i += Character.charCount(codePoint);
                continue;
            }
            int start = i;
            while (i < length) {
                codePoint = Character.codePointAt(text, i);
                if (!isEmoji(codePoint) && !isJoiner(codePoint)) {
                    break;
                }
                i += Character.charCount(codePoint);
            }
            text.setSpan(new EmojiSpan(emojiSize), start, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    static boolean isEmoji(int codePoint) {
        return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF)
                || (codePoint >= 0x2600 && codePoint <= 0x27BF)
                || (codePoint >= 0x2B50 && codePoint <= 0x2B55);
    }

    private static boolean isJoiner(int codePoint) {
        return codePoint == 0x200D || codePoint == 0xFE0F || codePoint == 0x20E3;
    }
}
