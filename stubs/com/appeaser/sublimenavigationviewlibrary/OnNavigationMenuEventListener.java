package com.appeaser.sublimenavigationviewlibrary;

/**
 * Stand-in for the SublimeNavigationView library's OnNavigationMenuEventListener
 * (com.appeaser.sublimenavigationviewlibrary, served by no registry). Told when a row of a
 * SublimeNavigationView is tapped.
 */
public interface OnNavigationMenuEventListener {

    enum Event {
        CLICKED
    }

    boolean onNavigationMenuEvent(Event event, SublimeBaseMenuItem menuItem);
}
