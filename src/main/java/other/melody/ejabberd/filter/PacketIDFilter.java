/*
 * Accepts a packet only when its id equals the id given at construction.
 */
package other.melody.ejabberd.filter;

import other.melody.ejabberd.packet.Packet;

/**
 * Packets with the given id.
 */
public class PacketIDFilter implements PacketFilter {

	private final String packetID;

	public PacketIDFilter(String packetID) {
		this.packetID = packetID;
	}

	public boolean accept(Packet packet) {
		// A packet without an id is never accepted.
		return packetID.equals(packet.getPacketID());
	}
}
