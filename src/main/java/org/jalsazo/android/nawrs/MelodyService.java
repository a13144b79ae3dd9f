package org.jalsazo.android.nawrs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.sip.SipAudioCall;
import android.net.sip.SipManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jalsazo.android.Chats.ChatsDetails;
import org.jalsazo.android.Conference;
import org.jalsazo.android.IconPicker;
import org.jalsazo.android.MemberAdapter.ChatsAdeqter.Contactx;
import org.jalsazo.android.MemberAdapter.Contact;
import org.jalsazo.android.MessageItem;
import org.jalsazo.android.MessageLog;
import org.jalsazo.android.Notify;
import org.jalsazo.android.dbsqlitfor.MelodyProvider;
import org.jalsazo.android.jhfss.SignupActivity;
import org.jalsazo.android.list.ConListener;
import org.jalsazo.android.list.IncomingFileListener;
import org.jalsazo.android.list.InviteListener;
import org.jalsazo.android.list.MsgListener;
import org.jalsazo.android.list.MucParticipantStatusListener;
import org.jalsazo.android.receivers.ChangeConnectionReceiver;
import org.jalsazo.android.receivers.IncomingCallReceiver;
import org.jalsazo.android.receivers.ScreenStateReceiver;
import org.jalsazo.android.smiles.Smiles;
import org.jalsazo.android.talk.EventListener;
import org.jalsazo.android.talk.EventObserver;
import org.jalsazo.android.talk.Global;
import org.jalsazo.android.xl.CommonTime;

import other.melody.ejabberd.PacketListener;
import other.melody.ejabberd.Roster;
import other.melody.ejabberd.RosterListener;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.filter.PacketTypeFilter;
import other.melody.ejabberd.packet.DefaultPacketExtension;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Packet;
import other.melody.ejabberd.packet.PacketExtension;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.packet.RosterPacket;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.ChatState;
import other.melody.xmpp.filetransfer.FileTransferManager;
import other.melody.xmpp.filetransfer.FileTransferRequest;
import other.melody.xmpp.muc.DiscussionHistory;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.packet.CapsExtension;
import other.melody.xmpp.packet.ChatStateExtension;
import other.melody.xmpp.packet.ReceiptExtension;
import other.melody.xmpp.packet.Reding;

/**
 * The app's hub: the XMPP connection of the enabled account (and the "tmp" registration
 * connection), its listeners, the in-memory chat state the screens share, and the events and
 * broadcasts that tell the screens of changes.
 * <p>
 * The state is static, so the object getInstance() hands out before Android has created the
 * service works on the same connections and lists as the service itself; it takes the
 * service's Context when the service is created. Connecting, logging in and disconnecting run
 * one after another on one worker thread; packets the screens send go out on another.
 */
public class MelodyService extends Service implements EventObserver {
    // The signed-in account, e.g. "user@chat.example"; "" before the first login.
    public static String currentAccount = "";
    // Which screen waits for the login result: 1 the login screen rxsem, 2 the sign-up screen.
    public static int waitingScreen = 0;

    public static Map<String, XMPPConnection> connections = Collections.synchronizedMap(new HashMap<String, XMPPConnection>());
    // Set when the presence was changed automatically; the chat screen reads it on resume and
    // restores oldPresence, the presence sendPresence sent.
    public static boolean autoStatus = false;
    public static Presence oldPresence = new Presence(Presence.Type.available);

    private static final String CAPS_NODE = "http://chatserver.example/caps";
    public static final String INCOMING_CALL = "org.jalsazo.android.INCOMING_CALL";

