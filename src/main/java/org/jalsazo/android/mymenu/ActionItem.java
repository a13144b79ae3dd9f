package org.jalsazo.android.mymenu;

/**
 * One entry of a mymenu QuickAction: an id reported on click and the title shown.
 */
public class ActionItem extends org.jalsazo.android.londatiga.ActionItem {

    public ActionItem(int actionId, String title) {
        super(actionId, title);
    }
}
