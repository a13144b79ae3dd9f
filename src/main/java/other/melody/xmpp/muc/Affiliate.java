package other.melody.xmpp.muc;

import other.melody.xmpp.packet.MUCAdmin;

/**
 * A user with an affiliation in a room.
 */
public class Affiliate {

	private final String jid;
	private final String affiliation;

	Affiliate(MUCAdmin.Item item) {
		jid = item.getJid();
		affiliation = item.getAffiliation();
	}

	public String getJid() {
		return jid;
	}

	public String getAffiliation() {
		return affiliation;
	}
}
