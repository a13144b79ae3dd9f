/*
 * Keeps one connection's contact list, the presences it has seen, and the contacts' last chat
 * states. The constructor registers two packet listeners, so roster pushes and presences are
 * handled on the connection's single listener thread. A push of type set goes through update and
 * is acknowledged with an empty result IQ, and every presence goes through presenceReceived.
 * reload instead runs on the caller's thread: it fetches the whole list with a blocking request
 * and replaces the entries through the same update. entries is guarded by synchronising on it,
 * while the presence and chat-state maps are concurrent and are read without a lock.
 */
package other.melody.ejabberd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import other.melody.ejabberd.filter.PacketFilter;
import other.melody.ejabberd.filter.PacketTypeFilter;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Packet;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.packet.RosterPacket;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.ChatState;

/**
 * The user's contact list as the server keeps it, the presences seen per bare address (room
 * occupants included), and the last chat state per contact. Keys are lower-case bare addresses.
 */
public class Roster {

	private final Connection connection;
	/**
	 * Insertion order is kept for getEntries. The map is not thread-safe, so every access locks on
	 * it.
	 */
	private final Map<String, RosterEntry> entries = new LinkedHashMap<String, RosterEntry>();
	/**
	 * Maps a bare address to its presences, keyed by resource.
	 */
	private final Map<String, Map<String, Presence>> presences = new ConcurrentHashMap<String, Map<String, Presence>>();
	private final Map<String, ChatState> chatStates = new ConcurrentHashMap<String, ChatState>();
	private final CopyOnWriteArrayList<RosterListener> listeners = new CopyOnWriteArrayList<RosterListener>();

