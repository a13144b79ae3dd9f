package other.melody.ejabberd;

import other.melody.ejabberd.packet.RosterPacket;

/**
 * One contact of the roster.
 */
public class RosterEntry {

	private final String user;
	private final String name;
	private final RosterPacket.ItemType type;

	RosterEntry(String user, String name, RosterPacket.ItemType type) {
		this.user = user;
		this.name = name;
		this.type = type;
	}

	/** The contact's bare address. */
	public String getUser() {
		return user;
	}

	public String getName() {
		return name;
	}

	/** The subscription: none, to, from or both. */
	public RosterPacket.ItemType getType() {
		return type;
	}
}
