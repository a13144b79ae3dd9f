/*
 * Binds a list of chat contacts into RecyclerView rows and picks one of three row layouts by
 * contact type: group invitations, pending friend requests and ordinary roster users. The rows
 * shown come from filtered_items, which the inner ItemFilter rebuilds from original_items. The
 * constructor runs the filter once with an empty constraint, so the first published list leaves
 * out rooms and chatrooms. Row buttons act directly on the shared MelodyService and on the Global
 * contact and event listeners. Taps, long presses and popup menu picks go to listeners set by the
 * owning screen, and a SparseBooleanArray of positions drives each row's activated state.
 */
package org.jalsazo.android.MemberAdapter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jalsazo.R;
import org.jalsazo.android.Avatars;
import org.jalsazo.android.ClientIcons;
import org.jalsazo.android.Constants;
import org.jalsazo.android.MemberAdapter.profail.PageProfailShow;
import org.jalsazo.android.Notify;
import org.jalsazo.android.nawrs.MelodyService;
import org.jalsazo.android.talk.EventListener;
import org.jalsazo.android.talk.Global;

import other.melody.ejabberd.packet.Presence;

public class ChatsListAdapter extends RecyclerView.Adapter<ChatsListAdapter.ViewHolder> implements Filterable {
        private Activity ctx;
        private SharedPreferences prefs;
        /**
         * The full list as passed in. The filter reads from it, and only the constructor assigns
         * this field.
         */
        private List<Contact> original_items = new ArrayList<Contact>();
        /**
         * The rows actually shown, and every position used by binding, selection and removal
         * indexes this list. Until the first filter result is published it is the same list object
         * as original_items, so removals made before then also change the source list.
         */
        private List<Contact> filtered_items = new ArrayList<Contact>();
        private ItemFilter mFilter = new ItemFilter();
        public static boolean mIsFiltered = false;
        private OnMoreButtonClickListener onMoreButtonClickListener;
        private OnProfailButtonClickListener onProfailButtonClickListener;
        private OnItemClickListener mOnItemClickListener;
        private OnItemLongClickListener mOnItemLongClickListener;
        /**
         * Keys are positions in filtered_items, and a present key means selected. Keys are not
         * shifted when items are removed or the filter publishes a new list.
         */
        private SparseBooleanArray selectedItems;
        /**
         * Static, so every adapter instance shares it. It is fetched again on each bind to pick up
         * the current service instance.
         */
        private static MelodyService service;

        public interface OnItemClickListener {
                void onItemClick(View view, Contact obj, int pos);
        }

        /**
         * Called on a long press of a user row with its contact and the position captured when the
         * row was bound.
         */
        public interface OnItemLongClickListener {
                void onItemClick(View view, Contact obj, int pos);
        }

        public void setOnItemClickListener(final OnItemClickListener mOnItemClickListener) {
                this.mOnItemClickListener = mOnItemClickListener;
        }

        public void setOnItemLongClickListener(final OnItemLongClickListener mOnItemLongClickListener) {
                this.mOnItemLongClickListener = mOnItemLongClickListener;
        }

        /**
         * Despite the parameter name, pos receives the id of the picked popup menu item, not a row
         * position.
         */
        public interface OnMoreButtonClickListener {
                void onItemClick(View view, Contact obj, int pos);
        }

        public interface OnProfailButtonClickListener {
                void onItemClick(View view, Contact obj, int pos);
        }

        // constructor
        public ChatsListAdapter(Activity ctx, List<Contact> original_items) {
                // Filtering with an empty constraint drops rooms and chatrooms, and also offline
                // contacts when hideOffline is on. The result arrives asynchronously through
                // publishResults, so the first layout may still show the unfiltered list.
                service = MelodyService.getInstance();
                this.ctx = ctx;
                prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                this.original_items = original_items;
                this.filtered_items = original_items;
                selectedItems = new SparseBooleanArray();
                getFilter().filter("");
        }

        /**
         * Returns the one ItemFilter kept for the adapter's lifetime, so every filter call works
         * on the same lists and preferences.
         */
        @Override
        public Filter getFilter() {
                return mFilter;
        }

