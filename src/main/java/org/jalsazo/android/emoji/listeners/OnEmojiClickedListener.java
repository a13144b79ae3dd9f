/*
 * Callback given the Emoji picked from the emoji keyboard grid.
 */
package org.jalsazo.android.emoji.listeners;

import org.jalsazo.android.emoji.emoji.Emoji;

public interface OnEmojiClickedListener {
    void onEmojiClicked(Emoji emoji);
}
