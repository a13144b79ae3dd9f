/*
 * A ChatMessage that also carries a row id and unread count; the second constructor copies six
 * message fields from another message.
 */
package org.jalsazo.android.talk;

public class RecentChatMessage extends ChatMessage {
	public long rowid;
	public int unread;
	RecentChatMessage() {
	}
	
	RecentChatMessage(ChatMessage other, int unread_, long rowid_) {
		rowid = rowid_;
		unread = unread_;
		jid = other.jid;
		name = other.name;
		timestamp = other.timestamp;
		type = other.type;
		message = other.message;
		groupchat =other.groupchat;
	}
}
