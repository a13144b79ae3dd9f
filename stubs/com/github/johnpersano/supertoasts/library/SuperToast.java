/*
 * Builds a fresh android.widget.Toast with a custom view on each show(). SuperToasts keeps its
 * toasts up for the duration set in milliseconds, but this stub only chooses between Toast's two
 * fixed lengths.
 */
package com.github.johnpersano.supertoasts.library;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Stand-in for SuperToasts' SuperToast (com.github.johnpersano.supertoasts.library, served by no
 * registry): an android.widget.Toast whose view shows the text on a coloured, framed background
 * and comes in with the chosen animation.
 */
public class SuperToast {
    final Context context;
    final Style style;
    String text = "";
    private Toast toast;

    public SuperToast(Context context) {
        this(context, new Style());
    }

    SuperToast(Context context, Style style) {
        this.context = context;
        this.style = style;
    }

    public SuperToast setText(String text) {
        this.text = text;
        return this;
    }

    public SuperToast setDuration(int duration) {
        style.duration = duration;
        return this;
    }

    public SuperToast setColor(int color) {
        style.color = color;
        return this;
    }

    public SuperToast setFrame(int frame) {
        style.frame = frame;
        return this;
    }

    public SuperToast setAnimations(int animations) {
        style.animations = animations;
        return this;
    }

    public void show() {
        // A duration of 3500 gives LENGTH_LONG, while 2000 or anything less gives LENGTH_SHORT.
        // Whatever exact number of milliseconds was set is not kept.
        toast = Toast.makeText(context, text, style.duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setView(view());
        toast.show();
    }

    public void dismiss() {
        if (toast != null)
            toast.cancel();
    }

    /** The toast's view: the text in a box of the style's colour and frame. */
    LinearLayout view() {
        LinearLayout view = framed();
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(Color.WHITE);
        view.addView(label);
        return view;
    }

    /** A horizontal box in the style's colour and frame, starting the style's animation. */
    LinearLayout framed() {
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(context);
        box.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (12 * density);
        box.setPadding(pad * 2, pad, pad * 2, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(style.color);
        background.setCornerRadius(style.frame == 1 ? 24 * density : 2 * density);
        box.setBackground(background);
        box.startAnimation(animation());
        return box;
    }

    private Animation animation() {
        Animation animation;
        if (style.animations == 2) {
            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        } else if (style.animations == 3 || style.animations == 4) {
            animation = new ScaleAnimation(style.animations == 3 ? 0.5f : 0f, 1f, style.animations == 3 ? 0.5f : 0f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            if (style.animations == 4)
                animation.setInterpolator(new OvershootInterpolator());
        } else {
            animation = new AlphaAnimation(0f, 1f);
        }
        animation.setDuration(250);
        return animation;
    }
}
