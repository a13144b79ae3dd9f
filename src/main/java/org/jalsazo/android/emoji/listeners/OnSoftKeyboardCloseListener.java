/*
 * Callback when the soft keyboard is seen to close.
 */
package org.jalsazo.android.emoji.listeners;

public interface OnSoftKeyboardCloseListener {
    void onKeyboardClose();
}
