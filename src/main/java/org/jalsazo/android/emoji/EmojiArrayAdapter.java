/*
 * Shows an array of Emoji as recycled item views, each a TextView from the emoji_text_view layout
 * holding the emoji's text. A ViewHolder kept as each view's tag caches the TextView and the emoji
 * last bound to it. A view's click reads the emoji back from that tag and forwards it to the
 * listener if one is set. updateEmojis swaps out the whole content.
 */
package org.jalsazo.android.emoji;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jalsazo.R;
import org.jalsazo.android.emoji.emoji.Emoji;
import org.jalsazo.android.emoji.listeners.OnEmojiClickedListener;

final class EmojiArrayAdapter extends ArrayAdapter<Emoji> {

    @Nullable
    OnEmojiClickedListener onEmojiClickedListener;

    static class ViewHolder {
        Emoji emoji;
        TextView icon;
    }

    /**
     * A mutable ArrayList is needed because ArrayAdapter's clear and addAll, used by updateEmojis,
     * throw UnsupportedOperationException on a fixed-size list such as one from Arrays.asList.
     */
    private static List<Emoji> toList(Emoji[] emojis) {
        List<Emoji> list = new ArrayList<>(emojis.length);
        Collections.addAll(list, emojis);
        return list;
    }

    EmojiArrayAdapter(Context context, Emoji[] emojis) {
        super(context, R.layout.emoji_text_view, toList(emojis));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only freshly inflated views get a holder; a recycled convertView already carries one in
        // its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.emoji_text_view, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.icon = (TextView) convertView.findViewById(R.id.emoji_icon);
            convertView.setTag(holder);
        }
        Emoji emoji = getItem(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        // This is rebound on every call, so a recycled view's click reports the emoji it shows
        // now.
        holder.emoji = emoji;
        holder.icon.setText(emoji.getEmoji());
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onEmojiClickedListener != null) {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    onEmojiClickedListener.onEmojiClicked(holder.emoji);
                }
            }
        });
        return convertView;
    }

    public void updateEmojis(Collection<Emoji> newEmojis) {
        clear();
        addAll(newEmojis);
        notifyDataSetChanged();
    }

    public void setOnEmojiClickedListener(@Nullable OnEmojiClickedListener listener) {
        this.onEmojiClickedListener = listener;
    }

}
