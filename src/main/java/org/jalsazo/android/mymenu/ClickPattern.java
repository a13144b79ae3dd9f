package org.jalsazo.android.mymenu;

/**
 * A pattern registered on an EmojiTextViewz under a type name; the view keeps them in a map.
 */
public class ClickPattern {
}
