/*
 * Runs one conversation screen, either a private chat or a multi-user room; onCreate treats a jid
 * that contains "conference" and has no resource part as a room. Messages live in the service's
 * per-account list. onResume fills that list from the content provider when it is empty,
 * ChatDetailsListAdapter shows it, and onEvent refreshes it when Global.eventListener reports
 * changes. The send button sends typed text, and pressing it while the input is empty records a
 * voice clip that is written to the MessageLog on release. Many fields are static (friend, muc,
 * prefs, player, handler, et_content, activity), so static helpers such as startPlay,
 * showMessageMenu and sendRoomFile act on the most recently created instance and need an onCreate
 * to have run first. Rooms also get a left navigation drawer with room actions and a right drawer
 * listing occupants.
 */
package org.jalsazo.android.Chats;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appeaser.sublimenavigationviewlibrary.OnNavigationMenuEventListener;
import com.appeaser.sublimenavigationviewlibrary.SublimeBaseMenuItem;
import com.appeaser.sublimenavigationviewlibrary.SublimeMenu;
import com.appeaser.sublimenavigationviewlibrary.SublimeNavigationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.daasuu.library.Container;
import com.daasuu.library.DisplayObject;
import com.daasuu.library.FPSTextureView;
import com.daasuu.library.callback.AnimCallBack;
import com.daasuu.library.drawer.BitmapDrawer;
import com.daasuu.library.drawer.TextDrawer;
import com.daasuu.library.util.Util;
import com.github.johnpersano.supertoasts.library.SuperToast;
import com.mydynamictoast.MyCustomToast;
import com.mydynamictoast.MyDynamicToast;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.jalsazo.R;
import org.jalsazo.android.ChatsItem;
import org.jalsazo.android.Conference;
import org.jalsazo.android.Constants;
import org.jalsazo.android.MemberAdapter.ChatsAdeqter.ChatsNewx;
import org.jalsazo.android.MemberAdapter.ChatsAdeqter.Contactx;
import org.jalsazo.android.MemberAdapter.Contact;
import org.jalsazo.android.MemberAdapter.Member;
import org.jalsazo.android.MemberAdapter.profail.PageProfailShow;
import org.jalsazo.android.MessageLog;
import org.jalsazo.android.Notify;
import org.jalsazo.android.UserRoomItem;
import org.jalsazo.android.activity.AnimButton;
import org.jalsazo.android.activity.filetransfer.SendToActivity;
import org.jalsazo.android.activity.ui.ViewProxy;
import org.jalsazo.android.adp.CountAdapter;
import org.jalsazo.android.dbsqlitfor.MelodyProvider;
import org.jalsazo.android.emoji.EmojiEditText;
import org.jalsazo.android.emoji.EmojiPopup;
import org.jalsazo.android.emoji.emoji.Emoji;
import org.jalsazo.android.emoji.listeners.OnEmojiBackspaceClickListener;
import org.jalsazo.android.emoji.listeners.OnEmojiClickedListener;
import org.jalsazo.android.emoji.listeners.OnEmojiPopupDismissListener;
import org.jalsazo.android.emoji.listeners.OnEmojiPopupShownListener;
import org.jalsazo.android.emoji.listeners.OnSoftKeyboardCloseListener;
import org.jalsazo.android.emoji.listeners.OnSoftKeyboardOpenListener;
import org.jalsazo.android.londatiga.ActionItem;
import org.jalsazo.android.londatiga.QuickAction;
import org.jalsazo.android.mymenu.CircleTransform;
import org.jalsazo.android.nawrs.DataFormActivity;
import org.jalsazo.android.nawrs.MainActivity;
import org.jalsazo.android.nawrs.MelodyService;
import org.jalsazo.android.nawrs.ProfailActivity;
import org.jalsazo.android.nawrs.RoomDialogSeting;
import org.jalsazo.android.room.Groupx;
import org.jalsazo.android.room.MucAdminMenu;
import org.jalsazo.android.room.MucUserAdapter;
import org.jalsazo.android.room.Owner;
import org.jalsazo.android.room.SubjectActivity;
import org.jalsazo.android.talk.EventListener;
import org.jalsazo.android.talk.EventObserver;
import org.jalsazo.android.talk.Global;
import org.jalsazo.android.talk.JalsaZoApp;
import org.jalsazo.android.vrvbnm.FloatingActionButton;

import other.melody.ejabberd.Roster;
import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.ChatState;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.muc.Occupant;

public class ActivityChatDetails extends AppCompatActivity implements EventObserver, AbsListView.OnScrollListener {

    /**
     * Used both as the intent extra key under which navigate passes the Contact and as the
     * shared-element transition name. initComponents gives the same name to the input pane, so
     * both ends of the transition must keep this exact string.
     */
    public static String KEY_FRIEND = "org.jalsazo.android.adapter.Contact";
    /**
     * Transition name that initComponents gives to the toolbar; it is not used as an extra key.
     */
    public static String KEY_FRIENDZ = "org.jalsazo.android.adapter.Contactz";
    /**
     * Request codes that onActivityResult switches on: IMGCHAT stores a picked image URI as a
     * preference, REQUEST_FILEX sends a picked image as a message, and ROOMCHANGE (below) uploads
     * a new room picture.
     */
    private static final int IMGCHAT = 94;
    private static final int REQUEST_FILEX = 22;
    /**
     * Service singleton, fetched in onCreate. It is static so static helpers such as
     * countSelectedMessages and sendRoomFile can reach it, and it stays null until the first
     * onCreate.
     */
    private static MelodyService service;
    /**
     * The conversation partner or room shown on screen. It is static and shared by every instance,
     * and the occupant-list click and the unread-chats dialog can replace it or change its jid
     * while the screen is open.
     */
    private static Contact friend;
    /**
     * createOptionMenu inflates the message-selection menu while this is multi, and clearSelection
     * and onBackPressed return it to single. Because it is static, it carries over to the next
     * chat screen that is opened.
     */
    public static ViewMode viewMode = ViewMode.single;
    /**
     * Decided once in onCreate. It selects the room or private path for sending, menus, chat-state
     * updates and read receipts.
     */
    private static boolean isMuc;
    private static ListView listview;
    public static ChatDetailsListAdapter adapter;
    private ImageView imgsend;
    /**
     * The "jid" extra of the launching intent. Incoming message events, broadcasts and chat-state
     * calls compare against it, while most other code uses friend.jid, and the two can differ
     * after friend is switched.
     */
    private static String jidChat = "";
    /**
     * Own nickname in the current room. It is sent with every room message, image and voice clip,
     * and setNickDialog rewrites it or restores it on failure.
     */
    public static String myNick = "";
    private Toolbar toolbar;
    /**
     * Duration of the playing clip in milliseconds, set by startPlay and used by updatePosition to
     * work out the remaining time.
     */
    public static double finalTime;
    /**
     * Player-panel views are static so the static startPlay and updatePosition can reach them;
     * they belong to the latest onCreate.
     */
    private static TextView run_time, total_time;
    private static ImageView play_audio;
    private ImageView cancel_audio;
    private static SeekBar media_seekbar;
    private static LinearLayout player_layout;
    private static SuperToast toast;
    /**
     * Current playback position in milliseconds, refreshed every UPDATE_FREQUENCY by
     * updatePosition.
     */
    public static double timeElapsed;
    /**
     * Whether the player holds a clip that can resume. When it is false (after stopPlay), the play
     * button calls startPlay(null), which reloads currentFile from the start instead of calling
     * start() on a reset player.
     */
    private static boolean isStarted = true;
    private ImageView emojiButton;
    private ViewGroup rootView;
    private EmojiPopup emojiPopup;
    private static EmojiEditText et_content;
    private AnimButton btn_send;
    /**
     * Room object taken from the service's conference map in onCreate. It is null when the room is
     * not in that map, which is why sending through it sits inside a catch.
     */
    private static MultiUserChat muc;

    private ImageView Myphoto;

    /**
     * Dialog id that onCreateDialog answers with a horizontal progress dialog.
     */
    public static final int progress_bar_type = 0;
    /**
     * Request code for the chooser opened from the room-picture menu item; its result goes to
     * FileUploadTask.
     */
    private static final int ROOMCHANGE = 68;
    private TextView hamburger_count;
    private ImageView MyNameEdit;
    public static double timeRemaining;
    private SublimeNavigationView navigationView;
    private DrawerLayout mDrawerLayout;
    private TextView MyName, MyAdmin;
    private ActionBar actionBar;
    /**
     * Options menu saved by onCreateOptionsMenu so createOptionMenu can clear and re-inflate it
     * later; before that callback it is null and createOptionMenu does nothing.
     */
    private static Menu menu;
    private boolean tochat = false;
    private FloatingActionButton fab;
    /**
     * The most recently created instance. Static helpers use it to show toasts, quick actions and
     * clipboard access, and onDestroy compares it with this to tell whether the static player
     * still belongs to this screen.
     */
    private static Activity activity;
    private FPSTextureView mFPSTextureView;
    /**
     * Holds the text object of the nickname animation; the animation code adds it to
     * mFPSTextureView and removes it after five seconds.
     */
    private Container mTextContainer = new Container();
    /**
     * Holds the falling icon objects of the nickname animation; each icon removes itself on
     * hitting the bottom, and the rest are cleared after five seconds.
     */
    private Container mBitmapContainer = new Container();
    /**
     * Icon bitmap drawn by createParabolicMotionBitmap; it is decoded each time an animation
     * starts.
     */
    private Bitmap mBitmap;
    /**
     * Timer that adds a burst of icons every 100 ms during an animation; the cleanup thread
     * cancels it and sets it to null.
     */
    private Timer mTimer;
    /**
     * Last nickname received for the animation; it is kept when a new event or broadcast carries
     * no "nick", so the previous name is shown again.
     */
    private String animatedNick = "";
    /**
     * Shared-element view passed to navigate; it is static and set before the activity starts.
     */
    private static View parent_view;
    private static SharedPreferences prefs;
    /**
     * Created anew by every startPlay call on the calling thread. It reposts
     * updatePositionRunnable every UPDATE_FREQUENCY ms until a removeCallbacks call stops it.
     */
    private static Handler handler;

    private ProgressDialog pDialog;

    private BroadcastReceiver reconnectReceiver;
    /**
     * Seek-bar and remaining-time refresh interval in milliseconds.
     */
    private static final int UPDATE_FREQUENCY = 500;
    /**
     * A single static instance, because removeCallbacks matches by identity. updatePosition posts
     * it, and stopPlay, onButtonClick and onDestroy must remove this same object to stop the loop.
     */
    private static final Runnable updatePositionRunnable = new Runnable() {
        @Override
        public void run() {
            updatePosition();

        }
    };

    /**
     * Layout passed to the history export task, which uses it as the host for its feedback.
     */
    CoordinatorLayout snackbarCoordinatorLayout;
    /**
     * Path of the last clip played, stored as the File's string form, so startPlay(null) can
     * replay it after stopPlay.
     */
    private static String currentFile = "";
    /**
     * One player shared by all instances. onCreate replaces it, and onDestroy releases it and sets
     * it to null only when this instance is still the latest one.
     */
    private static MediaPlayer player;
    /**
     * Whether a composing chat state has already been sent. It keeps contentWatcher from sending
     * composing on every keystroke, and onResume resets it.
     */
    private boolean compose = false;
    /**
     * True only while the input is empty (set by contentWatcher). The send button's touch listener
     * starts a recording on ACTION_DOWN only when this is true.
     */
    private boolean canRecord = false;
    private MucUserAdapter usersAdapter;
    /**
     * True while the user drags the seek bar. onProgressChanged seeks only then, so
     * updatePosition's own setProgress calls do not seek the player back.
     */
    private boolean isMoveingSeekBar = false;
    /**
     * Set when a private chat is opened from the room's occupant list. onBackPressed then reopens
     * the room by the bare address of the current jid instead of simply closing.
     */
    private static boolean FromChat;
    private List<ChatsDetails> items = new ArrayList<>();
    private View slideText;
    private TextView recordTimeText, slideToCancelTextView;
    private ImageView recording_img;
    private View recordPanel;
    /**
     * X in the button's parent coordinates where the slide-to-cancel drag began; -1 means the drag
     * has not started or was reset.
     */
    private float startedDraggingX = -1;
    /**
     * How far left, in pixels, the finger may move before a recording is cancelled. dp() only
     * rounds up, so this starts at 80 pixels, and it is recomputed when a drag starts.
     */
    private float distCanMove = dp(80);
    /**
     * Right drawer listing room occupants. updateUsers gives it a fresh adapter each time a drawer
     * opens, and the sidebar item clears the adapter when it closes the drawer.
     */
    private ListView rightNickList;
    MediaRecorder recorder;
    /**
     * Ticks once a second while recording to update recordTimeText; stoprecord cancels it.
     */
    private Timer timer;
    /**
     * Uptime in milliseconds when recording started. MyTimerTask subtracts it from the current
     * uptime to get the elapsed time.
     */
    private long startTime = 0L;
    long timeInMilliseconds = 0L;
    /**
     * Added to the elapsed time in MyTimerTask to form updatedTime.
     */
    long timeSwapBuff = 0L;
    /**
     * Milliseconds string naming the .3gpp file of the current recording. Save, cancel and discard
     * all rebuild the same path from it, so it must not change between press and release.
     */
    private String recordingName = "";
    /**
     * Cleared by slide-to-cancel, so the ACTION_UP that follows does not save the recording that
     * was already deleted.
     */
    private boolean keepRecording = true;
    long updatedTime = 0L;
    /**
     * Subtitle under the contact name showing typing, recording, last-seen or presence text;
     * initToolbar hides it for rooms.
     */
    private believe.cht.fadeintextview.TextView toolbarStatus;

