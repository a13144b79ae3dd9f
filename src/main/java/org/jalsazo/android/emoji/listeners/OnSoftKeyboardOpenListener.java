/*
 * Callback when the soft keyboard opens, given its height in pixels.
 */
package org.jalsazo.android.emoji.listeners;

public interface OnSoftKeyboardOpenListener {
    void onKeyboardOpen(int keyBoardHeight);
}
