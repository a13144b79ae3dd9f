package other.melody.xmpp.muc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.SharedPreferences;

import org.jalsazo.android.Chats.ChatsDetails;
import org.jalsazo.android.Chats.Tools;
import org.jalsazo.android.MemberAdapter.Contact;
import org.jalsazo.android.MessageLog;

import other.melody.ejabberd.Connection;
import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.PacketListener;
import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.filter.PacketFilter;
import other.melody.ejabberd.packet.DefaultPacketExtension;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Packet;
import other.melody.ejabberd.packet.PacketExtension;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.packet.MUCAdmin;
import other.melody.xmpp.packet.MUCUser;

/**
 * A multi-user chat room (XEP-0045) joined over one connection: join and leave, nickname,
 * occupants as their presences tell, affiliation lists, and participant events.
 */
public class MultiUserChat {

	private static final String MUC_NS = "http://jabber.org/protocol/muc";

	private final Connection connection;
	private final String room;
	private volatile String nickname;
	private volatile boolean joined;
	private final Map<String, Presence> occupants = new ConcurrentHashMap<String, Presence>();
	private final CopyOnWriteArrayList<ParticipantStatusListener> participantListeners = new CopyOnWriteArrayList<ParticipantStatusListener>();

	/** Nick awaited by join or changeNickname, and the presence that answered it. */
	private final Object pendingLock = new Object();
	private String pendingNick;
	private Presence pendingAnswer;

	private final PacketListener presenceListener = new PacketListener() {
		public void processPacket(Packet packet) {
			presenceReceived((Presence) packet);
		}
	};
	private final PacketFilter presenceFilter = new PacketFilter() {
		public boolean accept(Packet packet) {
			return packet instanceof Presence && packet.getFrom() != null
					&& StringUtils.parseBareAddress(packet.getFrom()).equalsIgnoreCase(room);
		}
	};

	public MultiUserChat(Connection connection, String room) {
		this.connection = connection;
		this.room = room.toLowerCase();
	}

