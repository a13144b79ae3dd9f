/*
 * Checks the XMPP library against a local server over real connections. One test sends a read
 * marker between two fresh accounts and checks the element name the receiver parses. The other
 * logs a name in, then logs the same name and resource in on a second connection, and checks that
 * the first connection is closed with a conflict error and then refuses to send. Every connection
 * goes through connect(), which records it so that close() can disconnect it after each test.
 */
package other.melody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jalsazo.Server;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import other.melody.ejabberd.ConnectionListener;
import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Presence;
import other.melody.xmpp.packet.Reding;

/** The library against the local prosody (server/start.sh); fresh account names per run; the library as the app takes it is tested through the app. */
@RunWith(RobolectricTestRunner.class)
public class XmppLibraryTest {

	/**
	 * Holds each connection connect() opens, so close() ends them even when an assertion failed
	 * midway.
	 */
	private final List<XMPPConnection> opened = new ArrayList<XMPPConnection>();

	@After
	public void close() {
		for (XMPPConnection c : opened) c.disconnect();
	}

	private XMPPConnection connect() throws XMPPException {
		XMPPConnection c = new XMPPConnection("chat.example");
		c.connect();
		opened.add(c);
		return c;
	}

	/** A read marker keeps its own element name on the way out and in. */
	@Test
	public void readMarkerKeepsItsElementName() throws Exception {
		XMPPConnection a = connect(), b = connect();
		a.login(Server.register(Server.fresh("a"), "pw"), "pw", "t");
		b.login(Server.register(Server.fresh("b"), "pw"), "pw", "t");
		// The collector exists before a sends, so b is already listening when the marker arrives.
		PacketCollector got = b.createPacketCollector(p -> p.getExtension(Reding.XMLNS) != null);
		Message seen = new Message(b.getUser(), Message.Type.chat);
		seen.addExtension(new Reding("seen", "7"));
		// A second marker with another element name is built after the first and before it is
		// sent. The assertion below shows that this leaves the first marker's element name as
		// "seen".
		new Reding("nawrs", "8"); // the app makes its own marker meanwhile
		a.sendPacket(seen);
		assertEquals("seen", got.nextResult(5000).getExtension(Reding.XMLNS).getElementName());
	}

	@Test
	public void loginThenSessionConflictAndNotConnected() throws Exception {
		String name = Server.register(Server.fresh("u"), "pw");
		XMPPConnection c = connect();
		c.login(name, "pw", "t");
		assertTrue(c.isAuthenticated());
		assertEquals(name + "@chat.example/t", c.getUser());
		final LinkedBlockingQueue<Exception> broken = new LinkedBlockingQueue<Exception>();
		c.addConnectionListener(new ConnectionListener() {
			public void connectionClosed() {
			}

			public void connectionClosedOnError(Exception e) {
				broken.add(e);
			}
		});
		connect().login(name, "pw", "t"); // the same resource replaces the older session
		// poll gives null after 5 seconds without an error. The getMessage call then throws, which
		// fails the test.
		assertTrue(broken.poll(5, TimeUnit.SECONDS).getMessage().contains("conflict"));
		assertTrue(!c.isConnected());
		// On the closed connection a send must throw IllegalStateException with "Not connected to"
		// in its message; fail() catches a send that goes through.
		try {
			c.sendPacket(new Presence(Presence.Type.available));
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("Not connected to"));
		}
	}
}
