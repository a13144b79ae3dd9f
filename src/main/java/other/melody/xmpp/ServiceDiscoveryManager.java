package other.melody.xmpp;

import java.util.Map;
import java.util.WeakHashMap;

import other.melody.ejabberd.Connection;
import other.melody.ejabberd.XMPPException;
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
		return (DiscoverItems) connection.request(get);
	}
}
