package com.appeaser.sublimenavigationviewlibrary;

import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the SublimeNavigationView library's SublimeBaseMenuItem
 * (com.appeaser.sublimenavigationviewlibrary, served by no registry). One item of the plain
 * &lt;menu&gt; resource, shown as a row: its title, and its hint on the row's other side as a
 * badge. An item without a title is a separator line.
 */
public class SublimeBaseMenuItem {
    private final MenuItem item;
    private final View row;
    private final TextView title;
    private final TextView hint;

    SublimeBaseMenuItem(MenuItem item, View row, TextView title, TextView hint) {
        this.item = item;
        this.row = row;
        this.title = title;
        this.hint = hint;
        row.setVisibility(item.isVisible() ? View.VISIBLE : View.GONE);
    }

    public int getItemId() {
        return item.getItemId();
    }

    public SublimeBaseMenuItem setTitle(CharSequence text) {
        item.setTitle(text);
        if (title != null)
            title.setText(text);
        return this;
    }

    public SublimeBaseMenuItem setHint(CharSequence text) {
        if (hint != null) {
            hint.setText(text);
            hint.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        }
        return this;
    }

    public SublimeBaseMenuItem setVisible(boolean visible) {
        item.setVisible(visible);
        row.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }
}
