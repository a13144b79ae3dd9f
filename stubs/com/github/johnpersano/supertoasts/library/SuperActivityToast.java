package com.github.johnpersano.supertoasts.library;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Stand-in for SuperToasts' SuperActivityToast (com.github.johnpersano.supertoasts.library,
 * served by no registry): a SuperToast of a type: 1 text only, 2 with a button, 3 with a progress
 * circle, 4 with a progress bar. A toast window takes no taps, so the button of type 2 shows in a
 * box at the bottom of the activity for the toast's duration; tapping it calls the listener with
 * its token and dismisses the toast.
 */
public class SuperActivityToast extends SuperToast {

    public interface OnButtonClickListener {
        void onClick(View view, int token);
    }

    private final int type;
    private String buttonText = "";
    private int buttonIconResource;
    private String buttonTag;
    private int buttonToken;
    private OnButtonClickListener buttonListener;
    private View buttonBox;

    private SuperActivityToast(Context context, Style style, int type) {
        super(context, style);
        this.type = type;
    }

    public static SuperActivityToast create(Context context, Style style, int type) {
        return new SuperActivityToast(context, style, type);
    }

    /** The stand-in's toasts end with their activity; there is nothing to restore. */
    public static void onSaveState(Bundle bundle) {
    }

    @Override
    public SuperActivityToast setText(String text) {
        super.setText(text);
        return this;
    }

    @Override
    public SuperActivityToast setDuration(int duration) {
        super.setDuration(duration);
        return this;
    }

    @Override
    public SuperActivityToast setColor(int color) {
        super.setColor(color);
        return this;
    }

    @Override
    public SuperActivityToast setFrame(int frame) {
        super.setFrame(frame);
        return this;
    }

    @Override
    public SuperActivityToast setAnimations(int animations) {
        super.setAnimations(animations);
        return this;
    }

    public SuperActivityToast setProgressBarColor(int color) {
        style.progressBarColor = color;
        return this;
    }

    public SuperActivityToast setButtonText(String text) {
        buttonText = text;
        return this;
    }

    public SuperActivityToast setButtonIconResource(int resource) {
        buttonIconResource = resource;
        return this;
    }

    public SuperActivityToast setOnButtonClickListener(String tag, int token, OnButtonClickListener listener) {
        buttonTag = tag;
        buttonToken = token;
        buttonListener = listener;
        return this;
    }

    @Override
    LinearLayout view() {
        LinearLayout view = super.view();
        if (type == 3 || type == 4) {
            ProgressBar progress = type == 3 ? new ProgressBar(context)
                    : new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progress.setIndeterminate(true);
            progress.setIndeterminateTintList(ColorStateList.valueOf(style.progressBarColor));
            int size = (int) (24 * context.getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(type == 3 ? size : size * 3, size);
            params.setMarginEnd(size / 2);
            view.addView(progress, 0, params);
        }
        return view;
    }

    @Override
    public void show() {
        super.show();
        if (type != 2)
            return;
        LinearLayout box = framed();
        Button button = new Button(context);
        button.setText(buttonText);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(buttonIconResource, 0, 0, 0);
        button.setTag(buttonTag);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (buttonListener != null)
                    buttonListener.onClick(view, buttonToken);
                dismiss();
            }
        });
        box.addView(button);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = (int) (8 * context.getResources().getDisplayMetrics().density);
        ((ViewGroup) ((Activity) context).findViewById(android.R.id.content)).addView(box, params);
        buttonBox = box;
        box.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, style.duration);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (buttonBox != null && buttonBox.getParent() != null)
            ((ViewGroup) buttonBox.getParent()).removeView(buttonBox);
        buttonBox = null;
    }
}
