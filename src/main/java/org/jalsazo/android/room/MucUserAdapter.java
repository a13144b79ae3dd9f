/*
 * Feeds a list view with a room's occupants. update reads the room from MelodyService and sorts
 * each occupant's full jid into moderators, participants or visitors by role. It then rebuilds a
 * flat list in which each non-empty group is a header carrying a count, followed by that group's
 * sorted members. getView shows the nick part of entries and the plain text of headers, and it
 * disables header rows. update does not call notifyDataSetChanged itself.
 */
package org.jalsazo.android.room;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jalsazo.android.UserRoomItem;
import org.jalsazo.android.nawrs.MelodyService;

import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.muc.Occupant;

/**
 * The occupants of a joined room, grouped by role: a title row (not an entry) and then one row
 * per occupant, named by its nick.
 */
public class MucUserAdapter extends BaseAdapter {
    private Activity activity;
    private String account;
    private String group;
    /**
     * A mixed list of header items and entry items; adapter positions index straight into it.
     */
    private List<UserRoomItem> users = new ArrayList<UserRoomItem>();

    public MucUserAdapter(Activity activity, String account, String group) {
        this.activity = activity;
        this.account = account;
        this.group = group;
    }

    public void update() {
        // The list is cleared first, so a room that is gone leaves an empty list instead of stale
        // rows.
        users.clear();
        MultiUserChat muc = MelodyService.getInstance().getConferencesHash(account).get(group);
        if (muc == null) {
            return;
        }
        List<String> moderators = new ArrayList<String>();
        List<String> participants = new ArrayList<String>();
        List<String> visitors = new ArrayList<String>();
        Iterator<String> it = muc.getOccupants();
        while (it.hasNext()) {
            String jid = it.next();
            Occupant occupant = muc.getOccupant(jid);
            // Occupants with no known data count as participants, and so does any role other than
            // moderator or visitor.
            String role = occupant != null ? occupant.getRole() : "participant";
            if ("moderator".equals(role)) {
                moderators.add(jid);
            } else if ("visitor".equals(role)) {
                visitors.add(jid);
            } else {
                participants.add(jid);
            }
        }
        // Groups are added in this fixed order, and an empty group adds no header.
        addGroup("المشرفين", moderators);
        addGroup("المشاركين", participants);
        addGroup("الزوار", visitors);
    }

    private void addGroup(String title, List<String> jids) {
        if (jids.isEmpty()) {
            return;
        }
        // All full jids share the same room part, so this case-insensitive sort in effect orders
        // by nick, ignoring case.
        Collections.sort(jids, String.CASE_INSENSITIVE_ORDER);
        // The header carries the count: three visitors give the title followed by " (3)".
        users.add(new UserRoomItem(title + " (" + jids.size() + ")"));
        for (String jid : jids) {
            // Entries store the full occupant jid, not only the nick.
            users.add(new UserRoomItem(jid));
        }
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes whenever update reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        UserRoomItem item = users.get(position);
        TextView text = (TextView) convertView.findViewById(android.R.id.text1);
        // parseResource yields the part after the slash, which is the nick.
        text.setText(item.isEntry() ? StringUtils.parseResource(item.getJid()) : item.getJid());
        // Header rows are rendered as disabled text.
        text.setEnabled(item.isEntry());
        return convertView;
    }
}
