package other.melody.xmpp.muc;

import other.melody.xmpp.packet.MUCUser;

/**
 * A room occupant as its last presence told.
 */
public class Occupant {

	private final String jid;
	private final String affiliation;
	private final String role;

	Occupant(MUCUser.Item item) {
		jid = item.getJid();
		affiliation = item.getAffiliation();
		role = item.getRole();
	}

	/** The real address, null when the room hides it. */
	public String getJid() {
		return jid;
	}

	/** owner, admin, member or none. */
	public String getAffiliation() {
		return affiliation;
	}

	/** moderator, participant or visitor. */
	public String getRole() {
		return role;
	}
}
