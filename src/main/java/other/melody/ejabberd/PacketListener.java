package other.melody.ejabberd;

import other.melody.ejabberd.packet.Packet;

/**
 * Gets the packets its filter accepts, in order, on the connection's listener thread.
 */
public interface PacketListener {

	void processPacket(Packet packet);
}
