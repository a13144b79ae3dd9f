package com.mydynamictoast;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Stand-in for MyDynamicToast's MyCustomToast (com.mydynamictoast, served by no registry): an
 * android.widget.Toast whose text view takes the given text, size, colour, icon, background,
 * typeface (from the app's assets; a missing font leaves the default one), duration and gravity.
 */
public class MyCustomToast {
    private final Context context;
    private final TextView view;
    private int duration = Toast.LENGTH_SHORT;
    private int gravity = -1;
    private int xOffset;
    private int yOffset;
    private Drawable icon;
    private String iconSide = "left";

    public MyCustomToast(Context context) {
        this.context = context;
        view = new TextView(context);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad * 2, pad, pad * 2, pad);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setCompoundDrawablePadding(pad);
    }

    public void setCustomMessageText(String text) {
        view.setText(text);
    }

    public void setCustomMessageTextSize(int size) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setCustomMessageTextColor(int color) {
        view.setTextColor(color);
    }

    /** side: "left", "right", "top" or "bottom". */
    public void setCustomMessageIcon(int drawable, String side) {
        icon = context.getResources().getDrawable(drawable).mutate();
        iconSide = side;
        placeIcon();
    }

    public void setCustomMessageIconColor(int color) {
        if (icon != null) {
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            placeIcon();
        }
    }

    public void setCustomMessageBackgroundDrawable(int drawable) {
        view.setBackgroundResource(drawable);
    }

    /** 0 short, 1 long, as Toast.LENGTH_SHORT and LENGTH_LONG. */
    public void setCustomMessageDuration(int duration) {
        this.duration = duration;
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        this.gravity = gravity;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    public void setCustomMessageTypeface(String assetPath) {
        try {
            view.setTypeface(Typeface.createFromAsset(context.getAssets(), assetPath));
        } catch (RuntimeException e) {
            // no such font in the assets: the default typeface stays
        }
    }

    public void show() {
        Toast toast = Toast.makeText(context, view.getText(), duration);
        toast.setView(view);
        if (gravity != -1)
            toast.setGravity(gravity, xOffset, yOffset);
        toast.show();
    }

    private void placeIcon() {
        view.setCompoundDrawablesWithIntrinsicBounds(
                "left".equals(iconSide) ? icon : null, "top".equals(iconSide) ? icon : null,
                "right".equals(iconSide) ? icon : null, "bottom".equals(iconSide) ? icon : null);
    }
}
