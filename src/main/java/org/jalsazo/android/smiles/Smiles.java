/*
 * Replaces smiley text codes in a chat message with emoji pictures by laying ImageSpans over the
 * matched characters of the caller's builder, leaving the text itself unchanged. parseSmiles scans
 * for each code in table order. It marks matched characters in a boolean array so that later codes
 * cannot take the same start or end character. Each match is drawn with a SmileDrawable sized from
 * the TextView's text size, and the same builder that came in is returned.
 */
package org.jalsazo.android.smiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.widget.TextView;

/**
 * Turns the smiley text codes that the chat screen sends (":-)", "*ROFL*", ...) into pictures:
 * each code is covered by an ImageSpan, so the text keeps its length and the callers' span
 * positions stay valid.
 */
public class Smiles {
    /**
     * Pairs of text code and emoji. Order matters because earlier codes claim characters first:
     * "O:-)" comes before ":-)", so the longer code wins over the ":-)" inside it.
     */
    private static final String[][] CODES = {
            {"O:-)", "\uD83D\uDE07"}, {"]:->", "\uD83D\uDE08"}, {">:O", "\uD83D\uDE21"}, {"[:-}", "\uD83C\uDFB5"},
            {":-)", "\uD83D\uDE42"}, {":-(", "\uD83D\uDE41"}, {";-)", "\uD83D\uDE09"}, {":-P", "\uD83D\uDE1B"},
            {"8-)", "\uD83D\uDE0E"}, {":-D", "\uD83D\uDE00"}, {":-[", "\uD83D\uDE33"}, {"=-O", "\uD83D\uDE32"},
            {":-*", "\uD83D\uDE17"}, {"8-(", "\uD83D\uDE2D"}, {"X-.", "\uD83D\uDE35"}, {":-|", "\uD83D\uDE10"},
            {"8-|", "\uD83D\uDE44"}, {":-#", "\uD83E\uDD10"}, {"=:OO", "\uD83D\uDE31"}, {"@}->--", "\uD83C\uDF39"},
            {"*SCRATCH*", "\uD83E\uDD14"}, {"*jokingly*", "\uD83D\uDE1C"}, {"*KISSED*", "\uD83D\uDE1A"},
            {"*ROFL*", "\uD83E\uDD23"}, {":help:", "\uD83C\uDD98"}, {"*wassup*", "\uD83D\uDE0F"},
            {":STOP:", "\u270B"}, {"*KISSING*", "\uD83D\uDE18"}, {":FIGA:", "\uD83E\uDD1E"},
            {":BEER:", "\uD83C\uDF7A"}, {":IN LOVE:", "\uD83D\uDE0D"}, {":JOKINGLY:", "\uD83D\uDE1D"},
            {":HI:", "\uD83D\uDC4B"}, {"*BYE*", "\uD83D\uDC4B"}, {"*YES*", "\uD83D\uDC4D"},
            {":reads:", "\uD83D\uDCD6"}, {":WALL:", "\uD83E\uDD26"}, {"*WRITE*", "\u270D"},
            {":dntknw:", "\uD83E\uDD37"}, {"*OK*", "\uD83D\uDC4C"}, {"*SORRY*", "\uD83D\uDE14"},
            {":lol:", "\uD83D\uDE02"}, {"*PARDON*", "\uD83D\uDE4F"}, {"*NO*", "\uD83D\uDC4E"},
            {":crazy:", "\uD83E\uDD2A"}, {":BRAVO:", "\uD83D\uDC4F"}};

    private Context context;

    public Smiles(Context context) {
        this.context = context;
    }

    /**
     * The smiley is drawn 1.3 times the view's text size. flag, account and jid are not read.
     */
    public SpannableStringBuilder parseSmiles(TextView view, SpannableStringBuilder text, int flag, String account,
                                              String jid) {
        String s = text.toString();
        // For example, a 20 px text size gives a 26 px smiley square.
        int size = (int) (view.getTextSize() * 1.3f);
        // One flag per character of the text, set once a code covers that character.
        boolean[] used = new boolean[s.length()];
        for (String[] code : CODES) {
            // Matching is case-sensitive, so ":lol:" does not match ":LOL:".
            int index = s.indexOf(code[0]);
            while (index >= 0) {
                int end = index + code[0].length();
                // A match is skipped when its first or last character already belongs to an
                // earlier match.
                if (!used[index] && !used[end - 1]) {
                    for (int i = index; i < end; i++) {
                        used[i] = true;
                    }
                    // The span covers exactly the code's characters, so the text length and the
                    // positions of other spans stay the same. EXCLUSIVE_EXCLUSIVE keeps text
                    // inserted at either edge out of the span.
                    text.setSpan(new ImageSpan(new SmileDrawable(code[1], size), ImageSpan.ALIGN_BOTTOM), index, end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // The search resumes after this match even when it was skipped, so matches of one
                // code never overlap each other.
                index = s.indexOf(code[0], end);
            }
        }
        return text;
    }

    /**
     * One smiley: its emoji character painted into a square of the given size.
     */
    private static class SmileDrawable extends Drawable {
        private final String emoji;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SmileDrawable(String emoji, int size) {
            this.emoji = emoji;
            // The glyph is 80% of the square to leave a margin, e.g. 20.8 px in a 26 px square.
            paint.setTextSize(size * 0.8f);
            paint.setTextAlign(Paint.Align.CENTER);
            // Fixed bounds tell ImageSpan how much room to reserve in the line.
            setBounds(0, 0, size, size);
        }

        @Override
        public void draw(Canvas canvas) {
            // CENTER alignment centres the glyph across. Subtracting half of descent plus ascent
            // moves the baseline so that the glyph's vertical middle lands on the square's centre.
            canvas.drawText(emoji, getBounds().exactCenterX(),
                    getBounds().exactCenterY() - (paint.descent() + paint.ascent()) / 2, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Translucent because only the glyph is painted and the rest stays clear.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
