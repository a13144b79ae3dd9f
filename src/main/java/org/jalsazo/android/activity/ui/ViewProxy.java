package org.jalsazo.android.activity.ui;

import android.view.View;

/**
 * View properties used by the slide-to-cancel of voice recording.
 */
public class ViewProxy {

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    public static float getX(View view) {
        return view.getX();
    }
}
