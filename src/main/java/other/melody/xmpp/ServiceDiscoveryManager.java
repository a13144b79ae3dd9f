package other.melody.xmpp;

import java.util.Map;
import java.util.WeakHashMap;

import other.melody.ejabberd.Connection;
import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.filter.PacketIDFilter;
import other.melody.ejabberd.packet.IQ;
import other.melody.xmpp.packet.DiscoverItems;

/**
 * Service discovery (XEP-0030) queries over one connection.
 */
public class ServiceDiscoveryManager {

	private static final Map<Connection, ServiceDiscoveryManager> instances = new WeakHashMap<Connection, ServiceDiscoveryManager>();

	private final Connection connection;

	private ServiceDiscoveryManager(Connection connection) {
		this.connection = connection;
	}

	/** The manager of the connection, made on first use. */
	public static synchronized ServiceDiscoveryManager getInstanceFor(Connection connection) {
		ServiceDiscoveryManager manager = instances.get(connection);
		if (manager == null) {
			manager = new ServiceDiscoveryManager(connection);
			instances.put(connection, manager);
		}
		return manager;
	}

	public DiscoverItems discoverItems(String entityID) throws XMPPException {
		return discoverItems(entityID, null);
	}

	/** The items of the entity (or of its node); throws on an error answer or none. */
	public DiscoverItems discoverItems(String entityID, String node) throws XMPPException {
		DiscoverItems get = new DiscoverItems();
		get.setTo(entityID);
		get.setNode(node);
		get.setPacketID("disco" + System.nanoTime());
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(get.getPacketID()));
		connection.sendPacket(get);
		IQ reply = (IQ) collector.nextResult(Connection.REPLY_TIMEOUT);
		collector.cancel();
		if (reply == null) throw new XMPPException("No response from the server.");
		if (reply.getError() != null) throw new XMPPException(reply.getError());
		return (DiscoverItems) reply;
	}
}
