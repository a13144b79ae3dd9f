/*
 * Plain data record for one conversation row: jid, display name, last message, type, time and
 * unread count.
 */
package org.jalsazo.android.MemberAdapter.ChatsAdeqter;

import org.jalsazo.android.xl.CommonTime;

public class Contactx {

	public static enum Type {user, invite, adfrind, room,chatroom};
	public String jid;
	public String name;
	public String msg;
	public Type type;
	public CommonTime timestamp;
	public int count;
	public String avatarHash = "";

	public Contactx() {
		type = Type.user;
		jid = "";
		name = "";
		msg = "";
		count = 0;
		avatarHash = "";
		// The timestamp starts at 0 rather than null, so the timestamp sort can compare it.
		timestamp = new CommonTime(0L);
	}

}
