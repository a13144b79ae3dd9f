package org.jalsazo.android.mynewdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows a title and a message with one button that closes it.
 */
public class TextDialog extends AlertDialog {

    public TextDialog(Context context, String title, String message) {
        super(context);
        setTitle(title);
        setMessage(message);
        setButton(DialogInterface.BUTTON_POSITIVE, "موافق", (DialogInterface.OnClickListener) null);
    }
}
