package org.jalsazo.android.nawrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.jalsazo.R;
import org.jalsazo.android.DiscoItem;
import org.jalsazo.android.dbsqlitfor.MelodyProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.filter.PacketIDFilter;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Registration;
import other.melody.xmpp.muc.MultiUserChat;

/**
 * Service discovery for a signed-in account of chathost.example (the host SDiscovery queries),
 * against the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class SDiscoveryTest {

    @Test
    public void listsTheServerItemsARoomServiceItemsAndNoneOfAMissingNode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String name = "disco" + System.nanoTime();
        XMPPConnection c = new XMPPConnection("chathost.example");
        c.connect();
        Registration r = new Registration();
        r.setPacketID(name);
        r.setType(IQ.Type.SET);
        r.setTo("chathost.example");
        r.addRequiredFieldu("<username>" + name + "</username><password>pw</password>");
        PacketCollector collector = c.createPacketCollector(new PacketIDFilter(name));
        c.sendPacket(r);
        assertNull(((IQ) collector.nextResult(5000)).getError());
        c.disconnect();
        ContentValues values = new ContentValues();
        values.put("jid", name + "@chathost.example");
        values.put("password", "pw");
        values.put("resource", "test");
        values.put("server", "chathost.example");
        values.put("port", 5222);
        values.put("enabled", "1");
        app.getContentResolver().insert(MelodyProvider.ACCOUNT_URI, values);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ServiceController<MelodyService> service = Robolectric.buildService(MelodyService.class).create();
        for (int i = 0; !service.get().isAuthenticated(); i++) {
            assertTrue("not signed in", i < 300);
            idle();
        }
        String room = "room" + System.nanoTime() + "@conference.chathost.example";
        new MultiUserChat(service.get().getConnection(name + "@chathost.example"), room).join("disco");

        SDiscovery screen = Robolectric.buildActivity(SDiscovery.class, new Intent(app, SDiscovery.class))
                .setup().get();
        ListView list = (ListView) screen.findViewById(R.id.list);
        assertTrue(jids(list, null).contains("conference.chathost.example"));
        int at = jids(list, null).indexOf("conference.chathost.example");
        list.getOnItemLongClickListener().onItemLongClick(list, null, at, at);
        assertEquals("البحث عن غرف", ShadowToast.getTextOfLatestToast());

        // A tap drills only into the host's own nodes, which this server's root list has none of;
        // the same task on the room service lists its public rooms.
        screen.input = "conference.chathost.example";
        screen.initx(null);
        assertTrue(jids(list, list.getAdapter()).contains(room));
        // An error answer (no such node) leaves the empty list.
        screen.input = "chathost.example";
        screen.initx("no-such-node");
        assertEquals(0, jids(list, list.getAdapter()).size());
        service.destroy();
    }

    /** The jids of the list once a task other than the one that set old has filled it. */
    private static List<String> jids(ListView list, ListAdapter old) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (list.getAdapter() == null || list.getAdapter() == old) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
        List<String> jids = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            jids.add(((DiscoItem) list.getItemAtPosition(i)).getJid());
        }
        return jids;
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }
}
