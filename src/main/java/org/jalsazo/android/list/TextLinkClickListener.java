package org.jalsazo.android.list;

import android.view.View;

/**
 * Told of a link, nick or word tapped in a message text.
 */
public interface TextLinkClickListener {
    void onTextLinkClick(View textView, String clickedString);
}
