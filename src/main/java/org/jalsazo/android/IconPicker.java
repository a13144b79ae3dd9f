/*
 * Maps a presence to a status-icon bitmap. Each drawable is decoded at most once per instance and
 * then reused from a cache keyed by status code.
 */
package org.jalsazo.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

import org.jalsazo.R;
import org.jalsazo.android.nawrs.MelodyService;

import other.melody.ejabberd.packet.Presence;

/**
 * Status icons by presence, with the presence codes of MelodyService.getStatusCode:
 * 1 online, 2 xa, 3 away, 4 chat, 5 dnd, 6 offline.
 */
public class IconPicker {
    private static final int[] ICONS = {R.drawable.presence_online, R.drawable.ic_status_xa_18dp,
            R.drawable.presence_away, R.drawable.ic_status_chat_18dp, R.drawable.presence_busy,
            R.drawable.presence_offline};

    private Context context;
    /**
     * Filled lazily, one bitmap per status code seen so far.
     */
    private Map<Integer, Bitmap> icons = new HashMap<Integer, Bitmap>();

    public IconPicker(Context context) {
        this.context = context;
    }

    public Bitmap getIconByPresence(Presence presence) {
        int code = MelodyService.getStatusCode(presence);
        Bitmap icon = icons.get(code);
        if (icon == null) {
            // Code n picks ICONS[n - 1], so code 5 (dnd) gives presence_busy. getStatusCode must
            // return 1 to 6 to stay inside the array's six entries.
            icon = BitmapFactory.decodeResource(context.getResources(), ICONS[code - 1]);
            icons.put(code, icon);
        }
        return icon;
    }
}
