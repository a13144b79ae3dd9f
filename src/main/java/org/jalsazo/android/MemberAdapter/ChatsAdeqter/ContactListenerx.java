/*
 * Keeps conversations in a map keyed by jid for lookup and in a list for order. Add, update and
 * remove keep both in step, and remove and clear announce the change through Global.eventListener.
 */
package org.jalsazo.android.MemberAdapter.ChatsAdeqter;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalsazo.android.talk.Global;

public class ContactListenerx {
	
	public boolean start = false;
	public Map<String, Contactx> mContactMap;
	public List<Contactx> mContactList;
	public ContactComparatorx mContactComparatorx;

	public ContactListenerx() {
		mContactMap = new HashMap<String, Contactx>();
		mContactList = new ArrayList<Contactx>();
	}

	public Contactx getContact(String jid) {
		return mContactMap.get(jid);
	}

	public void addContact(Contactx c) {
		mContactMap.put(c.jid, c);
		mContactList.add(getInsertIndex(c), c);
		Bundle bundle = new Bundle();
		bundle.putString("jid", c.jid);
	}

	public void removeContact(Contactx c) {
		mContactMap.remove(c.jid);
		mContactList.remove(c);
		Bundle bundle = new Bundle();
		bundle.putString("jid", c.jid);
		Global.eventListener.sendEvent(2,"CONTACT_REMOVED", bundle, null);
	}

	public void updateContact(Contactx c) {
		mContactMap.put(c.jid, c);
		// remove works by Contactx identity, since equals is not overridden, so only this same
		// object is taken out before it is reinserted.
		mContactList.remove(c);
		mContactList.add(getInsertIndex(c), c);
		Bundle bundle = new Bundle();
		bundle.putString("jid", c.jid);
	}

	/**
	 * The loop only halves pos toward start and never compares items, so the result is 0 for an
	 * empty list and 1 otherwise; e.g. with 4 items pos goes 4, 2, 1.
	 */
	public int getInsertIndex(Contactx c) {
		int count = mContactList.size();
		if (count == 0) {
			// List is empty
			return 0;
		}
		int start = 0;
		int pos = count;
		Contactx lastItem = null;
		while (Math.abs(start - pos) > 1) {
			pos = start + (pos - start) / 2;
			lastItem = mContactList.get(pos);
		}
		return pos;
	}

	public void clear() {
		mContactMap.clear();
		mContactList.clear();
		Bundle bundle = new Bundle();
		bundle.putString("jid", "");
		Global.eventListener.sendEvent(2,"", bundle, null);
	}
}
