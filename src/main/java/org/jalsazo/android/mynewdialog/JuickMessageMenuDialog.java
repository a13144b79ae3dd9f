package org.jalsazo.android.mynewdialog;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * Menu for a nick (@name) or message number (#123) tapped in a chat with a juick or point bot:
 * copy it, or paste it into the message being written (the PASTE_TEXT broadcast that
 * MyTextLinkClickListener sends for other tapped words).
 */
public class JuickMessageMenuDialog extends AlertDialog {

    public JuickMessageMenuDialog(final Context context, final String text) {
        super(context);
        setTitle(text);
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
                new String[]{"نسخ", "لصق في الرسالة"}));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
                    Toast.makeText(context, "تم نسخ النص", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent("org.jalsazo.android.PASTE_TEXT");
                    intent.putExtra("text", text);
                    context.sendBroadcast(intent);
                }
                dismiss();
            }
        });
        setView(list);
    }
}
