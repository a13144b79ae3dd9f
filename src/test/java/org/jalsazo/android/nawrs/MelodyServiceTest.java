/*
 * Runs the chat service as Device.signIn starts it, with a peer account on a plain connection, and
 * checks how it handles incoming presence, a file transfer offer and the loss and return of the
 * network. setUp registers two fresh accounts and keeps the service and the peer connection;
 * tearDown closes the peer connection. Each test pushes packets or connectivity broadcasts, polls
 * for up to 15 through waitFor, then reads results from the service, the event listener or the
 * posted notifications.
 */
package org.jalsazo.android.nawrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.jalsazo.Device;
import org.jalsazo.Server;
import org.jalsazo.android.Chats.ChatsDetails;
import org.jalsazo.android.talk.EventObserver;
import org.jalsazo.android.talk.Global;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Presence;

/**
 * The service started as Android starts it, on an enabled account of the provider, against the
 * local server; a second account on a plain connection is the peer.
 */
@RunWith(RobolectricTestRunner.class)
public class MelodyServiceTest {
    private Application app;
    private MelodyService service;
    /**
     * Full addresses with the chat.example domain, as the service's lookups take them.
     */
    private String me, peer;
    private XMPPConnection peerConnection;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String name = Server.register(Server.fresh("core"), "pw"), peerName = Server.register(Server.fresh("peer"), "pw");
        me = name + "@chat.example";
        peer = peerName + "@chat.example";
        service = Device.signIn(me, "pw");
        peerConnection = Server.login(peerName, "pw");
    }

    @After
    public void tearDown() {
        Device.shutdown(peerConnection);
    }

    /**
     * Fails with "timed out" if the condition does not hold within 15.
     */
    private static void waitFor(Callable<Boolean> condition) {
        assertTrue("timed out", Device.waitFor(15, condition));
    }

    /**
     * Looks up a posted notification by id through the shadow manager, giving null while none is
     * posted. These tests use 5 for the file offer and 4 for the lost connection.
     */
    private Notification notification(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    @Test
    public void peerPresenceReachesStatusAndUpdateStatus() throws Exception {
        final List<String> updated = new ArrayList<String>();
        // Records the jid of each event with code 266 from the event listener; the peer's jid
        // appears there once its presence has been handled.
        Global.eventListener.addObserver(new EventObserver() {
            public void onEvent(int event, String name, Bundle data, ChatsDetails file) {
                updated.add(data.getString("jid"));
            }
        }, 266);
        Presence away = new Presence(Presence.Type.available);
        away.setMode(Presence.Mode.away);
        away.setStatus("at lunch");
        // Sent straight to my test resource, with no roster subscription between the accounts.
        away.setTo(me + "/test");
        peerConnection.sendPacket(away);
        waitFor(() -> updated.contains(peer));
        assertEquals("at lunch", service.getStatus(me, peer));
        // Away mode must map to status code 3 through getStatusCode.
        assertEquals(3, MelodyService.getStatusCode(service.getPresence(me, peer)));
    }

    @Test
    public void fileOfferIsNotified() throws Exception {
        // A raw IQ carrying a stream initiation offer for a 3-byte file; no transfer follows, and
        // only the notification is checked.
        IQ offer = new IQ() {
            public String getChildElementXML() {
                return "<si xmlns=\"http://jabber.org/protocol/si\" id=\"s1\" profile=\"http://jabber.org/protocol/si/profile/file-transfer\">"
                        + "<file xmlns=\"http://jabber.org/protocol/si/profile/file-transfer\" name=\"a.txt\" size=\"3\"/></si>";
            }
        };
        offer.setType(IQ.Type.SET);
        offer.setTo(me + "/test");
        peerConnection.sendPacket(offer);
        waitFor(() -> notification(5) != null);
    }

    @Test
    public void networkLossClosesTheAccountAndNetworkReturnReconnectsIt() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network info is kept so each round can restore it.
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // Two rounds: the second shows that a later return of the network reconnects again after
        // the first retry thread has ended.
        for (int round = 0; round < 2; round++) {
            // A disconnected wifi network followed by the broadcast must close the session, send
            // the connection-closed broadcast and post notification 4.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            waitFor(() -> !service.isAuthenticated());
            assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "org.jalsazo.android.CONNECTION_CLOSED".equals(i.getAction())));
            assertEquals("انقطع الاتصال!", shadowOf(notification(4)).getContentText());

            // Restoring the saved info and broadcasting again must sign the service back in.
            shadowOf(cm).setActiveNetworkInfo(connected);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            waitFor(() -> service.isAuthenticated());
            // the retry thread ends once signed in; the next return must start another
            waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getClass().getName().startsWith("org.jalsazo.android.receivers.ChangeConnectionReceiver")));
        }
    }
}
