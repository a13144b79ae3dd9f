/*
 * Shows a list of DiscoItem in two-line rows, the name above the jid. The adapter keeps the
 * caller's list object itself, so changes made to that list appear once the list view is told the
 * data changed.
 */
package org.jalsazo.android.adp;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import org.jalsazo.android.DiscoItem;

/**
 * Rows of a service-discovery list: the item's name over its jid.
 */
public class DiscoveryAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<DiscoItem> items;

    public DiscoveryAdapter(Activity activity, List<DiscoItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DiscoItem getItem(int position) {
        // Returns DiscoItem rather than Object, so callers need no cast.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position in the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A new two-line row is inflated only when there is no recycled one. A recycled row
            // has both of its texts overwritten below.
            convertView = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        DiscoItem item = items.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(item.getJid());
        return convertView;
    }
}