	Roster(Connection connection) {
		this.connection = connection;
		connection.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				// The cast cannot fail, because the filter below only lets set-type RosterPackets
				// through.
				RosterPacket push = (RosterPacket) packet;
				if (push.getType() == IQ.Type.SET) {
					update(push, false);
					// The ack reuses the push's id and goes back to the push's sender; it is a
					// RawIQ with no child.
					IQ ack = new PacketParser.RawIQ();
					ack.setType(IQ.Type.RESULT);
					ack.setPacketID(push.getPacketID());
					ack.setTo(push.getFrom());
					Roster.this.connection.sendPacket(ack);
				}
			}
		}, new PacketFilter() {
			public boolean accept(Packet packet) {
				return packet instanceof RosterPacket && ((RosterPacket) packet).getType() == IQ.Type.SET;
			}
		});
		connection.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				presenceReceived((Presence) packet);
			}
		}, new PacketTypeFilter(Presence.class));
	}

	/** Asks the server for the whole roster and waits for it. */
	void reload() throws XMPPException {
		// If request throws on an error answer or a timeout, update is never reached and the
		// entries stay as they were.
		update((RosterPacket) connection.request(new RosterPacket()), true);
	}

	private void update(RosterPacket packet, boolean whole) {
		List<String> added = new ArrayList<String>(), updated = new ArrayList<String>(), deleted = new ArrayList<String>();
		synchronized (entries) {
			// On a full reload every known address starts out as deleted, and any that comes back
			// is moved out of that list. Example: entries a and b, reload returns b and c: b is
			// reported as updated, c as added and a as deleted.
			if (whole) {
				deleted.addAll(entries.keySet());
				entries.clear();
			}
			for (RosterPacket.Item item : packet.getItems()) {
				String user = item.getUser().toLowerCase();
				if (item.getItemType() == RosterPacket.ItemType.remove) {
					// Removing an unknown address reports nothing.
					if (entries.remove(user) != null) deleted.add(user);
					continue;
				}
				boolean known = entries.containsKey(user) || deleted.remove(user);
				entries.put(user, new RosterEntry(user, item.getName(), item.getItemType()));
				(known ? updated : added).add(user);
			}
		}
		// Listeners are called after the lock is released, in the order added, then updated, then
		// deleted, with empty lists skipped.
		for (RosterListener listener : listeners) {
			if (!added.isEmpty()) listener.entriesAdded(added);
			if (!updated.isEmpty()) listener.entriesUpdated(updated);
			if (!deleted.isEmpty()) listener.entriesDeleted(deleted);
		}
	}

	private void presenceReceived(Presence presence) {
		String from = presence.getFrom();
		if (from == null) return;
		Presence.Type type = presence.getType();
		// Subscription requests and answers are neither stored nor reported.
		if (type != Presence.Type.available && type != Presence.Type.unavailable && type != Presence.Type.error) return;
		String bare = StringUtils.parseBareAddress(from).toLowerCase();
		String resource = StringUtils.parseResource(from);
		// Only the single listener thread calls this method, so this get followed by a put never
		// races with another writer.
		Map<String, Presence> byResource = presences.get(bare);
		if (byResource == null) {
			byResource = new ConcurrentHashMap<String, Presence>();
			presences.put(bare, byResource);
		}
		// The empty inner map stays behind, so getPresences later falls back to a made-up
		// unavailable presence.
		if (type == Presence.Type.unavailable) {
			byResource.remove(resource);
		} else {
			byResource.put(resource, presence);
		}
		// Every stored or removed presence is reported, room occupants included.
		for (RosterListener listener : listeners) {
			listener.presenceChanged(presence);
		}
	}

	public void addRosterListener(RosterListener listener) {
		listeners.addIfAbsent(listener);
	}

	/**
	 * Adds or renames a contact on the server and asks for its presence subscription.
	 */
	public void createEntry(String user, String name, String[] groups) throws XMPPException {
		RosterPacket set = new RosterPacket();
		set.setType(IQ.Type.SET);
		RosterPacket.Item item = new RosterPacket.Item(user, name);
		if (groups != null) {
			for (String group : groups) {
				item.getGroups().add(group);
			}
		}
		set.addItem(item);
		// If the set fails, request throws and the subscribe is never sent.
		connection.request(set);
		Presence subscribe = new Presence(Presence.Type.subscribe);
		subscribe.setTo(user);
		connection.sendPacket(subscribe);
	}

	public Collection<RosterEntry> getEntries() {
		synchronized (entries) {
			// A copy is returned, so callers can iterate over it without holding the lock.
			return new ArrayList<RosterEntry>(entries.values());
		}
	}

	public RosterEntry getEntry(String user) {
		if (user == null) return null;
		synchronized (entries) {
			// Any resource is stripped, so a full address finds its contact.
			return entries.get(StringUtils.parseBareAddress(user).toLowerCase());
		}
	}

	public int getEntryCount() {
		synchronized (entries) {
			return entries.size();
		}
	}

	/** The available presence of highest priority, else an error one, else an unavailable one. */
	public Presence getPresence(String user) {
		Presence best = null;
		for (Iterator<Presence> i = getPresences(user); i.hasNext(); ) {
			Presence p = i.next();
			// An available presence beats any other, and among available ones the higher priority
			// wins. Example: available with priority 5, then error, then available with priority
			// 10 gives the last one. Ties go to whichever comes first in map order.
			if (best == null || (p.isAvailable() && (!best.isAvailable() || p.getPriority() > best.getPriority()))) {
				best = p;
			}
		}
		return best;
	}

	/** The presence of one full address, or an unavailable one. */
	public Presence getPresenceResource(String userWithResource) {
		Map<String, Presence> byResource = presences.get(StringUtils.parseBareAddress(userWithResource).toLowerCase());
		Presence p = byResource == null ? null : byResource.get(StringUtils.parseResource(userWithResource));
		if (p != null) return p;
		Presence unavailable = new Presence(Presence.Type.unavailable);
		// From is set to the full address that was asked for, so the caller can tell whose
		// presence it is.
		unavailable.setFrom(userWithResource);
		return unavailable;
	}

	/** Every presence of the address's resources; one unavailable presence when there is none. */
	public Iterator<Presence> getPresences(String user) {
		String bare = StringUtils.parseBareAddress(user).toLowerCase();
		Map<String, Presence> byResource = presences.get(bare);
		List<Presence> list = byResource == null ? new ArrayList<Presence>() : new ArrayList<Presence>(byResource.values());
		if (list.isEmpty()) {
			Presence unavailable = new Presence(Presence.Type.unavailable);
			// From is the lower-cased bare address.
			unavailable.setFrom(bare);
			list.add(unavailable);
		}
		return list.iterator();
	}

	/** The last chat state the contact sent, or null. */
	public ChatState getChatState(String user) {
		// The key is the given string lower-cased but not cut down to a bare address, so this
		// method and setChatState must be called with the same form of the address.
		return user == null ? null : chatStates.get(user.toLowerCase());
	}

	public void setChatState(String user, ChatState state) {
		if (state == null) chatStates.remove(user.toLowerCase());
		else chatStates.put(user.toLowerCase(), state);
	}
}
