package other.melody.ejabberd;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import other.melody.ejabberd.filter.PacketFilter;
import other.melody.ejabberd.filter.PacketIDFilter;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Packet;
import other.melody.ejabberd.packet.PacketExtension;
import other.melody.ejabberd.packet.XMPPError;

/**
 * A connection to an XMPP service: hands incoming packets to collectors (at once, on the reader
 * thread) and to packet listeners (in order, on one listener thread).
 */
public abstract class Connection {

	/** How long the library waits for a reply, in ms. */
	public static final int REPLY_TIMEOUT = 10000;

	protected final String serviceName;
	/** The entity caps of the last presence sent to all contacts; room presences carry them too. */
	public volatile PacketExtension caps;
	private final Map<PacketListener, PacketFilter> listeners = new ConcurrentHashMap<PacketListener, PacketFilter>();
	private final CopyOnWriteArrayList<PacketListener> listenerOrder = new CopyOnWriteArrayList<PacketListener>();
	private final CopyOnWriteArrayList<PacketCollector> collectors = new CopyOnWriteArrayList<PacketCollector>();
	protected final CopyOnWriteArrayList<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
	/** One thread at most, ending when idle, so packets reach listeners in order. */
	private final ExecutorService listenerExecutor = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "xmpp listener " + Connection.this.serviceName);
			t.setDaemon(true);
			return t;
		}
	});

	protected Connection(String serviceName) {
		this.serviceName = serviceName;
	}

	/** The full address bound at login, or null before. */
	public abstract String getUser();

	public abstract boolean isConnected();

	public abstract boolean isAuthenticated();

	/** Throws IllegalStateException "Not connected to server." when the stream is down. */
	public abstract void sendPacket(Packet packet);

	public abstract void disconnect();

	public abstract Roster getRoster();

	/** A null filter takes every packet. */
	public void addPacketListener(PacketListener listener, PacketFilter filter) {
		listeners.put(listener, filter != null ? filter : new PacketFilter() {
			public boolean accept(Packet packet) {
				return true;
			}
		});
		listenerOrder.addIfAbsent(listener);
	}

	public void removePacketListener(PacketListener listener) {
		listenerOrder.remove(listener);
		listeners.remove(listener);
	}

	public PacketCollector createPacketCollector(PacketFilter filter) {
		PacketCollector collector = new PacketCollector(this, filter);
		collectors.add(collector);
		return collector;
	}

	void removeCollector(PacketCollector collector) {
		collectors.remove(collector);
	}

	/** Sends an IQ under a fresh packet id and waits for its answer; throws on an error answer or none. */
	public IQ request(IQ iq) throws XMPPException {
		iq.setPacketID("melody" + System.nanoTime());
		PacketCollector collector = createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		sendPacket(iq);
		IQ reply = (IQ) collector.nextResult(REPLY_TIMEOUT);
		collector.cancel();
		if (reply == null) throw new XMPPException("No response from the server.");
		if (reply.getError() != null) throw new XMPPException(reply.getError());
		return reply;
	}

	public void addConnectionListener(ConnectionListener listener) {
		connectionListeners.addIfAbsent(listener);
	}

	/**
	 * Delivers an incoming packet. A get or set IQ that nothing takes gets a
	 * service-unavailable error, so its sender does not wait in vain.
	 */
	protected void processPacket(final Packet packet) {
		boolean taken = false;
		for (PacketCollector collector : collectors) {
			taken |= collector.offer(packet);
		}
		for (final PacketListener listener : listenerOrder) {
			final PacketFilter filter = listeners.get(listener);
			if (filter == null || !filter.accept(packet)) continue;
			taken = true;
			listenerExecutor.execute(new Runnable() {
				public void run() {
					try {
						listener.processPacket(packet);
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			});
		}
		if (!taken && packet instanceof IQ) {
			IQ iq = (IQ) packet;
			if (iq.getType() == IQ.Type.GET || iq.getType() == IQ.Type.SET) {
				IQ reply = new PacketParser.RawIQ();
				reply.setType(IQ.Type.ERROR);
				reply.setPacketID(iq.getPacketID());
				reply.setTo(iq.getFrom());
				reply.setError(new XMPPError("service-unavailable", "cancel", -1, null));
				try {
					sendPacket(reply);
				} catch (IllegalStateException ignored) {
				}
			}
		}
	}
}
