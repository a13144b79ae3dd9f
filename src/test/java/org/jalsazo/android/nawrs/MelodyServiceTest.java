package org.jalsazo.android.nawrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.jalsazo.Device;
import org.jalsazo.Server;
import org.jalsazo.android.Chats.ChatsDetails;
import org.jalsazo.android.Chats.Tools;
import org.jalsazo.android.MemberAdapter.Contact;
import org.jalsazo.android.dbsqlitfor.MelodyProvider;
import org.jalsazo.android.talk.EventObserver;
import org.jalsazo.android.talk.Global;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.filter.PacketIDFilter;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Packet;
import other.melody.ejabberd.packet.Presence;
import other.melody.xmpp.packet.ReceiptExtension;
import other.melody.xmpp.packet.Reding;

/**
 * The service started as Android starts it, on an enabled account of the provider, against the
 * local server; a second account on a plain connection is the peer.
 */
@RunWith(RobolectricTestRunner.class)
public class MelodyServiceTest {
    private Application app;
    private MelodyService service;
    private String me, peer;
    private XMPPConnection peerConnection;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String name = Server.fresh("core"), peerName = Server.fresh("peer");
        me = name + "@chat.example";
        peer = peerName + "@chat.example";
        Server.register(name, "pw");
        Server.register(peerName, "pw");
        service = Device.signIn(me, "pw");
        peerConnection = Server.login(peerName, "pw");
    }

    @After
    public void tearDown() {
        Device.shutdown(peerConnection);
    }

    private static void waitFor(Callable<Boolean> condition) {
        assertTrue("timed out", Device.waitFor(15, condition));
    }

    private Cursor row(String jid, String id) {
        Cursor c = app.getContentResolver().query(MelodyProvider.CONTENT_URI, null, "jid = ? AND id = ?",
                new String[]{jid, id}, "_id");
        return c.moveToFirst() ? c : null;
    }

    private String column(String jid, String id, String name) {
        Cursor c = row(jid, id);
        return c == null ? null : c.getString(c.getColumnIndex(name));
    }

    private Notification notification(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    private boolean broadcast(String action, String extra, String value) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction()) && (extra == null || value.equals(i.getStringExtra(extra)))) {
                return true;
            }
        }
        return false;
    }

    private Message toMe(String id) {
        Message m = new Message(me + "/test", Message.Type.chat);
        m.setPacketID(id);
        return m;
    }

    @Test
    public void peerMessageIsStoredCountedNotifiedAndItsReceiptAnswered() throws Exception {
        PacketCollector receipts = peerConnection.createPacketCollector(new PacketIDFilter("1001"));
        Message m = toMe("1001");
        m.setBody("hello core");
        m.addExtension(new ReceiptExtension("request", null));
        peerConnection.sendPacket(m);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row(peer, "1001") != null && notification(peer.hashCode()) != null;
            }
        });
        assertEquals("hello core", column(peer, "1001", "body"));
        assertEquals("hello core", service.getMessageListNew(me, peer).get(0).getContent());
        assertEquals(1, Global.contactListenerx.getContact(peer).cunt);
        assertEquals("hello core", shadowOf(notification(peer.hashCode())).getContentText());
        assertTrue(broadcast("org.jalsazo.android.NEW_MESSAGE", "jid", peer));
        Packet receipt = receipts.nextResult(5000);
        assertEquals("received", ((ReceiptExtension) receipt.getExtension(ReceiptExtension.NAMESPACE)).getElementName());
    }

    @Test
    public void sentMessageReachesThePeerAndIsMarkedDeliveredAndRead() throws Exception {
        Contact friend = new Contact();
        friend.jid = peer;
        final String id = "" + System.currentTimeMillis();
        PacketCollector sent = peerConnection.createPacketCollector(new PacketIDFilter(id));
        service.sendMessageNew(new ChatsDetails(id, Tools.GetTime(), friend, "hi peer", true, "msg",
                ChatsDetails.Reciv.send, false, false, null, null, null, 0));
        Message got = (Message) sent.nextResult(5000);
        assertEquals("hi peer", got.getBody());
        assertNotNull(got.getExtension(ReceiptExtension.NAMESPACE));
        assertEquals("true", column(peer, id, "me"));
        assertEquals("send", column(peer, id, "received"));

        Message receipt = toMe(id);
        receipt.addExtension(new ReceiptExtension("received", id));
        peerConnection.sendPacket(receipt);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "stlam".equals(column(peer, id, "received"));
            }
        });
        Message read = toMe(id);
        read.addExtension(new Reding("nawrs", id));
        peerConnection.sendPacket(read);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "red".equals(column(peer, id, "received"));
            }
        });
        assertEquals(ChatsDetails.Reciv.red, service.getMessageListNew(me, peer).get(0).getReceived());
    }

    @Test
    public void peerPresenceReachesStatusAndUpdateStatus() throws Exception {
        final List<String> updated = new ArrayList<String>();
        Global.eventListener.addObserver(new EventObserver() {
            public void onEvent(int event, String name, Bundle data, ChatsDetails file) {
                updated.add(data.getString("jid"));
            }
        }, 266);
        Presence away = new Presence(Presence.Type.available);
        away.setMode(Presence.Mode.away);
        away.setStatus("at lunch");
        away.setTo(me + "/test");
        peerConnection.sendPacket(away);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return updated.contains(peer);
            }
        });
        assertEquals("at lunch", service.getStatus(me, peer));
        assertEquals(3, MelodyService.getDrawableByPresence(service.getPresence(me, peer)));
    }

    @Test
    public void fileOfferIsNotified() throws Exception {
        IQ offer = new IQ() {
            public String getChildElementXML() {
                return "<si xmlns=\"http://jabber.org/protocol/si\" id=\"s1\" profile=\"http://jabber.org/protocol/si/profile/file-transfer\">"
                        + "<file xmlns=\"http://jabber.org/protocol/si/profile/file-transfer\" name=\"a.txt\" size=\"3\"/></si>";
            }
        };
        offer.setType(IQ.Type.SET);
        offer.setTo(me + "/test");
        peerConnection.sendPacket(offer);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return notification(5) != null;
            }
        });
    }

    @Test
    public void networkLossClosesTheAccountAndNetworkReturnReconnectsIt() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !service.isAuthenticated();
            }
        });
        assertTrue(broadcast("org.jalsazo.android.CONNECTION_CLOSED", null, null));
        assertEquals("انقطع الاتصال!", shadowOf(notification(4)).getContentText());

        shadowOf(cm).setActiveNetworkInfo(connected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return service.isAuthenticated();
            }
        });
    }
}
