package com.appeaser.sublimenavigationviewlibrary;

import android.util.SparseArray;

/**
 * Stand-in for the SublimeNavigationView library's SublimeMenu
 * (com.appeaser.sublimenavigationviewlibrary, served by no registry). The items of the view's
 * menu resource, found by their ids.
 */
public class SublimeMenu {
    private final SparseArray<SublimeBaseMenuItem> items = new SparseArray<SublimeBaseMenuItem>();

    void add(SublimeBaseMenuItem item) {
        items.put(item.getItemId(), item);
    }

    public SublimeBaseMenuItem getMenuItem(int id) {
        return items.get(id);
    }
}