    /**
     * Shows or hides the scroll-to-bottom button from list position. The button is hidden when the
     * last row is visible, and shown only when at least two rows lie below the view and no drawer
     * is open. Example: first 10, visible 8, total 20 gives last 18 < 19, so the button is shown;
     * with total 19, 18 is neither 19 nor below 18, so nothing changes.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        int lastItem = firstVisibleItem + visibleItemCount;
        if (lastItem == totalItemCount) {
            fab.hideFloatingActionButton();
        } else if (lastItem < (totalItemCount - 1)) {
            final DrawerLayout mDrawerLayout;
            mDrawerLayout = findViewById(R.id.drawer_layout);
            if (mDrawerLayout.isDrawerOpen(GravityCompat.END) != true
                    && mDrawerLayout.isDrawerOpen(GravityCompat.START) != true) {
                fab.showFloatingActionButton();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Starts the chat screen for a contact with a shared-element transition. The contact travels
     * as a serializable extra under KEY_FRIEND, and the transition view is kept in the static
     * parent_view.
     */
    public static void navigate(AppCompatActivity activity, View transitionImage, Contact contact) {
        Intent intent = new Intent(activity, ActivityChatDetails.class);
        intent.putExtra(KEY_FRIEND, contact);
        parent_view = transitionImage;
        ActivityCompat.startActivity(activity, intent, ActivityOptionsCompat.makeSceneTransitionAnimation(
                activity, transitionImage, KEY_FRIEND
        ).toBundle());
    }

    /**
     * Swaps an ImageView's bitmap between two animations: zoom out, set the new bitmap in the
     * out-animation's end callback, then zoom in. Setting the bitmap before the out-animation ends
     * would show the new image shrinking away.
     */
    public void ImageViewAnimatedChange(Context c, final ImageView v, final Bitmap new_image) {
        final Animation anim_out = AnimationUtils.loadAnimation(c, R.anim.zoom_out);
        final Animation anim_in = AnimationUtils.loadAnimation(c, R.anim.zoom_in);
        anim_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setImageBitmap(new_image);
                anim_in.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
                v.startAnimation(anim_in);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        v.startAnimation(anim_out);
    }