        /**
         * Caches a row's views once per inflated layout. The same holder is reused for any contact
         * type as rows scroll.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
                public TextView name;
                public TextView status;
                public ImageView statusicon;
                public ImageView image;
                public LinearLayout lyt_parent;
                public ImageView buth;
                public ImageView caps;
                public ImageView more;
                public Button add;
                public Button del;

                public ViewHolder(View v) {
                        super(v);
                        name = (TextView) v.findViewById(R.id.namep);
                        status = (TextView) v.findViewById(R.id.statusp);
                        statusicon = (ImageView) v.findViewById(R.id.statusicon);
                        image = (ImageView) v.findViewById(R.id.contactlist_picp);
                        lyt_parent = (LinearLayout) v.findViewById(R.id.lyt_parent);
                        buth = (ImageView) v.findViewById(R.id.buth);
                        caps = (ImageView) v.findViewById(R.id.caps);
                        more = (ImageView) v.findViewById(R.id.more);
                        add = (Button) v.findViewById(R.id.addfrind);
                        del = (Button) v.findViewById(R.id.delfrind);
                }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Inflating with attachToRoot false lets RecyclerView attach the row itself, using
                // the parent's layout params.
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.xcv, parent, false);
                return new ViewHolder(v);
        }

        /**
         * Chooses a layout by contact.type, and a type outside the three handled ones leaves the
         * recycled views as the last bind left them. Each branch sets its own visibilities because
         * a holder can move between types.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

                service = MelodyService.getInstance();
                final Contact contact = filtered_items.get(position);
                // A recycled holder keeps the row and avatar listeners of the user row it showed
                // before; only user rows set them again below.
                holder.lyt_parent.setOnClickListener(null);
                holder.lyt_parent.setOnLongClickListener(null);
                holder.image.setOnClickListener(null);
                // Invitation rows show the raw jid and a join button and a decline button, and
                // look up the avatar as a local file.
                if (contact.type.equals(Contact.Type.invite)) {
                        holder.more.setVisibility(View.GONE);
                        holder.name.setText(contact.jid);
                        holder.status.setText(contact.statusText + "دعوة من:");
                        holder.caps.setVisibility(View.GONE);
                        holder.buth.setVisibility(View.GONE);
                        holder.add.setVisibility(View.VISIBLE);
                        holder.add.setText("انضمام");
                        holder.del.setVisibility(View.VISIBLE);

                        holder.add.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                        // The part of the account before the first '@' becomes the
                                        // room nickname; for example "user1@host" gives "user1".
                                        String su = service.currentAccount;
                                        String[] b = su.split("\\@");

                                        // The room JID is the invite's jid with the conference
                                        // domain appended.
                                        service.joinRoom(service.currentAccount, contact.jid + "@conference.chatserver.example", b[0], "");

                                        // After joining, the invitation notification is cleared
                                        // and the invite row is removed. A CONTACT_UPDATED event
                                        // carrying the jid is then broadcast so listeners refresh.
                                        Notify.inviteCancel();
                                        if(contact != null) {
                                                Global.contactListener.removeContact(contact);}
                                        Bundle b_contacts = new Bundle();
                                        b_contacts.putString("jid", contact.jid);
                                        Global.eventListener.sendEvent(EventListener.UPDATE_STATUS, "CONTACT_UPDATED", b_contacts, null);
                                }
                        });

                        holder.del.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                        // Declining skips the join but does the same cleanup and
                                        // broadcast as accepting.
                                        if(contact != null) {
                                                Global.contactListener.removeContact(contact);}
                                        Notify.inviteCancel();
                                        Bundle b_contacts = new Bundle();
                                        b_contacts.putString("jid", contact.jid);
                                        Global.eventListener.sendEvent(EventListener.UPDATE_STATUS, "CONTACT_UPDATED", b_contacts, null);
                                }
                        });

                        String AFP_DIR = Constants.PATH;
                        // Avatar files live under Constants.PATH, with each '/' in the jid
                        // replaced by '%'; for example "room/res" maps to PATH + "/room%res".
                        String s = contact.jid.replace("/", "%");
                        String remoteFile = AFP_DIR + '/' + s;
                        File file = new File(remoteFile);
                        if (file.exists()) {
                                // A time-based signature gives every bind a new cache key, so
                                // Glide reads the file again and shows an updated image instead of
                                // a cached copy.
                                Glide.with(ctx).load(file).apply(new RequestOptions()
                                        .transforms(new CenterCrop(), new RoundedCorners(20)).signature(new ObjectKey(System.currentTimeMillis()))).into(holder.image);
                        } else {
                                Glide.with(ctx).load(R.drawable.avatar_group).apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(20))).into(holder.image);
                        }
                        // Invite rows always show the offline presence icon.
                        Glide.with(ctx).load(R.drawable.presence_offline)
                                .apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(20)))
                                .into(holder.statusicon);

                } else if (contact.type.equals(Contact.Type.adfrind)) {
                        // Friend-request rows show the requester's jid, a dnd-style subscription
                        // icon and accept and reject buttons.
                        holder.more.setVisibility(View.GONE);
                        holder.name.setText(contact.jid);
                        holder.status.setText(contact.statusText);

                        holder.caps.setVisibility(View.GONE);
                        holder.buth.setVisibility(View.VISIBLE);
                        holder.buth.setImageResource(R.drawable.ic_send_cancel_dnd);

                        holder.add.setVisibility(View.VISIBLE);
                        holder.del.setVisibility(View.VISIBLE);
                        holder.add.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                        String subscrible = "<presence to='" + contact.jid + "' type='subscribe'/>";
                                        subscrible = subscrible + "<presence to='" + contact.jid + "' type='subscribed'/>";
                                        // setType overrides the type given to the constructor, so
                                        // this packet goes out as subscribe and the next one as
                                        // subscribed.
                                        Presence subscribe = new Presence(Presence.Type.subscribed);
                                        subscribe.setTo(contact.jid);
                                        subscribe.setType(Presence.Type.subscribe);

                                        Presence subscribed = new Presence(Presence.Type.subscribed);
                                        subscribed.setTo(contact.jid);
                                        subscribed.setType(Presence.Type.subscribed);

                                        // Only while authenticated, the row is removed, then
                                        // subscribed is sent to approve the request, then
                                        // subscribe to ask for the reverse direction. Otherwise
                                        // nothing is sent and the row stays, though the update
                                        // event below is still broadcast.
                                        if (service.isAuthenticated()) {
                                                Global.contactListener.removeContact(contact);
                                                service.sendPacket(service.currentAccount,subscribed);
                                                service.sendPacket(service.currentAccount,subscribe);
                                                Notify.subscriptionCancel();
                                        }

                                        // The bundle carries no jid here, unlike the invite
                                        // branch.
                                        Bundle b_contacts = new Bundle();
                                        Global.eventListener.sendEvent(EventListener.UPDATE_STATUS, "CONTACT_UPDATED", b_contacts, null);

                                }
                        });
                        holder.del.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                        Presence unsubscribed = new Presence(Presence.Type.subscribed);
                                        unsubscribed.setType(Presence.Type.unsubscribed);
                                        unsubscribed.setTo(contact.jid);

                                        // The unsubscribed packet goes out only when
                                        // authenticated, but the contact and its notification are
                                        // removed in every case.
                                        if (service.isAuthenticated()) {
                                                service.sendPacket(service.currentAccount,unsubscribed);
                                        }
                                        Global.contactListener.removeContact(contact);
                                        Notify.subscriptionCancel();
                                        Bundle b_contacts = new Bundle();
                                        Global.eventListener.sendEvent(EventListener.UPDATE_STATUS, "CONTACT_UPDATED", b_contacts, null);
                                }
                        });

                        // avatarHash itself is used as the file path, and the generic contact
                        // image is shown when no file exists there.
                        File file = new File(contact.avatarHash);
                        if (file.exists()) {
                                Glide.with(ctx).load(file).apply(new RequestOptions()
                                        .transforms(new CenterCrop(), new RoundedCorners(20)).signature(new ObjectKey(System.currentTimeMillis()))).into(holder.image);
                        } else {
                                Glide.with(ctx).load(R.drawable.attach_contact).apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(20))).into(holder.image);
                        }

                        Glide.with(ctx).load(R.drawable.presence_offline)
                                .apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(20)))
                                .into(holder.statusicon);

                } else if (contact.type.equals(Contact.Type.user)) {
                        // User rows show the menu button and hide the request buttons that an
                        // earlier invite or friend-request bind may have left visible.
                        holder.more.setVisibility(View.VISIBLE);
                        holder.add.setVisibility(View.GONE);
                        holder.del.setVisibility(View.GONE);

                        String name = contact.name;
                        // An empty display name falls back to the jid.
                        if (name.length() < 1) {
                                name = contact.jid;
                        }
                        holder.name.setText(name);
                        String status = "";
                        // Codes 1 to 6 each set an icon and a default status label. Any other code
                        // leaves the icon the holder already had and the label empty, and a
                        // NullPointerException here is only logged.
                        try {
                                // status icon and default status text per presence code
                                switch (contact.status) {
                                        case 3:
                                                holder.statusicon.setImageResource(R.drawable.presence_away);

                                                status = "بـعـيـد";
                                                break;
                                        case 2:
                                                holder.statusicon.setImageResource(R.drawable.ic_status_xa_18dp);

                                                status = "غير متوفر";
                                                break;
                                        case 5:
                                                holder.statusicon.setImageResource(R.drawable.presence_busy);

                                                status = "عدم ازعاج";
                                                break;
                                        case 1:
                                                holder.statusicon.setImageResource(R.drawable.presence_online);

                                                status = "متصل";
                                                break;
                                        case 4:
                                                holder.statusicon.setImageResource(R.drawable.ic_status_chat_18dp);

                                                status = "متوفر للدردشة";
                                                break;
                                        case 6:
                                                holder.statusicon.setImageResource(R.drawable.presence_offline);
                                                status = "غير متصل";
                                                break;
                                        default:
                                                break;
                                }
                        } catch (NullPointerException npe) {
                                npe.printStackTrace();
                        }
                        // Non-empty custom status text replaces the default label; for example
                        // code 3 with statusText "in a meeting" shows "in a meeting".
                        if (contact.statusText.length() != 0) {
                                status = contact.statusText;
                        }
                        holder.status.setText(status);
                        holder.buth.setVisibility(View.VISIBLE);
                        // Subscription icon rules. "both", or a row whose jid contains the own
                        // account JID, gets ic_buth. A subscription containing "from" gets the
                        // away-style icon, and anything else gets the dnd-style icon. All checks
                        // are substring matches.
                        if (!contact.subscription.contains("both")) {
                                if(contact.jid.contains(service.currentAccount)){
                                        holder.buth.setImageResource(R.drawable.ic_buth);

                                }else if(contact.subscription.contains("from")){
                                        holder.buth.setImageResource(R.drawable.ic_send_cancel_away);
                                }else{
                                        holder.buth.setImageResource(R.drawable.ic_send_cancel_dnd);
                                }
                        } else {
                                holder.buth.setImageResource(R.drawable.ic_buth);
                        }

                        // With the LoadAvatar preference off, which it is not by default, the
                        // avatar view is hidden.
                        if (prefs.getBoolean("LoadAvatar", true) == false) {

                                holder.image.setVisibility(View.GONE);

                        } else {

                                // The server's own jid and one fixed service address get the
                                // launcher icon instead of a stored avatar.
                                if (contact.jid.equals("chatserver.example") || contact.jid.contains("info@mailhost.example")) {

                                        Glide.with(ctx).load(R.mipmap.ic_launcher).apply(new RequestOptions()
                                                .transforms(new CenterCrop(), new RoundedCorners(20))).into(holder.image);
                                }else {
                                // Uses the same file naming as the invite branch. The local file
                                // or a placeholder is shown first, and Avatars.loadAvatarMember is
                                // then called for this view with the same encoded name.
                                String AFP_DIR = Constants.PATH;
                                String s = contact.jid.replace("/", "%");
                                String remoteFile = AFP_DIR + '/' + s;
                                File file = new File(remoteFile);
                                if (file.exists()) {

                                        Glide.with(ctx).load(file).apply(new RequestOptions()
                                                .transforms(new CenterCrop(), new RoundedCorners(20)).signature(new ObjectKey(System.currentTimeMillis()))).into(holder.image);
                                } else {
                                        Glide.with(ctx).load(R.drawable.avatar_contact).apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(20))).into(holder.image);
                                }
                                Avatars.loadAvatarMember(ctx, contact.jid.replace("/", "%"), holder.image);

                        }}




                        // These listeners report the position captured when this row was bound.
                        holder.lyt_parent.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                        if (mOnItemClickListener != null) {
                                                mOnItemClickListener.onItemClick(view, contact, position);
                                        }
                                }
                        });
                        holder.lyt_parent.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                        if (mOnItemLongClickListener != null) {
                                                mOnItemLongClickListener.onItemClick(view, contact, position);
                                        }
                                        // Returning false reports the long press as not consumed.
                                        return false;
                                }
                        });

                        // Set on every bind because holders are reused. It mirrors selectedItems
                        // so the layout can draw a selected look.
                        holder.lyt_parent.setActivated(selectedItems.get(position, false));

                        // Opens the popup menu for this contact, anchored on the more button.
                        holder.more.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                        ChatsListAdapter.this.onMoreButtonClick(view, contact);
                                }
                        });
                        // Tapping the avatar opens the profile screen for this jid, separately
                        // from the row click listener.
                        holder.image.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                        Intent i = new Intent(ctx, PageProfailShow.class);
                                        i.putExtra("jid", contact.jid);
                                        ctx.startActivity(i);

                                }
                        });

                        // The client icon is chosen from the contact's node value.
                        ClientIcons.loadClientIcon(ctx, holder.caps, contact.node);
                }

        }
        /**
         * Flips one position's selection and rebinds only that row, so its activated state
         * updates.
         */
        public void toggleSelection(int pos) {
                if (selectedItems.get(pos, false)) {
                        selectedItems.delete(pos);
                } else {
                        selectedItems.put(pos, true);
                }
                notifyItemChanged(pos);
        }

