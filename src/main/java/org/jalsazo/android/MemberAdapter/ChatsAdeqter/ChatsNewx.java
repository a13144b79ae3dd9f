/*
 * Shows the current account's chat list, one row per conversation, in a fragment. Rows come from
 * the shared Global.contactListenerx list through a static ContactListAdapterx. The fragment
 * registers with Global.eventListener while visible and redraws the list on chat, state and status
 * events. Pull-to-refresh runs Init, which adds a row for every jid whose newest stored message
 * has no contact yet. Tapping a row opens the chat, or offers to join a room the account has not
 * joined; long press offers archive (Export) or delete. A three-item floating button menu opens
 * the add-contact, profile and add-room screens.
 */
package org.jalsazo.android.MemberAdapter.ChatsAdeqter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.BuildConfig;
import com.cocosw.bottomsheet.BottomSheet;
import com.github.johnpersano.supertoasts.library.Style;
import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.github.johnpersano.supertoasts.library.utils.PaletteUtils;
import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ScrollDirectionListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jalsazo.R;
import org.jalsazo.android.Chats.ActivityChatDetails;
import org.jalsazo.android.Chats.ChatsDetails;
import org.jalsazo.android.Conference;
import org.jalsazo.android.Constants;
import org.jalsazo.android.MemberAdapter.Contact;
import org.jalsazo.android.MemberAdapter.Member;
import org.jalsazo.android.MessageItem;
import org.jalsazo.android.Notify;
import org.jalsazo.android.dbsqlitfor.MelodyProvider;
import org.jalsazo.android.list.MucParticipantStatusListener;
import org.jalsazo.android.nawrs.MelodyService;
import org.jalsazo.android.nawrs.ProfailActivity;
import org.jalsazo.android.nawrs.RoomDialog;
import org.jalsazo.android.room.Groupx;
import org.jalsazo.android.talk.EventListener;
import org.jalsazo.android.talk.EventObserver;
import org.jalsazo.android.talk.Global;
import org.jalsazo.android.xl.CommonTime;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.muc.DiscussionHistory;
import other.melody.xmpp.muc.MultiUserChat;