    /**
     * Rebuilds the occupant list for the room in friend.jid. The thread only posts to the UI
     * thread, so building the adapter, update() and setAdapter all run on the UI thread; a new
     * adapter is made on every drawer open.
     */
    private void updateUsers() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        usersAdapter = new MucUserAdapter(ActivityChatDetails.this, MelodyService.currentAccount, friend.jid);
                        usersAdapter.update();
                        usersAdapter.notifyDataSetChanged();
                        rightNickList.setAdapter(usersAdapter);
                    }
                });

            }
        };
        thread.start();

    }

    /**
     * Shows the change-nickname dialog for a room, but only when the room is in the account's
     * conference map and joined; otherwise nothing is shown. The field is prefilled with the
     * current nick, and the confirm button closes the dialog and starts the change on a background
     * thread.
     */
    public void setNickDialog(final Activity activity, final String account, final String group) {
        final MelodyService service = MelodyService.getInstance();
        if (service.getConferencesHash(account).containsKey(group)) {
            final MultiUserChat muc = service.getConferencesHash(account).get(group);
            if (muc.isJoined()) {
                final String oldnick = muc.getNickname();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = this.getLayoutInflater();
                View view = inflater.inflate(R.layout.set_change_nick, (ViewGroup) findViewById(R.id.set_affiliate_dialog));
                final EditText nickEdit = (EditText) view.findViewById(R.id.jid);
                nickEdit.setText(oldnick);
                builder.setView(view);
                final Button button = (Button) view.findViewById(R.id.positive_button);
                final Button button1 = (Button) view.findViewById(R.id.close_button);
                final AlertDialog dialog = builder.create();
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        final String newnick = nickEdit.getText().toString();
                        // The change waits for the room's answer, so it runs on this thread, not
                        // on the UI thread.
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                // An empty or unchanged nick sends no request and leaves every
                                // stored value untouched.
                                if (newnick.length() > 0 && !newnick.equals(oldnick)) {
                                    try {
                                        muc.changeNickname(newnick);
                                        // After the room accepts the new nick, it is copied into
                                        // myNick, the joined Conference, the room entry in the
                                        // room contact list and the "nick_" preference for this
                                        // room, so later sends and rejoins use it.
                                        myNick = newnick;
                                        if (service.getJoinedConferences(account).containsKey(group)) {
                                            Conference conference = service.getJoinedConferences(account).get(group);
                                            conference.setNick(newnick);
                                        }
                                        Groupx groupx = Global.contactListenerroom.getContact(group);
                                        if (groupx != null) {
                                            groupx.nick = newnick;
                                        }
                                        SharedPreferences prefs = getSharedPreferences("com.JalsaZo.chatr", Context.MODE_PRIVATE);
                                        Map<String, ?> keys = prefs.getAll();

                                        // Scans all keys and, for each key that contains
                                        // "nick_<group>", writes the exact key "nick_<group>".
                                        // When no such key exists yet, nothing is stored.
                                        for (String key : keys.keySet()) {
                                            if (key.contains("nick_" + group)) {
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putString("nick_" + group, newnick);
                                                editor.apply();
                                            }
                                        }
                                    } catch (XMPPException | IllegalStateException e) {
                                        myNick = oldnick;
                                        Groupx groupx = Global.contactListenerroom.getContact(group);
                                        if (groupx != null) {
                                            groupx.nick = oldnick;
                                        }
                                        if (service.getJoinedConferences(account).containsKey(group)) {
                                            Conference conference = service.getJoinedConferences(account).get(group);
                                            conference.setNick(oldnick);
                                        }
                                        SharedPreferences pref
                                                = getSharedPreferences("com.JalsaZo.chatr", Context.MODE_PRIVATE);
                                        Map<String, ?> allEntries = pref.getAll();
                                        for (String key : allEntries.keySet()) {
                                            if (key.contains("nick_" + group)) {
                                                SharedPreferences.Editor editor = pref.edit();
                                                editor.putString("nick_" + group, oldnick);
                                                editor.apply();
                                            }
                                        }
                                    }
                                }
                            }
                        };
                        thread.start();


                    }
                });
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Counts contacts with at least one unread message and appends the count to the chats label.
     * If the list is null or changes during the loop, the count reached so far is used. Example:
     * unread counts 3, 0, 2 give 2.
     */
    public String getUnreadChatsText() {
        int count = 0;
        try {
            for (Contactx contact : Global.contactListenerx.mContactList) {
                if (contact.count > 0) {
                    ++count;
                }
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        String counts = "دردشة/" + count;
        return counts;
    }

    /**
     * Sums unread messages over all contacts and wraps the total in parentheses. Example: unread
     * counts 3, 0, 2 give "(5)". Like getUnreadChatsText, it falls back to the partial sum on a
     * null list or concurrent change.
     */
    public static String getUnreadMessagesText() {
        int count = 0;
        try {
            for (Contactx contact : Global.contactListenerx.mContactList) {
                if (contact.count > 0) {
                    count += contact.count;
                }
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        String counts = "(" + count + ")";
        return counts;
    }

    /**
     * Fills the room drawer from the user's own occupant entry: nick hint, chosen message colour,
     * affiliation label, the owner/admin items, header name and photo, and the unread badge. It
     * runs each time a drawer opens and does nothing outside rooms.
     */
    private void updateMenuLabel() {
        if (muc != null) {
            Occupant occupant = muc.getOccupant(muc.getRoom() + "/" + muc.getNickname());
            SublimeMenu menu = navigationView.getMenu();
            SublimeBaseMenuItem nicknamex = menu.getMenuItem(R.id.text_with_badge_item_5);
            nicknamex.setHint(muc.getNickname());
            // "@" is the default meaning no colour was chosen. The checks are substring tests
            // applied in order, so when several codes match, the last matching label wins.
            String msgcolor = prefs.getString("msgcolor", "@");
            if (!msgcolor.contains("@")) {
                if (msgcolor.contains("fd"))
                    menu.getMenuItem(R.id.text_with_badge_item_50).setHint("فضي");
                if (msgcolor.contains("sm"))
                    menu.getMenuItem(R.id.text_with_badge_item_50).setHint("سماوي");
                if (msgcolor.contains("red"))
                    menu.getMenuItem(R.id.text_with_badge_item_50).setHint("احمر");
                if (msgcolor.contains("orang"))
                    menu.getMenuItem(R.id.text_with_badge_item_50).setHint("برتقالي");
                if (msgcolor.contains("green"))
                    menu.getMenuItem(R.id.text_with_badge_item_50).setHint("أخضر");
                if (msgcolor.contains("zhr"))
                    menu.getMenuItem(R.id.text_with_badge_item_50).setHint("زهري");
            }
            // The occupant is looked up by room plus own nick and is null when the user is not in
            // the room's occupant list; the affiliation-driven parts are then skipped.
            if (occupant != null) {
                if (occupant.getAffiliation() != null && occupant.getAffiliation().equals("owner")) {
                    MyAdmin.setText("اونر");
                } else if (occupant.getAffiliation() != null && occupant.getAffiliation().equals("admin")) {
                    MyAdmin.setText("مدير");
                } else if (occupant.getAffiliation() != null && occupant.getAffiliation().equals("none")) {
                    MyAdmin.setText("مشترك");
                } else if (occupant.getAffiliation() != null && occupant.getAffiliation().equals("member")) {
                    MyAdmin.setText("عضو");
                } else if (occupant.getAffiliation() != null) {
                    MyAdmin.setText(occupant.getAffiliation().toString());
                }
                // Owners get the configuration, owners-list, subject and room-picture items;
                // admins get only the owners-list and subject items. Items are only ever made
                // visible here, so they stay shown after a demotion until the screen is recreated.
                if (occupant.getAffiliation() != null) {
                    if (occupant.getAffiliation().contains("owner")) {
                        menu.getMenuItem(R.id.text_with_badge_item_1).setVisible(true);
                        menu.getMenuItem(R.id.text_with_badge_item_2).setVisible(true);
                        menu.getMenuItem(R.id.text_with_badge_item_3).setVisible(true);
                        menu.getMenuItem(R.id.separator_item_91).setVisible(true);
                        menu.getMenuItem(R.id.separator_item_92).setVisible(true);
                        menu.getMenuItem(R.id.separator_item_93).setVisible(true);
                        menu.getMenuItem(R.id.separator_item_25).setVisible(true);
                        menu.getMenuItem(R.id.text_with_badge_item_15).setVisible(true);
                    } else if (occupant.getAffiliation().contains("admin")) {
                        menu.getMenuItem(R.id.text_with_badge_item_2).setVisible(true);
                        menu.getMenuItem(R.id.text_with_badge_item_3).setVisible(true);
                        menu.getMenuItem(R.id.separator_item_92).setVisible(true);
                        menu.getMenuItem(R.id.separator_item_93).setVisible(true);
                    }
                }
            }
            MyName.setText(muc.getNickname());
            // This header photo path uses the room jid unchanged, unlike initToolbar, which
            // replaces "/" with "%".
            String photopath = Constants.PATH + "/" + friend.jid;
            File imgFile = new File(photopath);
            if (imgFile.exists()) {
                Picasso.with(this).load(imgFile).resize(100, 100).transform(new CircleTransform()).into(Myphoto);
            }
            // Set on every drawer open; each call replaces the earlier listener.
            MyNameEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setNickDialog(ActivityChatDetails.this, MelodyService.currentAccount, friend.jid);
                }
            });
            // The badge title is the red "(total unread)" text and its hint is the chat count.
            // Failures here are ignored so a missing menu item does not stop the rest of the
            // drawer update.
            String counts = getUnreadChatsText();
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            SpannableString ssbx = new SpannableString(getUnreadMessagesText());
            ssbx.setSpan(new ForegroundColorSpan(Color.RED), 0, getUnreadMessagesText().length(), 0);
            ssb.append(ssbx);
            try {
                menu.getMenuItem(R.id.text_with_badge_item_11).setTitle(ssb);
                menu.getMenuItem(R.id.text_with_badge_item_11).setHint(counts);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets up the screen in a fixed order: resolve the friend, inflate the layout, wire the audio
     * player, decide between room and private mode, attach drawer handlers, load prefs and
     * toolbar, attach the message list, build the input area and register for service events.
     * initToolbar and the list adapter read friend and isMuc, so those must be settled first.
     */
    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = MelodyService.getInstance();
        Intent i = getIntent();
        // The intent must carry extras with a "jid" entry; every way into this screen shown here
        // supplies one.
        jidChat = i.getExtras().getString("jid");
        if (i.getExtras().getSerializable(KEY_FRIEND) != null) {
            friend = (Contact) i.getExtras().getSerializable(KEY_FRIEND);
        } else {
            // Without a serialized contact, the contact is looked up by jid in the shared contact
            // list.
            friend = Global.contactListener.getContact(jidChat);
        }
        // An unknown jid gets a placeholder contact whose name is the jid itself. It is added to
        // the list and then fetched back, so friend refers to the list's stored instance.
        if (friend == null) {
            friend = new Contact();
            friend.jid = jidChat;
            friend.name = jidChat;
            friend.status = 6;
            friend.type = Contact.Type.user;
            Global.contactListener.addContact(friend);
            friend = Global.contactListener.getContact(jidChat);
        }
        setContentView(R.layout.activity_chat_detailsz);
        player_layout = findViewById(R.id.player_layout);
        play_audio = findViewById(R.id.play_audio);
        cancel_audio = findViewById(R.id.cancel_audio);
        media_seekbar = findViewById(R.id.media_seekbar);
        run_time = findViewById(R.id.run_time);
        total_time = findViewById(R.id.total_time);
        // Each onCreate makes a new player and stores it in the static field; any earlier
        // instance's player reference is replaced.
        player = new MediaPlayer();
        player.setOnCompletionListener(onCompletion);
        player.setOnErrorListener(onError);
        media_seekbar.setOnSeekBarChangeListener(seekBarChanged);
        play_audio.setOnClickListener(onButtonClick);
        cancel_audio.setOnClickListener(onButtonClick);
        mFPSTextureView = (FPSTextureView) findViewById(R.id.animation_texture_view);
        imgsend = (ImageView) findViewById(R.id.imsgsend);
        rightNickList = (ListView) findViewById(R.id.right_drawer);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setScrimColor(getResources().getColor(android.R.color.transparent));

        navigationView = (SublimeNavigationView) findViewById(R.id.nav_viewz);
        if (friend.jid.contains("conference")
                && StringUtils.parseResource(friend.jid) == "") {

            isMuc = true;
            // The room comes from the account's conference map; when it is missing, muc stays null
            // and myNick keeps whatever value it had.
            muc = service.getConferencesHash(MelodyService.currentAccount).get(friend.jid);
            if (muc != null) {
                myNick = muc.getNickname();
            }
            // Tapping an occupant entry opens a private chat with the occupant's room/nick jid,
            // marks FromChat so Back returns to the room, and finishes this screen.
            rightNickList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        UserRoomItem uri = (UserRoomItem) adapterView.getItemAtPosition(i);
                        if (uri.isEntry()) {
                            FromChat = true;
                            friend = Global.contactListener.getContact(uri.getJid());
                            Intent intent = new Intent(ActivityChatDetails.this, ActivityChatDetails.class);
                            intent.putExtra("jid", uri.getJid());
                            startActivity(intent);
                            finish();

                        }
                    } catch (Exception e) {

                    }
                }
            });


            // A long press on an occupant entry opens the moderation menu, using the resource part
            // of the occupant jid as the nick; non-entry rows return false so the press is not
            // consumed.
            rightNickList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    UserRoomItem uri = (UserRoomItem) adapterView.getItemAtPosition(i);
                    if (uri.isEntry()) {
                        userMenu(friend.jid, StringUtils.parseResource(uri.getJid()));
                        return true;
                    }
                    return false;
                }
            });

        } else {
            // Private chats have no drawers: both lists are hidden and the drawer layout is locked
            // closed so it cannot be swiped open.
            isMuc = false;
            rightNickList.setVisibility(View.GONE);
            navigationView.setVisibility(View.GONE);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        MyName = (TextView) navigationView.getHeaderView().findViewById(R.id.myname);
        MyAdmin = (TextView) navigationView.getHeaderView().findViewById(R.id.myadmin);
        MyNameEdit = (ImageView) navigationView.getHeaderView().findViewById(R.id.myname_edit);
        Myphoto = (ImageView) navigationView.getHeaderView().findViewById(R.id.userxnav);
        // Handles room drawer items. Each handled item falls through to close the left drawer and
        // return true; unknown ids return false and leave the drawer as it is.
        navigationView.setNavigationMenuEventListener(new OnNavigationMenuEventListener() {
            @Override
            public boolean onNavigationMenuEvent(Event event, SublimeBaseMenuItem menuItem) {
                switch (menuItem.getItemId()) {

                    case R.id.text_with_badge_item_1:

                        Intent intent = new Intent(ActivityChatDetails.this, DataFormActivity.class);
                        intent.putExtra("account", MelodyService.currentAccount);
                        intent.putExtra("group", friend.jid);
                        intent.putExtra("muc", true);
                        startActivity(intent);

                        break;

                    // Lists chats with unread messages. Choosing a joined room switches this
                    // screen in place by changing friend.jid and the intent's "jid" and calling
                    // onResume directly to reload; an unjoined room only shows an error; any other
                    // jid opens a new chat screen and finishes this one.
                    case R.id.text_with_badge_item_11:

                        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ActivityChatDetails.this);
                        builder.setTitle("رسائل غير مقروءة");
                        final CountAdapter adapter = new CountAdapter(ActivityChatDetails.this);
                        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final String jid = ((ChatsItem) adapter.getItem(which)).getJid();
                                if (jid.contains("conference")
                                        && StringUtils.parseResource(jid) == "") {

                                    if (!service.getJoinedConferences(MelodyService.currentAccount).containsKey(jid)) {
                                        MyDynamicToast.errorMessage(activity, "لست متصل بالغرفة!");
                                    } else {
                                        friend.jid = jid;
                                        getIntent().putExtra("jid", jid);
                                        usersAdapter = new MucUserAdapter(ActivityChatDetails.this, MelodyService.currentAccount, jid);
                                        onResume();
                                    }
                                } else {
                                    Intent intent = new Intent(ActivityChatDetails.this, ActivityChatDetails.class);
                                    intent.putExtra("account", MelodyService.currentAccount);
                                    intent.putExtra("jid", jid);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        });
                        builder.create().show();
                        break;

                    // The picked image returns through onActivityResult under ROOMCHANGE, which
                    // uploads it as the room picture.
                    case R.id.text_with_badge_item_15:
                        Intent intentz = new Intent();
                        intentz.setType("image/*");
                        intentz.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intentz, null), ROOMCHANGE);
                        break;

                    case R.id.text_with_badge_item_2:
                        Intent intentxx = new Intent(ActivityChatDetails.this, Owner.class);
                        intentxx.putExtra("account", MelodyService.currentAccount);
                        intentxx.putExtra("group", friend.jid);
                        startActivity(intentxx);
                        break;

                    case R.id.text_with_badge_item_3:
                        Intent intentx = new Intent(ActivityChatDetails.this, SubjectActivity.class);
                        intentx.putExtra("account", MelodyService.currentAccount);
                        intentx.putExtra("jid", friend.jid);
                        startActivity(intentx);
                        break;


                    case R.id.text_with_badge_item_4:
                        RoomDialogSeting.inviteDialog(ActivityChatDetails.this, MelodyService.currentAccount, friend.jid);
                        break;

                    // Closes the screen and then asks the service to leave the room.
                    case R.id.text_with_badge_item_6:
                        finish();
                        service.leaveRoom(MelodyService.currentAccount, friend.jid);
                        break;

                    // Clears the in-memory messages and restarts on the bare address. The new
                    // screen's onResume finds the list empty and reloads only the last ten stored
                    // messages.
                    case R.id.text_with_badge_item_513:
                        service.setMessageListNew(MelodyService.currentAccount, friend.jid, new ArrayList<ChatsDetails>());
                        Intent intentxxs = new Intent(ActivityChatDetails.this, ActivityChatDetails.class);
                        intentxxs.putExtra("jid", StringUtils.parseBareAddress(friend.jid));
                        startActivity(intentxxs);
                        finish();
                        break;

                    case R.id.text_with_badge_item_5:
                        setNickDialog(ActivityChatDetails.this, MelodyService.currentAccount, friend.jid);
                        break;

                    // Colour picker for own room messages. The radio buttons are not grouped, so
                    // each click unchecks the other five by hand and stores its code under
                    // "msgcolor"; the dialog opens with the stored code's button checked.
                    case R.id.text_with_badge_item_50:
                        AlertDialog.Builder builderx = new AlertDialog.Builder(ActivityChatDetails.this);
                        LayoutInflater inflaterx = ActivityChatDetails.this.getLayoutInflater();
                        View viewx = inflaterx.inflate(R.layout.changecolor, (ViewGroup) ActivityChatDetails.this.findViewById(R.id.bookmarks_dialog_linear));
                        builderx.setView(viewx);
                        final RadioButton orng = (RadioButton) viewx.findViewById(R.id.z1);
                        final RadioButton red = (RadioButton) viewx.findViewById(R.id.z2);
                        final RadioButton sma = (RadioButton) viewx.findViewById(R.id.z3);
                        final RadioButton fd = (RadioButton) viewx.findViewById(R.id.z4);
                        final RadioButton green = (RadioButton) viewx.findViewById(R.id.z5);
                        final RadioButton zhr = (RadioButton) viewx.findViewById(R.id.z6);
                        String msgcolor = prefs.getString("msgcolor", "@");
                        if (!msgcolor.contains("@")) {
                            if (msgcolor.contains("fd"))
                                fd.setChecked(true);
                            if (msgcolor.contains("sm"))
                                sma.setChecked(true);
                            if (msgcolor.contains("red"))
                                red.setChecked(true);
                            if (msgcolor.contains("orang"))
                                orng.setChecked(true);
                            if (msgcolor.contains("green"))
                                green.setChecked(true);
                            if (msgcolor.contains("zhr"))
                                zhr.setChecked(true);
                        }
                        zhr.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                orng.setChecked(false);
                                green.setChecked(false);
                                red.setChecked(false);
                                sma.setChecked(false);
                                fd.setChecked(false);
                                service.setPreference("msgcolor", "zhr");
                            }
                        });
                        green.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                zhr.setChecked(false);
                                orng.setChecked(false);
                                red.setChecked(false);
                                sma.setChecked(false);
                                fd.setChecked(false);
                                service.setPreference("msgcolor", "green");
                            }
                        });
                        orng.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                zhr.setChecked(false);
                                green.setChecked(false);
                                red.setChecked(false);
                                sma.setChecked(false);
                                fd.setChecked(false);
                                service.setPreference("msgcolor", "orang");
                            }
                        });
                        red.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                zhr.setChecked(false);
                                green.setChecked(false);
                                orng.setChecked(false);
                                sma.setChecked(false);
                                fd.setChecked(false);
                                service.setPreference("msgcolor", "red");

                            }
                        });
                        sma.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                zhr.setChecked(false);
                                green.setChecked(false);
                                red.setChecked(false);
                                orng.setChecked(false);
                                fd.setChecked(false);
                                service.setPreference("msgcolor", "sm");
                            }
                        });
                        fd.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                zhr.setChecked(false);
                                green.setChecked(false);
                                red.setChecked(false);
                                orng.setChecked(false);
                                sma.setChecked(false);
                                service.setPreference("msgcolor", "fd");
                            }
                        });
                        builderx.create().show();
                        break;

                    case R.id.text_with_badge_item_51:
                        new ChatsNewx.Export(ActivityChatDetails.this, friend.jid, snackbarCoordinatorLayout).execute();
                        break;
                    default:
                        return false;
                }
                // Any handled item closes the left drawer so the chat is visible again.
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                }
                return true;
            }
        });
        // Default shared preferences, stored statically because the static sendRoomFile and the
        // colour code read them.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        activity = this;
        initToolbar();
        // Drawer toggle for rooms. Opening any drawer hides the scroll button, rebuilds the
        // occupant list and drawer labels, and closes the right drawer if both ended up open.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.app_name, R.string.app_name) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!fab.isHidden()) {
                    fab.hideFloatingActionButton();
                }
                updateUsers();
                updateMenuLabel();
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START) && mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                    mDrawerLayout.closeDrawer(GravityCompat.END);
                }
            }
        };
        // The toggle is attached only in room mode; private chats keep the drawer locked.
        if (isMuc) {
            mDrawerLayout.setDrawerListener(mDrawerToggle); // Drawer Listener set to the Drawer toggle
            mDrawerToggle.syncState();

        }

        listview = findViewById(R.id.listview);
        // The adapter reads messages itself through update(jidChat), so this list is not what the
        // adapter shows.
        items = service.getMessageListNew(MelodyService.currentAccount, friend.jid);
        adapter = new ChatDetailsListAdapter(this, friend);
        adapter.update(jidChat);
        listview.setAdapter(adapter);
        // Positions the list at its last row so the newest message is visible on open.
        listview.setSelectionFromTop(adapter.getCount(), 0);
        listview.requestFocus();
        listview.setOnScrollListener(this);
        registerForContextMenu(listview);
        initComponents();
        Tools.systemBarLollipop(this);
        // Subscribes to service events handled in onEvent; onResume subscribes again and onPause
        // removes the subscription.
        Global.eventListener.addObserver(this, 1500);
    }

    /**
     * Builds the toolbar and the floating scroll button. The button is created in code, and
     * clicking it jumps to the last message and hides itself. The toolbar title uses the contact's
     * nickname, and the photo comes from a cached file, a group avatar or a contact avatar.
     */
    public void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        fab = new FloatingActionButton.Builder(this)
                .withDrawable(getResources().getDrawable(R.drawable.ic_action_end))
                .withMargins(0, 0, 20, 75)
                .create();
        fab.setFloatingActionButtonColor(getResources().getColor(R.color.blue3));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listview.setSelectionFromTop(adapter.getCount(), 0);
                fab.hideFloatingActionButton();

            }
        });
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        final ImageView mPhoto = findViewById(R.id.conversation_contact_photo);
        final TextView mTitle = findViewById(R.id.action_bar_title_1);
        toolbarStatus = findViewById(R.id.action_bar_title_2);
        ImageView cdonversation_back = findViewById(R.id.cdonversation_back);
        mTitle.setText(JalsaZoApp.GetNickName(friend, jidChat));
        String photopath = Constants.PATH + "/" + friend.jid.replace("/", "%");
        File imgFile = new File(photopath);
        if (imgFile.exists()) {
            if (!isFinishing()) {
                RequestOptions options = new RequestOptions();
                options.transforms(new CenterCrop(), new RoundedCorners(20));
                // A signature of the current time makes every load a new cache key, so a replaced
                // photo file is shown instead of an older cached copy.
                options.signature(new ObjectKey(System.currentTimeMillis()));
                Glide.with(this).load(imgFile).apply(options).into(mPhoto);

            }
        } else if (friend.jid.contains("@conference.chatserver.example")
                && StringUtils.parseResource(friend.jid).length() < 1) {
            if (!isFinishing()) {
                RequestOptions options = new RequestOptions();
                options.transforms(new CenterCrop(), new RoundedCorners(20));
                Glide.with(this).load(R.drawable.avatar_group).apply(options).into(mPhoto);
            }
        } else if (!isFinishing()) {
            RequestOptions options = new RequestOptions();
            options.transforms(new CenterCrop(), new RoundedCorners(20));
            Glide.with(this).load(R.drawable.avatar_contact).apply(options).into(mPhoto);
        }
        // Rooms hide the status subtitle and back arrow; updateChatState also clears the subtitle
        // for rooms.
        if (isMuc) {
            toolbarStatus.setVisibility(View.GONE);
            cdonversation_back.setVisibility(View.GONE);
        }

        // Tapping the photo-and-title area closes the screen.
        LinearLayout conversation_image = (LinearLayout) findViewById(R.id.conversation_image);
        conversation_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
    }


    /**
     * Reloads the adapter from friend.jid on the UI thread. It jumps to the end only when the list
     * has at most one row, so a user reading older messages is not scrolled away. List-change
     * exceptions from concurrent updates are logged and the refresh is skipped.
     */
    public void bindView() {
        service.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    adapter.update(friend.jid);
                    adapter.notifyDataSetChanged();
                    if (listview.getCount() <= 1) {
                        listview.setSelectionFromTop(adapter.getCount(), 0);
                        listview.setSelection(listview.getCount());
                    }
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Wires the input area: emoji toggle, message field, send click and the press-and-hold voice
     * recording on the same button. setUpEmojiPopup needs rootView and et_content found first,
     * which is why it runs after those lookups.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void initComponents() {
        snackbarCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.snackbarCoordinatorLayout);
        // Find views
        rootView = (ViewGroup) findViewById(R.id.rootviow);
        emojiButton = (ImageView) findViewById(R.id.smileImage);
        emojiButton.setColorFilter(new PorterDuffColorFilter(0xffa8a8a8, PorterDuff.Mode.MULTIPLY));
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Shows the emoji panel or returns to the keyboard; the panel's listeners swap
                // this button's icon to match.
                emojiPopup.toggle();
            }
        });
        btn_send = (AnimButton) findViewById(R.id.SendButton);
        btn_send.setColorFilter(new PorterDuffColorFilter(0xff62b0eb, PorterDuff.Mode.MULTIPLY));
        LinearLayout input = (LinearLayout) findViewById(R.id.InpugrtPaneggl);
        et_content = (EmojiEditText) findViewById(R.id.messageInput);
        et_content.setBackgroundDrawable(null);
        et_content.setTextColor(Color.BLACK);
        et_content.setHintTextColor(0xffb2b2b2);
        et_content.setMaxLines(5);
        setUpEmojiPopup();
        et_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the text field closes the emoji panel so the keyboard takes its place.
                emojiPopup.dismiss();
            }
        });
        ViewCompat.setTransitionName(input, KEY_FRIEND);
        ViewCompat.setTransitionName(toolbar, KEY_FRIENDZ);
        btn_send.setEnabled(true);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field does nothing on click; with empty input the touch listener
                // handles recording instead.
                if (et_content.getText().length() > 0) {
                    String inputStr = et_content.getText().toString();
                    // Turn the smiley placeholder characters back into their text codes
                    inputStr = inputStr.replaceAll("\u111a", "[:-}");
                    inputStr = inputStr.replaceAll("\u222a", ":-)");
                    inputStr = inputStr.replaceAll("\u333a", "*SCRATCH*");
                    inputStr = inputStr.replaceAll("\u444a", ":-(");
                    inputStr = inputStr.replaceAll("\u555a", ";-)");
                    inputStr = inputStr.replaceAll("\u666a", ":-P");
                    inputStr = inputStr.replaceAll("\u777a", "8-)");
                    inputStr = inputStr.replaceAll("\u888a", ":-D");
                    inputStr = inputStr.replaceAll("\u999a", ":-[");
                    inputStr = inputStr.replaceAll("\u119a", "O:-)");
                    inputStr = inputStr.replaceAll("\u118a", "=-O");
                    inputStr = inputStr.replaceAll("\u111b", ":-*");
                    inputStr = inputStr.replaceAll("\u112b", "8-(");
                    inputStr = inputStr.replaceAll("\u113b", "X-.");
                    inputStr = inputStr.replaceAll("\u114b", ">:O");
                    inputStr = inputStr.replaceAll("\u564b", ":-|");
                    inputStr = inputStr.replaceAll("\u117b", "*jokingly*");
                    inputStr = inputStr.replaceAll("\u118b", "]:->");
                    inputStr = inputStr.replaceAll("\u119b", "*KISSED*");
                    inputStr = inputStr.replaceAll("\u110b", "*ROFL*");
                    inputStr = inputStr.replaceAll("\u411b", "8-|");
                    inputStr = inputStr.replaceAll("\u413b", ":help:");
                    inputStr = inputStr.replaceAll("\u414b", "*wassup*");
                    inputStr = inputStr.replaceAll("\u415b", ":STOP:");
                    inputStr = inputStr.replaceAll("\u416b", "*KISSING*");
                    inputStr = inputStr.replaceAll("\u417b", "@}->--");
                    inputStr = inputStr.replaceAll("\u418b", ":FIGA:");
                    inputStr = inputStr.replaceAll("\u419b", ":BEER:");
                    inputStr = inputStr.replaceAll("\u420b", ":IN LOVE:");
                    inputStr = inputStr.replaceAll("\u512b", ":JOKINGLY:");
                    inputStr = inputStr.replaceAll("\u513b", "=:OO");
                    inputStr = inputStr.replaceAll("\u514b", ":HI:");
                    inputStr = inputStr.replaceAll("\u515b", "*BYE*");
                    inputStr = inputStr.replaceAll("\u516b", "*YES*");
                    inputStr = inputStr.replaceAll("\u517b", ":reads:");
                    inputStr = inputStr.replaceAll("\u518b", ":WALL:");
                    inputStr = inputStr.replaceAll("\u519b", "*WRITE*");
                    inputStr = inputStr.replaceAll("\u520b", ":dntknw:");
                    inputStr = inputStr.replaceAll("\u612b", ":-#");
                    inputStr = inputStr.replaceAll("\u613b", "*OK*");
                    inputStr = inputStr.replaceAll("\u614b", "*SORRY*");
                    inputStr = inputStr.replaceAll("\u615b", ":lol:");
                    inputStr = inputStr.replaceAll("\u616b", "*PARDON*");
                    inputStr = inputStr.replaceAll("\u6171", "*NO*");
                    inputStr = inputStr.replaceAll("\u618b", ":crazy:");
                    inputStr = inputStr.replaceAll("\u619b", ":BRAVO:");
                    // Room messages are sent through the MultiUserChat with the colour preferences
                    // and own nick, so the room echo is what shows them. Private messages are
                    // built locally and handed to the service.
                    if (isMuc) {
                        try {
                            muc.sendMessage(inputStr, prefs, friend, myNick);
                        } catch (Exception e) {
                            // no room to send to (the screen opened without a join): the text stays
                            MyDynamicToast.errorMessage(activity, "لست متصل بالغرفة!");
                            return;
                        }
                    } else {
                        // The private message id is the send time in milliseconds, and the message
                        // is created as outgoing and unread.
                        String id = "" + System.currentTimeMillis();
                        String mDate = Tools.GetTime();
                        ChatsDetails msg = new ChatsDetails(id, mDate, friend, inputStr, true, "msg", ChatsDetails.Reciv.send, false, false, null, null, null, 0);
                        service.sendMessageNew(msg);
                    }
                    // Clearing the field triggers contentWatcher, which switches the button back
                    // to the mic, allows recording again and sends the active chat state.
                    et_content.setText("");
                    listview.setSelectionFromTop(adapter.getCount(), 0);
                }
            }
        });
        recordPanel = findViewById(R.id.record_panel);
        recordTimeText = findViewById(R.id.recording_time_text);
        recording_img = findViewById(R.id.recording_img);
        slideToCancelTextView = findViewById(R.id.slideToCancelTextView);
        slideText = findViewById(R.id.slideText);
        // Press-and-hold recording on the send button, active only when canRecord (empty input).
        // DOWN starts recording, UP or CANCEL saves it, and MOVE far enough left cancels it. Every
        // event is also passed to the button's own handling and consumed.
        btn_send.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Animation anim = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.zoomout);
                if (event.getAction() == MotionEvent.ACTION_DOWN && canRecord) {
                    MediaPlayer.create(ActivityChatDetails.this.getBaseContext(), R.raw.sound_out).start();
                    et_content.setVisibility(View.GONE);
                    emojiButton.setVisibility(View.GONE);
                    Animation zoomIn = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.zoomin);
                    btn_send.startAnimation(zoomIn);
                    Animation animation = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.in_top5);
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) slideText.getLayoutParams();
                    layoutParams.leftMargin = dp(30);
                    slideText.setLayoutParams(layoutParams);
                    ViewProxy.setAlpha(slideText, 1.0f);
                    startedDraggingX = -1;
                    // Recordings go into an Audio/Sent folder on external storage, created on
                    // first use.
                    File myDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Dream Chat/Audio/Sent/");
                    if (!myDirectory.exists())
                        myDirectory.mkdirs();
                    Date now = new Date();
                    String outputName = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now);
                    // The file is named by the press time in milliseconds; save, cancel and
                    // discard all rebuild this same path.
                    recordingName = System.currentTimeMillis() + "";
                    // Any earlier recorder is released first so the microphone is not held by two
                    // recorders.
                    if (recorder != null)
                        recorder.release();
                    recorder = new MediaRecorder();
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    recorder.setOutputFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Dream Chat/Audio/Sent/" + recordingName + ".3gpp");
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    // Prepare or start failures are only logged; the timer and panel still start,
                    // and release then works with whatever file exists.
                    try {
                        recorder.prepare();
                        recorder.start();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    keepRecording = true;
                    startrecord();
                    // Stops the list and drawers from taking over the touch stream, so the
                    // horizontal slide-to-cancel drag keeps reaching this listener.
                    btn_send.getParent().requestDisallowInterceptTouchEvent(true);
                    recordPanel.setVisibility(View.VISIBLE);
                    recordTimeText.startAnimation(animation);
                    recording_img.startAnimation(animation);
                    slideToCancelTextView.startAnimation(animation);
                    canRecord = true;
                    AlphaAnimation anim1 = new AlphaAnimation(0.2f, 1.0f);
                    anim1.setDuration(500);
                    anim1.setRepeatCount(Animation.INFINITE);
                    anim1.setFillAfter(true);
                    recording_img.startAnimation(anim1);
                    // Tells the peer that audio is being recorded; release or cancel sends the
                    // active state again.
                    service.setChatState(MelodyService.currentAccount, jidChat, ChatState.play);
                } else if (event.getAction() == MotionEvent.ACTION_UP && canRecord && keepRecording || event.getAction() == MotionEvent.ACTION_CANCEL && canRecord && keepRecording) {
                    btn_send.startAnimation(anim);
                    startedDraggingX = -1;
                    MediaPlayer.create(ActivityChatDetails.this.getBaseContext(), R.raw.message).start();
                    // saveRecording runs before stoprecord because it judges a too-short press by
                    // the timer label, which stoprecord would reset.
                    saveRecording(recordingName);
                    stoprecord();
                    recordPanel.setVisibility(View.GONE);
                    et_content.setVisibility(View.VISIBLE);
                    emojiButton.setVisibility(View.VISIBLE);
                    service.setChatState(MelodyService.currentAccount, jidChat, ChatState.active);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE && canRecord) {
                    // The event x is relative to the button, so a leftward drag gives negative
                    // values.
                    float x = event.getX();
                    // Dragging past -distCanMove cancels: the recorder is stopped and released,
                    // the file deleted and keepRecording cleared. Example: with distCanMove 80, x
                    // = -81 cancels and x = -79 only moves the hint.
                    if (x < -distCanMove) {
                        btn_send.startAnimation(anim);
                        emojiButton.setVisibility(View.VISIBLE);
                        try {
                            if (recorder != null) {
                                try {
                                    recorder.stop();
                                    recorder.reset();
                                    recorder.release();
                                    recorder = null;
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                } catch (RuntimeException e) {
                                    e.printStackTrace();
                                }
                            }
                            recordTimeText.setText("00:00");
                            File recordFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Dream Chat/Audio/Sent/" + recordingName + ".3gpp");
                            recordFile.delete();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            File recordFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Dream Chat/Audio/Sent/" + recordingName + ".3gpp");
                            recordFile.delete();
                        }
                        stoprecord();
                        keepRecording = false;
                        recordPanel.setVisibility(View.GONE);
                        et_content.setVisibility(View.VISIBLE);
                        service.setChatState(MelodyService.currentAccount, jidChat, ChatState.active);
                        return true;
                    }

                    // Converts x to the parent's coordinates so it can be compared with the slide
                    // hint's position.
                    x = x + ViewProxy.getX(btn_send);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideText.getLayoutParams();
                    // Once a drag has started, the hint follows the finger and fades: alpha = 1 +
                    // dist / distCanMove, clamped to 0..1. Example: dist -40 with distCanMove 80
                    // gives 0.5.
                    if (startedDraggingX != -1) {
                        float dist = (x - startedDraggingX);
                        params.leftMargin = dp(30) + (int) dist;
                        slideText.setLayoutParams(params);
                        float alpha = 1.0f + dist / distCanMove;
                        if (alpha > 1) {
                            alpha = 1;
                        } else if (alpha < 0) {
                            alpha = 0;
                        }
                        ViewProxy.setAlpha(slideText, alpha);
                    }
                    // The drag starts when the finger comes within 30 px of the hint's right edge.
                    // distCanMove is then set to half the free panel width, clamped to at most 80
                    // and reset to 80 when not positive. Example: panel 400, hint 150, minus 48
                    // gives 202 / 2 = 101, clamped to 80.
                    if (x <= ViewProxy.getX(slideText) + slideText.getWidth()
                            + dp(30)) {
                        if (startedDraggingX == -1) {
                            startedDraggingX = x;
                            distCanMove = (recordPanel.getMeasuredWidth()
                                    - slideText.getMeasuredWidth() - dp(48)) / 2.0f;
                            if (distCanMove <= 0) {
                                distCanMove = dp(80);
                            } else if (distCanMove > dp(80)) {
                                distCanMove = dp(80);
                            }
                        }
                    }
                    // Pushing the hint more than 50 px right snaps it back, restores full opacity
                    // and ends the drag so the next move starts over.
                    if (params.leftMargin > dp(50)) {
                        params.leftMargin = dp(50);
                        slideText.setLayoutParams(params);
                        ViewProxy.setAlpha(slideText, 1);
                        startedDraggingX = -1;
                    }
                }
                v.onTouchEvent(event);
                return true;
            }
        });
        et_content.addTextChangedListener(contentWatcher);
        hideKeyboard();
    }

    /**
     * Hides the soft keyboard when some view has focus; with no focused view, nothing is done.
     */
    @SuppressLint("WrongConstant")
    private void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    /**
     * Drives the send button from the input: text present means send state, no recording, image
     * button hidden and, in private chats, one composing notice; empty input means mic state,
     * recording allowed, image button shown and one active notice. The compose flag keeps each
     * notice to a single send per change between empty and non-empty.
     */
    private TextWatcher contentWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            btn_send.goToState(editable.length() == 0 ? AnimButton.STATE_MIC : AnimButton.STATE_SEND);
            if (editable != null && editable.length() > 0) {
                canRecord = false;
                Animation outtop = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.push_left_out);
                // The slide-out animation runs only when the button is still visible, so typing
                // more characters does not replay it.
                if (imgsend.getVisibility() != View.GONE) {
                    imgsend.startAnimation(outtop);
                }

                imgsend.setVisibility(View.GONE);
                if (!compose && !isMuc) {
                    compose = true;
                    service.setChatState(MelodyService.currentAccount, friend.jid, ChatState.composing);
                }
            } else {
                canRecord = true;
                Animation intop = AnimationUtils.loadAnimation(ActivityChatDetails.this, R.anim.pull_in_left);
                imgsend.startAnimation(intop);

                if (imgsend.getVisibility() != View.VISIBLE)
                    imgsend.setVisibility(View.VISIBLE);
                if (compose && !isMuc) {
                    compose = false;
                    service.setChatState(MelodyService.currentAccount, friend.jid, ChatState.active);
                }
            }
        }
    };

    /**
     * Keeps the menu in the static field so selection changes can rebuild it through
     * createOptionMenu later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu_) {
        menu = menu_;
        createOptionMenu();
        return true;
    }

    /**
     * Clears and re-inflates the options menu: the selection menu in multi mode, otherwise the
     * room or private chat menu. Errors while inflating the room menu are swallowed, leaving
     * whatever was inflated.
     */
    private void createOptionMenu() {
        if (menu != null) {
            menu.clear();
            MenuInflater inflater = getMenuInflater();
            Log.e("gggg", String.valueOf(viewMode));
            if (viewMode == ViewMode.multi) {
                inflater.inflate(R.menu.select_messages, menu);
                super.onCreateOptionsMenu(menu);
            } else {
                if (isMuc) {
                    try {
                        inflater.inflate(R.menu.muc_chat, menu);
                        muc.getOccupant(muc.getRoom() + "/" + muc.getNickname()).getAffiliation();

                    } catch (Exception e) {

                    }

                } else {
                    inflater.inflate(R.menu.chat, menu);
                }
                super.onCreateOptionsMenu(menu);
            }
        }
    }

    /**
     * Rebuilds the menu and puts the selected-message count in an animated view on the count item.
     * When no message is selected any more, it leaves selection mode and refreshes the list on the
     * UI thread.
     */
    private void updateCountMenu(String jid) {
        createOptionMenu();
        if (menu != null) {
            try {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                TextView iv = (TextView) inflater.inflate(R.layout.iv_refresh, null);
                Animation rotation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
                rotation.setRepeatCount(Animation.INFINITE);
                iv.startAnimation(rotation);
                menu.findItem(R.id.cuonts).setActionView(iv);
                iv.setText(countSelectedMessages(jid) + "");
            } catch (Exception e) {

            }
        }

        if (countSelectedMessages(jid) < 1) {
            clearSelection(jid);
            service.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        adapter.notifyDataSetChanged();
                    } catch (ConcurrentModificationException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Joins the selected messages of the current chat in list order as "[date] name: text" lines.
     * Example: two selected messages give two lines, each ending in "\n"; with none selected the
     * result is "".
     */
    public String getSelectedMessagesText() {
        List<ChatsDetails> messages = service.getMessageListNew(MelodyService.currentAccount, friend.jid);
        String body = "";
        for (ChatsDetails msg : messages) {
            if (msg != null) {
                if (msg.isSelected()) {
                    body += "[" + msg.getDate() + "] " + msg.getFriend().name + ": " + msg.getContent() + "\n";
                }
            }
        }
        return body;
    }

    /**
     * Counts selected messages in the given chat's list using the static service; null entries are
     * skipped.
     */
    public static int countSelectedMessages(String jid) {
        List<ChatsDetails> messages = service.getMessageListNew(MelodyService.currentAccount, jid);
        int i = 0;
        for (ChatsDetails msg : messages) {
            if (msg != null) {
                if (msg.isSelected()) {
                    i++;
                }
            }
        }
        return i;
    }

    /**
     * Leaves selection mode: sets single, unselects every message of the chat, rebuilds the menu
     * and refreshes the list, logging list-change exceptions.
     */
    public void clearSelection(String jid) {
        viewMode = ViewMode.single;
        List<ChatsDetails> messages = service.getMessageListNew(MelodyService.currentAccount, jid);
        for (ChatsDetails msg : messages) {
            if (msg != null) {
                if (msg.isSelected()) {
                    msg.select(false);
                }
            }
        }
        createOptionMenu();
        try {
            adapter.notifyDataSetChanged();
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the selected messages, in the same line format as getSelectedMessagesText, to the
     * clipboard, using the text clipboard before Honeycomb and ClipData afterwards, then shows a
     * confirmation.
     */
    public void copySelectedMessages() {
        List<ChatsDetails> messages = service.getMessageListNew(MelodyService.currentAccount, friend.jid);
        String body = "";
        for (ChatsDetails msg : messages) {
            if (msg != null) {
                if (msg.isSelected()) {
                    body += "[" + msg.getDate() + "] " + msg.getFriend().name + ": " + msg.getContent() + "\n";

                }
            }
        }
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
            clipboard.setText(body);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("Your OTP", body);
            clipboard.setPrimaryClip(clip);
        }
        MyDynamicToast.warningMessage(activity, "تم نسخ النص");

    }

    /**
     * Back is handled in priority order: close the left drawer, close the right drawer, leave
     * selection mode, return from an occupant chat to its room, return to the main screen when
     * opened with "tochat", otherwise the default back.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
            mDrawerLayout.closeDrawer(GravityCompat.END);
        } else if (viewMode == ViewMode.multi) {
            clearSelection(friend.jid);
        } else if (FromChat) {
            FromChat = false;
            Intent intent = new Intent(this, ActivityChatDetails.class);
            intent.putExtra("jid", StringUtils.parseBareAddress(friend.jid));
            startActivity(intent);
            finish();
        } else if (tochat) {
            super.onBackPressed();
            startActivity(new Intent(ActivityChatDetails.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Handles the options menu for both chat types and for selection mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            // Full history: clears the in-memory list and has the adapter reload every stored
            // message, then refreshes.
            case R.id.history:
                try {
                    service.setMessageListNew(MelodyService.currentAccount, friend.jid, new ArrayList<ChatsDetails>());
                    adapter.loadStory(activity, friend, true);
                    try {
                        bindView();
                    } catch (ConcurrentModificationException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                return true;
            // Deletes the chat both from memory and from the provider rows for this jid, then
            // attaches a fresh adapter.
            case R.id.delete_history:
                service.setMessageListNew(MelodyService.currentAccount, friend.jid, new ArrayList<ChatsDetails>());
                this.getContentResolver().delete(MelodyProvider.CONTENT_URI, "jid = ?", new String[]{friend.jid});
                adapter = new ChatDetailsListAdapter(this, friend);
                listview.setAdapter(adapter);
                try {
                    adapter.notifyDataSetChanged();
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                return true;
            case R.id.export_history:
                new ChatsNewx.Export(this, friend.jid, snackbarCoordinatorLayout).execute();
                return true;
            // Toggles the occupant drawer on the right. Closing it drops its adapter, and the
            // drawer-open callback builds a fresh one.
            case R.id.sidebar:
                DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                }
                try {
                    if (mDrawerLayout.isDrawerOpen(GravityCompat.END) != true) {
                        mDrawerLayout.openDrawer(GravityCompat.END);
                        if (!fab.isHidden()) {
                            fab.hideFloatingActionButton();
                        }
                    } else {
                        mDrawerLayout.closeDrawer(GravityCompat.END);
                        rightNickList.setAdapter(null);
                    }
                } catch (IllegalArgumentException e) {

                }

                return true;
            case R.id.copy:
                copySelectedMessages();
                clearSelection(friend.jid);
                return true;
            // The selected text is read before clearSelection, because clearing unselects the
            // messages and would leave the text empty.
            case R.id.finish:
                createOptionMenu();
                Intent intent = new Intent(this, SendToActivity.class);
                intent.putExtra("jid", friend.jid);
                intent.putExtra("account", MelodyService.currentAccount);
                intent.putExtra("toll", true);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getSelectedMessagesText());
                clearSelection(friend.jid);
                startActivity(intent);
                return true;
            case R.id.info:
                try {
                    Presence presence = service.getPresence(MelodyService.currentAccount, friend.jid);
                    // For room jids the profile opens only when the occupant's presence maps to
                    // "1"; absent or unknown presence shows a warning instead.
                    if (friend.jid.contains("conference")) {
                        if (getPresence(presence) == "2") {
                            MyDynamicToast.warningMessage(activity, "الشخص غير متواجد في الغرفة حاليا!");
                        } else {
                            intent = new Intent(this, PageProfailShow.class);
                            intent.putExtra("jid", friend.jid);
                            this.startActivity(intent);
                            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        }
                    } else {
                        intent = new Intent(this, PageProfailShow.class);
                        intent.putExtra("jid", friend.jid);
                        this.startActivity(intent);
                        overridePendingTransition(R.anim.slide_up, R.anim.slide_bottom);
                    }
                    return true;

                } catch (Exception e) {

                }
            case R.id.add:
                Member.addDialog(this, null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Maps presence to "1" only for type available; error, any other type and null all give "2".
     */
    private String getPresence(Presence p) {

        if (p != null) {
            Presence.Type type = p.getType();
            if (type == Presence.Type.available) {
                return "1";
            } else if (type == Presence.Type.error) {
                return "2";
            }
            return "2";
        } else {
            return "2";
        }

    }

    /**
     * Gives presence as a label: available users are shown by mode (away, extended away, busy,
     * free to chat, or plain online for any other mode); type error shows a no-information label;
     * other types and null show offline.
     */
    private String getPresenceText(Presence p) {

        if (p != null) {
            Presence.Type type = p.getType();
            if (type == Presence.Type.available) {
                Presence.Mode mode = p.getMode();
                if (mode == Presence.Mode.away) {
                    return "بعيد";
                } else if (mode == Presence.Mode.xa) {
                    return "غير متوفر";
                } else if (mode == Presence.Mode.dnd) {
                    return "مشغول";
                } else if (mode == Presence.Mode.chat) {
                    return "متوفر للدردشة";
                }
                return "متصل";
            } else if (type == Presence.Type.error) {
                return "لا يتوفر معلومات";
            }
            return "غير متصل";
        } else {
            return "غير متصل";
        }

    }

    /**
     * Makes this chat the open one each time the screen is shown. It restores the presence paused
     * by automatic status, restores the draft, clears notifications, unread counts and highlights,
     * loads stored messages if the list is empty, refreshes state, re-subscribes to events, sends
     * read receipts and registers the animation receiver.
     */
    @Override
    public void onResume() {
        super.onResume();
        // When the service changed status automatically, the earlier presence is sent again and
        // the flag is cleared so this runs once.
        if (service.autoStatus) {
            service.autoStatus = false;
            service.sendPresence(service.oldPresence.getStatus(), service.oldPresence.getMode().name(),0);
        }
        // Toolbar colour is stored as an ARGB int preference, with a built-in default.
        int ColorToll = prefs.getInt("tollb_arcolorqwd", -14541271);
        toolbar.setBackgroundColor(ColorToll);
        // Puts back the draft that onPause saved for this jid.
        et_content.setText(service.getText(friend.jid));
        Notify.cancelNotify(this, MelodyService.currentAccount, friend.jid);
        tochat = getIntent().getBooleanExtra("tochat", false);
        service.clearUnreadCount(MelodyService.currentAccount, friend.jid, this);
        // Tells the service which chat is on screen; onPause sets it to "me" again.
        service.setCurrentJid(friend.jid);
        service.removeUnreadMessage(MelodyService.currentAccount, friend.jid);
        service.removeHighlight(MelodyService.currentAccount, friend.jid);
        service.removeMessagesCount(MelodyService.currentAccount, friend.jid);
        if (!service.getActiveChats(MelodyService.currentAccount).contains(friend.jid)) {
            service.addActiveChat(MelodyService.currentAccount, friend.jid);
        }
        // Only an empty list is loaded from storage, and only the last ten rows, so returning to a
        // chat does not duplicate messages.
        if (service.getMessageListNew(MelodyService.currentAccount, friend.jid).isEmpty()) {
            try {
                loadStory(false);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        updateChatState();
        compose = false;
        Global.eventListener.addObserver(this, 1500);
        try {
            bindView();
            // For private chats, each incoming message not yet marked read gets a read packet, and
            // its log entry is marked read.
            List<ChatsDetails> messages = service.getMessageListNew(MelodyService.currentAccount, friend.jid);
            if (messages != null && !isMuc) {
                for (ChatsDetails msgr : messages) {
                    if (msgr.getReceived() != ChatsDetails.Reciv.red) {
                        if (!msgr.isFromMe()) {
                            service.sendRedingPacket(service.getConnection(MelodyService.currentAccount), friend.jid, msgr.getId());
                            MessageLog.editMessageRed(friend.jid, msgr.getId(), ChatsDetails.Reciv.red);
                        }
                    }
                }
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        listview.setSelection(listview.getCount());
        // Registered on every resume and unregistered in onPause, so the receiver lives only while
        // the screen is in front.
        registerReceivers();
    }

    /**
     * Registers a receiver for the reconnect broadcast that plays the nickname animation when its
     * "room" extra equals jidChat (API 16 and up). The nick rises on a parabola while a timer adds
     * five icons every 100 ms; after five seconds a background thread stops the timer and clears
     * both containers. Five seconds at ten ticks per second is about 250 icons in total.
     */
    private void registerReceivers() {
        reconnectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    String room = intent.getStringExtra("room");
                    if (room.equals(jidChat)) {
                        if (intent.getStringExtra("nick") != null) {
                            animatedNick = intent.getStringExtra("nick");
                        }
                        mFPSTextureView
                                .addChild(mBitmapContainer)
                                .addChild(mTextContainer);

                        mBitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.icon_moderator);
                        final Paint textPaint = new Paint();
                        textPaint.setColor(ContextCompat.getColor(ActivityChatDetails.this, R.color.gray));
                        textPaint.setTextSize(Util.convertDpToPixel(20.0f, ActivityChatDetails.this));
                        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

                        DisplayObject text = new DisplayObject();
                        text.with(new TextDrawer(animatedNick, textPaint))
                                .parabolic()
                                .transform(800, 800)
                                .initialVelocityY(-40f)
                                .end();

                        mTextContainer.addChild(text);

                        mFPSTextureView.tickStart();
                        final int each = 5;
                        mTimer = new Timer();
                        mTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                for (int i = 0; i < each; i++) {
                                    createParabolicMotionBitmap();
                                }
                            }
                        }, 0, 100);
                        Thread thread = new Thread() {
                            @Override
                            public void run() {

                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (mTimer != null) {
                                    mTimer.cancel();
                                    mTimer = null;
                                }
                                mBitmapContainer.removeAllChildren();
                                mTextContainer.removeAllChildren();
                                mFPSTextureView.removeChild(mBitmapContainer);
                                mFPSTextureView.removeChild(mTextContainer);
                                mFPSTextureView.removeAllChildren();
                            }
                        };
                        thread.start();
                    }
                }
            }
        };
        registerReceiver(reconnectReceiver, new IntentFilter("org.jalsazo.android.CONNECTION_RECONNECT"));

    }

    /**
     * Unregistering a receiver that is not registered throws, so any exception is ignored.
     */
    private void unregisterReceivers() {
        try {
            unregisterReceiver(reconnectReceiver);
        } catch (Exception ex) {
        }
    }

    /**
     * Appends stored messages for friend.jid to the in-memory list, in _id order. Unless all is
     * true, only the last ten rows are read: with 25 rows the cursor starts at position 15 and
     * reads rows 15 to 24. The list is then stored back and the adapter refreshed on the UI
     * thread.
     */
    public void loadStory(boolean all) {
        List<ChatsDetails> items = MelodyService.getInstance().getMessageListNew(MelodyService.currentAccount, friend.jid);
        Cursor cursor = getContentResolver().query(MelodyProvider.CONTENT_URI, null, "jid = ?", new String[]{friend.jid}, "_id");
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.getCount() > 10 && !all) {
                cursor.moveToPosition(cursor.getCount() - 10);
            } else {
                cursor.moveToFirst();
            }
            while (!cursor.isAfterLast()) {
                String id = cursor.getString(cursor.getColumnIndex("id"));
                String type = cursor.getString(cursor.getColumnIndex("type"));
                String body = cursor.getString(cursor.getColumnIndex("body"));
                String stamp = cursor.getString(cursor.getColumnIndex("stamp"));
                String received = cursor.getString(cursor.getColumnIndex("received"));
                // The "me" and "ismuc" columns hold booleans as text; anything other than "true"
                // reads as false.
                boolean fromMe = Boolean.valueOf(cursor.getString(cursor.getColumnIndex("me")));
                boolean isMuc = Boolean.valueOf(cursor.getString(cursor.getColumnIndex("ismuc")));
                int progress = cursor.getInt(cursor.getColumnIndex("progres"));
                String uri = cursor.getString(cursor.getColumnIndex("uri"));
                // The "received" column must hold a Reciv constant name, or valueOf throws.
                items.add(new ChatsDetails(id, stamp, friend, body, fromMe, type, ChatsDetails.Reciv.valueOf(received), false, isMuc, null, null, uri, progress));
                cursor.moveToNext();
            }
            cursor.close();
            service.setMessageListNew(MelodyService.currentAccount, friend.jid, items);
        } else {
            service.setMessageListNew(MelodyService.currentAccount, friend.jid, items);
        }
        service.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    adapter.update(friend.jid);
                    adapter.notifyDataSetChanged();
                    if (listview.getCount() >= 1)
                        listview.setSelection(listview.getCount());
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Marks no chat as open, saves the draft, stops event delivery and tells the peer the user is
     * no longer typing or recording.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceivers();

        service.setCurrentJid("me");
        service.setText(friend.jid, et_content.getText().toString());
        Global.eventListener.removeObserver(this);
        service.setChatState(MelodyService.currentAccount, jidChat, ChatState.active);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player and its handler are static: a chat screen opened from this one has made
        // them its own, and this screen ends after it.
        if (activity != this)
            return;
        // Position updates are stopped before the player is released, so the repeating runnable
        // does not touch a released player.
        if (handler != null) {
            handler.removeCallbacks(updatePositionRunnable);
        }
        if (player != null)
            player.stop();
        if (player != null)
            player.reset();
        if (player != null)
            player.release();
        // Later checks for a null player then skip every player call.
        player = null;
    }

    /**
     * Dispatches service events, posting UI work to the UI thread through the service.
     */
    @Override
    public void onEvent(int event, final String accountJid, final Bundle args, final ChatsDetails msg) {
        switch (event) {
            // Only messages for jidChat refresh this screen; private chats also send read receipts
            // for the new incoming messages, as onResume does.
            case EventListener.CHAT_MESSAGE_ADDED:
                // new messages for a chat: refresh it and mark them read
                final String from = args.getString("jid");
                if (from != null && from.equals(jidChat)) {
                    service.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    bindView();
                                    try {
                                        List<ChatsDetails> messages = service.getMessageListNew(MelodyService.currentAccount, friend.jid);
                                        if (messages != null && !isMuc) {
                                            for (ChatsDetails msgr : messages) {
                                                if (msgr.getReceived() != ChatsDetails.Reciv.red) {
                                                    if (!msgr.isFromMe()) {
                                                        service.sendRedingPacket(service.getConnection(MelodyService.currentAccount), friend.jid, msgr.getId());
                                                        MessageLog.editMessageRed(friend.jid, msgr.getId(), ChatsDetails.Reciv.red);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (ConcurrentModificationException e) {
                                        e.printStackTrace();
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                }
                break;
            // Plays the nickname animation for this room, matching "room" against friend.jid and
            // using the same sequence as the broadcast receiver; the event must carry a "room"
            // string.
            case EventListener.EL_TMEYZ:
                // nick animation for this room
                service.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String nick = args.getString("nick");
                        if (args.getString("room").equals(friend.jid)) {
                            if (nick != null) {
                                animatedNick = nick;
                            }
                            Log.e("nicknewanim", String.valueOf(animatedNick));
                            mFPSTextureView
                                    .addChild(mBitmapContainer)
                                    .addChild(mTextContainer);

                            mBitmap = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.icon_moderator);
                            final Paint textPaint = new Paint();
                            textPaint.setColor(getResources().getColor(R.color.gray));
                            textPaint.setTextSize(Util.convertDpToPixel(20.0f, ActivityChatDetails.this));
                            textPaint.setTypeface(Typeface.DEFAULT_BOLD);

                            DisplayObject text = new DisplayObject();
                            text.with(new TextDrawer(animatedNick, textPaint))
                                    .parabolic()
                                    .transform(800, 800)
                                    .initialVelocityY(-40f)
                                    .end();

                            mTextContainer.addChild(text);

                            mFPSTextureView.tickStart();
                            final int each = 5;
                            mTimer = new Timer();
                            mTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < each; i++) {
                                        createParabolicMotionBitmap();
                                    }
                                }
                            }, 0, 100);
                            Thread thread = new Thread() {
                                @Override
                                public void run() {

                                    try {
                                        Thread.sleep(5000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    if (mTimer != null) {
                                        mTimer.cancel();
                                        mTimer = null;
                                    }
                                    mBitmapContainer.removeAllChildren();
                                    mTextContainer.removeAllChildren();
                                    mFPSTextureView.removeChild(mBitmapContainer);
                                    mFPSTextureView.removeChild(mTextContainer);
                                    mFPSTextureView.removeAllChildren();
                                }
                            };
                            thread.start();
                        }
                    }
                });

                break;
            case EventListener.MSG_ERROR:
                // error message from the service
                service.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyDynamicToast.errorMessage(activity, args.getString("msg"));
                    }
                });
                break;
            case 16:
                // selection changed: refresh the counter in the menu
                final String jid2 = args.getString("jid");
                service.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateCountMenu(jid2);
                    }
                });
                break;
            // UPDATE_STATUS posts to the UI thread first, and CHAT_STATE calls updateChatState
            // directly. For private chats, updateChatState posts its own UI work either way.
            case EventListener.UPDATE_STATUS:
                service.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateChatState();
                    }
                });
                break;
            case EventListener.CHAT_STATE:
                updateChatState();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the long-press menu for a message: quote and copy always, reply only in rooms. Items
     * are matched by their titles, so the titles here and in the click handler must stay
     * identical. It is static and works on the latest instance's input field and friend.
     */
    public static void showMessageMenu(View v, final String textToCopy, final ChatsDetails msg) {
        final QuickAction quickAction = new QuickAction(activity);
        ActionItem b = new ActionItem(5, "اقتباس");
        ActionItem n = new ActionItem(6, "نسخ");
        final ActionItem c = new ActionItem(8, "رد");
        quickAction.addActionItem(b);
        quickAction.addActionItem(n);
        if (isMuc) {
            quickAction.addActionItem(c);
        }
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            // here we can filter which action item was clicked with pos or actionId
            @Override
            public void onItemClick(QuickAction source, final int pos, int actionId) {
                ActionItem actionItem = quickAction.getActionItem(pos);
                if (actionItem.getTitle().equals("اقتباس")) {
                    // A quote replaces the input with "name: text\n". Rooms use the message's
                    // nick; private chats use the contact's nickname for incoming messages and the
                    // local part of the account for the user's own.
                    if (isMuc) {
                        String nick = msg.getNick();
                        et_content.setText(nick + ": " + textToCopy + "\n");
                    } else {
                        if (!msg.isFromMe()) {
                            et_content.setText(JalsaZoApp.GetNickName(friend, jidChat) + ": " + textToCopy + "\n");
                        } else {
                            et_content.setText(StringUtils.parseName(MelodyService.currentAccount) + ": " + textToCopy + "\n");
                        }
                    }
                } else if (actionItem.getTitle().equals("نسخ")) {
                    ClipData.Item item = new ClipData.Item(textToCopy);
                    String[] clipDescription = {"text/plain"};
                    ClipData cd = new ClipData(textToCopy, clipDescription, item);
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(cd);
                    MyDynamicToast.successMessage(activity, "تم نسخ النص");
                } else if (actionItem.getTitle().equals("رد")) {
                    // A reply inserts "nick:\n" at the cursor, with a space before it unless the
                    // text from just before the cursor equals " ". Example: "hello" with the
                    // cursor at 5 gives "hello nick:\n"; "hi " with the cursor at 3 gives "hi
                    // nick:\n". The cursor is then moved to the end.
                    int startSelection = et_content.getSelectionEnd();
                    String oldMessage = et_content.getText().toString();
                    String nickname = msg.getNick();
                    final String inputed;
                    if (oldMessage.length() > 0) {
                        inputed = nickname + ":\n";
                    } else {
                        inputed = nickname + ":\n";
                    }
                    String updatedMessage;
                    if (startSelection > 0 && oldMessage.length() > 1
                            && !oldMessage.substring(startSelection - 1).equals(" ")) {
                        updatedMessage = oldMessage.substring(0, startSelection)
                                + " " + inputed
                                + oldMessage.substring(startSelection);
                    } else {
                        updatedMessage = oldMessage.substring(0, startSelection)
                                + inputed
                                + oldMessage.substring(startSelection);
                    }
                    et_content.setText(updatedMessage);
                    et_content.setSelection(et_content.getText().length());
                }
            }
        });
        quickAction.show(v);
    }

    /**
     * For private chats, sets the subtitle from the roster's chat state: a typing label for
     * composing, a recording label for play. Otherwise it shows the status when it holds the
     * last-seen text, or else the presence label. Without a roster, nothing changes. Rooms just
     * clear the subtitle.
     */
    private void updateChatState() {
        if (!isMuc) {
            service.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            Roster roster = service.getRoster(MelodyService.currentAccount);
                            if (roster != null) {
                                ChatState chatstate = roster.getChatState(friend.jid);

                                if (chatstate != null && chatstate == ChatState.composing) {
                                    toolbarStatus.setText("يكتب الان ..");
                                } else if (chatstate != null && chatstate == ChatState.play) {
                                    toolbarStatus.setText("يسجل صوت");
                                } else {
                                    String Status = service.getStatus(MelodyService.currentAccount, friend.jid);
                                    if (Status.contains("اخر ظهور الساعة")) {
                                        toolbarStatus.setText(Status);
                                    } else {
                                        Presence presence = service.getPresence(MelodyService.currentAccount, friend.jid);
                                        toolbarStatus.setText(getPresenceText(presence));
                                    }
                                }
                            }
                        }
                    });
        } else {
            actionBar.setSubtitle("");
        }
    }

    /**
     * Builds the emoji panel on the input field. The emoji button shows the keyboard icon while
     * the panel is open and the smiley icon after it closes, and the panel closes when the
     * keyboard does.
     */
    private void setUpEmojiPopup() {
        emojiPopup = EmojiPopup.Builder.fromRootView(rootView).setOnEmojiBackspaceClickListener(new OnEmojiBackspaceClickListener() {
            @Override
            public void onEmojiBackspaceClicked(final View v) {
            }
        }).setOnEmojiClickedListener(new OnEmojiClickedListener() {
            @Override
            public void onEmojiClicked(final Emoji unicode) {

            }
        }).setOnEmojiPopupShownListener(new OnEmojiPopupShownListener() {
            @Override
            public void onEmojiPopupShown() {
                emojiButton.setImageResource(R.drawable.ic_msg_panel_kb);
            }
        }).setOnSoftKeyboardOpenListener(new OnSoftKeyboardOpenListener() {
            @Override
            public void onKeyboardOpen(final int height) {
            }
        }).setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
            @Override
            public void onEmojiPopupDismiss() {
                emojiButton.setImageResource(R.drawable.ic_msg_panel_smiles);
            }
        }).setOnSoftKeyboardCloseListener(new OnSoftKeyboardCloseListener() {
            @Override
            public void onKeyboardClose() {
                emojiPopup.dismiss();
            }
        }).build(et_content);
    }

    /**
     * Only RESULT_OK results are handled; cancelled pickers are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case IMGCHAT:
                    Uri ImageUri = data.getData();
                    // The picked image URI is kept as a string preference.
                    service.setPreference("imgchatx", ImageUri.toString());
                    ChatBacke();
                    break;
                case ROOMCHANGE:
                    Uri filePath = data.getData();
                    // The picked file is resolved to a path and uploaded with the room jid as
                    // FileUploadTask's second argument, which names the uploaded file.
                    FileUploadTask task = new FileUploadTask(Tools.getPath(this, filePath), friend.jid);
                    task.execute();
                    break;
                case REQUEST_FILEX:
                    if (data == null) {
                        return;
                    }
                    final Uri uri;
                    if (!isMuc) {
                        uri = data.getData();
                        // The picked image is compressed and written to the message log as an
                        // "img" message. The room version also records the room flag, colour and
                        // own nick.
                        MessageLog.writeMessageNew(new ChatsDetails("" + System.currentTimeMillis(), Tools.GetTime(), friend, "صورة", true, "img", ChatsDetails.Reciv.none, false, false, null, null, Tools.compressImage(Tools.getPath(this, uri), this), 0));
                        listview.setSelectionFromTop(adapter.getCount(), 0);
                        listview.requestFocus();
                    } else {
                        uri = data.getData();
                        String msgcolorx = prefs.getString("msgcolor", "@");
                        MessageLog.writeMessageNew(new ChatsDetails("" + System.currentTimeMillis(), Tools.GetTime(), friend, "صورة", true, "img", ChatsDetails.Reciv.none, false, true, msgcolorx, myNick, Tools.compressImage(Tools.getPath(this, uri), this), 0));
                        listview.setSelectionFromTop(adapter.getCount(), 0);
                        listview.requestFocus();
                    }
                    break;
            }
        }
    }

    /**
     * Builds the occupant menu from the user's own role and affiliation and the target's. Owners,
     * and admins acting on non-admin non-owners, get five entries (profile, message, more, kick,
     * ban); moderators acting on non-moderators get four; everyone else gets two. If a lookup
     * fails, the defaults "none" and false leave the two-entry menu.
     */
    public void userMenu(final String group, final String nickx) {
        MelodyService service = MelodyService.getInstance();
        boolean isModerator = false;
        boolean itIsModerator = false;
        String myAffiliation = "none";
        String Affiliation = "none";
        try {
            // Any failure here, such as the room missing from the map or an occupant not found, is
            // swallowed and the defaults stay.
            final MultiUserChat muc = service.getConferencesHash(MelodyService.currentAccount).get(group);
            Occupant myOccupant = muc.getOccupant(muc.getRoom() + "/" + muc.getNickname());
            isModerator = myOccupant.getRole().equals("moderator");
            myAffiliation = myOccupant.getAffiliation();
            Occupant occupant = muc.getOccupant(group + "/" + nickx);
            itIsModerator = occupant.getRole().equals("moderator");
            Affiliation = occupant.getAffiliation();
        } catch (Exception e) {
        }
        CharSequence[] items;
        if (myAffiliation.equals("owner")) {
            items = new CharSequence[5];
        } else if (myAffiliation.equals("admin") && !Affiliation.equals("admin") && !Affiliation.equals("owner")) {
            items = new CharSequence[5];
        } else if (isModerator && !itIsModerator) {
            items = new CharSequence[4];
        } else {
            items = new CharSequence[2];
        }
        items[0] = "البروفايل";
        items[1] = "رسالة";
        if (myAffiliation.equals("owner") || myAffiliation.equals("admin") && !Affiliation.equals("admin") && !Affiliation.equals("owner")) {
            items[2] = "المزيد";
            items[3] = "طرد";
            items[4] = "فصل";
        } else if (isModerator && !itIsModerator) {
            items[2] = getString(R.string.Actions);
            items[3] = "طرد";
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Intent intent = new Intent(ActivityChatDetails.this, PageProfailShow.class);
                        intent.putExtra("jid", group + "/" + nickx);
                        ActivityChatDetails.this.startActivity(intent);
                        break;
                    case 1: {
                        // Inserts the nick at the cursor. Empty input gets the nick plus the
                        // "nickSeparator" preference (": " by default), otherwise the nick plus a
                        // space. A space is added before it under the same rule as the reply
                        // action. Example: empty input gives "ali: ".
                        String separator = prefs.getString("nickSeparator", ": ");
                        int startSelection = et_content.getSelectionEnd();
                        String oldMessage = et_content.getText().toString();
                        String nickname = nickx;
                        String inputed;
                        if (oldMessage.length() > 0) {
                            inputed = nickname + " ";
                        } else {
                            inputed = nickname + separator;
                        }
                        String updatedMessage;

                        if (startSelection > 0 && oldMessage.length() > 1
                                && !oldMessage.substring(startSelection - 1).equals(" ")) {
                            updatedMessage = oldMessage.substring(0, startSelection)
                                    + " " + inputed
                                    + oldMessage.substring(startSelection);
                        } else {

                            updatedMessage = oldMessage.substring(0, startSelection)
                                    + inputed
                                    + oldMessage.substring(startSelection);
                        }

                        et_content.setText(updatedMessage);

                        et_content.setSelection(et_content.getText().length());
                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                        drawer.closeDrawers();
                        break;
                    }
                    case 2:
                        if (service.getConferencesHash(MelodyService.currentAccount).containsKey(group)) {
                            final MultiUserChat muc = service.getConferencesHash(MelodyService.currentAccount).get(group);
                            new MucAdminMenu(ActivityChatDetails.this, muc, nickx).show();
                        }
                        break;
                    case 3:
                        if (service.getConferencesHash(MelodyService.currentAccount).containsKey(group)) {
                            final MultiUserChat muc = service.getConferencesHash(MelodyService.currentAccount).get(group);
                            RoomDialogSeting.kickDialog(ActivityChatDetails.this, muc, nickx);
                        }
                        break;
                    case 4:
                        if (service.getConferencesHash(MelodyService.currentAccount).containsKey(group)) {
                            final MultiUserChat muc = service.getConferencesHash(MelodyService.currentAccount).get(group);
                            // Banning needs the occupant's real jid; when the room does not expose
                            // it, nothing happens.
                            String jid = muc.getOccupant(group + "/" + nickx).getJid();
                            if (jid != null) {
                                RoomDialogSeting.banDialog(ActivityChatDetails.this, muc, jid);
                            }
                        }
                        break;
                }
                // Every choice ends by closing the occupant drawer if it is open.
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (drawer.isDrawerOpen(GravityCompat.END)) {
                    drawer.closeDrawer(GravityCompat.END);
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Adds one falling icon starting at the view's bottom-left. Horizontal acceleration is random
     * in 15..22 and initial vertical velocity in -65..-50, which sends it upward first. It does
     * not rebound and removes itself from the container on reaching the bottom.
     */
    private void createParabolicMotionBitmap() {
        final DisplayObject bitmapDisplay = new DisplayObject();
        bitmapDisplay
                .with(new BitmapDrawer(mBitmap).dpSize(this))
                .parabolic()
                .transform(0, mFPSTextureView.getHeight())
                .reboundBottom(false)
                .accelerationX((float) (Math.random() * 7 + 15))
                .initialVelocityY((float) (Math.random() * 15 + -65))
                .bottomHitCallback(new AnimCallBack() {
                    @Override
                    public void call() {
                        mBitmapContainer.removeChild(bitmapDisplay);
                    }
                })
                .end();

        mBitmapContainer.addChild(bitmapDisplay);
    }

    /**
     * Reports whether a package is present and enabled; a missing package gives false.
     */
    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            return packageManager.getApplicationInfo(packagename, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Click handler named from the layout; the image button opens a chooser whose result comes
     * back as REQUEST_FILEX.
     */
    public void actionClick(View view) {
        switch (view.getId()) {
            case R.id.imsgsend:
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, null), REQUEST_FILEX);
                break;
        }
    }

    /**
     * Sends a file link into the current room through the static muc, prefs and friend of the
     * latest instance. When muc is null or sending fails, a not-connected error is shown.
     */
    public static void sendRoomFile(String link, String kind, String msgId) {
        try {
            muc.sendMessageFile(link, prefs, friend, msgId, kind);
        } catch (XMPPException | NullPointerException e) {
            MyDynamicToast.errorMessage(activity, "لست متصل بالغرفة!");
        }
    }

    /**
     * Only rounds up to an int and applies no screen density. Example: dp(30) is 30 and dp(80.2)
     * is 81.
     */
    public static int dp(float value) {
        return (int) Math.ceil(value);
    }

    /**
     * Records the start uptime, ticks the label once a second starting one second in, and vibrates
     * to signal the start.
     */
    private void startrecord() {
        startTime = SystemClock.uptimeMillis();
        timer = new Timer();
        MyTimerTask myTimerTask = new MyTimerTask();
        timer.schedule(myTimerTask, 1000, 1000);
        vibrate();
    }

    /**
     * Stops the ticking and resets the label, vibrating only if the label was not already "00:00".
     * On release saveRecording has already reset it, and slide-to-cancel sets "00:00" before
     * calling this.
     */
    private void stoprecord() {
        if (timer != null) {
            timer.cancel();
        }
        if (recordTimeText.getText().toString().equals("00:00")) {
            return;
        }
        recordTimeText.setText("00:00");
        vibrate();
    }

    private void vibrate() {
        try {
            Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 200 milliseconds
            v.vibrate(200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Formats the elapsed recording time as mm:ss on the timer thread and posts it to the label on
     * the UI thread. Hours are dropped from the minutes. Example: 75,300 ms gives "01:15", and
     * 3,725,000 ms gives 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds, so "02:05".
     */
    class MyTimerTask extends TimerTask {
        public void run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;

            final String hms = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(updatedTime)
                            - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS
                            .toHours(updatedTime)),
                    TimeUnit.MILLISECONDS.toSeconds(updatedTime)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                            .toMinutes(updatedTime)));

            long seconds = TimeUnit.MILLISECONDS.toSeconds(updatedTime)
                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(updatedTime));

            System.out.println(seconds + " hms " + hms);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (recordTimeText != null)
                            recordTimeText.setText(hms);
                    } catch (Exception e) {
                    }
                }
            });

        }
    };

    /**
     * Stops the recorder and keeps or discards the clip. A label still at "00:00" means the press
     * ended before the first one-second tick, so a hint toast is shown and the file is deleted.
     * Otherwise an "audio" message pointing at the file is written to the log, with colour and
     * nick added in rooms.
     */
    private void saveRecording(String name) {
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.reset();
                recorder.release();
                recorder = null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        if (recordTimeText.getText().toString().equals("00:00")) {
            Random rand = new Random();
            // Each hint toast gets a random colour with channels in 0..254.
            int r = rand.nextInt(255), g = rand.nextInt(255), b = rand.nextInt(255);
            toast = new SuperToast(this);
            toast.dismiss();
            toast.setText("اضغط مطولاً للتسجيل!");
            toast.setDuration(2000);
            toast.setColor(Color.argb(255, r, g, b));
            toast.setFrame(1);
            toast.setAnimations(2);
            toast.show();
            File recordFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Dream Chat/Audio/Sent/" + recordingName + ".3gpp");
            if (recordFile.exists()) {
                recordFile.delete();
            }
            return;
        }
        File recordFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Dream Chat/Audio/Sent/" + recordingName + ".3gpp");
        if (!isMuc) {
            if (recordFile.exists()) {
                String pathx = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Dream Chat/Audio/Sent/" + recordingName + ".3gpp";
                String idd = System.currentTimeMillis() + "";
                String mDate = Tools.GetTime();
                MessageLog.writeMessageNew(new ChatsDetails(idd, mDate, friend, "تسجيل صوتي", true, "audio", ChatsDetails.Reciv.none, false, false, null, null, pathx, 0));
            }
        } else if (recordFile.exists()) {
            MultiUserChat mcu = service.getConferencesHash(MelodyService.currentAccount).get(jidChat);
            String pathx = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Dream Chat/Audio/Sent/" + recordingName + ".3gpp";
            String msgcolorx = prefs.getString("msgcolor", "@");
            String idd = System.currentTimeMillis() + "";
            String mDate = Tools.GetTime();
            MessageLog.writeMessageNew(new ChatsDetails(idd, mDate, friend, "تسجيل صوتي", true, "audio", ChatsDetails.Reciv.none, false, true, msgcolorx, myNick, pathx, 0));
        }
        recordTimeText.setText("00:00");
    }

    /**
     * Plays a message's audio file, or replays currentFile when msgx is null, in the bottom panel.
     * It makes a new Handler on the calling thread, so it must be called on the UI thread. The
     * player is stopped and reset before the new source is set, and the seek bar max and total
     * time come from the duration. Failures are logged, leaving the panel open without playback.
     */
    public static void startPlay(ChatsDetails msgx) {
        File f = null;
        handler = new Handler();
        player_layout.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_bottomaudio);
        player_layout.startAnimation(animation);
        if (msgx != null) {
            f = new File(msgx.getUri());
            currentFile = String.valueOf(f);
        } else {
            f = new File(currentFile);
        }
        media_seekbar.setProgress(0);
        if (player != null)
            player.stop();
        if (player != null)
            player.reset();
        if (String.valueOf(f) != null) {
            try {
                player.setDataSource(String.valueOf(f));
                player.prepare();
                player.start();
                media_seekbar.setMax(player.getDuration());
                finalTime = player.getDuration();
                // Minutes and seconds are not zero-padded: 65,000 ms shows as "1:5 ".
                total_time.setText(String.format("%d:%d ",
                        TimeUnit.MILLISECONDS.toMinutes(player.getDuration()),
                        TimeUnit.MILLISECONDS.toSeconds(player.getDuration()) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(player.getDuration()))
                ));
                play_audio.setImageResource(R.drawable.ic_fab_paus);
                updatePosition();
                isStarted = true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides the panel, stops and resets the player, stops position updates and clears isStarted,
     * so the next play click goes through startPlay(null).
     */
    private void stopPlay() {
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_upaudio);
        player_layout.startAnimation(animation);
        player_layout.setVisibility(View.GONE);
        if (player != null) {
            player.stop();
        }
        if (player != null)
            player.reset();
        play_audio.setImageResource(R.drawable.ic_fab_play);
        if (handler != null) {
            handler.removeCallbacks(updatePositionRunnable);
        }
        media_seekbar.setProgress(0);
        isStarted = false;
    }

    private MediaPlayer.OnCompletionListener onCompletion = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            stopPlay();
        }
    };

    /**
     * Returning false from an error listener makes MediaPlayer call the completion listener, which
     * closes the player through stopPlay.
     */
    private MediaPlayer.OnErrorListener onError = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
            return false;
        }
    };

    /**
     * Play pauses a playing clip, resumes a paused one while isStarted, or replays currentFile
     * after a stop. Cancel stops playback when playing; otherwise it only slides the panel away.
     */
    private View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.play_audio:
                    if (player != null) {
                        if (player.isPlaying()) {
                            if (handler != null) {
                                handler.removeCallbacks(updatePositionRunnable);
                            }
                            if (player != null) {
                                player.pause();
                            }
                            play_audio.setImageResource(R.drawable.ic_fab_play);
                        } else {
                            if (isStarted) {
                                if (player != null)
                                    player.start();
                                if (player != null) {
                                    play_audio.setImageResource(R.drawable.ic_fab_paus);
                                }
                                updatePosition();
                            } else {
                                startPlay(null);
                            }
                        }
                    }
                    break;
                case R.id.cancel_audio:
                    if (player != null) {
                        if (player.isPlaying()) {
                            if (handler != null)
                                handler.removeCallbacks(updatePositionRunnable);
                            stopPlay();
                            play_audio.setImageResource(R.drawable.ic_fab_play);
                        } else
                            {
                            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_upaudio);
                            player_layout.startAnimation(animation);
                            player_layout.setVisibility(View.GONE);
                        }
                    } else
                        {
                        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_upaudio);
                        player_layout.startAnimation(animation);
                        player_layout.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    /**
     * Updates the seek bar and remaining-time label, then schedules itself again after
     * UPDATE_FREQUENCY ms, forming a loop until callbacks are removed. It needs a non-null player.
     * Example: final time 65,000 and position 20,000 leave 45,000, shown as "0:45 ".
     */
    private static void updatePosition() {
        if (handler != null)
            handler.removeCallbacks(updatePositionRunnable);
        media_seekbar.setProgress(player.getCurrentPosition());
        timeElapsed = player.getCurrentPosition();
        double remaining = finalTime - timeElapsed;
        run_time.setText(String.format("%d:%d ",
                TimeUnit.MILLISECONDS.toMinutes((long) remaining),
                TimeUnit.MILLISECONDS.toSeconds((long) remaining) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) remaining))
        ));
        if (handler != null)
            handler.postDelayed(updatePositionRunnable, UPDATE_FREQUENCY);
    }

    /**
     * Seeks only while the user drags, so progress set by updatePosition is not fed back into the
     * player.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChanged = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isMoveingSeekBar = false;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isMoveingSeekBar = true;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (isMoveingSeekBar) {
                if (player != null)
                    player.seekTo(progress);
                Log.i("OnSeekBarChangeListener", "onProgressChanged");
            }
        }
    };

    /**
     * For progress_bar_type, builds and shows a cancellable horizontal progress dialog with a
     * 0..100 range; other ids get no dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case progress_bar_type: // we set this to 0
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("جاري تحميل التطبيق..");
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(true);
                pDialog.show();
                return pDialog;
            default:
                return null;
        }
    }

    private void ChatBacke() {
    }

    /**
     * Downloads the URL into "file.apk" in the app's external files folder, replacing an older
     * copy. Progress is total * 100 / length, e.g. 512 of 2048 bytes is 25. The task returns "ok"
     * or the exception message. On success, a dialog offers to install the file.
     */
    class DownloadFileFromURL extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Notify.uploadFileProgress();
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                // this will be useful so that you can show a tipical 0-100%
                // progress bar
                int lenghtOfFile = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(),
                        8192);

                // Output stream
                File outputFile = new File(getExternalFilesDir(null), "file.apk");
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                OutputStream output = new FileOutputStream(outputFile);

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress((int) ((total * 100) / lenghtOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

                return "ok";

            } catch (Exception e) {
                return e.getMessage();
            }

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.contains("ok")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityChatDetails.this);
                builder.setTitle("تم التحميل!");
                builder.setMessage("قم بالضغط على تثبيت النسخة لدمج التطبيق بزنجر\nيجب ان تعطي صلاحيات لدمج التطبيق اذا كان اصدار الاندرويد الخاص بك اكبر من (5.1)");
                builder.setPositiveButton("دمج التطبيق الأن", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String path = getExternalFilesDir(null) + "/file.apk";
                        File file = new File(path);
                        // From Android N, the file is shared through a FileProvider URI with the
                        // package name plus ".provider" as authority and a read grant; older
                        // versions use a file URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Uri apkUri = FileProvider.getUriForFile(getBaseContext(), ActivityChatDetails.this
                                    .getApplicationContext()
                                    .getPackageName() + ".provider", file);
                            Intent openFileIntent = new Intent(Intent.ACTION_VIEW, apkUri);
                            openFileIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                            openFileIntent.setDataAndType(apkUri,
                                    "application/vnd.android.package-archive");
                            openFileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                            openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(openFileIntent);
                        } else {
                            Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                            promptInstall.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                            promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(promptInstall);
                        }


                        // Records the value 2 under "svd_pos" once the installer has been
                        // launched.
                        prefs.edit().putInt("svd_pos", 2).apply();
                    }
                });
                builder.create().show();

            } else
                Toast.makeText(ActivityChatDetails.this, "حدث خطأ حاول لاحقا", Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Uploads the room picture as a one-part multipart POST and reports the result with a toast.
     * The constructor compresses the image on the calling thread, and the second argument supplies
     * the uploaded file name.
     */
    public class FileUploadTask extends AsyncTask<String, Integer, String> {
        private static final String UPLOAD_URL = "http://chatserver.example/uploadx/avaterUploadRoom.php";

        private String path;
        private MelodyService service;
        private String account;

        public FileUploadTask(String path, String account) {
            this.path = Tools.compressImage(path, null);
            this.account = account;
            this.service = MelodyService.getInstance();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            // A failed compression (null path) or a missing file returns null, which onPostExecute
            // reports as an error.
            if (path == null) return null;
            final File fileToUpload = new File(path);
            if (!fileToUpload.exists()) return null;

            // The boundary is built from the current time so it is unlikely to appear inside the
            // image bytes.
            final String boundary = "===" + System.currentTimeMillis() + "===";
            String response = null;
            HttpURLConnection connection = null;
            try {
                String pathtoupload = "Content-Disposition: form-data; name=\"file\"; filename=\"" + Tools.convertUnicode(account) + ".jpg\"";
                connection = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");

                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                // setRequestProperty replaces an earlier value for the same header, so only the
                // multipart Content-Type with the boundary is sent.
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                final DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());

                // The body is "--boundary", the part headers, a blank line, the file bytes, then
                // "\r\n--boundary--" closing the form.
                dataOutputStream.writeBytes("--");
                dataOutputStream.writeBytes(boundary);
                dataOutputStream.writeBytes("\r\n");
                dataOutputStream.writeBytes(pathtoupload);
                dataOutputStream.writeBytes("\r\n");
                dataOutputStream.writeBytes("Content-Type: application/octet-stream");
                dataOutputStream.writeBytes("\r\n");
                dataOutputStream.writeBytes("\r\n");
                final byte[] data = ProfailActivity.readFile(path);
                dataOutputStream.write(data, 0, data.length);
                dataOutputStream.writeBytes("\r\n");
                dataOutputStream.writeBytes("--");
                dataOutputStream.writeBytes(boundary);
                dataOutputStream.writeBytes("--");
                dataOutputStream.flush();
                dataOutputStream.close();
                // The response body is read only for HTTP 200; any other code, or any exception,
                // leaves response null.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    final InputStream inputStream = connection.getInputStream();
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[1024];
                    int length;
                    while ((length = inputStream.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, length);
                    }
                    final byte[] buffer2 = byteArrayOutputStream.toByteArray();
                    byteArrayOutputStream.close();
                    inputStream.close();
                    response = new String(buffer2);
                }

            } catch (Exception e) {

            } finally {

                if (connection != null) connection.disconnect();
            }


            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // Null or empty responses are errors, and so is any body containing "error"; any other
            // body shows the success toast.
            if (result == null || result.isEmpty()) {
                MyDynamicToast.errorMessage(ActivityChatDetails.this, "اعد المحاولة لاحقا");
                return;
            }

            try {
                if (!result.contains("error")) {
                    final MyCustomToast myCustomToast = new MyCustomToast(ActivityChatDetails.this);
                    myCustomToast.setCustomMessageText("تم تحديث صورة الغرفة");
                    myCustomToast.setCustomMessageTextSize(18);
                    myCustomToast.setCustomMessageTextColor(Color.WHITE);
                    myCustomToast.setCustomMessageIcon(R.drawable.ic_success, "left");
                    myCustomToast.setCustomMessageIconColor(Color.WHITE);
                    myCustomToast.setCustomMessageBackgroundDrawable(R.drawable.success_message_background);
                    myCustomToast.setCustomMessageDuration(1);
                    myCustomToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    myCustomToast.setCustomMessageTypeface("cambriai.ttf");
                    myCustomToast.show();
                } else {
                    MyDynamicToast.errorMessage(ActivityChatDetails.this, "اعد المحاولة لاحقا");
                }
            } catch (Exception e) {
                MyDynamicToast.errorMessage(ActivityChatDetails.this, "اعد المحاولة لاحقا");
            }
        }
    }

    /**
     * Message list mode: single for normal chatting, multi while messages are being selected.
     */
    public enum ViewMode {
        single,
        multi
    }

}