        /**
         * A full refresh is used because any visible row may have been selected.
         */
        public void clearSelections() {
                selectedItems.clear();
                notifyDataSetChanged();
        }

        /**
         * Removes the selected contacts from the shown list by equality. It neither clears
         * selectedItems nor notifies the RecyclerView.
         */
        public void removeSelectedItem() {
                filtered_items.removeAll(getSelectedItems());
        }

        public int getSelectedItemCount() {
                return selectedItems.size();
        }

        /**
         * Keys come out ascending, as SparseBooleanArray keeps them sorted; selecting rows 4 then
         * 1 returns the contacts at 1 and 4. Every key must still be a valid index in
         * filtered_items.
         */
        public List<Contact> getSelectedItems() {
                List<Contact> items = new ArrayList<>();
                for (int i = 0; i < selectedItems.size(); i++) {
                        items.add(filtered_items.get(selectedItems.keyAt(i)));
                }
                return items;
        }

        @Override
        public int getItemCount() {
                // Returns 0 when filtered_items is null.
                try{return filtered_items.size();}catch (NullPointerException npe){npe.printStackTrace(); return 0;}
        }
        /**
         * Removes one shown contact without notifying the RecyclerView.
         */
        public void remove(int position) {
                filtered_items.remove(position);
        }
        /**
         * Android runs performFiltering on a worker thread and publishResults back on the thread
         * that started the filter.
         */
        private class ItemFilter extends Filter {

