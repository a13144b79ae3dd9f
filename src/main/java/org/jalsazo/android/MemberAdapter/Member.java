/*
 * Shows the current account's contacts in a RecyclerView whose adapter wraps the shared
 * Global.contactListener list, and keeps that list in step with the server roster. A swipe refresh
 * runs the Init task, which clears the list on the UI thread, builds Contact objects from roster
 * entries in the background, then merges them into the list and map on the UI thread and
 * broadcasts UPDATE_STATUS. onEvent answers such broadcasts by re-running the adapter filter, but
 * only while the fragment is resumed, because observer registration follows onResume and onPause.
 * The edit and add dialogs send the change to MelodyService, patch the local contact and broadcast
 * the same event. Static fields let the static Init task and dialogs reach the service and the
 * progress widgets.
 */
package org.jalsazo.android.MemberAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.jalsazo.R;
import org.jalsazo.android.Avatars;
import org.jalsazo.android.Chats.ActivityChatDetails;
import org.jalsazo.android.Chats.ChatsDetails;
import org.jalsazo.android.Constants;
import org.jalsazo.android.Notify;
import org.jalsazo.android.dbsqlitfor.MelodyProvider;
import org.jalsazo.android.jazzylistview.JazzyRecyclerViewScrollListener;
import org.jalsazo.android.nawrs.MelodyService;
import org.jalsazo.android.talk.EventListener;
import org.jalsazo.android.talk.EventObserver;
import org.jalsazo.android.talk.Global;

import other.melody.ejabberd.Roster;
import other.melody.ejabberd.RosterEntry;
import other.melody.ejabberd.packet.Presence;

