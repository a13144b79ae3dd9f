package other.melody.ejabberd;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import other.melody.ejabberd.filter.PacketFilter;
import other.melody.ejabberd.packet.Packet;

/**
 * Queues the packets its filter accepts until they are taken.
 */
public class PacketCollector {

	private final Connection connection;
	private final PacketFilter filter;
	private final LinkedBlockingQueue<Packet> queue = new LinkedBlockingQueue<Packet>();

	PacketCollector(Connection connection, PacketFilter filter) {
		this.connection = connection;
		this.filter = filter;
	}

	/** The next packet, waiting up to timeout ms; null when none came. */
	public Packet nextResult(long timeout) {
		try {
			return queue.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}

	/** Stops collecting. */
	public void cancel() {
		connection.removeCollector(this);
	}

	boolean offer(Packet packet) {
		if (filter != null && !filter.accept(packet)) return false;
		queue.add(packet);
		return true;
	}
}
