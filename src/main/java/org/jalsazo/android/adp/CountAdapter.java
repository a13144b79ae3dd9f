/*
 * Takes a snapshot of the chats with unread messages from Global.contactListenerx when it is
 * constructed, and shows each as a one-line row "name (count)". No method changes items
 * afterwards, so new counts only show in a newly built adapter.
 */
package org.jalsazo.android.adp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.jalsazo.android.ChatsItem;
import org.jalsazo.android.MemberAdapter.ChatsAdeqter.Contactx;
import org.jalsazo.android.talk.Global;

/**
 * The chats that have unread messages, each as a ChatsItem with its jid, name and count.
 */
public class CountAdapter extends BaseAdapter {
    private Activity activity;
    private List<ChatsItem> items = new ArrayList<ChatsItem>();

    public CountAdapter(Activity activity) {
        this.activity = activity;
        for (Contactx contact : Global.contactListenerx.mContactList) {
            // Only positive counts are kept. A chat with zero unread messages is left out.
            if (contact.count > 0) {
                // A room becomes a muc item and every other contact type an entry item.
                ChatsItem item = new ChatsItem(contact.type == Contactx.Type.room ? ChatsItem.Type.muc : ChatsItem.Type.entry, null);
                item.setJid(contact.jid);
                item.setName(contact.name);
                item.setCount(contact.count);
                item.setTime(contact.timestamp);
                items.add(item);
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. A new one is inflated only when the list has none to
        // give.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ChatsItem item = items.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getName() + " (" + item.getCount() + ")");
        return convertView;
    }
}
