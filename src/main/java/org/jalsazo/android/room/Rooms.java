/*
 * Shows the chat rooms held in Global.contactListenerroom as a grid, joins them as multi-user
 * chats over the current account's XMPP connection, and shows each room's details and occupants.
 * onCreateView stores the MelodyService singleton and the preferences, registers the fragment as
 * an event observer and binds the shared room list to the static adapter. Init, started here from
 * onRefresh, builds room entries from preferences and merges them into that list on the UI thread.
 * A tap either runs JoinRoom or opens ActivityChatDetails. JoinRoom returns null on success or an
 * error text, which drives a toast whose button rejoins lastRoom.
 */
package org.jalsazo.android.room;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.github.johnpersano.supertoasts.library.Style;
import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.github.johnpersano.supertoasts.library.utils.PaletteUtils;
import com.github.ybq.android.spinkit.style.RotatingCircle;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jalsazo.R;
import org.jalsazo.android.Chats.ActivityChatDetails;
import org.jalsazo.android.Chats.ChatsDetails;
import org.jalsazo.android.Chats.Tools;
import org.jalsazo.android.Conference;
import org.jalsazo.android.Constants;
import org.jalsazo.android.MemberAdapter.Contact;
import org.jalsazo.android.list.MucParticipantStatusListener;
import org.jalsazo.android.nawrs.MainActivity;
import org.jalsazo.android.nawrs.MelodyService;
import org.jalsazo.android.nawrs.RoomDialog;
import org.jalsazo.android.talk.EventListener;
import org.jalsazo.android.talk.EventObserver;
import org.jalsazo.android.talk.Global;
import org.jalsazo.android.talk.JalsaZoApp;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.ServiceDiscoveryManager;
import other.melody.xmpp.muc.DiscussionHistory;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.packet.DiscoverItems;

public class Rooms extends Fragment implements EventObserver, SwipeRefreshLayout.OnRefreshListener {

