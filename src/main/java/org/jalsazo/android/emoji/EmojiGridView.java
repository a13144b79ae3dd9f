/*
 * Grid whose column count auto-fits a fixed column width, with one spacing resource used for the
 * gaps and all four paddings; turning clipToPadding off lets items scroll through the padding.
 */
package org.jalsazo.android.emoji;

import android.content.Context;
import android.content.res.Resources;
import android.widget.GridView;

import org.jalsazo.R;

class EmojiGridView extends GridView {

    EmojiGridView(Context context) {
        super(context);

        final Resources resources = getResources();
        setColumnWidth(resources.getDimensionPixelSize(R.dimen.emoji_grid_view_column_width));

        final int spacing = resources.getDimensionPixelSize(R.dimen.emoji_grid_view_spacing);
        setHorizontalSpacing(spacing);
        setVerticalSpacing(spacing);
        setPadding(spacing, spacing, spacing, spacing);

        setNumColumns(AUTO_FIT);
        setClipToPadding(false);
    }

}
