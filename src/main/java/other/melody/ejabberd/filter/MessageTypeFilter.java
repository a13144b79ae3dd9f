package other.melody.ejabberd.filter;

import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Packet;

/**
 * Messages of one type.
 */
public class MessageTypeFilter implements PacketFilter {

	private final Message.Type type;

	public MessageTypeFilter(Message.Type type) {
		this.type = type;
	}

	public boolean accept(Packet packet) {
		return packet instanceof Message && ((Message) packet).getType() == type;
	}
}
