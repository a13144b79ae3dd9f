/*
 * Keeps the roster twice: a map from jid for lookup, and a list in ContactComparator order for
 * display. Add and update put each contact at the slot found by a binary search, so the list must
 * already be sorted when they are called. setSortByName re-sorts the whole list. Contacts should
 * change only through these methods so that the map and the list stay in step.
 */
package org.jalsazo.android.talk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalsazo.android.MemberAdapter.Contact;
import org.jalsazo.android.nawrs.MelodyService;

public class ContactListener {
	/**
	 * Keyed by jid, so a later contact with the same jid replaces the earlier map entry.
	 */
	public Map<String, Contact> mContactMap = new HashMap<String, Contact>();
	public List<Contact> mContactList = new ArrayList<Contact>();
	
	public ContactComparator mContactComparator = new ContactComparator();
	
	public Contact getContact(String jid) {
            return mContactMap.get(jid);
	}
	
	public void addContact(Contact contact) {
            mContactMap.put(contact.jid, contact);
            mContactList.add(getInsertIndex(contact), contact);
            Bundle data = new Bundle();
            data.putString("jid", contact.jid);
	}
	
	public void removeContact(Contact contact) {
            mContactMap.remove(contact.jid);
            mContactList.remove(contact);
            
            Bundle data = new Bundle();
            data.putString("jid", contact.jid);
	}
	
	public void updateContact(Contact contact) {
		mContactMap.put(contact.jid, contact);
		// Removed and then reinserted because a changed name or status can move the contact's
		// place in the order.
		mContactList.remove(contact);
		mContactList.add(getInsertIndex(contact), contact);
		Bundle data = new Bundle();
		data.putString("jid", contact.jid);
	}
	
	/**
	 * Binary search for the slot after every contact that does not sort after the given one, so
	 * equal contacts go behind existing ones. Example: with sorted A, B, C and a contact between B
	 * and C, pos 1 sets low to 1, pos 2 sets high to 2, and the result is 2.
	 */
	public int getInsertIndex(Contact contact) {
		int low = 0;
		int high = mContactList.size();
		if (high == 0) return 0;
		
		while (Math.abs(low - high) > 1) {
			int pos = (high + low) / 2;
			Contact con = mContactList.get(pos);
			if (con != null && mContactComparator.compare(contact, con) < 0) {
				high = pos;
			}
			else {
				low = pos;
			}
		}
		// The loop never tests index 0 when low stays there, so this check lets a contact that
		// sorts before the first entry go in at 0.
		Contact con = mContactList.get(low);
		if (con != null && mContactComparator.compare(contact,  con) < 0)
			return low;
		else
			return low + 1;
	}
	
	public void setSortByName(boolean byName) {
		mContactComparator.mSortByStatus = true;
		try {
			// Errors raised during the sort are printed and the list is left as the sort left it.
			Collections.sort(mContactList, mContactComparator);
		} catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                    
		} catch (NullPointerException e) {
                    e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
		}
		Bundle data = new Bundle();
		data.putString("jid", "");
	}

	public void clear() {
		mContactMap.clear();
		mContactList.clear();
	}
	
	/**
	 * Walks from the end so that removals do not shift the indexes still to be visited; only
	 * contacts of type user are removed.
	 */
	public void clearall(MelodyService service) {
		try{
			for(int i=mContactList.size()-1;i>=0;i--){
			if (mContactList.get(i).type == Contact.Type.user)
			removeContact(Global.contactListener.mContactList.get(i));
			}
		}catch(NullPointerException e){
			e.printStackTrace();
		 }
	}
}
