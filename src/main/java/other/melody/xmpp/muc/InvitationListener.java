package other.melody.xmpp.muc;

import other.melody.ejabberd.Connection;
import other.melody.ejabberd.packet.Message;

/**
 * Told of an invitation to a room (a muc#user invite).
 */
public interface InvitationListener {

	void invitationReceived(Connection conn, String room, String inviter, String reason, String password, Message message);
}
