package other.melody.ejabberd;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

import android.util.Base64;
import android.util.Xml;

import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Packet;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.packet.XMPPError;

/**
 * A client stream over TCP to port 5222 of the service name: no TLS, SASL PLAIN, resource
 * binding. A reader thread parses the stream; a writer thread sends what sendPacket queues, so no
 * caller (the UI thread neither) writes to the socket itself.
 */
public class XMPPConnection extends Connection {

	public static final int PORT = 5222;

	private static final String STREAMS_NS = "http://etherx.jabber.org/streams";
	private static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";

	private Socket socket;
	private volatile BlockingQueue<String> queue;
	private Thread readerThread;
	private Thread writerThread;
	private volatile boolean connected;
	private volatile boolean authenticated;
	private volatile boolean done;
	private volatile String user;
	private Roster roster;

	/** Guards the stream-level state below, which the reader thread sets. */
	private final Object streamLock = new Object();
	/** Whether the server's stream features, and its SASL answer, came. */
	private boolean features;
	private boolean saslAnswered;
	private XMPPError saslError;
	private Exception streamError;

	public XMPPConnection(String serviceName) {
		super(serviceName);
	}

	/** Opens the socket and the stream, and waits for the server's stream features. */
	public void connect() throws XMPPException {
		if (connected) return;
		synchronized (streamLock) {
			features = false;
			saslAnswered = false;
			streamError = null;
		}
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(serviceName, PORT), REPLY_TIMEOUT);
			final Writer writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
			final BlockingQueue<String> pending = queue = new LinkedBlockingQueue<String>();
			final Reader reader = new InputStreamReader(socket.getInputStream(), "UTF-8");
			done = false;
			connected = true;
			openStream();
			readerThread = new Thread("xmpp reader " + serviceName) {
				public void run() {
					read(reader);
				}
			};
			readerThread.setDaemon(true);
			readerThread.start();
			writerThread = new Thread("xmpp writer " + serviceName) {
				public void run() {
					write(writer, pending);
				}
			};
			writerThread.setDaemon(true);
			writerThread.start();
		} catch (IOException e) {
			shutdown();
			throw new XMPPException("Could not connect to " + serviceName + ":" + PORT, e);
		}
		waitForFeatures();
	}

	private void openStream() throws IOException {
		sendRaw("<?xml version='1.0'?><stream:stream to='" + serviceName
				+ "' xmlns='jabber:client' xmlns:stream='" + STREAMS_NS + "' version='1.0'>");
	}

	private void waitForFeatures() throws XMPPException {
		long end = System.currentTimeMillis() + REPLY_TIMEOUT;
		synchronized (streamLock) {
			while (!features && streamError == null && connected) {
				if (!waitOnStreamLock(end)) break;
			}
			if (!features) {
				Exception e = streamError;
				disconnect();
				throw new XMPPException(e != null ? e.getMessage() : "No response from the server.", e);
			}
		}
	}

	/**
	 * Waits on streamLock, which the caller holds, until a notify or the end time; false when the
	 * time is up or the wait is interrupted.
	 */
	private boolean waitOnStreamLock(long end) {
		long left = end - System.currentTimeMillis();
		if (left <= 0) return false;
		try {
			streamLock.wait(left);
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}

	/**
	 * SASL PLAIN, then binds the resource, starts the session, loads the roster and sends an
	 * available presence. A refused password throws with the server's condition, e.g.
	 * "not-authorized(401) ...".
	 */
	public void login(String username, String password, String resource) throws XMPPException {
		if (!connected) throw new IllegalStateException("Not connected to server.");
		if (authenticated) throw new IllegalStateException("Already logged in to server.");
		byte[] plain;
		try {
			plain = ("\0" + username + "\0" + password).getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new XMPPException("UTF-8", e);
		}
		synchronized (streamLock) {
			features = false;
			saslAnswered = false;
			saslError = null;
		}
		sendRaw("<auth xmlns='" + SASL_NS + "' mechanism='PLAIN'>" + Base64.encodeToString(plain, Base64.NO_WRAP) + "</auth>");
		long end = System.currentTimeMillis() + REPLY_TIMEOUT;
		synchronized (streamLock) {
			while (!saslAnswered && connected) {
				if (!waitOnStreamLock(end)) break;
			}
			if (saslError != null) throw new XMPPException(saslError);
			if (!saslAnswered) throw new XMPPException("SASL authentication failed: no response from the server.");
		}
		try {
			openStream();
		} catch (IOException e) {
			throw new XMPPException("Stream broken", e);
		}
		waitForFeatures();

		IQ bind = new IQ() {
			public String getChildElementXML() {
				return "<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"><resource>"
						+ other.melody.ejabberd.util.StringUtils.escapeForXML(resource) + "</resource></bind>";
			}
		};
		bind.setType(IQ.Type.SET);
		IQ bound = request(bind);
		Matcher m = Pattern.compile("<jid>([^<]*)</jid>").matcher(String.valueOf(bound.getChildElementXML()));
		user = m.find() ? m.group(1).replace("&amp;", "&").replace("&apos;", "'") : username + "@" + serviceName + "/" + resource;

		IQ session = new IQ() {
			public String getChildElementXML() {
				return "<session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>";
			}
		};
		session.setType(IQ.Type.SET);
		request(session);
		authenticated = true;

		if (roster == null) roster = new Roster(this);
		roster.reload();
		sendPacket(new Presence(Presence.Type.available));
	}

	public String getUser() {
		return authenticated ? user : null;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	/** The roster, null before the first login. */
	public Roster getRoster() {
		return roster;
	}

	public void sendPacket(Packet packet) {
		if (!connected) throw new IllegalStateException("Not connected to server.");
		if (packet instanceof IQ && packet.getPacketID() == null) packet.setPacketID("melody" + System.nanoTime());
		if (packet instanceof Presence && packet.getTo() == null) caps = packet.getExtension("c", "http://jabber.org/protocol/caps");
		sendRaw(packet.toXML());
	}

	/** Queues the XML for the writer thread. */
	private void sendRaw(String xml) {
		if (!connected) throw new IllegalStateException("Not connected to server.");
		queue.add(xml);
	}

	/** The writer thread: writes the queued XML in order until the stream's end or a failure. */
	private void write(Writer writer, BlockingQueue<String> pending) {
		try {
			String xml;
			do {
				xml = pending.take();
				writer.write(xml);
				writer.flush();
			} while (!xml.endsWith("</stream:stream>"));
		} catch (InterruptedException e) {
			// shut down
		} catch (IOException e) {
			closedOnError(e);
		}
	}

	/** Sends an unavailable presence, closes the stream and tells the connection listeners. */
	public void disconnect() {
		if (!connected) return;
		done = true;
		queue.add("<presence type=\"unavailable\"/></stream:stream>");
		try {
			writerThread.join(REPLY_TIMEOUT);
		} catch (InterruptedException e) {
			// closing anyway
		}
		shutdown();
		for (ConnectionListener listener : connectionListeners) {
			listener.connectionClosed();
		}
	}

	private void shutdown() {
		connected = false;
		authenticated = false;
		if (writerThread != null && writerThread != Thread.currentThread()) writerThread.interrupt();
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
			// closed
		}
		synchronized (streamLock) {
			streamLock.notifyAll();
		}
	}

	private void closedOnError(Exception e) {
		if (done || !connected) return;
		done = true;
		shutdown();
		for (ConnectionListener listener : connectionListeners) {
			listener.connectionClosedOnError(e);
		}
	}

	private static XmlPullParser newParser(Reader reader) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(reader);
		return parser;
	}

	/** The reader thread: stream-level elements here, stanzas to processPacket. */
	private void read(Reader reader) {
		try {
			XmlPullParser parser = newParser(reader);
			while (!done) {
				int event = parser.next();
				if (event == XmlPullParser.END_DOCUMENT) throw new IOException("Stream closed by the server");
				if (event == XmlPullParser.END_TAG && parser.getDepth() == 1) throw new IOException("Stream closed by the server");
				if (event != XmlPullParser.START_TAG || parser.getDepth() != 2) continue;
				String name = parser.getName(), ns = parser.getNamespace();
				if (name.equals("message")) {
					processPacket(PacketParser.parseMessage(parser));
				} else if (name.equals("presence")) {
					processPacket(PacketParser.parsePresence(parser));
				} else if (name.equals("iq")) {
					processPacket(PacketParser.parseIQ(parser));
				} else if (name.equals("features") && STREAMS_NS.equals(ns)) {
					PacketParser.skip(parser);
					synchronized (streamLock) {
						features = true;
						streamLock.notifyAll();
					}
				} else if (name.equals("success") && SASL_NS.equals(ns)) {
					PacketParser.skip(parser);
					// the server restarts the stream after success: read it with a fresh parser
					parser = newParser(reader);
					synchronized (streamLock) {
						saslAnswered = true;
						streamLock.notifyAll();
					}
				} else if (name.equals("failure") && SASL_NS.equals(ns)) {
					XMPPError error = PacketParser.parseError(parser);
					synchronized (streamLock) {
						saslAnswered = true;
						saslError = error;
						streamLock.notifyAll();
					}
				} else if (name.equals("error") && STREAMS_NS.equals(ns)) {
					throw new XMPPException("Stream error: " + PacketParser.parseError(parser));
				} else {
					PacketParser.skip(parser);
				}
			}
		} catch (Exception e) {
			synchronized (streamLock) {
				streamError = e;
			}
			closedOnError(e);
		}
	}
}
