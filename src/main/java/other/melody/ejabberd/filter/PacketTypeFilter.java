package other.melody.ejabberd.filter;

import other.melody.ejabberd.packet.Packet;

/**
 * Packets of a class, e.g. Message.class or Presence.class.
 */
public class PacketTypeFilter implements PacketFilter {

	private final Class<? extends Packet> type;

	public PacketTypeFilter(Class<? extends Packet> type) {
		this.type = type;
	}

	public boolean accept(Packet packet) {
		return type.isInstance(packet);
	}
}