                // rooms and chatrooms are never listed; offline contacts are hidden when "hideOffline" is set
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                        // With a non-empty constraint a contact passes if its name contains the
                        // constraint as passed, or if its jid does and it is not a room type; for
                        // example "ab" keeps a jid "abc". Name matches can include rooms, and
                        // hideOffline is not applied. With an empty constraint every non-room
                        // contact passes, minus status 6 when hideOffline is set.
                        String filterString = constraint.toString().toLowerCase();

                        FilterResults results = new FilterResults();

                        List<Contact> list = original_items;

                        int count = list.size();
                        final ArrayList<Contact> nlist = new ArrayList<Contact>(count);

                        // Read on every filter pass, so a changed preference takes effect on the
                        // next filter call.
                        boolean hideOffline = prefs.getBoolean("hideOffline", false);

                        for (int i = 0; i < list.size(); i++) {


                                if (constraint.length() > 0) {

                                        if (list.get(i).name.contains(constraint) || (list.get(i).jid.contains(constraint) && list.get(i).type != Contact.Type.room && list.get(i).type != Contact.Type.chatroom)) {
                                                nlist.add(list.get(i));
                                        }
                                } else {

                                        if (hideOffline) {
                                                if (list.get(i).status != 6 && list.get(i).type != Contact.Type.room && list.get(i).type != Contact.Type.chatroom) {
                                                        nlist.add(list.get(i));
                                                }
                                                Log.e("ccc1111", String.valueOf(list.get(i).status));
                                        } else {
                                                if (list.get(i).type != Contact.Type.room && list.get(i).type != Contact.Type.chatroom) {
                                                        nlist.add(list.get(i));
                                                }
                                        }
                                }
                        }
                        results.values = nlist;
                        results.count = nlist.size();
                        return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                        // Swaps in the new list object and rebinds all rows, while selectedItems
                        // keeps its old positions.
                        filtered_items = (List<Contact>) results.values;
                        notifyDataSetChanged();

                }

        }
        /**
         * The picked item's id is passed on as the third argument. onMoreButtonClickListener is
         * called without a null check, so it has to be set before any menu item is picked.
         */
        private void onMoreButtonClick(final View view, final Contact contact) {
                PopupMenu popupMenu = new PopupMenu(ctx, view);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                                onMoreButtonClickListener.onItemClick(view, contact, item.getItemId());
                                return true;
                        }
                });
                popupMenu.inflate(R.menu.menu_friends_popup);
                popupMenu.show();
        }
        private void onProfailButtonClick(final View view, final Contact contact) {
        }

        public void setOnMoreButtonClickListener(final OnMoreButtonClickListener onMoreButtonClickListener) {
                this.onMoreButtonClickListener = onMoreButtonClickListener;
        }

        public void setOnProfailButtonClickListener(final OnProfailButtonClickListener onProfailButtonClickListener) {
                this.onProfailButtonClickListener = onProfailButtonClickListener;
        }
}
