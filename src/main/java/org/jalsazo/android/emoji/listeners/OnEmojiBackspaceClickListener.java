/*
 * Callback after the emoji panel's backspace has deleted from the field.
 */
package org.jalsazo.android.emoji.listeners;

import android.view.View;

public interface OnEmojiBackspaceClickListener {
    void onEmojiBackspaceClicked(View v);
}
