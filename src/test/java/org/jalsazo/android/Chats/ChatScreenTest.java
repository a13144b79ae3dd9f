/*
 * Tests ActivityChatDetails under Robolectric for the device's account me chatting with peer,
 * where peer is driven from a plain XMPPConnection to the local server. setUp registers two fresh
 * names, logs peer in from the test and signs me in on the device; each test then opens the chat
 * screen and checks what peer receives, through packet collectors on its connection, against what
 * the app shows, stores in MelodyProvider and keeps in MelodyService's message list for the pair.
 * Text with delivery and read marks, chat states, file upload and download, quoting, copying,
 * forwarding, history and server errors each get their own test.
 */
package org.jalsazo.android.Chats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Date;

import javax.imageio.ImageIO;

import com.BuildConfig;

import org.jalsazo.Device;
import org.jalsazo.R;
import org.jalsazo.Server;
import org.jalsazo.android.activity.filetransfer.SendToActivity;
import org.jalsazo.android.dbsqlitfor.MelodyProvider;
import org.jalsazo.android.nawrs.MelodyService;
import org.jalsazo.android.talk.Global;
import org.jalsazo.imageslider.FullScreenViewActivity;
import org.jalsazo.imageslider.helper.Utils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.filter.PacketFilter;
import other.melody.ejabberd.packet.DefaultPacketExtension;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Packet;
import other.melody.ejabberd.packet.XMPPError;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.ChatState;
import other.melody.xmpp.packet.ChatStateExtension;
import other.melody.xmpp.packet.ReceiptExtension;
import other.melody.xmpp.packet.Reding;

