package org.jalsazo.android.Chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.ListView;

import org.jalsazo.Device;
import org.jalsazo.R;
import org.jalsazo.Server;
import org.jalsazo.android.dbsqlitfor.MelodyProvider;
import org.jalsazo.android.nawrs.MelodyService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.filter.PacketFilter;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Packet;
import other.melody.xmpp.packet.ReceiptExtension;
import other.melody.xmpp.packet.Reding;

/**
 * The one-to-one chat screen of the service's account with a second account, on a plain
 * connection, as the other user.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {
    private String me, peer;
    private XMPPConnection other;
    private ServiceController<MelodyService> controller;

    @Before
    public void setUp() throws Exception {
        String name = Server.fresh("me"), peerName = Server.fresh("peer");
        me = name + "@chat.example";
        peer = peerName + "@chat.example";
        Server.register(name, "pw");
        Server.register(peerName, "pw");
        other = Server.login(peerName, "pw");
        ContentValues account = new ContentValues();
        account.put("jid", me);
        account.put("password", "pw");
        account.put("resource", "test");
        account.put("server", "chat.example");
        account.put("port", 5222);
        account.put("enabled", "1");
        Device.app().getContentResolver().insert(MelodyProvider.ACCOUNT_URI, account);
        Device.app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        controller = Robolectric.buildService(MelodyService.class).create();
        assertTrue(Device.waitFor(15, () -> MelodyService.getInstance().isAuthenticated()));
    }

    @After
    public void tearDown() {
        other.disconnect();
        controller.destroy();
        Device.shutdown();
    }

    private ActivityChatDetails open() {
        return Device.start(new Intent(Device.app(), ActivityChatDetails.class).putExtra("account", me)
                .putExtra("jid", peer));
    }

    private PacketCollector from(final String namespace) {
        return other.createPacketCollector(new PacketFilter() {
            public boolean accept(Packet packet) {
                return packet instanceof Message && (namespace == null ? ((Message) packet).getBody() != null
                        : packet.getExtension(namespace) != null);
            }
        });
    }

    private static int tick(ListView list, int row) {
        ImageView status = (ImageView) list.getChildAt(row).findViewById(R.id.image_status);
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void textIsSentDeliveredAndRead() throws Exception {
        PacketCollector states = from("http://jabber.org/protocol/chatstates"), texts = from(null);
        ActivityChatDetails chat = open();
        Device.type(chat, R.id.messageInput, "مرحبا");
        assertNotNull(states.nextResult(5000).getExtension("composing", "http://jabber.org/protocol/chatstates"));
        chat.findViewById(R.id.SendButton).performClick();
        Message sent = (Message) texts.nextResult(5000);
        assertEquals("مرحبا", sent.getBody());
        final ListView list = (ListView) chat.findViewById(R.id.listview);
        assertTrue(Device.waitFor(5, () -> list.getChildCount() == 1));
        assertEquals(R.drawable.msg_status_server_receive, tick(list, 0));

        Message receipt = new Message(me, Message.Type.chat);
        receipt.setPacketID(sent.getPacketID());
        receipt.addExtension(new ReceiptExtension("received", sent.getPacketID()));
        other.sendPacket(receipt);
        assertTrue(Device.waitFor(5, () -> tick(list, 0) == R.drawable.msg_status_client_received));
        Message read = new Message(me, Message.Type.chat);
        read.setPacketID(sent.getPacketID());
        read.addExtension(new Reding("nawrs", sent.getPacketID()));
        other.sendPacket(read);
        assertTrue(Device.waitFor(5, () -> tick(list, 0) == R.drawable.message_got_read_receipt_from_target));
    }
}