    private View view;
    private RecyclerView recyclerView;
    /**
     * Static, so Init, onEvent and onResume reach it through the class; onCreateView replaces it
     * with a new adapter over the same shared list each time the view is created.
     */
    public static GroupsGridAdapter mAdapter;
    private static SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Static and assigned in onCreateView and Init; the static dialogRoomDetails reads it, so it
     * relies on one of them having run first.
     */
    private static MelodyService service;
    private SharedPreferences prefs;
    /**
     * Set in JoinRoom.onPostExecute to the room of the latest finished join, whether it worked or
     * not; the retry dialog rejoins this room.
     */
    private String lastRoom = "";
    /**
     * Receives the default room JIDs only when Init finds the preferences empty.
     */
    List<String> listroom = new ArrayList<>();
    /**
     * Shared by JoinRoom and ShowUserRoom: each onPreExecute puts its progress toast here, and
     * each onPostExecute dismisses whatever toast is current before it may store a result toast.
     */
    private SuperActivityToast supertoast;

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the addObserver in onResume, so the fragment is not registered with
        // Global.eventListener while paused.
        Global.eventListener.removeObserver(Rooms.this);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Redraws the grid on resume because the shared room list may have changed while the
        // fragment was paused.
        service.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Rooms.mAdapter.notifyDataSetChanged();
            }
        });
        // Registers again on every resume, because onPause removed the registration.
        Global.eventListener.addObserver(Rooms.this, 753);
    }

    @Override
    public void onRefresh() {
        // Clearing both the room list and the adapter's occupant counts before Init runs means the
        // list is rebuilt from preferences alone.
        Global.contactListenerroom.clear();
       GroupsGridAdapter.occupantCounts.clear();
        new Init().execute();
    }

    @Override
    public void onEvent(int eventId, final String event, final Bundle params, ChatsDetails chat) {
        Log.e("onEventzzzzzzz", event + eventId);
        switch (eventId) {
            case EventListener.UPDATE_STATUS:
                service.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        Rooms.mAdapter.notifyDataSetChanged();
                    }
                });

                break;

            case EventListener.ROOM_CHANGED:
                break;

            // join request sent from the room details dialog
            case 924: {
                // The bundle keys match the ones written by dialogRoomDetails.
                String jid = params.getString("jid");
                String nick = params.getString("nick");
                String password = params.getString("pass");
                new JoinRoom(jid, nick, password).execute();
                return;
            }
            default:
                return;
        }
        // Reached only through a break, that is, for UPDATE_STATUS and ROOM_CHANGED.
        service.runOnUiThread(new Runnable()
        {
            public void run()
            {
            Rooms.mAdapter.notifyDataSetChanged();

            }
        });
    }

    /**
     * Joins one room in the background. doInBackground returns null only when join succeeds; every
     * other path returns a non-null message. onPostExecute either opens the chat or shows that
     * message with a retry button.
     */
    private class JoinRoom extends AsyncTask<Void, Void, String> {

        private String group;
        private String nick = "";
        private String password;

        public JoinRoom(String group, String nick, String password) {
            this.group = group;
            this.nick = nick;
            this.password = password;


        }

        @Override
        protected String doInBackground(Void... params) {
            Contact room = Global.contactListener.getContact(group);
            String[] parts = group.split("\\@");
            if (room == null) {
                room = new Contact();
                room.jid = group;
                room.type = Contact.Type.room;
                room.name = parts[0];
                Global.contactListener.addContact(room);
            }


            String accountJid = MelodyService.currentAccount;

            XMPPConnection conn = service.getConnection(accountJid);
            // With no connection this returns the same literal as the not-authenticated branch;
            // onPostExecute matches that exact text to pick the longer restart toast.
            if (conn == null) {
                return "قم باعادة تشغيل البرنامج";
            }


            if (conn.isConnected() && conn.isAuthenticated()) {
                // Drops any MultiUserChat already stored for this room, so the fresh one created
                // below replaces it.
                while (service.getConferencesHash(accountJid).containsKey(group)) {
                    service.getConferencesHash(accountJid).remove(group);
                }
                DiscussionHistory history = new DiscussionHistory();
                // Zero stanzas asks the server to send no message history on join.
                history.setMaxStanzas(0);

                try {
                    MultiUserChat muc = new MultiUserChat(conn, group);
                    // The listener is attached and the MultiUserChat is stored before join runs,
                    // so it stays in the conferences map even when join throws; the removal loop
                    // above clears it on the next attempt.
                    muc.addParticipantStatusListener(new MucParticipantStatusListener(accountJid, group));
                    service.getConferencesHash(accountJid).put(group, muc);

                    Presence presence = new Presence(Presence.Type.available);
                    // Status and mode come from the default preferences read in onCreateView. The
                    // stored mode must be the name of a Presence.Mode constant, and "available" is
                    // used when none is stored.
                    presence.setStatus(prefs.getString("currentStatus", ""));
                    String mode = prefs.getString("currentMode", "available");
                    presence.setMode(Presence.Mode.valueOf(mode));


                    try {
                        // Blocks this background thread until the join completes or throws.
                        muc.join(nick, password, history, 10000L, presence);

                        // Only rooms in getJoinedConferences count as joined: the grid tap and the
                        // details dialog check this map to choose between joining and opening the
                        // chat. An existing Conference entry is kept, not overwritten.
                        if (!service.getJoinedConferences(accountJid).containsKey(group)) {
                            Conference conf = new Conference(group, nick, password);
                            service.getJoinedConferences(accountJid).put(group, conf);
                        }
                    } catch (Exception ex) {


                        // Only three error texts are matched ("400", "999", "Not connected to");
                        // any other error returns its own message, or its class name when it has
                        // none, so that it is never taken for a successful join.
                        if (ex.getLocalizedMessage() != null && ex.getLocalizedMessage().contains("400")) {
                            return "اسمك غير صالح للدخول اعد الدخول باسم مختلف";

                        } else if (ex.getLocalizedMessage() != null && ex.getLocalizedMessage().contains("999")) {
                            return "هذا الاسم موجود في الغرفة اعد الدخول باسم مختلف ";

                        } else if (ex.getLocalizedMessage() != null && ex.getLocalizedMessage().contains("Not connected to")) {
                            return "لا يتوفر اتصال حاليا ";

                        } else {
                            return ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : ex.toString();
                        }

                    }


                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return e.toString();
                }
            } else {
             // Reached when a connection exists but is not both connected and authenticated.
             return "قم باعادة تشغيل البرنامج";

            }
            // Reached only after join returned without throwing.
            return null;
        }


        @Override
        protected void onPreExecute() {


            try {
                supertoast = SuperActivityToast.create(getActivity(), new Style(), 3);
                supertoast.setButtonIconResource(R.drawable.icon_msg)
                        .setProgressBarColor(Color.WHITE)
                        .setText("جاري الأنضمام للغرفة..")
                        .setDuration(8500)
                        .setFrame(2)
                        .setColor(PaletteUtils.getSolidColor("9E9E9E"))
                        .setAnimations(4).show();

            } catch (final NullPointerException ex) {
                try {
                    Toast.makeText(getActivity(), "جاري الأنضمام للغرفة..", Toast.LENGTH_LONG).show();
                } catch (NullPointerException e) {

                    e.printStackTrace();


                }
            }
        }


        @Override
        protected void onPostExecute(String error) {
            try {
                lastRoom = group;
                if (supertoast != null)
                    supertoast.dismiss();
                if (error != null) {
                    // Matches the literal returned when the connection is missing or not
                    // authenticated; that case gets a restart-style button and the longer display.
                    if (error.contains("قم باعادة تشغيل البرنامج")) {
                        supertoast = SuperActivityToast.create(getActivity(), new Style(), 2);
                        supertoast.setButtonIconResource(R.drawable.icon_msg)
                                .setProgressBarColor(Color.WHITE)
                                .setOnButtonClickListener("good_tag_name", 4, onButtonClickListener)
                                .setButtonText("اعادة تشغيل ")
                                .setButtonIconResource(R.drawable.ic_undo)
                                .setProgressBarColor(Color.BLUE)
                                .setText(error)
                                .setDuration(8500)
                                .setFrame(2)
                                .setColor(PaletteUtils.getSolidColor("F44336"))
                                .setAnimations(3).show();


                    } else {
                        // Every other error text, including a raw exception message, gets a
                        // shorter display (2750 against 8500).
                        supertoast = SuperActivityToast.create(getActivity(), new Style(), 2);
                        supertoast.setButtonIconResource(R.drawable.icon_msg)
                                .setProgressBarColor(Color.WHITE)
                                .setOnButtonClickListener("good_tag_name", 8, onButtonClickListener)
                                .setButtonText("إعادة الدخول")
                                .setButtonIconResource(R.drawable.ic_undo)
                                .setProgressBarColor(Color.BLUE)
                                .setText(error)
                                .setDuration(2750)
                                .setFrame(2)
                                .setColor(PaletteUtils.getSolidColor("F44336"))
                                .setAnimations(3).show();


                    }
                } else {
                    // Null comes back only on a successful join, which opens the chat screen.
                    Intent intent = new Intent(getActivity(), ActivityChatDetails.class);
                    intent.putExtra("jid", group);
                    // The Contact found here is the one doInBackground added if none existed.
                    Contact thisfriend = Global.contactListener.getContact(group);
                    intent.putExtra(ActivityChatDetails.KEY_FRIEND, thisfriend);
                    startActivity(intent);


                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Retry handler for a failed join. It reuses the add-room layout but shows only the nick
     * field, and rejoins lastRoom with its saved password.
     */
    private final SuperActivityToast.OnButtonClickListener onButtonClickListener = new SuperActivityToast.OnButtonClickListener() {
        @Override
        public void onClick(View view, int token) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            final View layout = inflater.inflate(R.layout.add_room_dialog, (ViewGroup) getActivity().findViewById(R.id.bookmarks_dialog_linear));

            final EditText pass = (EditText) layout.findViewById(R.id.pass);
            final EditText rooms = (EditText) layout.findViewById(R.id.room_name);
            final EditText nick = (EditText) layout.findViewById(R.id.nick_name);
            final TextView title = (TextView) layout.findViewById(R.id.title);
            final CheckBox autojoin = (CheckBox) layout.findViewById(R.id.auto_join);
            title.setText("            اعادة الدخول للغرفة");

            // Limits the nick to 100 characters.
            nick.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});


            Button ok = (Button) layout.findViewById(R.id.positive_button);
            Button cancel = (Button) layout.findViewById(R.id.close_button);


            builder.setView(layout);

            final AlertDialog dialog = builder.create();
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

            // Hides the password, auto-join and room fields, so only the nick can be changed. The
            // room is lastRoom and the password is read from preferences.
            pass.setVisibility(View.GONE);
            autojoin.setVisibility(View.GONE);
            rooms.setVisibility(View.GONE);


            ok.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
                    // An empty nick sets an error on the field and keeps the dialog open.
                    if (nick.getText().toString().length() < 1) {
                        nick.setError("ادخلت اسم خاطئ");
                        nick.setHintTextColor(Color.parseColor("#110F10"));
                    } else {
                        dialog.cancel();
                        // The password comes from the saved "password_" + lastRoom entry (empty
                        // when absent), not from the failed attempt, so a password typed elsewhere
                        // is not reused.
                        new JoinRoom(lastRoom, nick.getText().toString(), MainActivity.pref.getString("password_" + lastRoom, "")).execute();

                    }


                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
                    dialog.cancel();

                }
            });


            dialog.show();

        }


    };


    /**
     * Static, so it can be opened from any Context. It shows the room JID and nick, loads any
     * cached avatar, then starts a fresh download. Its button either asks a registered Rooms
     * instance, through event 924, to join, or opens the chat when the room is already joined. It
     * reads the static service, which a Rooms view must already have set.
     */
    public static void dialogRoomDetails(final Groupx friend, final Context ctx) {


        final Dialog dialog = new Dialog(ctx);
        JalsaZoApp.deleteCache(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_contact_info);
        // These width and height values take effect only through setAttributes, which runs after
        // dialog.show() at the end of this method.
        WindowManager.LayoutParams lWindowParams = new WindowManager.LayoutParams();
        lWindowParams.copyFrom(dialog.getWindow().getAttributes());
        lWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.ddf);


        TextView name = (TextView) dialog.findViewById(R.id.name);
        name.setText(friend.room);

        TextView address = (TextView) dialog.findViewById(R.id.address);
        address.setText(friend.nick);
        // When the room JID has no '/', this is the same path loadPictureTask writes to, so a
        // previous download shows at once.
        final String path = Constants.PATH + "/" + friend.room;
        final File imgfile = new File(path);

		try {
		if (imgfile.exists()){
					// The time-based signature gives Glide a new cache key on each call, so it
					// reads the file from disk instead of reusing an older decoded image.
					Glide.with(ctx)
						.load(imgfile)
						.apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(20)).signature(new ObjectKey(System.currentTimeMillis())))
						.into(((ImageView) dialog.findViewById(R.id.image)));
		
		}
		} catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
       	// Always starts a download, even when a cached file exists; its result replaces the image
       	// about 2500 after it finishes.
       	new loadPictureTask(((ImageView) dialog.findViewById(R.id.image)), ((ProgressBar) dialog.findViewById(R.id.progresso)), friend.room, ctx).execute();
        Button bt_send_message = (Button) dialog.findViewById(R.id.bt_send_message);
        bt_send_message.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Not joined yet: the dialog closes and the join is left to onEvent, which handles
                // id 924 by starting JoinRoom with these three bundle values.
                if (!service.getJoinedConferences(MelodyService.currentAccount).containsKey(friend.room)) {
                    dialog.cancel();
                    Bundle bundle = new Bundle();
                    bundle.putString("jid", friend.room);
                    bundle.putString("nick", friend.nick);
                    bundle.putString("pass", friend.pass);
                    // The event name is only logged by onEvent; dispatch uses the id 924.
                    Global.eventListener.sendEvent(924, "CONTACT_REMOVED", bundle, null);


                } else {

                    dialog.cancel();
                    // Unlike JoinRoom, this branch names a new Contact after the full room JID.
                    Contact room = Global.contactListener.getContact(friend.room);

                    if (room == null) {
                        room = new Contact();
                        room.jid = friend.room;
                        room.type = Contact.Type.room;
                        room.name = friend.room;
                        Global.contactListener.addContact(room);
                    }

                    Intent intent = new Intent(ctx, ActivityChatDetails.class);
                    // Only this path adds the "account" extra; the other chat-opening paths pass
                    // "jid" and KEY_FRIEND.
                    intent.putExtra("account", MelodyService.currentAccount);
                    intent.putExtra("jid", friend.room);
                    ctx.startActivity(intent);

                }

            }

        });

        dialog.show();
        dialog.getWindow().setAttributes(lWindowParams);


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // service and prefs must be set before any JoinRoom runs, because doInBackground reads
        // both.
        service = MelodyService.getInstance();
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Global.eventListener.addObserver(Rooms.this, 753);
        view = inflater.inflate(R.layout.page_fragment_group, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), Tools.getGridSpanCount(getActivity())));
        recyclerView.setHasFixedSize(true);
        recyclerView.stopScroll();
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The adapter gets the shared mContactList of Global.contactListenerroom. Init adds rooms
        // through that same holder and then calls notifyDataSetChanged on this adapter. Within
        // this class Init is started only from onRefresh.
        mAdapter = new GroupsGridAdapter(getActivity(), Global.contactListenerroom.mContactList);
        recyclerView.setAdapter(mAdapter);


        mAdapter.setOnMoreButtonClickListener(new GroupsGridAdapter.OnMoreButtonClickListener()

        {
            @Override
            public void onItemClick(View view, final Groupx obj, int item) {

                switch (item) {
                    case R.id.show_users:

                        try {
                            // Only exceptions thrown synchronously by execute() or onPreExecute
                            // reach this catch; failures in doInBackground come back as a null
                            // result instead.
                            new ShowUserRoom(obj).execute();
                        } catch (RuntimeException ex) {
                            Toast.makeText(getActivity(), "الغرفة غير موجودة", Toast.LENGTH_SHORT).show();
                        }

                        break;
                    case R.id.action_edit:
                        RoomDialog.EditDialog(getActivity(), obj);
                        break;
                    case R.id.action_remove:
                        RoomDialog.DelDialog(getActivity(), obj);
                        break;
                }


            }
        });

        mAdapter.setOnItemClickListener(new GroupsGridAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final Groupx obj, int position) {
                try {
                    if (
                            !service.getJoinedConferences(MelodyService.currentAccount).containsKey(obj.room)) {
                        new JoinRoom(obj.room, obj.nick, obj.pass).execute();


                    } else {
                        Intent intent = new Intent(getActivity(), ActivityChatDetails.class);
                        intent.putExtra("jid", obj.room);
                        Contact thisfriend = Global.contactListener.getContact(obj.room);
                        intent.putExtra(ActivityChatDetails.KEY_FRIEND, thisfriend);


                        // Both transition pairs use the same lyt_parentz view, under the names
                        // KEY_FRIEND and KEY_FRIENDZ.
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                                new Pair<View, String>(view.findViewById(R.id.lyt_parentz), ActivityChatDetails.KEY_FRIEND),
                                new Pair<View, String>(view.findViewById(R.id.lyt_parentz), ActivityChatDetails.KEY_FRIENDZ));
                        ActivityCompat.startActivity(getActivity(), intent, options.toBundle());

                    }

                } catch (final NullPointerException ex) {
                    ex.printStackTrace();

                }
            }
        });

        return view;
    }


    private class ShowUserRoom extends AsyncTask<Void, Void, List<String>> {
        private Groupx item;

        public ShowUserRoom(Groupx item) {
            this.item = item;
        }

        @Override
        protected List<String> doInBackground(Void[] params) {

            // This local variable shadows the fragment's static service field, but both come from
            // MelodyService.getInstance().
            MelodyService service = MelodyService.getInstance();
            String jid = item.room;


            String accountJid = MelodyService.currentAccount;


            // Returns before discovery when the account has no connection; null here becomes the
            // retry toast.
            if (service.getConnection(accountJid) == null)
                return null;

            try {
                List<String> result = new ArrayList<>();
                ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(service.getConnection(accountJid));
                DiscoverItems discoItems = sdm.discoverItems(jid);
                Iterator it = discoItems.getItems();
                while (it.hasNext()) {
                    // StringUtils.parseResource takes the part after '/', which in MUC service
                    // discovery is the occupant's nick.
                    String nick = StringUtils.parseResource(((DiscoverItems.Item) it.next()).getEntityID());

                    if (!result.contains(nick))
                        result.add(nick);


                }

                return result;
            } catch (XMPPException | IllegalStateException e) {
                e.printStackTrace();
                return null;
            }


        }

        @Override
        protected void onPreExecute() {
            try {


                supertoast = SuperActivityToast.create(getActivity(), new Style(), 4);
                supertoast.setButtonIconResource(R.drawable.icon_msg)
                        .setProgressBarColor(Color.WHITE)
                        .setText("جاري اكتشاف الزوار..")
                        .setDuration(8500)
                        .setFrame(2)
                        .setColor(PaletteUtils.getSolidColor("2196F3"))
                        .setAnimations(4).show();

            } catch (final NullPointerException ex) {
                Toast.makeText(getActivity(), "جاري اكتشاف الزوار..", Toast.LENGTH_LONG).show();


            }
        }


        @Override
        protected void onPostExecute(List<String> nicks) {
            try {
                if (supertoast != null)
                    supertoast.dismiss();
                // A null list, whether from no connection or a failed query, falls through to the
                // retry toast.
                if (nicks != null) {


                    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, nicks);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    //get the layout inflater

                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    // Inflated with no parent because the builder attaches the view to the dialog.
                    final View dialogLayout = inflater.inflate(R.layout.room_users, null);
                    builder.setView(dialogLayout);

                    ListView userlist = (ListView) dialogLayout.findViewById(R.id.listisx);
                    userlist.setAdapter(adapter);
                    final Button ok = (Button) dialogLayout.findViewById(R.id.joine_button);
                    Button cancel = (Button) dialogLayout.findViewById(R.id.close_button);


                    final AlertDialog dialog = builder.create();
                    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
                    ok.setOnClickListener(new View.OnClickListener() {


                        @Override
                        public void onClick(View v) {
                            String roomJid = item.room;
                            String nick = item.nick;
                            String password = item.pass;

                            // Joins through service.joinRoom rather than JoinRoom, so no progress
                            // toast or chat screen follows. The room's stored nick and password
                            // are used.
                            service.joinRoom(MelodyService.currentAccount, roomJid, nick, password);
                            dialog.cancel();
                            // Sends the PRESENCE_CHANGED action as a broadcast after the join
                            // request.
                            Intent intent = new Intent("org.jalsazo.android.PRESENCE_CHANGED");
                            getActivity().sendBroadcast(intent);
                        }

                    });

                    cancel.setOnClickListener(new View.OnClickListener() {


                        @Override
                        public void onClick(View v) {

                            dialog.cancel();

                        }

                    });


                    dialog.show();
                } else {

                    try {

                        supertoast = SuperActivityToast.create(getActivity(), new Style(), 1);
                        supertoast.setButtonIconResource(R.drawable.icon_msg)
                                .setProgressBarColor(Color.WHITE)
                                .setText("اعد المحاولة لاحقا!")
                                .setDuration(2000)
                                .setFrame(2)
                                .setColor(PaletteUtils.getSolidColor("2196F3"))
                                .setAnimations(4).show();

                    } catch (final NullPointerException ex) {
                        Toast.makeText(getActivity(), "اعد المحاولة لاحقا!", Toast.LENGTH_LONG).show();


                    }


                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();

            }
        }
    }

    @Override
    public void onDestroyView() {
        // Notifies the adapter before the view goes away.
        mAdapter.notifyDataSetChanged();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Hands the fragment's state bundle to SuperActivityToast so that its toasts' state is
        // saved as well.
        SuperActivityToast.onSaveState(outState);
    }


    /**
     * Rebuilds the room entries from preferences in the background, or seeds and stores a default
     * room list when no preferences exist. It then merges the entries into
     * Global.contactListenerroom on the UI thread. onPostExecute stops the swipe-refresh spinner.
     */
    public class Init extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... arg0) {

            service = MelodyService.getInstance();
            final List<Groupx> lists = new ArrayList<>();

            // Without preferences nothing is built, but onPostExecute still stops the spinner.
            if (MainActivity.pref == null)
                return null;

            // An empty preference map prints as "{}", which selects the seeding branch.
            if ((String.valueOf(MainActivity.pref.getAll())).contains("{}")) {

                String nick;

                String accountJid = MelodyService.currentAccount;


                listroom.add("العراق" + "@" + "conference.chathost.example");
                listroom.add("مصر" + "@" + "conference.chathost.example");
                listroom.add("سوريا" + "@" + "conference.chathost.example");
                listroom.add("الجزائر" + "@" + "conference.chathost.example");
                listroom.add("قطر" + "@" + "conference.chathost.example");
                listroom.add("السعودية" + "@" + "conference.chathost.example");
                listroom.add("لبنان" + "@" + "conference.chathost.example");
                listroom.add("الاردن" + "@" + "conference.chathost.example");
                listroom.add("تعارف" + "@" + "conference.chathost.example");
                listroom.add("بنات" + "@" + "conference.chathost.example");
                listroom.add("يويو" + "@" + "conference.chathost.example");
                listroom.add("صبايا" + "@" + "conference.chathost.example");
                listroom.add("الجيش" + "@" + "conference.chathost.example");
                listroom.add("help" + "@" + "conference.chathost.example");


                // An account JID shorter than 2 characters seeds nothing. Otherwise each default
                // room gets the account's local part as nick, for example "sam@host" gives "sam".
                if (accountJid.length() >= 2) {

                    for (String s : listroom) {
                        String parts[] = accountJid.split("\\@");
                        nick = parts[0];
                        // Each default room is written under the same room_, nick_, password_ and
                        // autojoin_ keys that the other branch reads, with an empty password and
                        // auto-join off. apply() saves asynchronously.
                        SharedPreferences chatrs = getActivity().getSharedPreferences("com.JalsaZo.chatr", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = chatrs.edit();
                        editor.putString("room_" + s, s);
                        editor.putString("nick_" + s, nick);
                        editor.putString("password_" + s, "");
                        editor.putBoolean("autojoin_" + s, false);
                        editor.apply();
                        Groupx grp = new Groupx();
                        grp.room = s;
                        grp.nick = nick;
                        grp.pass = "";
                        grp.isAutoJoin = false;
                        lists.add(grp);

                    }
                }

            } else {
                for (String key : MainActivity.pref.getAll().keySet()) {
                    if (key.startsWith("room_")) {
                        final String jid = key.substring("room_".length());
                        if (jid.length() > 0) {
                            Groupx grp = new Groupx();
                            grp.room = jid;
                            grp.nick = MainActivity.pref.getString("nick_" + jid, "");
                            grp.pass = MainActivity.pref.getString("password_" + jid, "");
                            grp.isAutoJoin = MainActivity.pref.getBoolean("autojoin_" + jid, false);
                            lists.add(grp);

                            // Each auto-join room starts its own JoinRoom, so several can run and
                            // share the supertoast field.
                            if (grp.isAutoJoin()) {
                                // A task is started from the UI thread, where its onPreExecute shows the toast.
                                service.runOnUiThread(new Runnable() {
                                    public void run() {
                                        new JoinRoom(jid, MainActivity.pref.getString("nick_" + jid, ""), MainActivity.pref.getString("password_" + jid, "")).execute();
                                    }
                                });
                            }

                        }
                    }
                }
            }
                // The merge runs on the UI thread because it changes the list the adapter is
                // showing. A room already in mContactMap keeps its object and gets the new nick
                // and password only, not the auto-join flag; other rooms are added.
                service.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (Groupx item : lists) {
                            if (Global.contactListenerroom.mContactMap.containsKey(item.room)) {
                                Groupx contact = Global.contactListenerroom.mContactMap.get(item.room);
                                contact.nick = item.nick;
                                contact.pass = item.pass;
                            } else {
                                Global.contactListenerroom.addContact(item);
                            }
                        }
                        Bundle param = new Bundle();
                        param.putString("jid", "");


                        try {
                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                });



            return null;

        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The refresh layout is a static field set in onCreateView, so it can be null when no
            // view was created.
            if (swipeRefreshLayout != null)
                swipeRefreshLayout.setRefreshing(false);

        }

    }

    /**
     * Downloads a room's avatar to local storage and then shows it. doInBackground returns the
     * saved file path, or "error" on any failure. onPostExecute waits 2500, hides the spinner and
     * loads either that file or the default group avatar into the ImageView.
     */
    public static class loadPictureTask extends AsyncTask<String, Integer, String> {
        private ImageView image;

        private ProgressBar prog;
        private String jid;
        private Context ctx;

        public loadPictureTask(ImageView img, ProgressBar progs, String jid, Context ctx) {
            this.image = img;

            this.jid = jid;
            this.prog = progs;
            this.ctx = ctx;

        }

        @Override
        protected String doInBackground(String... params) {

            // The server file name is the room JID passed through Tools.convertUnicode, with
            // ".jpg" appended.
            String url = "http://chathost.example/uploadx/avaterRoom/" + org.jalsazo.android.Chats.Tools.convertUnicode(jid) + ".jpg";
            MessageDigest md5 = null;
            try {
                md5 = MessageDigest.getInstance("MD5");
                md5.reset();
                md5.update(url.getBytes(Charset.forName("UTF8")));

                md5.digest();
            } catch (NoSuchAlgorithmException e) {
            }


            // Creates the avatar directory, including any missing parents, on first use.
            File file = new File(Constants.PATH);
            if (!file.exists())
                file.mkdirs();
            // '/' becomes '%' so a JID carrying a resource does not create a subfolder: "a@b/c" is
            // saved as "a@b%c".
            String filePath = Constants.PATH + "/" + jid.replace("/", "%");
            int count;
            BufferedInputStream input = null;
            FileOutputStream output = null;
            try {
                URL imgUrl = new URL(url);
                imgUrl.openConnection();

                input = new BufferedInputStream(new URL(url).openStream());

                // Output stream to write file
                output = new FileOutputStream(filePath);

                // Copies the response in 1024-byte chunks until read returns -1 at the end of the
                // stream.
                byte data[] = new byte[1024];

                while ((count = input.read(data, 0, 1024)) != -1) {
                    // writing data to file
                    output.write(data, 0, count);
                }

                // closing streams
                input.close();
                output.close();
                // Each download overwrites any earlier file at this path.
                return filePath;
            } catch (Exception e) {
                // Any failure, including a missing image on the server, yields the literal
                // "error", which onPostExecute checks for. The streams are closed and a file
                // written only in part is removed.
                try {
                    if (input != null) input.close();
                    if (output != null) { output.close(); new File(filePath).delete(); }
                } catch (java.io.IOException ignored) {
                }
                return "error";
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the download and shows a rotating spinner in the app's
            // colour.
            prog.setVisibility(View.VISIBLE);

            RotatingCircle anim = new RotatingCircle();
            prog.setIndeterminateDrawable(anim);
            anim.setColor(ctx.getResources().getColor(R.color.colorPrimaryvioe));
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            // This Handler is created in onPostExecute, which runs on the main thread, so the
            // delayed Runnable runs there as well.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                public void run() {

                    prog.setVisibility(View.GONE);
                    // doInBackground returns either a non-empty path or "error", so this null or
                    // empty branch is only a guard and shows the default avatar.
                    if (result == null || result.isEmpty()) {
                        try {
                            Glide.with(ctx)
                                    .load(R.drawable.avatar_group)
                                    .apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(20)))
                                    .into(image);
                        } catch (IllegalArgumentException ex) {
                            ex.printStackTrace();
                        }
                    } else if (!result.contains("error")) {
                        try {
                            Glide.with(ctx)
                                    .load(result)
                                    .apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(20)).signature(new ObjectKey(System.currentTimeMillis())))
                                    .into(image);
                        } catch (IllegalArgumentException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        // A failed download shows the bundled default group avatar.
                        try {
                            Glide.with(ctx)
                                    .load(R.drawable.avatar_group)
                                    .apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(20)))
                                    .into(image);
                        } catch (IllegalArgumentException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }, 2500);
        }
    }
}
