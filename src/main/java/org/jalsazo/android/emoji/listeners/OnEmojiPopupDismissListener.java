/*
 * Callback once the emoji panel has closed and padding is restored.
 */
package org.jalsazo.android.emoji.listeners;

public interface OnEmojiPopupDismissListener {
    void onEmojiPopupDismiss();
}
