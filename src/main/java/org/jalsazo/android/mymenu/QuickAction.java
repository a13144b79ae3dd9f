/*
 * Narrows the londatiga popup for this package: items come back typed as mymenu ActionItem, and
 * clicks name this subclass as their source.
 */
package org.jalsazo.android.mymenu;

import android.content.Context;

/**
 * The londatiga popup with its items in a row (0) or a column (1), reporting clicks as this type.
 */
public class QuickAction extends org.jalsazo.android.londatiga.QuickAction {

    public QuickAction(Context context, int orientation) {
        super(context, orientation);
    }

    @Override
    public ActionItem getActionItem(int index) {
        // Throws ClassCastException if the item at index was added as a plain londatiga
        // ActionItem.
        return (ActionItem) super.getActionItem(index);
    }

    /**
     * Overloads the base setter instead of overriding it, since its parameter type is different;
     * the wrapper hands this instance on in place of the base type.
     */
    public void setOnActionItemClickListener(final OnActionItemClickListener listener) {
        super.setOnActionItemClickListener(new org.jalsazo.android.londatiga.QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(org.jalsazo.android.londatiga.QuickAction source, int pos, int actionId) {
                listener.onItemClick(QuickAction.this, pos, actionId);
            }
        });
    }

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }
}
