package other.melody.ejabberd.filter;

import other.melody.ejabberd.packet.Packet;

/**
 * Chooses the packets a listener or collector gets.
 */
public interface PacketFilter {

	boolean accept(Packet packet);
}