    private static MelodyService instance;
    private static Map<String, ConListener> conListeners = new ConcurrentHashMap<String, ConListener>();
    private static Map<String, Map<String, MultiUserChat>> conferences = new ConcurrentHashMap<String, Map<String, MultiUserChat>>();
    private static Map<String, Map<String, Conference>> joinedConferences = new ConcurrentHashMap<String, Map<String, Conference>>();
    private static Map<String, List<ChatsDetails>> messageListsNew = new ConcurrentHashMap<String, List<ChatsDetails>>();
    private static Map<String, List<MessageItem>> messageLists = new ConcurrentHashMap<String, List<MessageItem>>();
    private static Map<String, Collection<String>> activeChats = new ConcurrentHashMap<String, Collection<String>>();
    private static Map<String, Integer> messagesCount = new ConcurrentHashMap<String, Integer>();
    private static Map<String, String> texts = new ConcurrentHashMap<String, String>();
    private static Map<String, String> lastSeen = new ConcurrentHashMap<String, String>();
    private static Map<String, SipManager> sipManagers = new ConcurrentHashMap<String, SipManager>();
    private static Hashtable<String, Bitmap> avatarsHash = new Hashtable<String, Bitmap>();
    private static Hashtable<String, String> notAvatarsHash = new Hashtable<String, String>();
    private static List<FileTransferRequest> incomingFileRequests = new CopyOnWriteArrayList<FileTransferRequest>();
    private static SipAudioCall incomingCall;
    private static String currentJid = "";
    private static IconPicker iconPicker;
    private static Smiles smiles;

