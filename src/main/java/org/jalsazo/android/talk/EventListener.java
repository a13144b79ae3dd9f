/*
 * Sends events to observers by bit mask. Each observer is stored with a condition value, and
 * sendEvent calls it when that value shares any bit with the event code. Delivery runs on the
 * caller's thread in HashMap order, so observers are not called in any fixed order.
 */
package org.jalsazo.android.talk;

import android.os.Bundle;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.jalsazo.android.Chats.ChatsDetails;

public class EventListener {
        public static final int CONNECTED_SERVICE = 7;
        public static final int CHAT_MESSAGE_ADDED = 4;
        public static final int CHAT_STATE = 5;
        public static final int EL_TMEYZ = 8;

	/**
	 * Powers of two can be ORed into one condition. 266 is 256+8+2, so an UPDATE_STATUS event also
	 * reaches observers registered for UNREAD_MESSAGE_CHANGED.
	 */
	public static final int SETTINGS_CHANGED = 16;
	public static final int UPDATE_STATUS = 266; 
	
	public static final int ADD_FRIEND = 32;
	public static final int MSG_ERROR = 64;
	public static final int INVITE_ROOM = 128;
	public static final int UNREAD_MESSAGE_CHANGED = 256;
	public static final int AVATAR_CHANGED = 1024;
	
	public static final int RECENT_CHANGED = 2048;
	public static final int ROOM_CHANGED = 923;
	
	public Map<EventObserver, Integer> mObserverMap = new HashMap<EventObserver, Integer>();
	
	/**
	 * Registering the same observer again replaces its condition instead of adding a second entry.
	 */
	public void addObserver(EventObserver observer, int cond) {
            mObserverMap.put(observer, cond);
	}
	
	public void removeObserver(EventObserver observer) {
            mObserverMap.remove(observer);
	}
	
	/**
	 * If an observer adds or removes observers during delivery, the iterator can throw; the
	 * exception is printed and the remaining observers are not called.
	 */
	public void sendEvent(int event , String jid, Bundle data, ChatsDetails details) {
            try {
                Iterator<Entry<EventObserver, Integer>> i = mObserverMap.entrySet().iterator();
                while (i.hasNext()) {
                    Entry<EventObserver, Integer> entry = i.next();
                    if ((entry.getValue() & event) != 0) {
                        entry.getKey().onEvent(event, jid, data, details);
                    }
                }
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            }
	}

}