	/** Tells the listener of muc#user invitations arriving over the connection. */
	public static void addInvitationListener(final Connection conn, final InvitationListener listener) {
		conn.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				Message message = (Message) packet;
				MUCUser user = (MUCUser) message.getExtension("x", MUCUser.NAMESPACE);
				listener.invitationReceived(conn, message.getFrom(), user.getInvite().getFrom(),
						user.getInvite().getReason(), user.getPassword(), message);
			}
		}, new PacketFilter() {
			public boolean accept(Packet packet) {
				if (!(packet instanceof Message) || ((Message) packet).getType() == Message.Type.error) return false;
				PacketExtension x = packet.getExtension("x", MUCUser.NAMESPACE);
				return x instanceof MUCUser && ((MUCUser) x).getInvite() != null;
			}
		});
	}

	public String getRoom() {
		return room;
	}

	/** The nickname in the room, null when not joined. */
	public String getNickname() {
		return nickname;
	}

	public boolean isJoined() {
		return joined;
	}

	public void addParticipantStatusListener(ParticipantStatusListener listener) {
		participantListeners.addIfAbsent(listener);
	}

	public void join(String nickname) throws XMPPException {
		join(nickname, null, null, Connection.REPLY_TIMEOUT);
	}

	public void join(String nickname, String password) throws XMPPException {
		join(nickname, password, null, Connection.REPLY_TIMEOUT);
	}

	public void join(String nickname, String password, DiscussionHistory history, long timeout) throws XMPPException {
		join(nickname, password, history, timeout, null);
	}

	/**
	 * Enters the room as nickname with an available presence (presence's status and mode when
	 * given) and waits up to timeout ms for the room's answer. A taken nickname fails with a
	 * message holding "999", a malformed one with "400"; no connection with "Not connected to".
	 */
	public synchronized void join(String nickname, String password, DiscussionHistory history, long timeout,
			Presence presence) throws XMPPException {
		if (joined) leave();
		String x = "<x xmlns=\"" + MUC_NS + "\">"
				+ (password != null ? "<password>" + StringUtils.escapeForXML(password) + "</password>" : "")
				+ (history != null ? history.toXML() : "") + "</x>";
		Presence join = new Presence(Presence.Type.available);
		if (presence != null) {
			join.setStatus(presence.getStatus());
			join.setMode(presence.getMode());
			join.setPriority(presence.getPriority());
		}
		join.setTo(room + "/" + nickname);
		if (connection.caps != null) join.addExtension(connection.caps);
		join.addExtension(xExtension(MUC_NS, x));
		connection.addPacketListener(presenceListener, presenceFilter);
		Presence answer;
		try {
			answer = await(join, nickname, timeout);
		} catch (XMPPException e) {
			connection.removePacketListener(presenceListener);
			throw e;
		} catch (IllegalStateException e) {
			connection.removePacketListener(presenceListener);
			throw e;
		}
		this.nickname = StringUtils.parseResource(answer.getFrom());
		joined = true;
	}

	/** Sends the presence and waits for the room's presence of nick (own or error). */
	private Presence await(Presence presence, String nick, long timeout) throws XMPPException {
		synchronized (pendingLock) {
			pendingNick = nick;
			pendingAnswer = null;
		}
		connection.sendPacket(presence);
		long end = System.currentTimeMillis() + timeout;
		synchronized (pendingLock) {
			while (pendingAnswer == null) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) break;
				try {
					pendingLock.wait(left);
				} catch (InterruptedException e) {
					break;
				}
			}
			Presence answer = pendingAnswer;
			pendingNick = null;
			if (answer == null) throw new XMPPException("No response from server.");
			if (answer.getError() != null) {
				String message = answer.getError().toString();
				if ("conflict".equals(answer.getError().getCondition())) message = message.replace("(409)", "(999)");
				throw new XMPPException(message);
			}
			return answer;
		}
	}

	/** Takes another nickname in the joined room. */
	public synchronized void changeNickname(String nickname) throws XMPPException {
		if (!joined) throw new IllegalStateException("Must be logged into the room to change nickname.");
		Presence change = new Presence(Presence.Type.available);
		change.setTo(room + "/" + nickname);
		Presence answer = await(change, nickname, Connection.REPLY_TIMEOUT);
		this.nickname = StringUtils.parseResource(answer.getFrom());
	}

	/** Leaves the room with an unavailable presence. */
	public synchronized void leave() {
		if (!joined) return;
		Presence leave = new Presence(Presence.Type.unavailable);
		leave.setTo(room + "/" + nickname);
		joined = false;
		occupants.clear();
		connection.removePacketListener(presenceListener);
		connection.sendPacket(leave);
		nickname = null;
	}

	/** The occupant with that room address (room/nick), or null. */
	public Occupant getOccupant(String user) {
		Presence presence = user == null ? null : occupants.get(user);
		if (presence == null) return null;
		MUCUser x = (MUCUser) presence.getExtension("x", MUCUser.NAMESPACE);
		return x == null || x.getItem() == null ? null : new Occupant(x.getItem());
	}

	/** The presence of the occupant with that room address (room/nick), or null. */
	public Presence getOccupantPresence(String user) {
		return user == null ? null : occupants.get(user);
	}

	/**
	 * Sends text to the room with a millisecond packet id and the user's colour
	 * (preference msgcolor) as thread, and keeps the local copy that the room's echo of this id
	 * later marks delivered. The packet goes out on its own thread.
	 */
	public void sendMessage(String text, SharedPreferences prefs, Contact contact, String myNick) {
		String id = Long.toString(System.currentTimeMillis());
		String color = prefs.getString("msgcolor", "@");
		MessageLog.writeMessageNew(new ChatsDetails(id, Tools.GetTime(), contact, text, true, "msg",
				ChatsDetails.Reciv.send, false, true, color, myNick, null, 0));
		Message message = new Message(room, Message.Type.groupchat);
		message.setPacketID(id);
		message.setBody(text);
		message.setThread(color);
		send(message);
	}

	/**
	 * Sends an uploaded file (kind "img" or "audio") to the room under the id of its local copy,
	 * in the file-message form of Message.getFile, with the label of the kind as body.
	 */
	public void sendMessageFile(String file, SharedPreferences prefs, Contact contact, String msgId, String kind)
			throws XMPPException {
		if (!connection.isConnected()) throw new XMPPException("Not connected to server.");
		Message message = new Message(room, Message.Type.groupchat);
		message.setPacketID(msgId);
		message.setBody(kind.contains("audio") ? "تسجيل صوتي" : "صورة");
		message.setThread(prefs.getString("msgcolor", "@"));
		DefaultPacketExtension x = new DefaultPacketExtension("x", Message.FILE_NAMESPACE);
		x.setValue("file", file);
		x.setValue("type", kind);
		message.addExtension(x);
		send(message);
	}

	private void send(final Message message) {
		new Thread() {
			public void run() {
				try {
					connection.sendPacket(message);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public Collection<Affiliate> getAdmins() throws XMPPException {
		return getAffiliates("admin");
	}

	public Collection<Affiliate> getMembers() throws XMPPException {
		return getAffiliates("member");
	}

	private Collection<Affiliate> getAffiliates(String affiliation) throws XMPPException {
		MUCAdmin get = new MUCAdmin();
		get.setTo(room);
		get.addItem(new MUCAdmin.Item(affiliation, null));
		Collection<Affiliate> result = new ArrayList<Affiliate>();
		for (MUCAdmin.Item item : ((MUCAdmin) connection.request(get)).getItems()) {
			result.add(new Affiliate(item));
		}
		return result;
	}

	/** The room addresses (room/nick) of the occupants present. */
	public Iterator<String> getOccupants() {
		return new ArrayList<String>(occupants.keySet()).iterator();
	}

	/** Invites user (a bare address) through the room; the packet goes out on its own thread. */
	public void invite(String user, String reason) {
		Message message = new Message(room, Message.Type.normal);
		String x = "<x xmlns=\"" + MUCUser.NAMESPACE + "\"><invite to=\"" + StringUtils.escapeForXML(user) + "\">"
				+ (reason != null && reason.length() > 0 ? "<reason>" + StringUtils.escapeForXML(reason) + "</reason>" : "")
				+ "</invite></x>";
		message.addExtension(xExtension(MUCUser.NAMESPACE, x));
		send(message);
	}

	/** An "x" element of the namespace, given as its XML. */
	private static PacketExtension xExtension(final String namespace, final String xml) {
		return new PacketExtension() {
			public String getElementName() {
				return "x";
			}

			public String getNamespace() {
				return namespace;
			}

			public String toXML() {
				return xml;
			}
		};
	}

	/** Sets the subject and waits for the room to announce it; a refusal throws. */
	public void changeSubject(final String subject) throws XMPPException {
		Message message = new Message(room, Message.Type.groupchat);
		final String id = "muc" + System.nanoTime();
		message.setPacketID(id);
		message.setSubject(subject);
		PacketCollector collector = connection.createPacketCollector(new PacketFilter() {
			public boolean accept(Packet packet) {
				if (!(packet instanceof Message) || packet.getFrom() == null
						|| !StringUtils.parseBareAddress(packet.getFrom()).equalsIgnoreCase(room)) return false;
				Message m = (Message) packet;
				return m.getType() == Message.Type.error ? id.equals(m.getPacketID()) : subject.equals(m.getSubject());
			}
		});
		connection.sendPacket(message);
		Message reply = (Message) collector.nextResult(Connection.REPLY_TIMEOUT);
		collector.cancel();
		if (reply == null) throw new XMPPException("No response from server.");
		if (reply.getType() == Message.Type.error) throw new XMPPException(reply.getError());
	}

	/** Removes the occupant with that nickname from the room. */
	public void kickParticipant(String nickname, String reason) throws XMPPException {
		changeRole(nickname, "none", reason);
	}

	public void grantVoice(String nickname) throws XMPPException {
		changeRole(nickname, "participant", null);
	}

	public void revokeVoice(String nickname) throws XMPPException {
		changeRole(nickname, "visitor", null);
	}

	/** Bans the user (a real address, full or bare) from the room. */
	public void banUser(String jid, String reason) throws XMPPException {
		changeAffiliation(jid, "outcast", reason);
	}

	public void grantMembership(String jid) throws XMPPException {
		changeAffiliation(jid, "member", null);
	}

	public void grantAdmin(String jid) throws XMPPException {
		changeAffiliation(jid, "admin", null);
	}

	private void changeRole(String nickname, String role, String reason) throws XMPPException {
		MUCAdmin.Item item = new MUCAdmin.Item(null, role);
		item.setNick(nickname);
		item.setReason(reason);
		adminSet(item);
	}

	private void changeAffiliation(String jid, String affiliation, String reason) throws XMPPException {
		MUCAdmin.Item item = new MUCAdmin.Item(affiliation, null);
		// the room takes affiliation changes on bare addresses only
		item.setJid(StringUtils.parseBareAddress(jid));
		item.setReason(reason);
		adminSet(item);
	}

	/** Sends a muc#admin set with one item and waits for the room's answer. */
	private void adminSet(MUCAdmin.Item item) throws XMPPException {
		MUCAdmin set = new MUCAdmin();
		set.setTo(room);
		set.setType(IQ.Type.SET);
		set.addItem(item);
		connection.request(set);
	}

	/** On the listener thread: occupants, own presence, participant events, waiting join. */
	private void presenceReceived(Presence presence) {
		String from = presence.getFrom();
		String nick = StringUtils.parseResource(from);
		MUCUser x = (MUCUser) presence.getExtension("x", MUCUser.NAMESPACE);
		synchronized (pendingLock) {
			if (pendingNick != null && (nick.equals(pendingNick)
					|| (x != null && x.hasStatus("110") && presence.getType() == Presence.Type.available))) {
				if (presence.getType() == Presence.Type.error || presence.getType() == Presence.Type.available) {
					pendingAnswer = presence;
					pendingLock.notifyAll();
				}
			}
		}
		if (presence.getType() == Presence.Type.available) {
			Occupant before = getOccupant(from);
			Presence old = occupants.put(from, presence);
			if (old == null && !nick.equals(nickname) && (x == null || !x.hasStatus("110"))) {
				for (ParticipantStatusListener l : participantListeners) l.joined(from);
			} else if (before != null && !nick.equals(nickname) && x != null && x.getItem() != null
					&& !String.valueOf(before.getRole()).equals(x.getItem().getRole())) {
				for (ParticipantStatusListener l : participantListeners) l.roleChanged(from, x.getItem().getRole());
			}
		} else if (presence.getType() == Presence.Type.unavailable) {
			occupants.remove(from);
			boolean self = x != null && x.hasStatus("110");
			if (self && !x.hasStatus("303")) {
				joined = false;
				occupants.clear();
				connection.removePacketListener(presenceListener);
			}
			if (self) return;
			String actor = x != null && x.getItem() != null ? x.getItem().getActor() : null;
			String reason = x != null && x.getItem() != null ? x.getItem().getReason() : null;
			for (ParticipantStatusListener l : participantListeners) {
				if (x != null && x.hasStatus("307")) l.kicked(from, actor, reason);
				else if (x != null && x.hasStatus("301")) l.banned(from, actor, reason);
				else if (x != null && x.hasStatus("303") && x.getItem() != null) l.nicknameChanged(from, x.getItem().getNick());
				else l.left(from);
			}
		}
	}
}
