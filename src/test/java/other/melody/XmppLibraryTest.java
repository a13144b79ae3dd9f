package other.melody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import other.melody.ejabberd.ConnectionListener;
import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.filter.PacketIDFilter;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.packet.Registration;

/** The library against the local prosody (server/start.sh); fresh account names per run; the library as the app takes it is tested through the app. */
@RunWith(RobolectricTestRunner.class)
public class XmppLibraryTest {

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

	/** As SignupActivity sends it. */
	private static IQ register(XMPPConnection c, String name) {
		Registration r = new Registration();
		r.setPacketID("" + System.nanoTime());
		r.setType(IQ.Type.SET);
		r.setTo("chat.example");
		r.addRequiredFieldu("<username>" + name + "</username><password>pw</password>");
		PacketCollector collector = c.createPacketCollector(new PacketIDFilter(r.getPacketID()));
		c.sendPacket(r);
		return (IQ) collector.nextResult(5000);
	}

	@Test
	public void registerLoginAndErrors() throws Exception {
		String name = "u" + System.nanoTime();
		XMPPConnection tmp = connect();
		assertEquals(IQ.Type.RESULT, register(tmp, name).getType());
		assertEquals(409, register(tmp, name).getError().getCode());

		XMPPConnection c = connect();
		try {
			c.login(name, "wrong", "t");
			fail();
		} catch (XMPPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("401"));
		}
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
		assertTrue(broken.poll(5, TimeUnit.SECONDS).getMessage().contains("conflict"));
		assertTrue(!c.isConnected());
		try {
			c.sendPacket(new Presence(Presence.Type.available));
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("Not connected to"));
		}
	}
}
