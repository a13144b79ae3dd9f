package other.melody.xmpp.muc;

import other.melody.xmpp.packet.MUCAdmin;

/**
 * A user with an affiliation in a room.
 */
public class Affiliate {

	private final String jid;
	private final String affiliation;
	private final String nick;

	Affiliate(MUCAdmin.Item item) {
		jid = item.getJid();
		affiliation = item.getAffiliation();
		nick = item.getNick();
	}

	public String getJid() {
		return jid;
	}

	public String getAffiliation() {
		return affiliation;
	}

	public String getNick() {
		return nick;
	}
}
