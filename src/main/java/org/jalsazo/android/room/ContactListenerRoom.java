/*
 * Keeps rooms both in a map keyed by room jid for lookup and in a list sorted by room jid for
 * display; each change updates both.
 */
package org.jalsazo.android.room;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactListenerRoom {
    public Map<String, Groupx> mContactMap;
    public List<Groupx> mContactList;
    public boolean start = false;

    public ContactListenerRoom() {
        mContactMap = new HashMap<String, Groupx>();
        mContactList = new ArrayList<Groupx>();
    }

    public Groupx getContact(String jid) {
        return mContactMap.get(jid);
    }

    /**
     * A room already present gets its map entry replaced and a second list entry; updateContact
     * removes the given object from the list before reinserting it.
     */
    public void addContact(Groupx contact) {
        mContactMap.put(contact.room, contact);
        mContactList.add(getInsertIndex(contact), contact);
    }

    public void removeContact(Groupx contact) {
        Log.e("eventevent", String.valueOf(contact));
        mContactMap.remove(contact.room);
        mContactList.remove(contact);
    }

    public void updateContact(Groupx contact) {
        mContactMap.put(contact.room, contact);
        mContactList.remove(contact);
        mContactList.add(getInsertIndex(contact), contact);
    }

    /**
     * Binary search for the first index whose room sorts after the new one, so equal rooms go
     * after existing ones. Example with rooms a, c, e and new d: mid 1 (c) moves start to 1, mid 2
     * (e) moves end to 2, then d is not before c, giving 2.
     */
    public int getInsertIndex(Groupx contact) {
        int start = 0;
        int end = mContactList.size();
        if (end == 0) {
            return 0;
        }
        while (Math.abs(start - end) > 1) {
            int mid = (start + end) / 2;
            Groupx curEntry = mContactList.get(mid);
            // Rooms are kept in the order of their jids.
            if (contact.room.compareTo(curEntry.room) < 0) {
                end = mid;
            } else {
                start = mid;
            }
        }
        // start is never compared in the loop, so it is tested here.
        return contact.room.compareTo(mContactList.get(start).room) < 0 ? start : start + 1;
    }

    public void clear() {
        mContactMap.clear();
        mContactList.clear();
    }
}
