/*
 * Drives the app's group chat screens end to end under Robolectric against the chat server reached
 * through Server. Each test registers a fresh account for the app and a second "peer" account,
 * whose plain connection `other` and its MultiUserChat `guest` play the room's other occupant.
 * logIn can store the room and nick in shared preferences before it walks the login screen and
 * turns the pager to the rooms page. The helpers then find fragments, wait for list rows by their
 * text, and read the service's room map and message list, so the assertions check both the screens
 * and the service state behind them.
 */
package org.jalsazo.android.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.jalsazo.Device;
import org.jalsazo.LoginTest;
import org.jalsazo.R;
import org.jalsazo.Server;
import org.jalsazo.android.Chats.ActivityChatDetails;
import org.jalsazo.android.Chats.ChatsDetails;
import org.jalsazo.android.Constants;
import org.jalsazo.android.dbsqlitfor.MelodyProvider;
import org.jalsazo.android.MemberAdapter.Member;
import org.jalsazo.android.nawrs.DataFormActivity;
import org.jalsazo.android.nawrs.MainActivity;
import org.jalsazo.android.nawrs.MelodyService;
import org.jalsazo.android.talk.Global;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.filter.PacketFilter;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Packet;
import other.melody.xmpp.muc.MultiUserChat;

/**
 * The rooms page, the group chat and invitations as a user runs them: the app's account logs in
 * through the login screen; a second account on a plain connection is the other occupant "guest".
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own account and room names.
     * The room address is the fresh name on the conference domain, and tests compare against
     * exactly this string.
     */
    private final String me = Server.fresh("me"), name = Server.fresh("r"), room = name + "@conference.chat.example";
    /**
     * The peer account's own connection, logged in directly in setUp rather than through the app.
     */
    private XMPPConnection other;
    /**
     * Not joined yet; a test calls join only when it needs the second occupant, so the app's
     * account is alone in the room otherwise.
     */
    private MultiUserChat guest;
    /**
     * Set by logIn; tests that never call it leave it null.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The app's account is only registered here; logIn signs it in through the login screen.
        Server.register(me, "secret1");
        String peer = Server.fresh("peer");
        Server.register(peer, "secret1");
        other = Server.login(peer, "secret1");
        // Creating the MultiUserChat sends nothing, so the room is not created or entered at this
        // point.
        guest = new MultiUserChat(other, room);
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so the peer's connection is handed back after every
        // test.
        Device.shutdown(other);
    }

    /**
     * The service keys its room maps and message lists by this full address.
     */
    private String jid() {
        return me + "@chat.example";
    }

    /** Logs in with the room saved under the nick (none: nothing saved) and shows the rooms page. */
    private void logIn(String nick) {
        // With a null nick nothing is stored, so the rooms page starts with no saved room. The
        // "room_" and "nick_" keys are the ones the tests later read back through
        // MainActivity.pref, and commit writes them before the login starts.
        if (nick != null)
            Device.app().getSharedPreferences("com.JalsaZo.chatr", 0).edit().putString("room_" + room, room)
                    .putString("nick_" + room, nick).commit();
        LoginTest.logIn(me, "secret1");
        // Page 2 of the pager holds the Rooms fragment, which the row and page helpers look up.
        main = Device.next(MainActivity.class, 20);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
    }

    /**
     * Returns the first attached fragment of that class, or null when there is none, so a caller
     * on the wrong page gets a NullPointerException.
     */
    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** The row of the page's list whose view of that id shows the text; waits for it. */
    private View row(Class<? extends Fragment> type, int id, String text) {
        final RecyclerView list = (RecyclerView) page(type).getView().findViewById(R.id.recyclerView);
        // A one-slot array lets the lambda hand the matching row back out.
        final View[] found = new View[1];
        // Rows come from an asynchronous fill, so the search polls. Only the children that are
        // laid out are compared, so a row scrolled out of view is never found.
        Device.waitFor(10, () -> {
            for (int i = 0; i < list.getChildCount(); i++)
                if (text.equals(((TextView) list.getChildAt(i).findViewById(id)).getText().toString()))
                    return (found[0] = list.getChildAt(i)) != null;
            return false;
        });
        // Stays null if the wait timed out, because the result of Device.waitFor is not checked
        // here.
        return found[0];
    }

    /** Taps the saved room on the rooms page: the chat screen its join opens. */
    private ActivityChatDetails tapRoom() {
        // Clicking the saved room's title starts the join, and the chat screen opens once the join
        // succeeds.
        row(Rooms.class, R.id.title, name).performClick();
        return Device.next(ActivityChatDetails.class, 15);
    }

    private MultiUserChat muc() {
        // Null until the service has a conference for this room under the app's account.
        return MelodyService.getInstance().getConferencesHash(jid()).get(room);
    }

    private List<ChatsDetails> messages() {
        return MelodyService.getInstance().getMessageListNew(jid(), room);
    }

    private ChatsDetails last() {
        // Before any message arrives this returns a blank ChatsDetails, so the polling conditions
        // in the tests can call getters on it without a null check. Each call fetches the list
        // from the service again.
        return messages().isEmpty() ? new ChatsDetails("", "", null, "", true, "", null, false, true, null, "", null, 0)
                : messages().get(messages().size() - 1);
    }

    /**
     * Fills the field with that id in the newest dialog and returns the dialog so the caller can
     * press its buttons.
     */
    private static AlertDialog dialog(int id, String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(id)).setText(text);
        return dialog;
    }

    @Test
    public void addedRoomIsSavedAndAutoJoinedOnRefresh() {
        // No saved room yet, so the only way in is the add dialog.
        logIn(null);
        shadowOf(main).clickMenuItem(R.id.add_room);
        AlertDialog add = dialog(R.id.room_name, name);
        ((EditText) add.findViewById(R.id.nick_name)).setText("sami");
        ((CheckBox) add.findViewById(R.id.auto_join)).setChecked(true);
        add.findViewById(R.id.positive_button).performClick();
        // The dialog's nick and auto-join box are stored under the room's preference keys.
        assertEquals("sami", MainActivity.pref.getString("nick_" + room, null));
        assertTrue(MainActivity.pref.getBoolean("autojoin_" + room, false));
        assertNotNull(row(Rooms.class, R.id.title, name));
        // Refreshing auto-joins every room marked autojoin_, which opens its chat screen with the
        // saved nick.
        page(Rooms.class).onRefresh();
        assertNotNull(Device.next(ActivityChatDetails.class, 15));
        assertEquals("sami", muc().getNickname());
        assertTrue(ShadowToast.showedToast("جاري الأنضمام للغرفة.."));
    }

    @Test
    public void addedRoomTakesItsPlaceInOrder() {
        logIn("sami");
        // The same name with "a" in front is expected to sort ahead of the saved room.
        String before = "a" + name;
        assertNotNull(row(Rooms.class, R.id.title, name));
        shadowOf(main).clickMenuItem(R.id.add_room);
        dialog(R.id.room_name, before).findViewById(R.id.positive_button).performClick();
        // Right after adding, the new room already sits at index 0, before any reload.
        assertEquals(before + "@conference.chat.example", Global.contactListenerroom.mContactList.get(0).room);
        page(Rooms.class).onRefresh();
        // After the refresh reloads both rooms, the order still puts the "a" room first.
        assertTrue(Device.waitFor(10, () -> Global.contactListenerroom.mContactList.size() == 2));
        assertEquals(before + "@conference.chat.example", Global.contactListenerroom.mContactList.get(0).room);
    }

    @Test
    public void roomIsAddedAndEditedWithNoNickAndNoEnabledAccount() {
        logIn(null);
        // Removes every enabled account row from the provider, so adding and editing must work
        // without one.
        Device.app().getContentResolver().delete(MelodyProvider.ACCOUNT_URI, "enabled = '1'", null);
        shadowOf(main).clickMenuItem(R.id.add_room);
        dialog(R.id.room_name, name).findViewById(R.id.positive_button).performClick();
        // An empty nick field is stored as an empty string, not left missing.
        assertEquals("", MainActivity.pref.getString("nick_" + room, null));
        row(Rooms.class, R.id.title, name).findViewById(R.id.more).performClick();
        ListView menu = (ListView) shadowOf(Device.app()).getLatestPopupWindow().getContentView();
        // Item 1 of the row's popup menu opens the edit dialog, with the same auto-join box as the
        // add dialog.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) edit.findViewById(R.id.auto_join)).setChecked(true);
        edit.findViewById(R.id.positive_button).performClick();
        assertTrue(MainActivity.pref.getBoolean("autojoin_" + room, false));
    }

    @Test
    public void takenNickIsRefusedAndTheRetryJoinsUnderAnother() throws Exception {
        // The peer takes "sami" first, so the app's join under that saved nick is refused.
        guest.join("sami");
        logIn("sami");
        // the room's row counts its one occupant (disco#info)
        row(Rooms.class, R.id.content, "1").performClick();
        assertTrue(Device.waitFor(15, () -> "هذا الاسم موجود في الغرفة اعد الدخول باسم مختلف ".equals(ShadowToast.getTextOfLatestToast())));
        // The refused join leaves no joined conference behind for the room.
        assertFalse(MelodyService.getInstance().getJoinedConferences(jid()).containsKey(room));
        find(main.getWindow().getDecorView(), "إعادة الدخول").performClick();
        // The retry asks for a new nick; "samer" is free, so this join succeeds.
        dialog(R.id.nick_name, "samer").findViewById(R.id.positive_button).performClick();
        assertNotNull(Device.next(ActivityChatDetails.class, 15));
        assertEquals("samer", muc().getNickname());
        // the room menu's show_users lists both occupants (disco#items)
        row(Rooms.class, R.id.title, name).findViewById(R.id.more).performClick();
        ListView menu = (ListView) shadowOf(Device.app()).getLatestPopupWindow().getContentView();
        // Item 0 of the popup lists the occupants, which should be both nicks and nothing more.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        assertTrue(Device.waitFor(15, () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listisx) != null));
        ListView users = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listisx);
        assertEquals(2, users.getCount());
        assertTrue(Arrays.asList(users.getItemAtPosition(0), users.getItemAtPosition(1)).containsAll(Arrays.asList("sami", "samer")));
    }

    /** The view showing that text. */
    private static View find(View view, String text) {
        // Depth-first search that returns the first TextView showing exactly that text, or null
        // when none does.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (find(((ViewGroup) view).getChildAt(i), text) != null) return find(((ViewGroup) view).getChildAt(i), text);
        return null;
    }

    @Test
    public void groupMessagesCarryNickAndColour() throws Exception {
        // The room and nick are saved first, so tapRoom joins as "sami".
        logIn("sami");
        ActivityChatDetails chat = tapRoom();
        // The guest joins after the app's account, so it is the later occupant.
        guest.join("guest");
        // Collects every message with a body that reaches the guest, including those the room
        // relays from "sami".
        PacketCollector got = other.createPacketCollector(new PacketFilter() {
            public boolean accept(Packet p) {
                return p instanceof Message && ((Message) p).getBody() != null;
            }
        });
        RoomJobsTest.clickRow(chat.findViewById(R.id.nav_viewz), "لون الرسائل");
        // Choosing z2 in the colour dialog makes outgoing messages carry "red" in their thread
        // field.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.z2).performClick();
        Device.type(chat, R.id.messageInput, "مرحبا");
        chat.findViewById(R.id.SendButton).performClick();
        Message sent = (Message) got.nextResult(5000);
        // The room relays the message from the sender's occupant address, room plus "/sami".
        assertEquals(room + "/sami", sent.getFrom());
        assertEquals("red", sent.getThread());
        // The last message moves to the stlam receipt state once the room has handled it.
        assertTrue(Device.waitFor(5, () -> last().getReceived() == ChatsDetails.Reciv.stlam));

        Message answer = new Message(room, Message.Type.groupchat);
        answer.setBody("اهلا");
        // The colour travels in the thread field, so "green" should show up as the message's
        // colour.
        answer.setThread("green");
        other.sendPacket(answer);
        // Polls until the newest entry is a plain message that is not from the app's account, so a
        // status line cannot satisfy it.
        assertTrue(Device.waitFor(5, () -> !last().isFromMe() && last().getType().equals("msg")));
        assertEquals("guest", last().getNick());
        assertEquals("green", last().getMsgColor());
    }

    @Test
    public void othersComingAndGoingAreStatusLines() throws Exception {
        logIn("sami");
        // The chat's list shows joins, role changes and departures as status lines with the nick.
        ListView list = (ListView) tapRoom().findViewById(R.id.listview);
        guest.join("guest");
        assertTrue(Device.waitFor(5, () -> lastRow(list).startsWith("دخل الغرفة guest: ")));
        // Revoking voice turns the guest's role to visitor, which adds its own status line.
        muc().revokeVoice("guest");
        assertTrue(Device.waitFor(5, () -> lastRow(list).startsWith("صلاحيته الان visitor guest: ")));
        guest.leave();
        assertTrue(Device.waitFor(5, () -> lastRow(list).startsWith("غادر الغرفة guest: ")));
    }

    /** The text of the chat's last row. */
    private static String lastRow(ListView list) {
        // Takes the last laid-out child, and returns an empty string when the list has no rows
        // yet.
        View row = list.getChildAt(list.getChildCount() - 1);
        return row == null ? "" : ((TextView) row.findViewById(R.id.text_content)).getText().toString();
    }

    @Test
    public void ownNickIsChanged() throws Exception {
        logIn("sami");
        ActivityChatDetails chat = tapRoom();
        RoomJobsTest.clickRow(chat.findViewById(R.id.nav_viewz), "تغيير الاسم المستعار");
        dialog(R.id.jid, "samer").findViewById(R.id.positive_button).performClick();
        // the change waits for the room off the main thread: it ends while that thread runs nothing
        for (int i = 0; i < 100 && !"samer".equals(MainActivity.pref.getString("nick_" + room, null)); i++)
            Thread.sleep(50);
        assertEquals("samer", MainActivity.pref.getString("nick_" + room, null));
        // The service's conference reports the new nick as well as the preference.
        assertEquals("samer", muc().getNickname());
    }

    @Test
    public void occupantChatOpenedFromTheRoomPlaysVoiceNotes() throws Exception {
        // Every media source reports 1000 ms, which the chat shows as a total time of "0:1 ".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        logIn("sami");
        ActivityChatDetails chat = tapRoom();
        guest.join("guest");
        ((DrawerLayout) chat.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.END, false);
        ListView users = (ListView) chat.findViewById(R.id.right_drawer);
        // Four rows: a title row and the moderator, then a title row and the participant "guest"
        // at index 3.
        assertTrue(Device.waitFor(10, () -> users.getAdapter() != null && users.getAdapter().getCount() == 4));
        // Clicking an occupant opens a private chat screen with that occupant.
        users.performItemClick(users.getChildAt(3), 3, 3);
        ActivityChatDetails occupant = Device.next(ActivityChatDetails.class, 5);
        // the room's screen finished itself; Android ends it once the occupant's is shown
        Device.close(chat);
        // what a voice note's play button in the occupant's chat calls
        ActivityChatDetails.startPlay(new ChatsDetails("1", "", null, "", false, "audio", null, false, false, null, null, "n.3gpp", 100));
        assertEquals("0:1 ", ((TextView) occupant.findViewById(R.id.total_time)).getText().toString());
    }

    @Test
    public void roomNotJoinedRefusesTextAndPicturesAndKeepsTheText() throws Exception {
        // a room's screen with no room of the service behind it, as the rooms page opens one when
        // the account has no connection
        Device.signIn(jid(), "secret1");
        // Started directly with only the room address, so the service has no joined conference for
        // this screen.
        ActivityChatDetails chat = Device.start(new Intent(Device.app(), ActivityChatDetails.class).putExtra("jid", room));
        Device.type(chat, R.id.messageInput, "مرحبا");
        chat.findViewById(R.id.SendButton).performClick();
        // The refused text stays in the input box instead of being cleared.
        assertEquals("مرحبا", ((EditText) chat.findViewById(R.id.messageInput)).getText().toString());
        assertEquals("لست متصل بالغرفة!", ShadowToast.getTextOfLatestToast());
        // Clears the recorded toasts so the later check cannot pass on the first one.
        ShadowToast.reset();
        chat.findViewById(R.id.imsgsend).performClick();
        // Picking a picture adds one pending row with its own send button.
        Device.pickPicture(chat);
        ListView list = (ListView) chat.findViewById(R.id.listview);
        assertTrue(Device.waitFor(5, () -> list.getChildCount() == 1));
        list.getChildAt(0).findViewById(R.id.send).performClick();
        // The picture is refused with the same toast as the text.
        assertTrue(Device.waitFor(15, () -> "لست متصل بالغرفة!".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void leftRoomIsRejoinedFromTheRoomsPage() throws Exception {
        logIn("sami");
        ActivityChatDetails chat = tapRoom();
        guest.join("guest");
        RoomJobsTest.clickRow(chat.findViewById(R.id.nav_viewz), "مغادرة الغرفة");
        // The leave item finishes the room's chat screen.
        assertTrue(chat.isFinishing());
        // The guest no longer sees "sami" as an occupant once the leave reaches the room.
        assertTrue(Device.waitFor(5, () -> guest.getOccupantPresence(room + "/sami") == null));
        // The room stays saved, so tapping it joins again and reopens the chat.
        assertNotNull(tapRoom());
        assertTrue(Device.waitFor(5, () -> guest.getOccupantPresence(room + "/sami") != null));
    }

    @Test
    public void savedRoomIsEditedThenDeleted() {
        logIn("sami");
        row(Rooms.class, R.id.title, name).findViewById(R.id.more).performClick();
        ListView menu = (ListView) shadowOf(Device.app()).getLatestPopupWindow().getContentView();
        // Item 1 of the popup edits the saved room, and item 2 further down deletes it after a
        // confirm dialog.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        dialog(R.id.nick_name, "samer").findViewById(R.id.positive_button).performClick();
        assertEquals("samer", MainActivity.pref.getString("nick_" + room, null));
        row(Rooms.class, R.id.title, name).findViewById(R.id.more).performClick();
        menu = (ListView) shadowOf(Device.app()).getLatestPopupWindow().getContentView();
        menu.performItemClick(menu.getChildAt(2), 2, 2);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.positive_button).performClick();
        // Deleting removes the room's preference entry and empties the rooms list.
        assertNull(MainActivity.pref.getString("room_" + room, null));
        assertTrue(Device.waitFor(5, () -> Rooms.mAdapter.getItemCount() == 0));
    }

    @Test
    public void roomConfigurationIsSubmitted() throws Exception {
        logIn("sami");
        ActivityChatDetails chat = tapRoom();
        RoomJobsTest.clickRow(chat.findViewById(R.id.nav_viewz), "إعدادات الغرفة");
        DataFormActivity form = Device.next(DataFormActivity.class, 5);
        // Submit stays disabled until the room's configuration form has loaded into the screen.
        assertTrue(Device.waitFor(10, () -> form.findViewById(R.id.submit).isEnabled()));
        ViewGroup fields = (ViewGroup) form.findViewById(R.id.fields);
        // Each field's label is followed by its input, so the view after the "Title" label takes
        // the new title.
        for (int i = 0; i < fields.getChildCount(); i++)
            if (fields.getChildAt(i) instanceof TextView && "Title".equals(((TextView) fields.getChildAt(i)).getText().toString()))
                ((EditText) fields.getChildAt(i + 1)).setText("غرفتنا");
        form.findViewById(R.id.submit).performClick();
        assertTrue(Device.waitFor(10, form::isFinishing));
        assertEquals("تم الحفظ", ShadowToast.getTextOfLatestToast());
        // A disco#info query from the peer's connection shows whether the server kept the new
        // title.
        IQ info = Server.iq(IQ.Type.GET, "<query xmlns=\"http://jabber.org/protocol/disco#info\"/>");
        info.setTo(room);
        assertTrue(Server.ask(other, info).toXML().contains("غرفتنا"));
    }

    @Test
    public void invitationIsDeclinedOrAcceptedFromTheContactsList() throws Exception {
        logIn(null);
        // This room is on a different conference domain from the saved rooms.
        String invited = name + "@conference.chatserver.example";
        MultiUserChat host = new MultiUserChat(other, invited);
        host.join("host");
        NotificationManager nm = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        host.invite(jid(), "تعال");
        // An invitation shows as notification id 2, titled with the inviting room's address.
        assertTrue(Device.waitFor(5, () -> shadowOf(nm).getNotification(2) != null));
        assertEquals(invited, shadowOf(shadowOf(nm).getNotification(2)).getContentTitle());
        // Declining from the contacts list cancels the notification and removes the invitation's
        // row.
        row(Member.class, R.id.namep, name).findViewById(R.id.delfrind).performClick();
        assertNull(shadowOf(nm).getNotification(2));
        assertTrue(Device.waitFor(5, () -> Member.mAdapter.getItemCount() == 0));
        host.invite(jid(), "تعال");
        row(Member.class, R.id.namep, name).findViewById(R.id.addfrind).performClick();
        // Accepting joins the room; with no nick saved, the guest sees the app under its account
        // name.
        assertTrue(Device.waitFor(10, () -> host.getOccupantPresence(invited + "/" + me) != null));
    }

    @Test
    public void roomAvatarIsUploadedAndDownloaded() throws Exception {
        logIn("sami");
        ActivityChatDetails chat = tapRoom();
        File picture = new File(Device.app().getCacheDir(), "p.png");
        // Writes a 20×20 PNG into the cache dir to stand as the picked picture.
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(picture));
        RoomJobsTest.clickRow(chat.findViewById(R.id.nav_viewz), "تغيير صورة الغرفة");
        // Answers the picker the app started with the picture's file URI, as if the user had
        // chosen it.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        // the upload waits behind the app's other tasks (AsyncTask runs them one at a time)
        assertTrue(Device.waitFor(30, () -> "تم تحديث صورة الغرفة".equals(ShadowToast.getTextOfLatestToast())));
        // the room's picture on the rooms page opens its info dialog, which downloads it
        chat.finish();
        // The picture on the rooms page opens the room's info dialog, which downloads the avatar
        // to Constants.PATH under the room's address.
        row(Rooms.class, R.id.title, name).findViewById(R.id.image).performClick();
        assertTrue(Device.waitFor(10, () -> new File(Constants.PATH + "/" + room).length() > 0));
    }
}
