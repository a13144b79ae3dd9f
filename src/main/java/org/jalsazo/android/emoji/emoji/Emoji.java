package org.jalsazo.android.emoji.emoji;

/**
 * One emoji of the keyboard, kept as the text it inserts.
 */
public class Emoji {

    private final String emoji;

    public Emoji(int codePoint) {
        this.emoji = new String(Character.toChars(codePoint));
    }

    public String getEmoji() {
        return emoji;
    }

    /**
     * Builds one Emoji per code point, in the given order.
     */
    public static Emoji[] fromCodePoints(int... codePoints) {
        Emoji[] emojis = new Emoji[codePoints.length];
        for (int i = 0; i < codePoints.length; i++) {
            emojis[i] = new Emoji(codePoints[i]);
        }
        return emojis;
    }
}
