package org.jalsazo.android.nawrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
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

/**
 * Service discovery of chathost.example (the host SDiscovery queries) for a signed-in account of
 * chat.example (the one host the login screen takes), against the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class SDiscoveryTest {

    @Test
    public void listsTheServerItemsAndDrillsIntoItsCommandsNode() throws Exception {
        String name = Server.register(Server.fresh("disco"), "pw") + "@chat.example";
        Device.signIn(name, "pw");

        SDiscovery screen = Device.start(new Intent(Device.app(), SDiscovery.class));
        ListView list = (ListView) screen.findViewById(R.id.list);
        List<String> root = new ArrayList<String>();
        for (DiscoItem item : items(list, null)) {
            root.add(item.getJid());
        }
        int at = root.indexOf("conference.chathost.example");
        list.getOnItemLongClickListener().onItemLongClick(list, null, at, at);
        assertEquals("البحث عن غرف", ShadowToast.getTextOfLatestToast());
        // a tap on it says the same
        ShadowToast.reset();
        list.performItemClick(null, at, at);
        assertEquals("البحث عن غرف", ShadowToast.getTextOfLatestToast());

        // a tap on the host's own item, its ad-hoc commands node, lists the commands anyone may run
        at = root.indexOf("chathost.example");
        ListAdapter shown = list.getAdapter();
        list.performItemClick(null, at, at);
        assertEquals("uptime", items(list, shown).get(0).getNode());
        // a command node has no items: the error answer leaves the list empty
        shown = list.getAdapter();
        list.performItemClick(null, 0, 0);
        assertEquals(0, items(list, shown).size());
    }

    @After
    public void tearDown() {
        Device.shutdown();
    }

    /** The items of the list once a task other than the one that set old has filled it. */
    private static List<DiscoItem> items(ListView list, ListAdapter old) {
        assertTrue("timed out", Device.waitFor(15, () -> list.getAdapter() != null && list.getAdapter() != old));
        List<DiscoItem> items = new ArrayList<DiscoItem>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((DiscoItem) list.getItemAtPosition(i));
        }
        return items;
    }
}
