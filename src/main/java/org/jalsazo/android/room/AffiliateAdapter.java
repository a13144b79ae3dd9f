/*
 * Lists a room's affiliates and lets the user change each one's affiliation. Each row shows the
 * affiliate's jid with a delete button that demotes it one level and an edit button that opens a
 * menu of four affiliations. Both paths build a MUCAdmin IQ of type SET addressed to the room,
 * send it, and broadcast UPDATE with updatex true so AdmminFragment reloads the list from the
 * server. The adapter holds no state beyond the context and the room; its items come only from
 * update().
 */
package org.jalsazo.android.room;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collection;

import org.jalsazo.R;
import org.jalsazo.android.mymenu.ActionItem;
import org.jalsazo.android.mymenu.QuickAction;
import org.jalsazo.android.nawrs.MelodyService;

import other.melody.ejabberd.packet.IQ;
import other.melody.xmpp.muc.Affiliate;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.packet.MUCAdmin;

public class AffiliateAdapter extends ArrayAdapter<Affiliate> {
    private Context context;
    private MultiUserChat muc;

    public AffiliateAdapter(Context context, MultiUserChat muc) {
        // The resource id is not used to inflate rows, because getView is overridden and inflates
        // R.layout.room itself.
        super(context, R.id.item);
        this.context = context;
        this.muc = muc;
    }

    /**
     * Replaces all items with the given collection; ArrayAdapter notifies the list on clear and on
     * each add by default, so the view redraws.
     */
    public void update(Collection<Affiliate> affiliates) {
        clear();
        for (Affiliate affiliate : affiliates)
            add(affiliate);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The jid and affiliation are captured as finals so the click listeners below act on this
        // row's entry.
        final Affiliate entry = getItem(position);
        MelodyService.getInstance().getIconPicker();
        final String jid = entry.getJid();
        final String aff = entry.getAffiliation();
        // Rows are reused; the layout is inflated only for a new row, but the text and all four
        // listeners are set again each time so they match this position.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.room, null);
        }
        TextView text = (TextView) convertView.findViewById(R.id.namex);
        RelativeLayout ll = (RelativeLayout) convertView.findViewById(R.id.ccc);
        text.setText(jid);
        ll.setVisibility(View.GONE);
        text.setTextSize(12);

        ImageView delete = (ImageView) convertView.findViewById(R.id.room_dell);
        ImageView edit = (ImageView) convertView.findViewById(R.id.status_iconx);
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Demote the affiliation by one level
                String res = "";
                // For example, an admin becomes member and an outcast becomes none; an owner also
                // drops straight to member.
                if (aff.equals("owner"))
                    res = "member";
                else if (aff.equals("admin"))
                    res = "member";
                else if (aff.equals("member"))
                    res = "none";
                else if (aff.equals("outcast"))
                    res = "none";
                // The item carries only the new affiliation and the target jid; the IQ is
                // addressed to the room.
                MUCAdmin.Item item = new MUCAdmin.Item(res, null);
                item.setJid(jid);
                MUCAdmin iq = new MUCAdmin();
                iq.setType(IQ.Type.SET);
                iq.setTo(muc.getRoom());
                iq.addItem(item);
                // Every change is sent over the connection for MelodyService.currentAccount, whatever
                // account the room belongs to.
                MelodyService.getInstance().getConnection(MelodyService.currentAccount).sendPacket(iq);
                // Tells AdmminFragment to reload, since the list is not changed locally.
                Intent intent = new Intent("org.jalsazo.android.UPDATE");
                intent.putExtra("updatex", true);
                context.sendBroadcast(intent);
            }
        });
        // Long presses on the two buttons only show a short toast naming the action.
        edit.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                Toast.makeText(context, "تعديل", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showAffiliationMenu(arg0, jid);
            }
        });
        delete.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                Toast.makeText(context, "حذف", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        return convertView;
    }

    private void showAffiliationMenu(View v, final String jid) {
        // The menu matches a choice by its title, so the ids given to ActionItem play no part in
        // which affiliation is sent.
        final QuickAction quickAction = new QuickAction(context, 1);
        ActionItem ownerItem 	= new ActionItem(2, "اونر");
        ActionItem adminItem 	   = new ActionItem(3, "مدير");
        ActionItem memberItem = new ActionItem(3, "عضو");
        ActionItem noneItem = new ActionItem(3, "زائر");

        quickAction.addActionItem(ownerItem);
        quickAction.addActionItem(adminItem);
        quickAction.addActionItem(memberItem);
        quickAction.addActionItem(noneItem);

        //setup the action item click listener
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            public void onItemClick(QuickAction source, int pos, int actionId) {
                ActionItem actionItem = quickAction.getActionItem(pos);
                // The four titles map in order to owner, admin, member and none; each branch sends
                // the same kind of IQ as the delete button, carrying that affiliation.
                if (actionItem.getTitle().equals("اونر")) {
                    MUCAdmin.Item item = new MUCAdmin.Item("owner", null);
                    item.setJid(jid);
                    MUCAdmin iq = new MUCAdmin();
                    iq.setType(IQ.Type.SET);
                    iq.setTo(muc.getRoom());
                    iq.addItem(item);
                    MelodyService.getInstance().getConnection(MelodyService.currentAccount).sendPacket(iq);
                } else if (actionItem.getTitle().equals("مدير")) {
                    MUCAdmin.Item item = new MUCAdmin.Item("admin", null);
                    item.setJid(jid);
                    MUCAdmin iq = new MUCAdmin();
                    iq.setType(IQ.Type.SET);
                    iq.setTo(muc.getRoom());
                    iq.addItem(item);

                    MelodyService.getInstance().getConnection(MelodyService.currentAccount).sendPacket(iq);
                } else if (actionItem.getTitle().equals("عضو")) {
                    MUCAdmin.Item item = new MUCAdmin.Item("member", null);
                    item.setJid(jid);
                    MUCAdmin iq = new MUCAdmin();
                    iq.setType(IQ.Type.SET);
                    iq.setTo(muc.getRoom());
                    iq.addItem(item);
                    MelodyService.getInstance().getConnection(MelodyService.currentAccount).sendPacket(iq);
                } else if (actionItem.getTitle().equals("زائر")) {
                    MUCAdmin.Item item = new MUCAdmin.Item("none", null);
                    item.setJid(jid);
                    MUCAdmin iq = new MUCAdmin();
                    iq.setType(IQ.Type.SET);
                    iq.setTo(muc.getRoom());
                    iq.addItem(item);
                    MelodyService.getInstance().getConnection(MelodyService.currentAccount).sendPacket(iq);
                }
                // Sent for every menu pick, the same refresh signal the delete button uses.
                Intent intent = new Intent("org.jalsazo.android.UPDATE");
                intent.putExtra("updatex", true);
                context.sendBroadcast(intent);


            }
        });

        // The menu is anchored to the tapped edit button.
        quickAction.show(v);
    }
}
