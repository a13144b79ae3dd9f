/*
 * Models one row of a chat or roster list. A Type tag and an optional RosterEntry are fixed at
 * construction; the JID, name, time, unread count, attached object and collapsed flag are filled
 * in later through setters. The is* checks test the tag.
 */
package org.jalsazo.android;

import org.jalsazo.android.xl.CommonTime;

import other.melody.ejabberd.RosterEntry;

public class ChatsItem {
	

	private String jid = null;
			private String name;
	private boolean isCollapsed = false;

	private CommonTime time;
	private int count;
	private Object object;

	private Type type;
	private RosterEntry entry;
	
	/**
	 * Only the type and entry are set here, so jid, name, time and object stay null and count
	 * stays 0 until their setters run.
	 */
	public  ChatsItem(Type type1, RosterEntry entry) {

		type = type1;
		this.entry = entry;

	}

	public String getJid() {
		return jid;
	}

	public CommonTime getTime() {
		return time;
	}

	public int getCount() {
		return count;
	}

	public Object getObject() {
		return object;
	}

	public boolean isGroup() {
		return type == Type.group;
	}

	public boolean isEntry() {
		return type == Type.entry;
	}

	public boolean isSelf() {
		return type == Type.self;
	}

	public boolean isMuc() {
		return type == Type.muc;
	}

	public boolean isCollapsed() {
		return isCollapsed;
	}

	public RosterEntry getEntry() {
		return entry;
	}

	public void setCollapsed(boolean collapsed) {
		isCollapsed = collapsed;
	}

	public void setName(String name) {
		this.name = name;
	}	

	public void setJid(String jid) {
		this.jid = jid;
	}

	public void setTime(CommonTime time) {
		this.time = time;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	/**
	 * A non-empty roster name wins, then the entry's user; the name from setName is returned only
	 * when there is no entry, so it is ignored for entry-backed rows.
	 */
	public String getName() {
		if (entry == null)
			return name;
		else if (entry.getName() != null && entry.getName().length() > 0)
			return entry.getName();
		else
			return entry.getUser();
	}

	public enum Type {
		account, group, entry, self, muc;
	}

}
