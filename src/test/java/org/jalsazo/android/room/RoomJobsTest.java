/*
 * Tests a moderator's room jobs: the app's service account joins a fresh room as "boss", and a
 * second account on its own plain connection sits in it as "guest". setUp waits until the service
 * lists the room as joined and sees the guest among its occupants, so every test starts with both
 * present. Tests then drive the chat screen's drawer, menus and dialogs, and the Owner and
 * SubjectActivity screens. They check the result from the guest's side through packet collectors,
 * listeners and join attempts, and from the service's side through its conference maps. clickRow
 * is shared with GroupChatTest for clicking navigation items by their text.
 */
package org.jalsazo.android.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jalsazo.Device;
import org.jalsazo.R;
import org.jalsazo.Server;
import org.jalsazo.android.Chats.ActivityChatDetails;
import org.jalsazo.android.activity.filetransfer.SendToActivity;
import org.jalsazo.android.nawrs.MelodyService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import other.melody.ejabberd.Connection;
import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.filter.PacketFilter;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Packet;
import other.melody.xmpp.muc.Affiliate;
import other.melody.xmpp.muc.InvitationListener;
import other.melody.xmpp.muc.MultiUserChat;

/**
 * The room jobs of a moderator against the local server: the service's account owns a fresh
 * room, a second account on a plain connection sits in it as "guest".
 */