    private static final ThreadFactory daemons = new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "MelodyService");
            thread.setDaemon(true);
            return thread;
        }
    };
    // Connecting reads the accounts through the service's Context: work queued on the object
    // getInstance() handed out before Android created the service waits until onCreate.
    private static final ExecutorService connectionQueue = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(), daemons) {
        @Override
        protected void beforeExecute(Thread thread, Runnable task) {
            synchronized (MelodyService.class) {
                while (instance == null || instance.getBaseContext() == null) {
                    try {
                        MelodyService.class.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    };
    private static final ExecutorService sendQueue = Executors.newSingleThreadExecutor(daemons);

    private ChangeConnectionReceiver changeConnectionReceiver;
    private ScreenStateReceiver screenStateReceiver;
    private IncomingCallReceiver incomingCallReceiver;

    public static MelodyService getInstance() {
        if (instance == null) {
            instance = new MelodyService();
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (instance != null && instance != this && instance.getBaseContext() == null) {
            instance.attachBaseContext(getBaseContext());
        }
        synchronized (MelodyService.class) {
            instance = this;
            MelodyService.class.notifyAll();
        }
        // The connectivity broadcast is sticky: the receiver gets the current state at once and
        // ignores that first one.
        changeConnectionReceiver = new ChangeConnectionReceiver();
        registerReceiver(changeConnectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        screenStateReceiver = new ScreenStateReceiver();
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenStateReceiver, screen);
        // The SIP service announces an incoming call with this action and the account as extra.
        incomingCallReceiver = new IncomingCallReceiver();
        registerReceiver(incomingCallReceiver, new IntentFilter(INCOMING_CALL));
        Global.eventListener.addObserver(this, EventListener.CHAT_MESSAGE_ADDED);
        connect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(changeConnectionReceiver);
        unregisterReceiver(screenStateReceiver);
        unregisterReceiver(incomingCallReceiver);
        Global.eventListener.removeObserver(this);
        connectionQueue.execute(new Runnable() {
            public void run() {
                for (XMPPConnection connection : getAllConnections()) {
                    connection.disconnect();
                }
                connections.clear();
                conListeners.clear();
                conferences.clear();
                joinedConferences.clear();
                currentAccount = "";
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Every chat change (event 4 of MessageLog) is told to the main screen as NEW_MESSAGE.
     */
    @Override
    public void onEvent(int event, String name, Bundle data, ChatsDetails file) {
        if (data != null && data.getString("jid") != null) {
            sendBroadcast(new Intent("org.jalsazo.android.NEW_MESSAGE").putExtra("jid", data.getString("jid")));
        }
    }

    /**
     * Posts to the main thread; on the main thread it runs at once, like Activity.runOnUiThread.
     */
    public void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    // ---- connection

    /**
     * Connects the enabled account of ACCOUNT_URI.
     */
    public void connect() {
        connectionQueue.execute(new Runnable() {
            public void run() {
                Cursor cursor = getContentResolver().query(MelodyProvider.ACCOUNT_URI, null, "enabled = '1'", null,
                        null);
                if (cursor == null) {
                    return;
                }
                String jid = null;
                if (cursor.moveToFirst()) {
                    jid = cursor.getString(cursor.getColumnIndex("jid")).trim();
                }
                cursor.close();
                if (jid != null) {
                    login(jid);
                }
            }
        });
    }

    /**
     * Connects the account row with this jid.
     */
    public void connect(final String jid) {
        connectionQueue.execute(new Runnable() {
            public void run() {
                login(jid);
            }
        });
    }

    /**
     * Closes every account connection and connects the enabled account again.
     */
    public void reconnect() {
        connectionQueue.execute(new Runnable() {
            public void run() {
                for (String account : new ArrayList<String>(connections.keySet())) {
                    if (!account.equals("tmp")) {
                        connections.remove(account).disconnect();
                    }
                }
            }
        });
        connect();
    }

    /**
     * Closes the account connections. They stay known, so ChangeConnectionReceiver connects them
     * again when the network is back.
     */
    public void disconnect() {
        connectionQueue.execute(new Runnable() {
            public void run() {
                for (String account : new ArrayList<String>(connections.keySet())) {
                    if (!account.equals("tmp")) {
                        connections.get(account).disconnect();
                    }
                }
            }
        });
    }

    public void disconnect(final String jid) {
        connectionQueue.execute(new Runnable() {
            public void run() {
                XMPPConnection connection = connections.remove(jid);
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * On the connection thread: logs the account in unless it already is, with its listeners
     * added before the login so that no stanza the server sends at once is missed, and tells the
     * waiting screen (waitingScreen) the result.
     */
    private void login(final String jid) {
        XMPPConnection old = connections.get(jid);
        if (old != null && old.isAuthenticated()) {
            return;
        }
        Cursor cursor = getContentResolver().query(MelodyProvider.ACCOUNT_URI, null, "jid = ?", new String[]{jid},
                null);
        if (cursor == null) {
            return;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        String password = cursor.getString(cursor.getColumnIndex("password"));
        String resource = cursor.getString(cursor.getColumnIndex("resource"));
        String server = cursor.getString(cursor.getColumnIndex("server"));
        cursor.close();
        if (old != null) {
            old.disconnect();
        }
        final XMPPConnection connection = new XMPPConnection(server);
        String account = currentAccount;
        try {
            connection.connect();
            currentAccount = jid;
            connections.put(jid, connection);
            connection.addPacketListener(new MsgListener(this, connection, jid), new PacketTypeFilter(Message.class));
            connection.addPacketListener(new PacketListener() {
                public void processPacket(Packet packet) {
                    subscriptionRequest(jid, (Presence) packet);
                }
            }, new PacketTypeFilter(Presence.class));
            MultiUserChat.addInvitationListener(connection, new InviteListener(jid));
            new FileTransferManager(connection).addFileTransferListener(new IncomingFileListener());
            ConListener conListener = new ConListener(jid);
            connection.addConnectionListener(conListener);
            conListeners.put(jid, conListener);
            connection.login(StringUtils.parseName(jid), password, resource);
        } catch (Exception e) {
            connections.remove(jid);
            currentAccount = account;
            connection.disconnect();
            loginResult(false, String.valueOf(e.getMessage()));
            return;
        }
        connection.getRoster().addRosterListener(new RosterListener() {
            public void entriesAdded(Collection<String> addresses) {
                rosterChanged();
            }

            public void entriesUpdated(Collection<String> addresses) {
                rosterChanged();
            }

            public void entriesDeleted(Collection<String> addresses) {
                for (String address : addresses) {
                    Contact contact = Global.contactListener.getContact(address);
                    if (contact != null) {
                        Global.contactListener.removeContact(contact);
                    }
                }
                rosterChanged();
            }

            public void presenceChanged(Presence presence) {
                MelodyService.this.presenceChanged(jid, presence);
            }
        });
        if (SipManager.isApiSupported(this)) {
            sipManagers.put(jid, SipManager.newInstance(this));
        }
        sendSavedPresence();
        Global.eventListener.sendEvent(EventListener.CONNECTED_SERVICE, "CONECTED_SERVICE", new Bundle(), null);
        sendBroadcast(new Intent("org.jalsazo.android.UPDATE"));
        loginResult(true, "تم تسجيل الدخول");
    }

    /**
     * The presence of the preferences currentStatus and currentMode, sent after the login.
     */
    private void sendSavedPresence() {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        sendPresence(prefs.getString("currentStatus", ""), prefs.getString("currentMode", "available"), 0);
    }

    /**
     * On the main thread, as the callbacks' Handlers need: the waiting screen's doneserver or
     * stopserver with the message. waitingScreen is reset, so later logins tell no screen.
     */
    private void loginResult(final boolean done, final String message) {
        final int screen = waitingScreen;
        if (screen == 0) {
            return;
        }
        waitingScreen = 0;
        runOnUiThread(new Runnable() {
            public void run() {
                if (screen == 1 && done) {
                    rxsem.doneserver(MelodyService.this, message);
                } else if (screen == 1) {
                    rxsem.stopserver(MelodyService.this, message);
                } else if (done) {
                    SignupActivity.doneserver(MelodyService.this, message);
                } else {
                    SignupActivity.stopserver(MelodyService.this, message);
                }
            }
        });
    }

    public boolean isAuthenticated() {
        return isAuthenticated(currentAccount);
    }

    public boolean isAuthenticated(String account) {
        XMPPConnection connection = connections.get(account);
        return connection != null && connection.isAuthenticated();
    }

    public XMPPConnection getConnection(String account) {
        return connections.get(account);
    }

    public void addConnection(String account, XMPPConnection connection) {
        connections.put(account, connection);
    }

    public Collection<XMPPConnection> getAllConnections() {
        synchronized (connections) {
            return new ArrayList<XMPPConnection>(connections.values());
        }
    }

    public ConListener getConnectionListener(String account) {
        return conListeners.get(account);
    }

    // ---- roster and presence

    public Roster getRoster(String account) {
        XMPPConnection connection = connections.get(account);
        return connection == null ? null : connection.getRoster();
    }

    /**
     * A room occupant's presence (room@conference/nick) from the room, a contact's from the
     * roster: of that resource, or the best of its resources for a bare JID. Null without a
     * roster or room.
     */
    public Presence getPresence(String account, String jid) {
        String bare = StringUtils.parseBareAddress(jid).toLowerCase();
        MultiUserChat muc = getConferencesHash(account).get(bare);
        if (muc != null) {
            return muc.getOccupantPresence(jid);
        }
        Roster roster = getRoster(account);
        if (roster == null) {
            return null;
        }
        if (!StringUtils.parseResource(jid).equals("")) {
            return roster.getPresenceResource(jid);
        }
        return roster.getPresence(jid);
    }

    /**
     * The status text of an available contact ("" without one); for a contact seen going offline,
     * "اخر ظهور الساعة" (last seen at) and the time; else "".
     */
    public String getStatus(String account, String jid) {
        Presence presence = getPresence(account, jid);
        if (presence != null && presence.isAvailable()) {
            return presence.getStatus() == null ? "" : presence.getStatus();
        }
        String seen = lastSeen.get(StringUtils.parseBareAddress(jid).toLowerCase());
        return seen == null ? "" : seen;
    }

    /**
     * The entity-caps node of the contact's client, null when its presence has none.
     */
    public String getNode(String account, String jid) {
        Presence presence = getPresence(account, jid);
        if (presence == null) {
            return null;
        }
        PacketExtension caps = presence.getExtension("c", CapsExtension.NAMESPACE);
        return caps instanceof CapsExtension ? ((CapsExtension) caps).getNode() : null;
    }

    /**
     * The presence code of the lists: 1 online, 2 xa, 3 away, 4 chat, 5 dnd, 6 offline.
     */
    public static int getStatusCode(Presence presence) {
        if (presence == null || !presence.isAvailable()) {
            return 6;
        }
        switch (presence.getMode()) {
            case xa:
                return 2;
            case away:
                return 3;
            case chat:
                return 4;
            case dnd:
                return 5;
            default:
                return 1;
        }
    }

    private void presenceChanged(String account, Presence presence) {
        String jid = StringUtils.parseBareAddress(presence.getFrom()).toLowerCase();
        if (!presence.isAvailable()) {
            lastSeen.put(jid, "اخر ظهور الساعة " + new CommonTime().timeShort());
        }
        Contact contact = Global.contactListener.getContact(jid);
        if (contact != null && contact.type == Contact.Type.user) {
            contact.status = getStatusCode(getPresence(account, jid));
            contact.statusText = getStatus(account, jid);
            contact.node = getNode(account, jid);
            Global.contactListener.updateContact(contact);
        }
        Bundle b = new Bundle();
        b.putString("jid", jid);
        Global.eventListener.sendEvent(EventListener.UPDATE_STATUS, "UPDATE_STATUS", b, null);
        sendBroadcast(new Intent("org.jalsazo.android.PRESENCE_CHANGED"));
    }

    private void rosterChanged() {
        Global.eventListener.sendEvent(EventListener.ADD_FRIEND, "ADD_FRINF", new Bundle(), null);
    }

    /**
     * A contact asking to see the account's presence becomes a friend-request row (adfrind) of
     * the contacts list, with its notification.
     */
    private void subscriptionRequest(String account, Presence presence) {
        if (presence.getType() != Presence.Type.subscribe) {
            return;
        }
        String from = StringUtils.parseBareAddress(presence.getFrom()).toLowerCase();
        Contact contact = Global.contactListener.getContact(from);
        if (contact == null) {
            contact = new Contact();
            contact.jid = from;
            contact.name = from;
            contact.type = Contact.Type.adfrind;
            contact.statusText = "يريد اضافتك";
            Global.contactListener.addContact(contact);
        } else {
            contact.type = Contact.Type.adfrind;
            contact.statusText = "يريد اضافتك";
            Global.contactListener.updateContact(contact);
        }
        Notify.subscriptionNotify(account, from);
        rosterChanged();
    }

    public void addContact(final String account, final String jid, final String name, final String group) {
        sendQueue.execute(new Runnable() {
            public void run() {
                Roster roster = getRoster(account);
                if (roster == null) {
                    return;
                }
                try {
                    roster.createEntry(jid, name, group.length() > 0 ? new String[]{group} : null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Removes the contact from the server roster (which also ends both subscriptions).
     */
    public void removeContact(final String account, final String jid) {
        RosterPacket remove = new RosterPacket();
        remove.setType(IQ.Type.SET);
        RosterPacket.Item item = new RosterPacket.Item(jid, null);
        item.setItemType(RosterPacket.ItemType.remove);
        remove.addItem(item);
        sendPacket(account, remove);
    }

    public void sendPacket(final String account, final Packet packet) {
        sendQueue.execute(new Runnable() {
            public void run() {
                XMPPConnection connection = connections.get(account);
                if (connection != null && connection.isAuthenticated()) {
                    try {
                        connection.sendPacket(packet);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The own presence on every account connection, with the caps node of this app; also kept as
     * the preferences currentStatus and currentMode and as oldPresence. mode is a Presence.Mode name.
     */
    public void sendPresence(String status, String mode, int priority) {
        final Presence presence = new Presence(Presence.Type.available);
        presence.setStatus(status);
        presence.setMode(Presence.Mode.valueOf(mode));
        presence.setPriority(priority);
        presence.addExtension(new CapsExtension(CAPS_NODE, "3.1.5", "sha-1"));
        oldPresence = presence;
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("currentStatus", status)
                .putString("currentMode", mode).apply();
        for (String account : new ArrayList<String>(connections.keySet())) {
            if (!account.equals("tmp")) {
                sendPacket(account, presence);
            }
        }
    }

    /**
     * Tells the contact the own chat state; rooms get none.
     */
    public void setChatState(String account, String jid, ChatState state) {
        if (getConferencesHash(account).containsKey(jid)) {
            return;
        }
        Message message = new Message(jid, Message.Type.chat);
        message.addExtension(new ChatStateExtension(state));
        sendPacket(account, message);
    }

    // ---- rooms

    public Map<String, MultiUserChat> getConferencesHash(String account) {
        Map<String, MultiUserChat> map = conferences.get(account);
        if (map == null) {
            map = new ConcurrentHashMap<String, MultiUserChat>();
            conferences.put(account, map);
        }
        return map;
    }

    public Map<String, Conference> getJoinedConferences(String account) {
        Map<String, Conference> map = joinedConferences.get(account);
        if (map == null) {
            map = new ConcurrentHashMap<String, Conference>();
            joinedConferences.put(account, map);
        }
        return map;
    }

    /**
     * Joins the room as the rooms page does, with the presence of the preferences currentStatus
     * and currentMode and no history; a failure is told as event MSG_ERROR.
     */
    public void joinRoom(final String account, final String room, final String nick, final String password) {
        sendQueue.execute(new Runnable() {
            public void run() {
                XMPPConnection connection = connections.get(account);
                if (connection == null) {
                    return;
                }
                android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MelodyService.this);
                MultiUserChat muc = new MultiUserChat(connection, room);
                muc.addParticipantStatusListener(new MucParticipantStatusListener(account, room));
                getConferencesHash(account).put(room, muc);
                DiscussionHistory history = new DiscussionHistory();
                history.setMaxStanzas(0);
                Presence presence = new Presence(Presence.Type.available);
                presence.setStatus(prefs.getString("currentStatus", ""));
                presence.setMode(Presence.Mode.valueOf(prefs.getString("currentMode", "available")));
                try {
                    muc.join(nick, password, history, 10000L, presence);
                    getJoinedConferences(account).put(room, new Conference(room, nick, password));
                    Bundle b = new Bundle();
                    b.putString("jid", room);
                    Global.eventListener.sendEvent(EventListener.UPDATE_STATUS, "UPDATE_STATUS", b, null);
                } catch (Exception e) {
                    getConferencesHash(account).remove(room);
                    Bundle b = new Bundle();
                    b.putString("msg", String.valueOf(e.getMessage()));
                    Global.eventListener.sendEvent(EventListener.MSG_ERROR, "MSG_ERROR", b, null);
                }
            }
        });
    }

    public void leaveRoom(final String account, final String room) {
        final MultiUserChat muc = getConferencesHash(account).remove(room);
        getJoinedConferences(account).remove(room);
        if (muc != null) {
            sendQueue.execute(new Runnable() {
                public void run() {
                    try {
                        muc.leave();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    // ---- messages

    /**
     * Stores the message (MessageLog) and sends it with its id as packet id and a receipt
     * request; unsent, it is marked none.
     */
    public void sendMessageNew(final ChatsDetails msg) {
        MessageLog.writeMessageNew(msg);
        Message message = new Message(msg.getFriend().jid, Message.Type.chat);
        message.setPacketID(msg.getId());
        message.setBody(msg.getContent());
        send(message, msg);
    }

    /**
     * Sends an uploaded file (type "img" or "audio") under the id of its stored copy, in the
     * file-message form of Message.getFile, with the copy's label as body.
     */
    public void sendMessageFileNew(ChatsDetails msg, String file, String type) {
        Message message = new Message(msg.getFriend().jid, Message.Type.chat);
        message.setPacketID(msg.getId());
        message.setBody(msg.getContent());
        DefaultPacketExtension x = new DefaultPacketExtension("x", Message.FILE_NAMESPACE);
        x.setValue("file", file);
        x.setValue("type", type);
        message.addExtension(x);
        send(message, msg);
    }

    private void send(final Message message, final ChatsDetails msg) {
        message.addExtension(new ReceiptExtension("request", null));
        sendQueue.execute(new Runnable() {
            public void run() {
                XMPPConnection connection = connections.get(currentAccount);
                try {
                    connection.sendPacket(message);
                } catch (RuntimeException e) {
                    MessageLog.editMessageNew(msg.getFriend().jid, msg.getId(), ChatsDetails.Reciv.none);
                }
            }
        });
    }

    /**
     * Answers a receipt request; the answer reuses the message's id as its own packet id, which
     * the sender marks delivered.
     */
    public void sendReceivedPacket(XMPPConnection connection, String jid, String id) {
        sendMarker(connection, jid, id, new ReceiptExtension("received", id));
    }

    /**
     * The read marker of a shown message, under the message's id.
     */
    public void sendRedingPacket(XMPPConnection connection, String jid, String id) {
        sendMarker(connection, jid, id, new Reding("nawrs", id));
    }

    private void sendMarker(final XMPPConnection connection, String jid, String id, PacketExtension marker) {
        final Message message = new Message(jid, Message.Type.chat);
        message.setPacketID(id);
        message.addExtension(marker);
        sendQueue.execute(new Runnable() {
            public void run() {
                try {
                    connection.sendPacket(message);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static String key(String account, String jid) {
        return account + " " + jid;
    }

    /**
     * The chat's list in the given map, created empty on first use, so callers never get null.
     */
    private static <T> List<T> listOf(Map<String, List<T>> lists, String account, String jid) {
        List<T> list = lists.get(key(account, jid));
        if (list == null) {
            list = new ArrayList<T>();
            lists.put(key(account, jid), list);
        }
        return list;
    }

    public List<ChatsDetails> getMessageListNew(String account, String jid) {
        return listOf(messageListsNew, account, jid);
    }

    public void setMessageListNew(String account, String jid, List<ChatsDetails> list) {
        messageListsNew.put(key(account, jid), list);
    }

    public List<MessageItem> getMessageList(String account, String jid) {
        return listOf(messageLists, account, jid);
    }

    public void setMessageList(String account, String jid, List<MessageItem> list) {
        messageLists.put(key(account, jid), list);
    }

    public Collection<String> getActiveChats(String account) {
        Collection<String> chats = activeChats.get(account);
        if (chats == null) {
            chats = new CopyOnWriteArrayList<String>();
            activeChats.put(account, chats);
        }
        return chats;
    }

    public void addActiveChat(String account, String jid) {
        getActiveChats(account).add(jid);
    }

    public void removeActiveChat(String account, String jid) {
        getActiveChats(account).remove(jid);
    }

    /**
     * Counts an unread message of a chat that is not open.
     */
    public void addMessagesCount(String account, String jid) {
        Integer count = messagesCount.get(jid);
        messagesCount.put(jid, count == null ? 1 : count + 1);
    }

    public void removeMessagesCount(String account, String jid) {
        messagesCount.remove(jid);
    }

    /**
     * The unread count of the chat, or current when none is counted.
     */
    public int getUnreadCount(String jid, int current) {
        Integer count = messagesCount.get(jid);
        return count == null ? current : count;
    }

    /**
     * The chat is open: its unread count becomes 0 in the chats list and in its stored rows.
     */
    public void clearUnreadCount(String account, String jid, Context context) {
        messagesCount.remove(jid);
        Contactx contact = Global.contactListenerx.getContact(jid);
        if (contact != null) {
            contact.count = 0;
            Global.contactListenerx.updateContact(contact);
        }
        ContentValues values = new ContentValues();
        values.put("cot", 0);
        context.getContentResolver().update(MelodyProvider.CONTENT_URI, values, "jid = ?", new String[]{jid});
    }

    public void removeUnreadMessage(String account, String jid) {
        messagesCount.remove(jid);
    }

    /**
     * A room that named the own nick is highlighted by its notification, which goes.
     */
    public void removeHighlight(String account, String jid) {
        Notify.cancelNotify(this, account, jid);
    }

    public String getCurrentJid() {
        return currentJid;
    }

    public void setCurrentJid(String jid) {
        currentJid = jid;
    }

    /**
     * The unsent text of a chat, "" when none.
     */
    public String getText(String jid) {
        String text = texts.get(jid);
        return text == null ? "" : text;
    }

    public void setText(String jid, String text) {
        texts.put(jid, text);
    }

    public void setPreference(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(key, value).apply();
    }

    // ---- helpers of the screens

    public IconPicker getIconPicker() {
        if (iconPicker == null) {
            iconPicker = new IconPicker(this);
        }
        return iconPicker;
    }

    public static Smiles getSmiles(Context context) {
        if (smiles == null) {
            smiles = new Smiles(context.getApplicationContext());
        }
        return smiles;
    }

    public Hashtable<String, Bitmap> getAvatarsHash() {
        return avatarsHash;
    }

    public Hashtable<String, String> getNotAvatarsHash() {
        return notAvatarsHash;
    }

    public SipManager getSipManager(String account) {
        return sipManagers.get(account);
    }

    public void setIncomingCall(SipAudioCall call) {
        incomingCall = call;
    }

    public void addIncomingFileRequest(FileTransferRequest request) {
        incomingFileRequests.add(request);
    }
}
