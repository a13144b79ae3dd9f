package org.jalsazo.android.nawrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.jalsazo.Device;
import org.jalsazo.R;
import org.jalsazo.Server;
import org.jalsazo.android.DiscoItem;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import other.melody.xmpp.muc.MultiUserChat;

/**
 * Service discovery for a signed-in account of chathost.example (the host SDiscovery queries),
 * against the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class SDiscoveryTest {

    @Test
    public void listsTheServerItemsARoomServiceItemsAndNoneOfAMissingNode() throws Exception {
        String name = Server.fresh("disco") + "@chathost.example";
        Server.register(name, "pw");
        String room = Server.fresh("room") + "@conference.chathost.example";
        new MultiUserChat(Device.signIn(name, "pw").getConnection(name), room).join("disco");

        SDiscovery screen = Device.start(new Intent(Device.app(), SDiscovery.class));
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
    }

    @After
    public void tearDown() {
        Device.shutdown();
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
