/*
 * Callback after the emoji panel has been shown at the bottom.
 */
package org.jalsazo.android.emoji.listeners;

public interface OnEmojiPopupShownListener {
    void onEmojiPopupShown();
}
