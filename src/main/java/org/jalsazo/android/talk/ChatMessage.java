/*
 * One chat entry as public fields; the constructor sets empty strings, the current time and the
 * info type, so no field starts out null.
 */
package org.jalsazo.android.talk;

public class ChatMessage {
	public static final int MESSAGE_TYPE_INFO = 1;
	public static final int MESSAGE_TYPE_INCOMING = 2;
	public static final int MESSAGE_TYPE_OUTGOING = 3;
	public static final int MESSAGE_TYPE_INVITE = 4;
	
	public String jid;
	public String name;
	public CommonTime timestamp;
	public String message;
	public int type;
	public boolean groupchat;
	
	public ChatMessage() {
		jid = "";
		name = "";
		timestamp = new CommonTime();
		message = "";
		type = MESSAGE_TYPE_INFO;
	}
}