/**
 * The one-to-one chat screen of the service's account with a second account, on a plain
 * connection, as the other user.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {
    private String me, peer;
    /**
     * Peer's own connection: packets sent on it go to me, and collectors on it see what the app
     * sends to peer.
     */
    private XMPPConnection other;

    @Before
    public void setUp() throws Exception {
        // Server.register returns the name it was given, so the host is appended below to make the
        // full addresses.
        String name = Server.register(Server.fresh("me"), "pw"), peerName = Server.register(Server.fresh("peer"), "pw");
        me = name + "@chat.example";
        peer = peerName + "@chat.example";
        other = Server.login(peerName, "pw");
        // Device.signIn takes the full address, while Server.login above takes the bare name and
        // always connects to chat.example.
        Device.signIn(me, "pw");
    }

    @After
    public void tearDown() {
        // The peer's connection is passed to Device.shutdown together with the device teardown.
        Device.shutdown(other);
    }

    /**
     * Opens the chat for the pair through two extras: account is the device's address, jid the
     * peer's.
     */
    private ActivityChatDetails open() {
        return Device.start(new Intent(Device.app(), ActivityChatDetails.class).putExtra("account", me)
                .putExtra("jid", peer));
    }

    /**
     * Namespace of chat-state extensions; the tests look for composing and play elements in it.
     */
    private static final String CHAT_STATES = "http://jabber.org/protocol/chatstates";

    /**
     * Collects messages on the peer's side that carry an extension of the given namespace or, for
     * null, any body; each test creates its collectors before the action they observe.
     */
    private PacketCollector from(final String namespace) {
        return other.createPacketCollector(new PacketFilter() {
            public boolean accept(Packet packet) {
                return packet instanceof Message && (namespace == null ? ((Message) packet).getBody() != null
                        : packet.getExtension(namespace) != null);
            }
        });
    }

    /** The next packet of the collector, while the app's main thread runs. */
    private static Message next(final PacketCollector collector) {
        // A one-slot array lets the lambda store what it polled; short 50 ms polls inside
        // Device.waitFor keep the app running between tries, and the result is null if nothing
        // arrives within the limit.
        final Packet[] got = new Packet[1];
        Device.waitFor(10, () -> (got[0] = collector.nextResult(50)) != null);
        return (Message) got[0];
    }

    /** A column of the stored message of that id. */
    private static String stored(String id, String column) {
        // Looks up the row whose id column equals the packet id and gives null when there is none;
        // try-with-resources closes the test's own cursor.
        try (Cursor c = Device.app().getContentResolver().query(MelodyProvider.CONTENT_URI, null, "id = ?", new String[] {id}, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        }
    }

    /** Whether Android's guard of each cursor window MessageLog opened was closed again. */
    private static boolean cursorsClosed() {
        try {
            // Any close-guard error whose stack trace mentions MessageLog counts as a cursor left
            // open.
            return ShadowCloseGuard.getErrors().stream().noneMatch(e -> Arrays.toString(e.getStackTrace()).contains("MessageLog"));
        } catch (ConcurrentModificationException e) {
            // The error list can change while it is being streamed; that case reports false, so a
            // waiting caller simply tries again.
            return false;
        }
    }

    /**
     * Gives the resource id the status icon of that visible row was made from, for comparison with
     * drawables such as msg_status_server_receive.
     */
    private static int tick(ListView list, int row) {
        ImageView status = (ImageView) list.getChildAt(row).findViewById(R.id.image_status);
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void textIsSentDeliveredAndRead() throws Exception {
        // Both collectors exist before typing starts, so the composing state and the text cannot
        // slip past them.
        PacketCollector states = from(CHAT_STATES), texts = from(null);
        ActivityChatDetails chat = open();
        Device.type(chat, R.id.messageInput, "مرحبا");
        // Typing alone, before any send, must already tell peer that me is composing.
        assertNotNull(states.nextResult(5000).getExtension("composing", CHAT_STATES));
        chat.findViewById(R.id.SendButton).performClick();
        Message sent = (Message) texts.nextResult(5000);
        assertEquals("مرحبا", sent.getBody());
        // The receipt extension on the sent text is what lets peer acknowledge it below.
        assertNotNull(sent.getExtension(ReceiptExtension.NAMESPACE));
        final ListView list = (ListView) chat.findViewById(R.id.listview);
        assertTrue(Device.waitFor(5, () -> list.getChildCount() == 1));
        // Before any acknowledgement the row shows the server tick, and the stored row has me true
        // and received send.
        assertEquals(R.drawable.msg_status_server_receive, tick(list, 0));
        assertEquals("true", stored(sent.getPacketID(), "me"));
        assertEquals("send", stored(sent.getPacketID(), "received"));

        // Peer acknowledges with the sent id both as packet id and inside a received receipt; the
        // row must then show the client tick and store stlam.
        Message receipt = new Message(me, Message.Type.chat);
        receipt.setPacketID(sent.getPacketID());
        receipt.addExtension(new ReceiptExtension("received", sent.getPacketID()));
        other.sendPacket(receipt);
        assertTrue(Device.waitFor(5, () -> tick(list, 0) == R.drawable.msg_status_client_received
                && "stlam".equals(stored(sent.getPacketID(), "received"))));
        Message read = new Message(me, Message.Type.chat);
        read.setPacketID(sent.getPacketID());
        // A Reding extension with the same id marks the text read: icon, stored value red and the
        // in-memory row's Reciv.red must all follow.
        read.addExtension(new Reding("nawrs", sent.getPacketID()));
        other.sendPacket(read);
        assertTrue(Device.waitFor(5, () -> tick(list, 0) == R.drawable.message_got_read_receipt_from_target
                && "red".equals(stored(sent.getPacketID(), "received"))));
        assertEquals(ChatsDetails.Reciv.red, row(0).getReceived());
        assertTrue(Device.waitFor(5, ChatScreenTest::cursorsClosed));
    }

    /**
     * Sends a body from peer with a receipt request and a nanoTime id, and returns that id so the
     * stored row can be found.
     */
    private String say(String text) {
        Message hello = new Message(me, Message.Type.chat);
        hello.setPacketID("" + System.nanoTime());
        hello.setBody(text);
        hello.addExtension(new ReceiptExtension("request", null));
        other.sendPacket(hello);
        return hello.getPacketID();
    }

    /**
     * Text of a visible row; rows hold the body followed by a space and more, so callers compare
     * with startsWith.
     */
    private static String text(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.text_content)).getText().toString();
    }

    @Test
    public void storedHistoryIsShownWhenATextComesFirst() throws Exception {
        String id = say("اهلا");
        // Waits until the first text is stored, so after the in-memory list is cleared the stored
        // row is its only copy.
        assertTrue(Device.waitFor(5, () -> stored(id, "body") != null));
        // the app starts again: the stored chat stays, the lists in memory are gone
        MelodyService.getInstance().getMessageListNew(me, peer).clear();
        // The second text goes into the emptied list; opening must still show two rows with the
        // stored text first.
        say("كيف الحال");
        ActivityChatDetails chat = open();
        final ListView list = (ListView) chat.findViewById(R.id.listview);
        assertTrue(Device.waitFor(5, () -> list.getChildCount() == 2));
        assertTrue(text(list, 0).startsWith("اهلا "));
    }

    @Test
    public void textReceivedWhileClosedIsUnreadThenReadWhenShown() throws Exception {
        PacketCollector reads = from(Reding.XMLNS), receipts = from(ReceiptExtension.NAMESPACE);
        String id = say("اهلا");
        // Arrival alone is answered with a received receipt, not a read mark.
        assertEquals("received", ((ReceiptExtension) receipts.nextResult(5000).getExtension(ReceiptExtension.NAMESPACE)).getElementName());
        NotificationManager nm = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The unread count for peer must reach 1 and a notification keyed by peer.hashCode must
        // exist before the stored, in-memory and notified texts are compared.
        assertTrue(Device.waitFor(5, () -> Global.contactListenerx.getContact(peer) != null
                && Global.contactListenerx.getContact(peer).count == 1 && shadowOf(nm).getNotification(peer.hashCode()) != null));
        assertEquals("اهلا", stored(id, "body"));
        assertEquals("اهلا", row(0).getContent());
        assertEquals("اهلا", shadowOf(shadowOf(nm).getNotification(peer.hashCode())).getContentText());
        assertTrue(shadowOf(Device.app()).getBroadcastIntents().stream().anyMatch(i -> "org.jalsazo.android.NEW_MESSAGE".equals(i.getAction())
                && peer.equals(i.getStringExtra("jid"))));
        // 300 ms without any Reding packet stands for the text staying unread while the screen is
        // closed.
        assertNull(reads.nextResult(300));

        ActivityChatDetails chat = open();
        final ListView list = (ListView) chat.findViewById(R.id.listview);
        assertTrue(Device.waitFor(5, () -> list.getChildCount() == 1));
        assertTrue(text(list, 0).startsWith("اهلا "));
        // Showing the unread text sends a read mark and resets the contact's unread count to 0.
        assertNotNull(reads.nextResult(5000));
        assertEquals(0, Global.contactListenerx.getContact(peer).count);

        // A composing state from peer, with no body, must change the second title line of the open
        // screen.
        Message typing = new Message(me, Message.Type.chat);
        typing.addExtension(new ChatStateExtension(ChatState.composing));
        other.sendPacket(typing);
        final TextView status = (TextView) chat.findViewById(R.id.action_bar_title_2);
        assertTrue(Device.waitFor(5, () -> status.getText().toString().equals("يكتب الان ..")));
        // A text that arrives while the screen is open is added as row 1 and marked read straight
        // away.
        say("كيف الحال");
        assertTrue(Device.waitFor(5, () -> list.getChildCount() == 2));
        assertTrue(text(list, 1).startsWith("كيف الحال "));
        assertNotNull(reads.nextResult(5000));
        assertTrue(Device.waitFor(5, ChatScreenTest::cursorsClosed));
    }

    /**
     * Builds a message from peer carrying an x element in the file namespace with the file
     * reference and type; sendAndGetBack uses it to return a file the app uploaded.
     */
    private Message file(String ref, String type, String body) {
        Message message = new Message(me, Message.Type.chat);
        message.setPacketID("" + System.currentTimeMillis());
        message.setBody(body);
        DefaultPacketExtension x = new DefaultPacketExtension("x", Message.FILE_NAMESPACE);
        x.setValue("file", ref);
        x.setValue("type", type);
        message.addExtension(x);
        return message;
    }

    /**
     * Reads the whole response of the URL, closing the stream afterwards.
     */
    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Row i of MelodyService's in-memory list for the pair, which the adapter's rows are compared
     * with.
     */
    private ChatsDetails row(int i) {
        return MelodyService.getInstance().getMessageListNew(me, peer).get(i);
    }

    /**
     * Sends the list's one file row with its button and checks the upload, then taps the same
     * file sent back by the peer until it is downloaded; gives the message that was sent.
     */
    private Message sendAndGetBack(PacketCollector texts, final ListView list, int button, String type,
            String folder, String body) throws Exception {
        assertTrue(Device.waitFor(5, () -> list.getChildCount() == 1));
        list.getChildAt(0).findViewById(button).performClick();
        // The peer's copy of the message names the uploaded file, whose bytes on the server must
        // equal the local file behind row 0.
        Message sent = next(texts);
        assertEquals(type, sent.getFileType());
        byte[] bytes = Files.readAllBytes(new File(row(0).getUri()).toPath());
        // The server path is the folder given by the caller plus the file reference, e.g. upload
        // for pictures and uploadaudio for voice notes.
        assertArrayEquals(bytes, download("http://chatserver.example/uploadx/" + folder + "/" + sent.getFile()));

        // Peer sends the same reference back; its row 1 downloads on a button press and is
        // finished when progress reaches 100.
        other.sendPacket(file(sent.getFile(), type, body));
        assertTrue(Device.waitFor(5, () -> list.getChildCount() == 2));
        list.getChildAt(1).findViewById(button).performClick();
        assertTrue(Device.waitFor(10, () -> row(1).getProg() == 100));
        assertArrayEquals(bytes, Files.readAllBytes(new File(row(1).getUri()).toPath()));
        assertTrue(Device.waitFor(5, ChatScreenTest::cursorsClosed));
        return sent;
    }

    @Test
    public void pictureIsUploadedSentAndDownloadedBack() throws Exception {
        PacketCollector texts = from(null);
        final ActivityChatDetails chat = open();
        // the gallery hands back a content URI of the picked picture
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        // An 8x8 JPEG is registered as the stream behind the picked URI, so the app reads real
        // image bytes from the resolver.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        shadowOf(Device.app().getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream(jpeg.toByteArray()));
        chat.findViewById(R.id.imsgsend).performClick();
        // Answers the gallery request the click started with RESULT_OK and the picked URI as data.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picked));
        final ListView list = (ListView) chat.findViewById(R.id.listview);
        sendAndGetBack(texts, list, R.id.send, "img", "upload", "صورة");
        // Tapping the downloaded picture must open FullScreenViewActivity with its pager on that
        // same file.
        list.getChildAt(1).findViewById(R.id.image_content).performClick();
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(FullScreenViewActivity.class.getName(), viewer.getComponent().getClassName());
        ViewPager pager = (ViewPager) Device.start(viewer).findViewById(R.id.pager);
        assertEquals(new File(row(1).getUri()).getName(), new File(
                new Utils(chat).getFilePaths().get(pager.getCurrentItem())).getName());
        // the picked picture's own copy is not one of the pictures
        assertFalse(new Utils(chat).getFilePaths().stream().anyMatch(path -> new File(path).getName().startsWith("p")));
    }

    /** Android's recorder writes the recording to the output file; the shadow writes none. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        /**
         * Calls the shadow's stop, then writes a short fixed content to the output path so the
         * upload has a file to send; a write failure becomes an IllegalStateException.
         */
        @Implementation
        protected void stop() {
            super.stop();
            try {
                Files.write(new File(getOutputPath()).toPath(), "#!AMR\n<>".getBytes());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void touch(View view, int action) {
        // A single touch event at (10, 10) with zero down and event times, enough for the button's
        // touch listener.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    @Test
    @Config(shadows = Recorder.class)
    public void voiceNoteIsRecordedUploadedSentAndPlayedBack() throws Exception {
        // Android's player plays any audio file; the shadow needs its length
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        PacketCollector states = from(CHAT_STATES), texts = from(null);
        final ActivityChatDetails chat = open();
        View button = chat.findViewById(R.id.SendButton);
        // Holding the send button with an empty input starts a recording, and peer first gets a
        // play chat state.
        touch(button, MotionEvent.ACTION_DOWN);
        assertNotNull(next(states).getExtension("play", CHAT_STATES));
        // Device.run(1500) runs between press and release, so the release ends a held press.
        Device.run(1500);
        touch(button, MotionEvent.ACTION_UP);
        final ListView list = (ListView) chat.findViewById(R.id.listview);
        Message sent = sendAndGetBack(texts, list, R.id.playaudio, "audio", "uploadaudio", "تسجيل صوتي");
        // The downloaded note lands at AUDIO_FILE_DOWNLOAD, then 0, then the file reference.
        assertEquals(BuildConfig.AUDIO_FILE_DOWNLOAD + "0" + sent.getFile(), row(1).getUri());
        list.getChildAt(1).findViewById(R.id.playaudio).performClick();
        // Playing the note opens the player layout; the run time is derived from the 1000 ms the
        // media info provider reports.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.player_layout).getVisibility());
        // the time left of the one second note
        assertEquals("0:1 ", ((TextView) chat.findViewById(R.id.run_time)).getText().toString());
    }

    @Test
    public void pictureRowRedrawnDuringItsUploadShowsItsProgress() throws Exception {
        ActivityChatDetails chat = open();
        chat.findViewById(R.id.imsgsend).performClick();
        // Device.pickPicture answers the gallery request started by the click before the send
        // button is pressed.
        Device.pickPicture(chat);
        ListView list = (ListView) chat.findViewById(R.id.listview);
        assertTrue(Device.waitFor(5, () -> list.getChildCount() == 1));
        list.getChildAt(0).findViewById(R.id.send).performClick();
        // drawn again before the upload reports: the 50 it starts at
        assertEquals("50", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.send)).getText().toString());
    }

    /**
     * Text of the first item of the clipboard's primary clip.
     */
    private static String clip() {
        ClipboardManager clipboard = (ClipboardManager) Device.app().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Taps the quick action of that title over the row. */
    private static void quickAction(ListView list, int row, int item) {
        // Clicking the row's parent opens a popup; its children are picked by position, 0 quoting
        // and 1 copying in the test below.
        list.getChildAt(row).findViewById(R.id.lyt_parent).performClick();
        PopupWindow popup = shadowOf(Device.app()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView()).getChildAt(item).performClick();
    }

    @Test
    public void messageIsQuotedCopiedAndSelectedThenCopied() throws Exception {
        say("اهلا");
        ActivityChatDetails chat = open();
        final ListView list = (ListView) chat.findViewById(R.id.listview);
        assertTrue(Device.waitFor(5, () -> list.getChildCount() == 1));
        quickAction(list, 0, 0);
        EditText input = (EditText) chat.findViewById(R.id.messageInput);
        // Quoting puts peer's address, a colon, the text and a newline into the input.
        assertEquals(peer + ": اهلا\n", input.getText().toString());
        quickAction(list, 0, 1);
        assertEquals("اهلا", clip());

        // A long press enters selection mode; the copy menu item then copies a line of the form
        // [date] name: text and leaves viewMode at single.
        list.getChildAt(0).findViewById(R.id.lyt_parent).performLongClick();
        Device.step();
        shadowOf(chat).clickMenuItem(R.id.copy);
        assertEquals("[" + row(0).getDate() + "] " + row(0).getFriend().name + ": اهلا\n", clip());
        assertEquals(ActivityChatDetails.ViewMode.single, ActivityChatDetails.viewMode);
    }

    @Test
    public void selectedMessageIsForwardedToAnotherChat() throws Exception {
        // A third account sends me a text first, so the forward list has a chat to offer; the test
        // expects exactly one target.
        String thirdName = Server.fresh("third");
        Server.register(thirdName, "pw");
        XMPPConnection third = Server.login(thirdName, "pw");
        PacketCollector forwarded = third.createPacketCollector(new PacketFilter() {
            public boolean accept(Packet packet) {
                return packet instanceof Message && ((Message) packet).getBody() != null;
            }
        });
        Message hi = new Message(me, Message.Type.chat);
        hi.setBody("مساء الخير");
        third.sendPacket(hi);
        say("اهلا");
        ActivityChatDetails chat = open();
        final ListView list = (ListView) chat.findViewById(R.id.listview);
        assertTrue(Device.waitFor(5, () -> list.getChildCount() == 1));
        list.getChildAt(0).findViewById(R.id.lyt_parent).performLongClick();
        // The finish menu item starts SendToActivity with the selected message.
        shadowOf(chat).clickMenuItem(R.id.finish);
        SendToActivity sendTo = Device.start(shadowOf(chat).getNextStartedActivity());
        ListView targets = (ListView) sendTo.findViewById(R.id.list);
        assertEquals(1, targets.getCount());
        targets.performItemClick(targets.getChildAt(0), 0, 0);
        // The forwarded body has the same [date] name: text form as a copy.
        assertEquals("[" + row(0).getDate() + "] " + row(0).getFriend().name + ": اهلا\n",
                ((Message) next(forwarded)).getBody());
        // the chat screens share static fields: the target chat replaces the one the text came from
        ActivityChatDetails target = Device.start(shadowOf(sendTo).getNextStartedActivity());
        assertTrue(chat.isDestroyed());
        // The target screen's send button must reach the third account, not peer.
        Device.type(target, R.id.messageInput, "وصلت");
        target.findViewById(R.id.SendButton).performClick();
        assertEquals("وصلت", next(forwarded).getBody());
        third.disconnect();
    }

    @Test
    public void historyIsShownDeletedAndExported() throws Exception {
        ActivityChatDetails chat = open();
        Device.type(chat, R.id.messageInput, "للأرشيف");
        chat.findViewById(R.id.SendButton).performClick();
        final ListView list = (ListView) chat.findViewById(R.id.listview);
        // The history menu item loads the stored chat, which holds the one text just sent.
        shadowOf(chat).clickMenuItem(R.id.history);
        assertTrue(Device.waitFor(5, () -> list.getChildCount() == 1));

        shadowOf(chat).clickMenuItem(R.id.export_history);
        // The export path is HISTORY_PATH, today's day and month as a folder and peer's name part,
        // e.g. 05_03/peername.txt on 5 March.
        File export = new File(BuildConfig.HISTORY_PATH + new SimpleDateFormat("dd_MM/").format(new Date())
                + StringUtils.parseName(peer) + ".txt");
        assertTrue(Device.waitFor(5, () -> export.exists()));

        // After deletion the history view is empty and the provider holds no row for peer's jid.
        shadowOf(chat).clickMenuItem(R.id.delete_history);
        shadowOf(chat).clickMenuItem(R.id.history);
        assertTrue(Device.waitFor(5, () -> list.getChildCount() == 0));
        assertEquals(0, Device.app().getContentResolver().query(MelodyProvider.CONTENT_URI, null, "jid = ?",
                new String[] {peer}, null).getCount());
    }

    @Test
    public void emptyTextIsNotSent() throws Exception {
        PacketCollector texts = from(null);
        ActivityChatDetails chat = open();
        // With nothing typed, a click sends no body to peer and adds no row.
        chat.findViewById(R.id.SendButton).performClick();
        assertNull(texts.nextResult(500));
        assertEquals(0, ((ListView) chat.findViewById(R.id.listview)).getCount());
    }

    @Test
    public void errorMessageOfTheServerIsShown() throws Exception {
        open();
        // an error goes to the full address: servers drop errors sent to a bare one
        Message error = new Message(me + "/test", Message.Type.error);
        // Error with condition not-acceptable, type cancel, code -1 and a message, which the app
        // must show as a toast.
        error.setError(new XMPPError("not-acceptable", "cancel", -1, "الرسالة مرفوضة"));
        other.sendPacket(error);
        assertTrue(Device.waitFor(5, () -> "الرسالة مرفوضة".equals(ShadowToast.getTextOfLatestToast())));
    }
}