public class Member extends Fragment implements EventObserver, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

         /**
          * Replaced on every onCreateView, so it always wraps the list for the most recently
          * created view; onEvent and onResume act on whatever it holds then.
          */
         public static ChatsListAdapter mAdapter;

    /**
     * Set in onCreateView and again by Init; onEvent, onResume and Init.onPreExecute rely on it
     * being set before they run.
     */
    private static MelodyService service;
    private RecyclerView recyclerView;
    private SharedPreferences prefs;
    private boolean FAB_Status = false;

    /**
     * Static so the static Init task can stop the swipe spinner and toggle the progress bar; both
     * hold the widgets of the last view created.
     */
    private static SwipeRefreshLayout swipeRefreshLayout;
    public static ProgressBar progress;


    public static String Eyo = "n";
    private JazzyRecyclerViewScrollListener jazzyScrollListener;

    @SuppressLint("ResourceAsColor")
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        service = MelodyService.getInstance();

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

         // The adapter is given the shared list itself, not a copy made here, so Init's merges
         // appear once the filter or notifyDataSetChanged runs.
         mAdapter = new ChatsListAdapter(getActivity(), Global.contactListener.mContactList);

        View view = inflater.inflate(R.layout.roster, null);

        recyclerView = (RecyclerView) view.findViewById(org.jalsazo.R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);

        // Divider between rows
        DividerItemDecoration divider = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL_LIST);
          recyclerView.addItemDecoration(divider);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(org.jalsazo.R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The spinner cycles through these four colours while refreshing.
        swipeRefreshLayout.setColorScheme(org.jalsazo.R.color.blue, org.jalsazo.R.color.blue2, org.jalsazo.R.color.blue3, org.jalsazo.R.color.primary);
        progress = (ProgressBar) view.findViewById(org.jalsazo.R.id.secondBar);

        recyclerView.setAdapter(mAdapter);

        jazzyScrollListener = new JazzyRecyclerViewScrollListener();

        // Set up JazzyListView effects
        recyclerView.setOnScrollListener(jazzyScrollListener);
        jazzyScrollListener.setTransitionEffect(JazzyRecyclerViewScrollListener.WAVE);

        // Observes with 1262 (1230 and 32, the roster change onEvent handles). onPause removes
        // this observer and onResume adds it back.
        Global.eventListener.addObserver(this, 1262);

        // item is the id of the chosen row action, and only edit and remove are handled; any other
        // id does nothing.
        mAdapter.setOnMoreButtonClickListener(new ChatsListAdapter.OnMoreButtonClickListener() {
            @Override
            public void onItemClick(View view, Contact obj, int item) {

                switch (item) {
                    case org.jalsazo.R.id.action_edit:
                        // The current display name prefills the edit field.
                        editDialog(getActivity(),MelodyService.currentAccount, obj.jid ,obj.name ,"");
                        break;
                    case org.jalsazo.R.id.action_remove:
                        // The contact is removed on the server first, then locally if it is still
                        // present. UPDATE_STATUS then makes observers re-filter.
                        service.removeContact(MelodyService.currentAccount, obj.jid);
                        Contact c2 = Global.contactListener.getContact(obj.jid);
                        if (c2 != null && c2.jid != null) Global.contactListener.removeContact(c2);
                        Notify.subscriptionCancel();
                        Bundle ex = new Bundle();
                        Global.eventListener.sendEvent(EventListener.UPDATE_STATUS, "CONTACT_UPDATED", ex, null);
                        break;
                }
            }
        });
        // Tapping a row opens the chat screen, passing the whole Contact and its jid as separate
        // extras.
        mAdapter.setOnItemClickListener(new ChatsListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Contact obj, int position) {
                Intent intent = new Intent(getActivity(), ActivityChatDetails.class);
                intent.putExtra(ActivityChatDetails.KEY_FRIEND, obj);
                intent.putExtra("jid", obj.jid);
                startActivity(intent);
            }
        });
        return view;
    }



    /**
     * After a one-second delay, stops the swipe spinner at once and starts a new Init, whose
     * onPreExecute shows the progress bar instead. A fresh Init is created each time because an
     * AsyncTask instance can run only once.
     */
    @Override
    public void onRefresh() {
        // initiate refresh with a little delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                Member.Init init = new Member.Init();
                init.execute();
            }
        }, 1000);
    }


        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }


    @Override
    public void onEvent(final int event, String key, Bundle ex, ChatsDetails rece) {
        // Every event this observer receives logs its key at error level.
        Log.e("yuio", key);
        // CONNECTED_SERVICE and ADD_FRIEND re-filter, then fall through to a refresh and on to the
        // filter after the switch: two filters plus a refresh. INVITE_ROOM gets a refresh plus one
        // filter, UPDATE_STATUS only the final filter, and any other event returns with nothing done.
        switch (event) {
            case EventListener.CONNECTED_SERVICE:
            case EventListener.ADD_FRIEND:
                // Events may arrive off the main thread, so the adapter work is posted to the UI
                // thread through the service.
                service.runOnUiThread(new Runnable() {
                    public void run() {
                        mAdapter.getFilter().filter("");
                    }});
                // falls through
            case EventListener.INVITE_ROOM:
                service.runOnUiThread(new Runnable() {
                    public void run() {
                        onRefresh();
                    }});
                // falls through
            case EventListener.UPDATE_STATUS:

                    break;
            default:
                return;
        }
        service.runOnUiThread(new Runnable() {
            public void run() {
                mAdapter.getFilter().filter("");
            }});
    }

    @Override
    public void onPause() {
        super.onPause();
        Global.eventListener.removeObserver(this);
    }

    /**
     * Notifies the adapter on resume because the contact list may have changed while no observer
     * was registered.
     */
    @Override
    public void onResume() {
        super.onResume();
        service.runOnUiThread(new Runnable() {
            public void run() {
                mAdapter.notifyDataSetChanged();
            }});
        Global.eventListener.addObserver(this, 1262);
    }

    /**
     * Renames a contact by calling addContact again with its jid and the new name, then updates
     * the local copy and broadcasts UPDATE_STATUS. An empty name falls back to the jid, so
     * clearing the field for alice@host names the contact alice@host. Nothing is sent unless the
     * account is authenticated, and the dialog closes either way.
     */
    private static void editDialog(Activity a, final String account, final String jid, String name, final String f) {
        final EditText nameEdit;
        Button posB;
        Button cloB;
        MelodyService service = MelodyService.getInstance();
        LayoutInflater li = a.getLayoutInflater();

        View dia = li.inflate(R.layout.add_user_dialog, (ViewGroup) a.findViewById(R.id.bookmarks_dialog_linear));

        nameEdit = (EditText) dia.findViewById(R.id.username);
        nameEdit.setText(name);


        TextView title = (TextView) dia.findViewById(R.id.title);
        if (jid != null)
            title.setText("          " +jid);
        AlertDialog.Builder b = new AlertDialog.Builder(a);
        b.setView(dia);
        posB = ((Button) dia.findViewById(R.id.positive_button));
        cloB = ((Button) dia.findViewById(R.id.close_button));

        final AlertDialog dialog = b.create();
        // The window animation is set on the created dialog before show so that it applies to
        // opening.
        dialog.getWindow().getAttributes().windowAnimations = org.jalsazo.R.style.DialogAnimation;

        posB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String usernameStr = nameEdit.getText().toString();

                if (usernameStr.length() <= 0)
                    usernameStr = jid;

                if (service.isAuthenticated(account)) {
                    MelodyService.getInstance().addContact(account, jid, usernameStr, "");
                    Contact c2 = Global.contactListener.getContact(jid);
                    // The contact may have left the local list while the dialog was open.
                    if (c2 != null) {
                        c2.name = usernameStr;
                        Global.contactListener.updateContact(c2);
                    }
                    Bundle ex = new Bundle();
                    ex.putString("jid", jid);
                    Global.eventListener.sendEvent(EventListener.UPDATE_STATUS, "CONTACT_UPDATED", ex, null);
                }
                dialog.cancel();

            }
        });
        // Runs while the dialog is built, before any button is pressed.
        Notify.subscriptionCancel();
        cloB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }


    public static void addDialog(Activity a, String u) {

        final EditText nameEdit, userjidEdit;
        Button posB;
        Button cloB;
        final MelodyService service = MelodyService.getInstance();
        LayoutInflater li = a.getLayoutInflater();

        View dia = li.inflate(R.layout.add_user_dialog, (ViewGroup) a.findViewById(R.id.bookmarks_dialog_linear));

        userjidEdit = (EditText) dia.findViewById(R.id.userjid);
        userjidEdit.setVisibility(View.VISIBLE);

        if (u != null && u.length() > 0)
            userjidEdit.setText(u);

        TextView title = (TextView) dia.findViewById(R.id.title);

        nameEdit = (EditText) dia.findViewById(R.id.username);
        AlertDialog.Builder b = new AlertDialog.Builder(a);
        b.setView(dia);
        posB = ((Button) dia.findViewById(R.id.positive_button));
        cloB = ((Button) dia.findViewById(R.id.close_button));

        final AlertDialog dialog = b.create();
        dialog.getWindow().getAttributes().windowAnimations = org.jalsazo.R.style.DialogAnimation;

        title.setText("          "+"اضافة صديق");
        posB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String usernameStr = nameEdit.getText().toString();
                String userJid = userjidEdit.getText().toString();


                if (userJid.length() > 0) {
                    if (!userJid.contains("@")) userJid = userJid+"@chat.example";
                    if (usernameStr.length() <= 0)
                        usernameStr = userJid;

                    // The dialog is dismissed before the authentication check, so input entered
                    // while unauthenticated is dropped.
                    dialog.cancel();

                    if (service.isAuthenticated()) {


                        final String finalUserJid = userJid;
                        final String finalUsernameStr = usernameStr;
                        // The service call, list change and broadcast run together on the UI
                        // thread, where the adapter reads the list.
                        service.runOnUiThread(new Runnable() {
                            public void run() {
                                service.addContact(MelodyService.currentAccount, finalUserJid, finalUsernameStr, "");
                                Contact obj  = Global.contactListener.getContact(finalUserJid);
                                // An existing contact keeps its name but is marked with status 6
                                // and the new-addition text, while a new one starts with
                                // subscription "none" and its jid as its name.
                                if (obj != null) {
                                    obj.jid = finalUserJid;
                                    obj.status = 6;
                                    obj.statusText = "اضافة جديدة";
                                    obj.type = Contact.Type.user;
                                    Global.contactListener.updateContact(obj);
                                } else {

                                    obj = new Contact();
                                    obj.jid = finalUserJid;
                                    obj.subscription = "none";
                                    obj.name = finalUserJid;
                                    obj.status = 6;
                                    obj.type = Contact.Type.user;
                                    obj.statusText = "اضافة جديدة";
                                    Global.contactListener.addContact(obj);
                                }

                                Bundle ex = new Bundle();
                                ex.putString("jid", finalUserJid);
                                Global.eventListener.sendEvent(EventListener.UPDATE_STATUS, "CONTACT_UPDATED", ex, null);
                            }});
                    }
                }
            }
        });

        cloB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }


    /**
     * Returns the part before "@" of the jid in the first row of enabled accounts, trimmed first,
     * so " alice@host " gives "alice". It returns null when the cursor is null or has no rows, and
     * the cursor is closed only in the non-null branch.
     */
    public static String getName() {
        String jid = null;
        Cursor c;
        c = MelodyService.getInstance().getContentResolver().query(MelodyProvider.ACCOUNT_URI, null, "enabled = '1'",
                null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                jid = c.getString(c.getColumnIndex("jid"));
                jid = jid.trim().split("\\@")[0];
            } else
                jid = null;
            c.close();

        }
        return jid;
    }

    public void onRefresh(String o) {
    }

    /**
     * The task runs in this order: onPreExecute clears the contacts and shows progress on the UI
     * thread, doInBackground reads the roster and posts a merge to the UI thread, and
     * onPostExecute hides the indicators. Because the merge is posted rather than run inline, it
     * may finish after onPostExecute.
     */
    public static class Init extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... strings) {

            service = MelodyService.getInstance();
            final List<Contact> contacts = new ArrayList<>();
            Roster roster = service.getRoster(MelodyService.currentAccount);
            if (roster != null) {
                for (RosterEntry entry : roster.getEntries()) {
                    // Each roster entry becomes a new Contact with its node, subscription, name,
                    // presence status code and status text from the service.
                    String node = service.getNode(MelodyService.currentAccount, entry.getUser());
                    Contact info = new Contact();
                    info.jid = entry.getUser();
                    // The cached avatar file is named by the entry's user with "/" replaced by
                    // "%", so alice@host/phone maps to PATH/alice@host%phone. When no file exists,
                    // avatarHash is left empty and a load is requested.
                    String avatarPath = Constants.PATH + "/" + entry.getUser().replace("/", "%");
                    if (new File(avatarPath).exists()) {
                        info.avatarHash = avatarPath;
                    } else {
                        info.avatarHash ="";
                        Avatars.loadAvatar(entry.getUser());
                    }
                    Presence presence = service.getPresence(MelodyService.currentAccount, info.jid);

                    info.node = node;
                    // The subscription is stored as the name of the roster entry's type enum.
                    info.subscription = entry.getType().name();
                    info.name = entry.getName();
                    info.status = MelodyService.getStatusCode(presence);
                    info.type = Contact.Type.user;
                    info.statusText = service.getStatus(MelodyService.currentAccount, info.jid);


                    contacts.add(info);
                }


                service.runOnUiThread(new Runnable() {
                    public void run() {

                        for (Contact info : contacts) {


                            // A jid already in the map keeps its status fields, and only name and
                            // subscription are copied over. New jids go into both the list and the
                            // map so that the two stay matched.
                            if (Global.contactListener.mContactMap.containsKey(info.jid)) {
                                Contact info2 = Global.contactListener.mContactMap.get(info.jid);
                                info2.name = info.name;
                                info2.subscription = info.subscription;


                            } else {
                                Global.contactListener.mContactList.add(info);
                                Global.contactListener.mContactMap.put(info.jid, info);
                            }
                        }

                        // Sort errors of these two kinds are caught and printed so that the
                        // UPDATE_STATUS broadcast below still goes out.
                        try {
                            Global.contactListener.setSortByName(false);}
                        catch (ConcurrentModificationException | NullPointerException ex){ ex.printStackTrace();
                        }
                        Bundle ex = new Bundle();
                        // An empty jid is sent, so no single contact is named in this broadcast.
                        ex.putString("jid", "");
                        Global.eventListener.sendEvent(EventListener.UPDATE_STATUS, "CONTACT_UPDATED", ex, null);

                    }});


            }

            // With a null roster nothing is merged or broadcast, and onPostExecute only hides the
            // indicators.
            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Both widgets are null-checked because they are static and set only after
            // onCreateView has run.
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Global.contactListener.clearall(service);
            if (progress != null) {
                progress.setVisibility(View.VISIBLE);
            }
        }
    }

}
