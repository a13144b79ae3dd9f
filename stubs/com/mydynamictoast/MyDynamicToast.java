package com.mydynamictoast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Stand-in for MyDynamicToast (com.mydynamictoast, served by no registry): short
 * android.widget.Toasts in white on red (error), amber (warning) or green (success).
 */
public class MyDynamicToast {

    public static void errorMessage(Context context, String message) {
        show(context, message, 0xffe53935);
    }

    public static void warningMessage(Context context, String message) {
        show(context, message, 0xffffa000);
    }

    public static void successMessage(Context context, String message) {
        show(context, message, 0xff43a047);
    }

    private static void show(Context context, String message, int color) {
        float density = context.getResources().getDisplayMetrics().density;
        TextView view = new TextView(context);
        view.setText(message);
        view.setTextColor(Color.WHITE);
        int pad = (int) (12 * density);
        view.setPadding(pad * 2, pad, pad * 2, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(8 * density);
        view.setBackground(background);
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }
}