@RunWith(RobolectricTestRunner.class)
public class RoomJobsTest {
    private Application app;
    private MelodyService service;
    private String me, peer, room;
    private XMPPConnection peerConnection;
    private MultiUserChat peerMuc;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Server.register returns the account's local name, which is then turned into a full
        // address on the chat domain.
        String name = Server.register(Server.fresh("own"), "pw"), peerName = Server.register(Server.fresh("peer"), "pw");
        me = name + "@chat.example";
        peer = peerName + "@chat.example";
        room = Server.fresh("r") + "@conference.chat.example";
        service = Device.signIn(me, "pw");
        // The service's join is awaited by polling, since the join is not yet listed when this
        // call returns.
        service.joinRoom(me, room, "boss", "");
        waitFor(() -> service.getJoinedConferences(me).containsKey(room));
        peerConnection = Server.login(peerName, "pw");
        peerMuc = new MultiUserChat(peerConnection, room);
        peerMuc.join("guest");
        // The guest has only joined once the service's conference lists room/guest as an occupant,
        // not just when peerMuc.join returns.
        waitFor(() -> service.getConferencesHash(me).get(room).getOccupant(room + "/guest") != null);
    }

    @After
    public void tearDown() {
        Device.shutdown(peerConnection);
    }

    private static void waitFor(Callable<Boolean> condition) {
        // Fails with "timed out" after 15 instead of letting a test go on with the condition
        // false.
        assertTrue("timed out", Device.waitFor(15, condition));
    }

    private ActivityChatDetails roomChat() {
        Intent intent = new Intent(app, ActivityChatDetails.class).putExtra("jid", room);
        // Opens the room's chat screen by its address, the same way the rooms page does.
        return Device.start(intent);
    }

    /** Clicks the row holding a text of that title. */
    static boolean clickRow(View view, String title) {
        // Clicks the parent of the matching TextView. If that parent takes no click, performClick
        // returns false and the depth-first search goes on.
        if (view instanceof TextView && title.equals(((TextView) view).getText().toString())) {
            return ((View) view.getParent()).performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickRow(((ViewGroup) view).getChildAt(i), title)) return true;
            }
        }
        return false;
    }

    private static ListView list(Owner owner, Class<?> fragment) {
        for (Fragment f : owner.getSupportFragmentManager().getFragments()) {
            // Returns the "muc" ListView of the first fragment of that class inside Owner, or null
            // when there is none.
            if (fragment.isInstance(f)) return (ListView) f.getView().findViewById(R.id.muc);
        }
        return null;
    }

    @Test
    public void memberThenAdminListsReload() throws Exception {
        // whether the UI thread waits in an affiliation query when an answer comes
        final boolean[] uiWaits = new boolean[1];
        // The filter never accepts a packet. It only runs on each incoming packet and records
        // whether the main thread's stack is inside getAffiliates at that moment.
        service.getConnection(me).createPacketCollector(new PacketFilter() {
            public boolean accept(Packet packet) {
                for (StackTraceElement e : Looper.getMainLooper().getThread().getStackTrace())
                    uiWaits[0] |= e.getMethodName().equals("getAffiliates");
                return false;
            }
        });
        // the chat screen's menu of the occupant "guest": more, then member
        roomChat().userMenu(room, "guest");
        // The first click picks "more" in the occupant menu and the second picks "member" in the
        // next dialog, both at index 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor(() -> "تم".equals(ShadowToast.getTextOfLatestToast()));
        Owner owner = Device.start(new Intent(app, Owner.class).putExtra("account", me).putExtra("group", room));
        final ListView admins = list(owner, AdmminFragment.class);
        final ListView members = list(owner, MemberFragment.class);
        // The guest's real address, not its room nick, is listed as the only member, with no
        // admins.
        waitFor(() -> members.getAdapter().getCount() == 1);
        assertEquals(peer, ((Affiliate) members.getAdapter().getItem(0)).getJid());
        assertEquals(0, admins.getAdapter().getCount());

        // the member's edit button, then "admin": both lists reload on the UPDATE broadcast
        View row = members.getChildAt(0);
        row.findViewById(R.id.status_iconx).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // Child 1 of the popup is the admin item, checked by its label before the click.
        TextView adminItem = (TextView) ((ViewGroup) popup.getContentView()).getChildAt(1);
        assertEquals("مدير", adminItem.getText().toString());
        adminItem.performClick();
        // After the promotion both lists reload, so the guest moves from members to admins.
        waitFor(() -> admins.getAdapter().getCount() == 1 && members.getAdapter().getCount() == 0);
        assertEquals(peer, ((Affiliate) admins.getAdapter().getItem(0)).getJid());
        // Fails if any answer arrived while the UI thread was waiting in an affiliation query.
        assertFalse(uiWaits[0]);
    }

    @Test
    public void lateCountIsNotWrittenIntoARecycledRow() {
        Groupx a = new Groupx(), b = new Groupx();
        a.room = room;
        b.room = "b" + room;
        // The count for b is cached ahead of time, so binding b shows "7" at once.
        GroupsGridAdapter.occupantCounts.put(b.room, "7");
        GroupsGridAdapter adapter = new GroupsGridAdapter(app, Arrays.asList(a, b));
        GroupsGridAdapter.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        // the row shows the room, whose count is asked for, then is reused for b before the answer
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        // Once the count for a is cached, the row must still show b's "7" and keep it visible.
        waitFor(() -> GroupsGridAdapter.occupantCounts.containsKey(room));
        assertEquals("7", row.content.getText().toString());
        assertEquals(View.VISIBLE, row.content.getVisibility());
    }

    /** The occupants drawer's item (3 kick, 4 ban) on "guest", with a reason; then guest is gone. */
    private void fromDrawer(ActivityChatDetails chat, int item) {
        // the drawer (opened without its slide, which needs drawing): moderators, then
        // participants, each under a title row
        ((DrawerLayout) chat.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.END, false);
        final ListView users = (ListView) chat.findViewById(R.id.right_drawer);
        // Four rows: a title row and the moderator, then a title row and "guest" at index 3.
        waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() == 4);
        assertEquals("guest", ((TextView) users.getChildAt(3)).getText().toString());
        // The long-click listener is called directly with the row's view, which the occupant menu
        // needs.
        users.getOnItemLongClickListener().onItemLongClick(users, users.getChildAt(3), 3, 3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) reason.findViewById(R.id.reason)).setText("spam");
        reason.findViewById(R.id.positive_button).performClick();
        // the leaving reaches guest's own client and the app's account each in its own time
        waitFor(() -> !peerMuc.isJoined() && service.getConferencesHash(me).get(room).getOccupant(room + "/guest") == null);
    }

    @Test
    public void moderatorKicksThenBansAnOccupant() throws Exception {
        ActivityChatDetails chat = roomChat();
        fromDrawer(chat, 3);
        // A fresh adapter rebuilt from the service's conference drops from 4 rows to 2 once the
        // guest is gone.
        MucUserAdapter after = new MucUserAdapter(chat, me, room);
        after.update();
        assertEquals(2, after.getCount());
        // a kicked occupant may come back; a banned one (by its real full address) may not
        peerMuc.join("guest");
        waitFor(() -> service.getConferencesHash(me).get(room).getOccupant(room + "/guest") != null);
        ((DrawerLayout) chat.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.END, false);
        fromDrawer(chat, 4);
        try {
            // The ban is set on the guest's real address, so a new join under the same nick is
            // refused with a 403 error.
            peerMuc.join("guest");
            fail("banned, yet joined");
        } catch (XMPPException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("403"));
        }
    }

    @Test
    public void subjectIsSetButNotAnEmptyOne() throws Exception {
        PacketCollector subjects = peerConnection.createPacketCollector(new PacketFilter() {
            public boolean accept(Packet packet) {
                return packet instanceof Message && ((Message) packet).getSubject() != null;
            }
        });
        SubjectActivity activity = Device.start(new Intent(app, SubjectActivity.class).putExtra("account", me).putExtra("jid", room));
        EditText subject = (EditText) activity.findViewById(R.id.subject);
        activity.findViewById(R.id.positive_button).performClick();
        // An empty subject is refused with an error on the field, and nothing reaches the room
        // within 500 ms.
        assertNotNull(subject.getError());
        assertNull(subjects.nextResult(500));

        subject.setText("اهلا بالجميع");
        activity.findViewById(R.id.positive_button).performClick();
        // A non-empty subject reaches the guest as a message carrying that subject, and the screen
        // then finishes itself.
        assertEquals("اهلا بالجميع", ((Message) subjects.nextResult(Connection.REPLY_TIMEOUT)).getSubject());
        waitFor(activity::isFinishing);
    }

    @Test
    public void invitationReachesTheOtherAccount() throws Exception {
        final LinkedBlockingQueue<String> invited = new LinkedBlockingQueue<String>();
        // Records each invitation the peer's connection gets as the room and reason joined by a
        // space.
        MultiUserChat.addInvitationListener(peerConnection, new InvitationListener() {
            public void invitationReceived(Connection conn, String r, String from, String reason, String password,
                    Message message) {
                invited.add(r + " " + reason);
            }
        });
        ActivityChatDetails chat = roomChat();
        // the navigation item "invite a friend"
        View nav = chat.findViewById(R.id.nav_viewz);
        clickRow(nav, "دعوة صديق");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.positive_button).performClick();
        // Submitting with no address sets an error on the field instead of sending.
        assertNotNull(((EditText) dialog.findViewById(R.id.jid)).getError());
        ((EditText) dialog.findViewById(R.id.jid)).setText(peer.split("@")[0]);
        ((EditText) dialog.findViewById(R.id.reason)).setText("تعال");
        dialog.findViewById(R.id.positive_button).performClick();
        assertEquals(room + " تعال", invited.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void unreadChatIsOpenedAndItsMessageForwardedToTheRoom() throws Exception {
        ActivityChatDetails roomChat = roomChat();
        PacketCollector inRoom = peerConnection.createPacketCollector(new PacketFilter() {
            public boolean accept(Packet packet) {
                return packet instanceof Message && ((Message) packet).getType() == Message.Type.groupchat
                        && ((Message) packet).getBody() != null;
            }
        });
        Message hello = new Message(me, Message.Type.chat);
        hello.setBody("مرحبا");
        peerConnection.sendPacket(hello);
        // A direct message from the peer to the app's account is stored under the peer's address.
        waitFor(() -> service.getMessageListNew(me, peer).size() == 1);
        // the navigation item "unread messages" lists the chat with its count and opens it
        clickRow(roomChat.findViewById(R.id.nav_viewz), "رسائل غير مقروءة");
        ListView unread = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The unread dialog shows the chat's address with its unread count in brackets.
        assertEquals(peer + " (1)", ((TextView) unread.getAdapter().getView(0, null, unread)).getText().toString());
        unread.performItemClick(null, 0, 0);
        Intent open = shadowOf(roomChat).getNextStartedActivity();
        ActivityChatDetails chat = Device.start(open);
        final ListView messages = (ListView) chat.findViewById(R.id.listview);
        waitFor(() -> messages.getChildCount() == 1);
        // a long press selects the message, the menu's forward item opens SendToActivity
        messages.getChildAt(0).findViewById(R.id.lyt_parent).performLongClick();
        // The long press selected the message, and the "finish" menu item starts the forward to
        // SendToActivity.
        shadowOf(chat).clickMenuItem(R.id.finish);
        Intent forward = shadowOf(chat).getNextStartedActivity();
        SendToActivity sendTo = Device.start(forward);
        ListView targets = (ListView) sendTo.findViewById(R.id.list);
        // The room is the only target offered, and choosing it sends the forwarded text there.
        assertEquals(1, targets.getAdapter().getCount());
        targets.performItemClick(targets.getChildAt(0), 0, 0);
        // The forwarded body ends with a colon, the original text and a newline.
        assertTrue(((Message) inRoom.nextResult(Connection.REPLY_TIMEOUT)).getBody().endsWith(": مرحبا\n"));
        // After sending, SendToActivity opens the room's chat screen.
        assertEquals(room, shadowOf(sendTo).getNextStartedActivity().getStringExtra("jid"));
    }
}