public class ChatsNewx extends Fragment implements EventObserver,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Public and static, so one adapter is shared by every instance and by outside code. Each
     * onCreateView replaces it; onEvent, onResume and Init notify whichever adapter was created
     * last.
     */
    public static ContactListAdapterx mAdapter;
    public static String Eyo = "n";
    private static final int ID_OK = 6;
    /**
     * Set in onCreateView and reassigned in the click handlers and Init. The static helpers
     * getMyAccount and JoinRoom read it, so it must be assigned before they run.
     */
    private static MelodyService service;
    /**
     * Default shared preferences, read by JoinRoom for the "currentStatus" and "currentMode"
     * values it sends with its join presence.
     */
    private static SharedPreferences prefs;
    private static final int ID_UP = 1;
    private static final int ID_DOWN = 2;
    private static final int ID_SEARCH = 3;
    private static final int ID_INFO = 4;
    private static final int ID_ERASE = 5;
    /**
     * Row most recently tapped or long pressed, read right after it is set to pick the jid to open
     * or to act on.
     */
    private Contactx mContextContact;
    private ArrayList<View> mPagesx = new ArrayList<View>();
    /**
     * Room of the latest JoinRoom, set in its onPostExecute. The token 2 re-enter dialog joins
     * this room and stores the new nick under its key.
     */
    private String FullRoom = "";
    /**
     * Room from the last tapped row whose room the account has not joined; token 1 of the toast
     * button joins it.
     */
    private String JidRoom = "";
    private String FullRoomx = "";
    private String FullRoomz = "";
    private ListView listView;
    private ProgressBar pb_blue;
    private ProgressBar pb_bluex;

    private BroadcastReceiver errorReceiver;
    private BroadcastReceiver updateReceiver;
    private SwipeRefreshLayout swipeRefreshLayout;
    CoordinatorLayout snackbarCoordinatorLayout;


    FloatingActionButton fab, fab1, fab2, fab3;
    Animation show_fab_1, hide_fab_1, show_fab_2, hide_fab_2, show_fab_3, hide_fab_3, fab_t1_show;

    CoordinatorLayout rootLayout;
    private TextView fabtext1, fabtext2, fabtext3;
    private LinearLayout tfab_1, tfab_2, tfab_3;


    /**
     * True while the floating menu is expanded. expandFAB and hideFAB shift margins by relative
     * amounts, so they must alternate, and every caller checks and flips this flag next to the
     * call.
     */
    private boolean FAB_Status = false;


    /**
     * One handler for the buttons of every SuperActivityToast in this fragment. The token picks
     * the action: 1 comes from the "not joined yet" toast on a row tap, and 4, 3 and 2 come from
     * the three error toasts in JoinRoom.onPostExecute.
     */
    private final SuperActivityToast.OnButtonClickListener onButtonClickListener =
            new SuperActivityToast.OnButtonClickListener() {

                @Override
                public void onClick(View view, int token) {
                    if (token == 1) {
                        // Token 1 reuses the nick stored for the room in
                        // Global.contactListenerroom. With no entry it falls back to
                        // getJid(currentAccount), for example "user" from "user@host". The room is
                        // joined with an empty password.
                        Groupx room = Global.contactListenerroom.getContact(JidRoom);
                        String nick = "";
                        if (room != null)
                            nick = room.nick;
                        else
                            nick = ChatsNewx.getJid(MelodyService.currentAccount);
                        new JoinRoom(JidRoom, nick, "").execute();
                    } else if (token == 2) {
                        // Token 2 shows the add-room layout as a nick-only dialog. The password,
                        // name and auto-join fields are hidden, and OK joins FullRoom with the
                        // typed nick.
                        AlertDialog.Builder builder = new AlertDialog.Builder(ChatsNewx.this.getActivity());
                        View view1 = ChatsNewx.this.getActivity().getLayoutInflater().inflate(
                                R.layout.add_room_dialog, (ViewGroup) ChatsNewx.this.getActivity().findViewById(
                                        R.id.bookmarks_dialog_linear));
                        TextView title;
                        final EditText nick, roomPass, groupname;
                        CheckBox autoJoin;
                        Button ok, exit;
                        roomPass = (EditText) view1.findViewById(R.id.pass);
                        groupname = (EditText) view1.findViewById(R.id.room_name);
                        nick = (EditText) view1.findViewById(R.id.nick_name);
                        title = (TextView) view1.findViewById(R.id.title);
                        autoJoin = (CheckBox) view1.findViewById(R.id.auto_join);
                        title.setText("            اعادة الدخول للغرفة");
                        // Caps the nick at 100 characters as the user types.
                        InputFilter filter = new InputFilter.LengthFilter(100);
                        nick.setFilters(new InputFilter[]{filter});
                        ok = (Button) view1.findViewById(R.id.positive_button);
                        exit = (Button) view1.findViewById(R.id.close_button);
                        builder.setView(view1);
                        final AlertDialog dialog = builder.create();
                        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                        lp.windowAnimations = R.style.DialogAnimation;
                        roomPass.setVisibility(View.GONE);
                        autoJoin.setVisibility(View.GONE);
                        groupname.setVisibility(View.GONE);

                        ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // An empty nick sets an error on the field and keeps the dialog
                                // open. Nothing is joined or saved.
                                if (nick.getText().toString().length() < 1) {
                                    nick.setError("ادخلت اسم خاطئ");
                                    nick.setHintTextColor(Color.parseColor("#110F10"));
                                    return;
                                }
                                dialog.cancel();
                                new JoinRoom(FullRoom, nick.getText().toString(), "").execute();

                                // The new nick is written as "nick_" + FullRoom only if some key
                                // in this preference file contains "room_" + FullRoom. A room with
                                // no such key gets no stored nick, and several matching keys write
                                // the same value again.
                                SharedPreferences sp = getActivity().getSharedPreferences("com.JalsaZo.chatr",
                                        Context.MODE_PRIVATE);
                                Map<String, ?> allEntries = sp.getAll();
                                for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                                    if (entry.getKey().contains("room_" + FullRoom)) {
                                        SharedPreferences.Editor prefsEdit = sp.edit();
                                        prefsEdit.putString("nick_" + FullRoom,
                                                nick.getText().toString());
                                        prefsEdit.apply();
                                    }
                                }
                            }


                        });

                        exit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.cancel();
                            }
                        });

                        dialog.show();
                    } else if (token == 3) {
                        // Token 3 comes from the "no connection" error toast and asks the service
                        // to connect again.
                        service.connect();
                    } else if (token == 4) {
                        // Token 4 comes from the "no connection object" error. It clears
                        // notifications, stops MelodyService, finishes the activity and then ends
                        // the whole process with System.exit.
                        Notify.cancelAll(getActivity());
                        Intent intent = new Intent(getActivity(), MelodyService.class);
                        getActivity().stopService(intent);
                        getActivity().finish();
                        System.exit(0);

                    }
                }
            };


    /**
     * Lifts each menu row by a multiple of its own current height so the rows stack above the main
     * button. For a height of 48 px, the margins grow by 96, 153 (48 × 3.2 = 153.6, truncated) and
     * 211 (48 × 4.4 = 211.2) px. hideFAB subtracts the same products, so the margins return to
     * their start only if the heights have not changed in between.
     */
    private void expandFAB() {
        //Floating Action Button 1
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tfab_1.getLayoutParams();
        layoutParams.bottomMargin += (int) (tfab_1.getHeight() * 2.0);
        tfab_1.setLayoutParams(layoutParams);
        tfab_1.setVisibility(View.VISIBLE);
        fab1.startAnimation(show_fab_1);
        fabtext1.startAnimation(fab_t1_show);
        fab1.setClickable(true);

        //Floating Action Button 2
        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) tfab_2
                .getLayoutParams();
        layoutParams2.bottomMargin += (int) (tfab_2.getHeight() * 3.2);
        tfab_2.setLayoutParams(layoutParams2);
        tfab_2.setVisibility(View.VISIBLE);
        fab2.startAnimation(show_fab_2);
        fabtext2.startAnimation(fab_t1_show);
        fab2.setClickable(true);

        //Floating Action Button 3
        FrameLayout.LayoutParams layoutParams3 = (FrameLayout.LayoutParams) tfab_3
                .getLayoutParams();
        layoutParams3.bottomMargin += (int) (tfab_3.getHeight() * 4.4);
        tfab_3.setLayoutParams(layoutParams3);
        tfab_3.setVisibility(View.VISIBLE);
        fab3.startAnimation(show_fab_3);
        fabtext3.startAnimation(fab_t1_show);
        fab3.setClickable(true);
    }

    /**
     * Reverses expandFAB and makes the three small buttons unclickable. Calling it while the menu
     * is collapsed would push the rows below their layout position, which is why every caller
     * checks FAB_Status first.
     */
    private void hideFAB() {
        //Floating Action Button 1
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tfab_1.getLayoutParams();
        layoutParams.bottomMargin -= (int) (tfab_1.getHeight() * 2.0);
        tfab_1.setLayoutParams(layoutParams);
        fab1.startAnimation(hide_fab_1);
        fab1.setClickable(false);

        //Floating Action Button 2
        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) tfab_2
                .getLayoutParams();
        layoutParams2.bottomMargin -= (int) (tfab_2.getHeight() * 3.2);
        tfab_2.setLayoutParams(layoutParams2);
        fab2.startAnimation(hide_fab_2);
        fab2.setClickable(false);

        //Floating Action Button 3
        FrameLayout.LayoutParams layoutParams3 = (FrameLayout.LayoutParams) tfab_3
                .getLayoutParams();
        layoutParams3.bottomMargin -= (int) (tfab_3.getHeight() * 4.4);
        tfab_3.setLayoutParams(layoutParams3);
        fab3.startAnimation(hide_fab_3);
        // The rows are hidden only after all three margins are subtracted, so each getHeight above
        // still reads the laid-out row.
        tfab_3.setVisibility(View.GONE);
        tfab_2.setVisibility(View.GONE);
        tfab_1.setVisibility(View.GONE);
        fab3.setClickable(false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The adapter wraps Global.contactListenerx.mContactList itself. Rows that Init appends to
        // that list show up after the next notifyDataSetChanged, without a new adapter.
        service = MelodyService.getInstance();
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mAdapter = new ContactListAdapterx(Global.contactListenerx.mContactList,
                getActivity(), true, true);


        View contentView = inflater.inflate(R.layout.chatsnew, null);

        listView = (ListView) contentView.findViewById(R.id.users_chats);
        mAdapter.notifyDataSetChanged();
        snackbarCoordinatorLayout = (CoordinatorLayout) contentView.findViewById(R.id.snackbarCoordinatorLayout);
        listView.setCacheColorHint(0xFFFF1C1A);
        // Retrieve the SwipeRefreshLayout and ListView instances
        swipeRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(
                R.id.swipe_refresh_layout);
        // A swipe calls onRefresh, which starts Init. Init's onPostExecute stops the spinner.
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorScheme(R.color.blue, R.color.blue2, R.color.blue3,
                R.color.blue3);
        listView.setDividerHeight(1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int
                    position, long id) {

                // Rows are Contactx objects, so the cast holds for every item the adapter returns.
                mContextContact = (Contactx) parent.getItemAtPosition(
                        position);
                String jid = mContextContact.jid;
                // For a room jid whose room is missing from the service's joined-conferences map,
                // the chat is not opened. Instead JidRoom is remembered and a toast offers a join
                // button that sends token 1.
                if (jid.contains("conference") && StringUtils.parseResource(jid) == "") {
                    service = MelodyService.getInstance();
                    if (!service.getJoinedConferences(MelodyService.currentAccount).containsKey(jid)) {
                        JidRoom = jid;
                        supertoast = SuperActivityToast.create(getActivity(), new Style(),
                                2);
                        if (supertoast != null) {
                            supertoast.setButtonIconResource(
                                    R.drawable.icon_msg)
                                    .setProgressBarColor(Color.WHITE)
                                    .setOnButtonClickListener("good_tag_name", 1, onButtonClickListener)
                                    .setButtonText("الانضمام للغرفة!")
                                    .setButtonIconResource(
                                            R.drawable.ic_undo)
                                    .setProgressBarColor(Color.BLUE)
                                    .setText("انت غير متصل بالغرفة بعد")
                                    .setDuration(2750)
                                    .setFrame(2)
                                    .setColor(
                                            PaletteUtils
                                                    .getSolidColor(
                                                            "F44336"))
                                    .setAnimations(3).show();
                        }
                    } else {
                        // Joined rooms and plain contacts both open ActivityChatDetails. They pass
                        // the matching Contact from Global.contactListener, which may be null for
                        // jids it does not hold, plus the raw jid.
                        Contact contact = Global.contactListener.getContact(mContextContact.jid);
                        Intent intent = new Intent(getActivity(), ActivityChatDetails.class);
                        intent.putExtra(ActivityChatDetails.KEY_FRIEND, contact);
                        intent.putExtra("jid",mContextContact.jid);
                        startActivity(intent);
                    }
                } else {
                    Contact contact = Global.contactListener.getContact(mContextContact.jid);
                    Intent intent = new Intent(getActivity(), ActivityChatDetails.class);
                    intent.putExtra(ActivityChatDetails.KEY_FRIEND, contact);
                    intent.putExtra("jid",mContextContact.jid);
                    startActivity(intent);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {


                service = MelodyService.getInstance();
                // A long press returns true, so it is consumed and no item click follows.
                mContextContact = (Contactx) parent
                        .getItemAtPosition(position);
                showChatOptions(mContextContact.jid, MelodyService.currentAccount,
                        mContextContact.name);
                return true;
            }
        });

        listView.setAdapter(this.mAdapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
        // Registers this fragment with Global.eventListener. onPause and onDestroyView remove it,
        // and onResume adds it again.
        Global.eventListener.addObserver(this, 1230);
        fabtext1 = (TextView) contentView.findViewById(R.id.fabtext1);
        fabtext2 = (TextView) contentView.findViewById(R.id.fabtext2);
        fabtext3 = (TextView) contentView.findViewById(R.id.fabtext3);
        tfab_1 = (LinearLayout) contentView.findViewById(R.id.tfab_1);
        tfab_2 = (LinearLayout) contentView.findViewById(R.id.tfab_2);
        tfab_3 = (LinearLayout) contentView.findViewById(R.id.tfab_3);
        fab = (FloatingActionButton) contentView.findViewById(R.id.fab);
        fab1 = (FloatingActionButton) contentView.findViewById(R.id.fab_1);
        fab2 = (FloatingActionButton) contentView.findViewById(R.id.fab_2);
        fab3 = (FloatingActionButton) contentView.findViewById(R.id.fab_3);
        show_fab_1 = AnimationUtils.loadAnimation(getActivity(), R.anim.fab1_show);
        fab_t1_show = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_t1_show);
        hide_fab_1 = AnimationUtils.loadAnimation(getActivity(), R.anim.fab1_hide);
        show_fab_2 = AnimationUtils.loadAnimation(getActivity(), R.anim.fab2_show);
        hide_fab_2 = AnimationUtils.loadAnimation(getActivity(), R.anim.fab2_hide);
        show_fab_3 = AnimationUtils.loadAnimation(getActivity(), R.anim.fab3_show);
        hide_fab_3 = AnimationUtils.loadAnimation(getActivity(), R.anim.fab3_hide);
        // Scrolling in either direction collapses an open floating menu.
        fab.attachToListView(listView, new ScrollDirectionListener() {
            @Override
            public void onScrollDown() {
                Log.d("ListViewFragment", "onScrollDown()");
                if (FAB_Status == true) {
                    hideFAB();
                    FAB_Status = false;
                }
            }

            @Override
            public void onScrollUp() {
                Log.d("ListViewFragment", "onScrollUp()");
                if (FAB_Status == true) {
                    hideFAB();
                    FAB_Status = false;
                }
            }
        }, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.d("ListViewFragment", "onScrollStateChanged()");
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Pull-to-refresh is enabled only when the list's first row sits exactly at the
                // top, with first visible position 0 and top offset 0. While the list has no child
                // views, enable stays false and the swipe is disabled.
                boolean enable = false;
                if (listView != null && listView.getChildCount() > 0) {
                    // check if the first item of the list is visible
                    boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() == 0;
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                // enabling or disabling the refresh layout
                swipeRefreshLayout.setEnabled(enable);
            }
        });

        // The main button toggles the menu and keeps FAB_Status matching the margins.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (FAB_Status == false) {
                    //Display FAB menu
                    expandFAB();
                    FAB_Status = true;
                } else {
                    //Close FAB menu
                    hideFAB();
                    FAB_Status = false;
                }
            }
        });
        fab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (FAB_Status == true) {
                    //Close FAB menu
                    hideFAB();
                    FAB_Status = false;
                }
                // Each menu button closes the menu before opening its screen, so the flag is false
                // when the user returns.
                Member.addDialog(getActivity(), null);
            }
        });
        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (FAB_Status == true) {
                    //Close FAB menu
                    hideFAB();
                    FAB_Status = false;
                }
                // The profile screen opens only while savingVCard is 0; otherwise only a toast is
                // shown.
                if (ProfailActivity.savingVCard == 0) {
                    Intent intent = new Intent(getActivity(), ProfailActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(),
                            "عملية تحديث الفيزا كارت جارية حاليا حاول لاحقا", Toast.LENGTH_LONG).show();
                }
            }

        });
        fab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (FAB_Status == true) {
                    //Close FAB menu
                    hideFAB();
                    FAB_Status = false;
                }
                // Opens the add-room dialog with no preset values.
                RoomDialog.AddDialog(getActivity(), null, null);
            }
        });
        return contentView;
    }

    @Override
    public void onRefresh() {
        // Each swipe starts a new Init task. Their results merge into the shared contact map, so a
        // jid added by one run is skipped by the next.
        new Init().execute();

    }

    @Override
    public void onEvent(int eventType, String eventInfo, Bundle bundle, ChatsDetails from) {
        Log.e("eventevent111",eventType+"");
        switch (eventType) {
            // CHAT_MESSAGE_ADDED is also sent by the delete action in showChatOptions after a chat
            // is removed.
            case EventListener.CHAT_MESSAGE_ADDED:
                // Every handled event only redraws the adapter, routed through
                // service.runOnUiThread in the same way as onResume and Init. Rows themselves are
                // added or removed elsewhere.
                service.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        mAdapter.notifyDataSetChanged();
                    }
                });


                break;
            // Falls through into UPDATE_STATUS, so CHAT_STATE posts two refreshes.
            case EventListener.CHAT_STATE:
                service.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
                // falls through to the common refresh below
            case EventListener.UPDATE_STATUS:
                service.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });


                break;

            default:
                break;
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The menu is collapsed here so FAB_Status is false if this instance later builds a new
        // view. Otherwise the next tap on the fresh layout would run hideFAB and subtract margins
        // that were never added.
        Global.eventListener.removeObserver(this);
        if (FAB_Status == true) {
            //Close FAB menu
            hideFAB();
            FAB_Status = false;
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        // Stops event delivery while the fragment is not in the foreground; onResume registers
        // again.
        Global.eventListener.removeObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws first to show changes made while paused, then registers for events again.
        service.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });

        Global.eventListener.addObserver(this, 1230);


    }

    /**
     * Returns the part before "@" of the first enabled account's jid, for example "user" from
     * "user@host". Returns null when there is no enabled account. It uses
     * MelodyService.getInstance() directly, not the static field.
     */
    public static String getName() {

        Cursor cursor = MelodyService.getInstance().getContentResolver().query(
                MelodyProvider.ACCOUNT_URI, null, "enabled = '1'", null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            String jid = cursor.getString(cursor.getColumnIndex("jid")).trim();
            // The split regex "\\@" matches a literal "@". A jid with no "@" yields the whole jid
            // as parts[0].
            String[] parts = jid.split("\\@");
            String user = parts[0];
            cursor.close();
            return user;
        } else if (cursor != null)
            cursor.close();
        return null;
    }

    /**
     * Bottom sheet with the menu_dialog_chatnew items. Archive runs Export for this jid, and
     * delete removes the chat from memory, the service and the message store.
     */
    private void showChatOptions(final String jid, final String account, String name) {
        BottomSheet dialog = new BottomSheet.Builder(getActivity(), R.style.BottomSheet_StyleDialog)
                .title("خيارات الدردشة")
                .sheet(R.menu.menu_dialog_chatnew)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case R.id.archiv:
                                // Export writes this chat's history to a text file and reports on
                                // the snackbar layout, with an undo action.
                                new Export(getActivity(), jid, snackbarCoordinatorLayout).execute();
                                break;
                            case R.id.delusers:

                            try{
                            if (jid != null) {

                                // Order of the delete: drop the row from the shared contact list,
                                // clear the service's active chat and message list, delete the
                                // stored rows, leave the room if it is one, then send
                                // CHAT_MESSAGE_ADDED so every observer redraws. Any
                                // NullPointerException along the way is caught and printed, which
                                // ends the sequence at that step.
                                Contactx contact = Global.contactListenerx.getContact(jid);
                                Global.contactListenerx.removeContact(contact);
                                service.removeActiveChat(getMyAccount(), jid);
                                service.setMessageList(getMyAccount(), jid, new ArrayList<>());
                                // The thread only posts the provider delete to the UI thread, so
                                // the delete itself runs on the main thread. It is ordered after
                                // the steps above only in that it is queued.
                                Thread mThread = new Thread() {
                                    public void run() {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                getActivity().getContentResolver()
                                                        .delete(MelodyProvider.CONTENT_URI,
                                                                "jid = ?",
                                                                new String[]{jid});
                                            }
                                        });
                                    }
                                };
                                mThread.start();
                                // Only room jids that pass the resource test are left. Private
                                // room chats and plain contacts skip leaveRoom.
                                if (jid.contains("conference") && (StringUtils.parseResource(jid) == "")) {
                                    service.leaveRoom(getMyAccount(), jid);
                                }
                                Bundle bundle = new Bundle();
                                // CHAT_MESSAGE_ADDED makes every registered observer, including this
                                // fragment, redraw its list.
                                Global.eventListener.sendEvent(EventListener.CHAT_MESSAGE_ADDED,
                                        "", bundle, null);
                            }
                            }catch (NullPointerException nu) {
                                nu.printStackTrace();
                            }
                                break;

                        }
                    }
                }).build();
        dialog.show();

    }

    public static String getJid(String jid) {
        String shortJid = "";
        if (!jid.contains("conference")) {
            String[] parts = jid.split("\\@");
            shortJid = parts[0];

        } else if (jid.contains("conference") && (StringUtils.parseResource(jid) == "")) {
            String[] parts = jid.split("\\@");
            shortJid = parts[0];

        } else {
            jid = jid.replaceAll("@conference.chathost.example/", "_");
            shortJid = jid;
        }
        return shortJid;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the SuperActivityToast library save toasts that are showing into the state bundle.
        SuperActivityToast.onSaveState(outState);
    }

    /**
     * Uses currentAccount when it is longer than 3 characters. Otherwise it falls back to the
     * trimmed jid of the first enabled account, or null when there is none. The fallback goes
     * through the static service, so service must already be assigned.
     */
    public static String getMyAccount() {
        if (MelodyService.currentAccount.length() > 3) {
            return MelodyService.currentAccount;

        } else {
            // The query keeps only rows whose enabled column is '1', and the first such row is
            // used.
            Cursor cursor = service.getContentResolver().query(MelodyProvider.ACCOUNT_URI,
                    null, "enabled = '1'", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                String jid = cursor.getString(cursor.getColumnIndex("jid")).trim();
                cursor.close();
                return jid;

            } else {
                if (cursor != null)
                    cursor.close();
                return null;
            }
        }

    }

    /**
     * Writes one chat's message history to HISTORY_PATH + day folder + getJid(jid) + ".txt". A
     * file with the same name is overwritten. onPostExecute treats a null result as success and
     * any other value as the error text.
     */
    public static class Export extends AsyncTask<Void, Void, String> {

        private String jid;

        private Activity activity;
        private CoordinatorLayout snackbarCoordinatorLayout;

        public Export(Activity activity, String jid, CoordinatorLayout snackbarCoordinatorLayout) {
            this.jid = jid;
            this.activity = activity;
            this.snackbarCoordinatorLayout = snackbarCoordinatorLayout;
        }

        @Override
        protected void onPostExecute(String error) {
            if (error == null) {
                // The undo action deletes the exported file. It rebuilds the path from today's
                // date in the same way as doInBackground, so it finds the file only on the day it
                // was written.
                Snackbar snackbar = Snackbar.make(snackbarCoordinatorLayout, " تمت الارشفة بنجاح!", Snackbar.LENGTH_LONG).setAction("الغاء", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Date dayx = new Date();
                        // "dd_MM/" gives six characters, such as "05_03/" on 5 March, so
                        // substring(0, 6) keeps the whole folder name including its slash.
                        SimpleDateFormat sdfx = new SimpleDateFormat("dd_MM/");
                        String dt1x = sdfx.format(dayx);
                        String dt2x = dt1x.substring(0, 6);
                        String pathx = BuildConfig.HISTORY_PATH + dt2x;
                        File fileFolderx = new File(pathx + getJid(jid) + ".txt");
                        fileFolderx.delete();


                    }
                });
                snackbar.setActionTextColor(Color.YELLOW);
                View sbView = snackbar.getView();
                TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                snackbar.show();
            } else {
                Toast.makeText(activity,
                        "Error: " + error, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            File fileFolder, dir;

            StringBuffer stringBuffer = new StringBuffer();
            // Selects only this jid's rows of type 'message', ordered by _id, so the file lists
            // messages in insertion order. Other row types are left out.
            String where = "jid = ? AND type = 'message'";
            Cursor cursor = activity.getContentResolver().query(MelodyProvider.CONTENT_URI,
                    null, where, new String[]{jid}, "_id");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String name = cursor.getString(cursor.getColumnIndex("nick"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    String time = cursor.getString(cursor.getColumnIndex("stamp"));
                    String text = cursor.getString(cursor.getColumnIndex("body"));
                    MessageItem messageItem = new MessageItem(getMyAccount(), jid);
                    messageItem.setName(name);
                    // The where clause restricts type to 'message', so valueOf always receives
                    // that text.
                    messageItem.setType(MessageItem.Type.valueOf(type));
                    messageItem.setTime(time);
                    messageItem.setBody(text);
                    stringBuffer.append(messageItem.toString());
                } while (cursor.moveToNext());
                cursor.close();
            }
            Date dayx = new Date();
            SimpleDateFormat sdfx = new SimpleDateFormat("dd_MM/");
            String dt1x = sdfx.format(dayx);
            String dt2x = dt1x.substring(0, 6);
            String pathx = BuildConfig.HISTORY_PATH + dt2x;
            File fileFolderx = new File(pathx + getJid(jid) + ".txt");
            dir = new File(pathx);
            fileFolder = fileFolderx;


            // Creates the day folder and its parents. An empty history still produces an empty
            // file.
            dir.mkdirs();
            try {
                FileWriter fileWriter = new FileWriter(fileFolder);
                try {
                    fileWriter.write(stringBuffer.toString());
                } finally {
                    fileWriter.close();
                }
            } catch (IOException e) {
                // Any write failure returns its message, which onPostExecute shows as "Error: ..."
                // in place of the snackbar.
                return e.getLocalizedMessage();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows a toast with the jid before the background write starts.
            Toast.makeText(activity,
                    "جارري ارشفة المحادثة: " + jid, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Rebuilds chat rows from the message store. For each jid, the row with the highest _id is
     * read, and a Contactx is made for each jid not yet in Global.contactListenerx. New contacts
     * are added to the shared list and map on the UI thread, and the adapter is then redrawn.
     */
    public class Init extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            try{
            service = MelodyService.getInstance();

            // The subquery picks the row with the highest _id for each jid in msg, giving one
            // latest message per conversation. Results are sorted by the id column.
            Cursor cursor = getActivity().getContentResolver().query(MelodyProvider.CONTENT_URI,
                    null, "_id IN (SELECT MAX(_id)\n" +
                            "                 FROM msg\n" +
                            "                 GROUP BY jid)",
                    null, "id");
            final List<Contactx> mAddContacts = new ArrayList<Contactx>();

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String with = cursor.getString(cursor.getColumnIndex("jid"));
                    String body = cursor.getString(cursor.getColumnIndex("body"));
                    String time = cursor.getString(cursor.getColumnIndex("stamp"));
                    int count = cursor.getInt(cursor.getColumnIndex("cot"));
                    cursor.getString(cursor.getColumnIndex("received"));


                    if ((Global.contactListenerx.getContact(with)) == null) {
                        Contactx contactx = new Contactx();
                        String name = null;
                        // Sets the row type. Room jids that pass the resource test become room
                        // rows, with an avatar path if a file exists. Other conference jids become
                        // chatroom rows, and everything else is a user row named by its full jid.
                        // All three carry the stored count.
                        if (with.contains("conference") && (StringUtils.parseResource(with) == ""))

                        {
                            name = StringUtils.parseName(with);
                            // The jid is turned into a file name by replacing "/" with "%", under
                            // Constants.PATH.
                            String path = Constants.PATH + "/" + with.replace("/", "%");

                            File file = new File(path);

                            if (file.exists()) {
                                contactx.avatarHash = path;
                            }

                            contactx.type = Contactx.Type.room;
                            contactx.count = count;
                        } else if (with.contains("conference") && (StringUtils.parseResource(with) != "")) {
                            // For a chatroom jid, the name comes from StringUtils.parseResource of
                            // the jid with "/" and its parsed name appended.
                            name = StringUtils.parseResource(with + "/" + StringUtils.parseName(with));
                            contactx.type = Contactx.Type.chatroom;
                            contactx.count = count;
                        } else {
                            name = with;
                            contactx.count = count;
                            contactx.type = Contactx.Type.user;


                        }

                        contactx.jid = with;

                        contactx.name = name;
                        contactx.msg = body;
                        // The stored stamp text becomes the row's timestamp through
                        // CommonTime.valueOf.
                        contactx.timestamp = CommonTime.valueOf(time);
                        mAddContacts.add(contactx);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();


            // The shared list and map are changed only inside this UI-thread runnable, not on the
            // background thread.
            service.runOnUiThread(new Runnable() {
                public void run() {
                    for (Contactx contact : mAddContacts) {

                        // The map is checked again here because another refresh may have added the
                        // same jid since the background check. Skipping it keeps one row per jid
                        // in both list and map.
                        if (Global.contactListenerx.mContactMap.containsKey(contact.jid)) {

                        } else {
                            Global.contactListenerx.mContactList.add(contact);
                            Global.contactListenerx.mContactMap.put(contact.jid, contact);
                        }
                    }
                    service.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        } catch (NullPointerException w) {
                // getActivity() returns null once the fragment is detached, and the resulting
                // NullPointerException lands here. The refresh then does nothing, and
                // onPostExecute still stops the spinner.
                w.printStackTrace();
        }
            catch (IllegalStateException e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on every finish, including after a caught exception, so the refresh indicator
            // is always cleared if the layout exists.
            if (ChatsNewx.this.swipeRefreshLayout != null) {
                // Hide the refreshing arrow
                ChatsNewx.this.swipeRefreshLayout.setRefreshing(false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }


    /**
     * Static holder for the latest SuperActivityToast. JoinRoom's onPreExecute puts its progress
     * toast here, and onPostExecute dismisses it.
     */
    private static SuperActivityToast supertoast;

    /**
     * Joins a room on the current account's connection. It returns null on success and an error
     * text otherwise. onPostExecute opens the room on success, or shows an error toast whose
     * button carries token 4, 3 or 2 to onButtonClickListener.
     */
    public class JoinRoom extends AsyncTask<Void, Void, String> {

        private String nick = "";
        private String password;
        private String group;


        public JoinRoom(String group, String nick, String password) {
            this.group = group;
            this.nick = nick;
            this.password = password;

        }

        @Override
        protected String doInBackground(Void... voids) {
            // Without a connection object for the current account, the task returns the message
            // that onPostExecute matches to the restart toast (token 4).
            XMPPConnection currentlyConnection = service.connections
                    .get(MelodyService.currentAccount);

            if (currentlyConnection == null) {
                return "قم باعادة تشغيل البرنامج";
            }
            // Sends unavailable presence to the room and drops any cached MultiUserChat for it, so
            // the join below starts a fresh session rather than reusing an old one. A closed
            // connection is in no room; the join below then fails with its not-connected message.
            Presence presence = new Presence(Presence.Type.unavailable);
            presence.setTo(group);
            if (currentlyConnection.isConnected())
                currentlyConnection.sendPacket(presence);
            // Repeats until the key is absent, so no MultiUserChat for this room remains in the
            // service's map before a new one is put.
            while (service.getConferencesHash(MelodyService.currentAccount).containsKey(group)) {
                service.getConferencesHash(MelodyService.currentAccount).remove(group);
            }
            DiscussionHistory history = new DiscussionHistory();
            // A limit of 0 stanzas asks the room to send no past messages on join.
            history.setMaxStanzas(0);
            try {
                MultiUserChat muc = new MultiUserChat(currentlyConnection, group);

                MucParticipantStatusListener mParticipantStatusListener = new MucParticipantStatusListener(MelodyService.currentAccount, group);
                muc.addParticipantStatusListener(mParticipantStatusListener);

                // The new MultiUserChat is stored before joining, so it stays in the map even when
                // join throws. The next JoinRoom for the room removes it in the loop above.
                service.getConferencesHash(MelodyService.currentAccount).put(group, muc);
                Presence presence1 = new Presence(Presence.Type.available);
                // The join presence repeats the saved status text and mode, with "" and
                // "available" as defaults.
                String status = prefs.getString("currentStatus", "");
                presence1.setStatus(status);

                Presence.Mode mode = Presence.Mode.valueOf(prefs.getString("currentMode",
                        "available"));
                presence1.setMode(mode);
                try {
                    // Waits up to 10000 ms (10 s) for the room to answer the join.
                    muc.join(nick, password, history, 10000L, presence1);
                    // A Conference is recorded only if the room is not already in the joined map.
                    // An existing entry keeps its earlier nick and password.
                    if (!service.getJoinedConferences(MelodyService.currentAccount).containsKey(group)) {
                        Conference conference = new Conference(group, nick, password);
                        service.getJoinedConferences(MelodyService.currentAccount).put(group, conference);
                    }
                } catch (Exception e) {
                    // Exception text containing "400" or "999", or a not-connected message, maps
                    // to a fixed user message. Any other text is returned as is, or the exception
                    // itself when it has none, since null would mean success.
                    if ((e.getLocalizedMessage() != null) && (e.getLocalizedMessage().contains("400"))) {
                        return "اسمك غير صالح للدخول اعد الدخول باسم مختلف";
                    } else if ((e.getLocalizedMessage() != null) && (e.getLocalizedMessage().contains("999"))) {
                        return "هذا الاسم موجود في الغرفة اعد الدخول باسم مختلف ";
                    } else if ((e.getLocalizedMessage() != null) && (e.getLocalizedMessage().contains("Not connected to"))) {
                        return "لا يتوفر اتصال حاليا ";
                    } else
                        return e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
                }
            } catch (IllegalStateException illegal) {
                // An IllegalStateException is printed and the task returns null, which
                // onPostExecute treats as success.
                illegal.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Grey progress toast shown for up to 8500 ms while joining; onPostExecute dismisses
            // it.
            supertoast = SuperActivityToast.create(getActivity(), new Style(),
                    3);
            if (supertoast != null) {
                supertoast.setButtonIconResource(
                        R.drawable.icon_msg)
                        .setProgressBarColor(Color.WHITE)
                        .setText("جاري الأنضمام للغرفة..")
                        .setDuration(8500)
                        .setFrame(2)
                        .setColor(PaletteUtils.getSolidColor("9E9E9E"))
                        .setAnimations(4).show();
            }
        }

        @Override
        protected void onPostExecute(String error) {
            // FullRoom is set before any branch, so the token 2 re-enter dialog always targets the
            // room of this attempt.
            FullRoom = group;
            try {
                if (supertoast != null) {
                    supertoast.dismiss();
                }
                if (error != null) {
                    // Matches the text returned when the account has no connection object and
                    // shows a toast whose button sends token 4.
                    if (error.contains("قم باعادة تشغيل البرنامج")) {
                        // This null check tests the static progress toast, not the toast being
                        // created. With no progress toast, no error toast is shown.
                        if (supertoast != null) {
                            SuperActivityToast.create(getActivity(), new
                                    Style(), 2)
                                    .setButtonIconResource(
                                            R.drawable.icon_msg)
                                    .setProgressBarColor(Color.WHITE)
                                    .setOnButtonClickListener("good_tag_name", 4, onButtonClickListener)
                                    .setButtonText("اعادة تشغيل ")
                                    .setButtonIconResource(
                                            R.drawable.ic_undo)
                                    .setProgressBarColor(Color.BLUE)
                                    .setText(error)
                                    .setDuration(8500)
                                    .setFrame(2)
                                    .setColor(
                                            PaletteUtils
                                                    .getSolidColor(
                                                            "F44336"))
                                    .setAnimations(3).show();
                        }
                        return;
                    } else if (error.contains("لا يتوفر اتصال حاليا")) {
                        if (supertoast != null) {
                            SuperActivityToast.create(getActivity(), new
                                    Style(), 2)
                                    .setButtonIconResource(
                                            R.drawable.icon_msg)
                                    .setProgressBarColor(Color.WHITE)
                                    .setOnButtonClickListener("good_tag_name", 3, onButtonClickListener)
                                    .setButtonText("الاتصال بالبرنامج")
                                    .setButtonIconResource(
                                            R.drawable.ic_undo)
                                    .setProgressBarColor(Color.BLUE)
                                    .setText(error)
                                    .setDuration(8500)
                                    .setFrame(2)
                                    .setColor(
                                            PaletteUtils
                                                    .getSolidColor(
                                                            "F44336"))
                                    .setAnimations(3).show();
                        }
                        return;
                    }
                    // All other errors, including invalid or duplicate nick, show the message with
                    // a re-enter button (token 2) for 2750 ms.
                    if (supertoast != null) {
                        SuperActivityToast.create(getActivity(), new Style(),
                                2)
                                .setButtonIconResource(
                                        R.drawable.icon_msg)
                                .setProgressBarColor(Color.WHITE)
                                .setOnButtonClickListener("good_tag_name", 2, onButtonClickListener)
                                .setButtonText("إعادة الدخول")
                                .setButtonIconResource(
                                        R.drawable.ic_undo)
                                .setProgressBarColor(Color.BLUE)
                                .setText(error)
                                .setDuration(2750)
                                .setFrame(2)
                                .setColor(
                                        PaletteUtils
                                                .getSolidColor(
                                                        "F44336"))
                                .setAnimations(3).show();
                    }
                } else {
                    // On success the chat screen opens with the account from getMyAccount and the
                    // room jid as extras.
                    Intent intent = new Intent(getActivity(), ActivityChatDetails.class);
                    intent.putExtra("account", getMyAccount());
                    intent.putExtra("jid", group);


                    startActivity(intent);

                }
            } catch (NullPointerException ex)

            {
                // A NullPointerException, such as from getActivity() returning null after detach,
                // is printed. The result is then not shown.
                ex.printStackTrace();
            }
        }

    }

}
