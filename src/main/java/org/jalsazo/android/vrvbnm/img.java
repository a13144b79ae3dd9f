package org.jalsazo.android.vrvbnm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView of room and profile pictures (layouts row_groups and page_fragment_avater).
 */
public class img extends ImageView {

    public img(Context context) {
        super(context);
    }

    public img(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public img(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
