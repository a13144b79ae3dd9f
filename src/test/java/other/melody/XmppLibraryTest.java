package other.melody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import other.melody.ejabberd.Connection;
import other.melody.ejabberd.ConnectionListener;
import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.PacketListener;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.filter.MessageTypeFilter;
import other.melody.ejabberd.filter.PacketIDFilter;
import other.melody.ejabberd.filter.PacketTypeFilter;
import other.melody.ejabberd.packet.DefaultPacketExtension;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Packet;
import other.melody.ejabberd.packet.PacketExtension;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.packet.Registration;
import other.melody.xmpp.ServiceDiscoveryManager;
import other.melody.xmpp.filetransfer.FileTransferListener;
import other.melody.xmpp.filetransfer.FileTransferManager;
import other.melody.xmpp.filetransfer.FileTransferRequest;
import other.melody.xmpp.muc.Affiliate;
import other.melody.xmpp.muc.DiscussionHistory;
import other.melody.xmpp.muc.InvitationListener;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.packet.CapsExtension;
import other.melody.xmpp.packet.DiscoverItems;
import other.melody.xmpp.packet.MUCAdmin;
import other.melody.xmpp.packet.ReceiptExtension;
import other.melody.xmpp.packet.VCard;
import other.melody.xmpp.packet.Version;

/** The library against the local prosody (server/start.sh); fresh account and room names per run. */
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

	private XMPPConnection user(String name) throws XMPPException {
		assertNull(register(connect(), name).getError());
		XMPPConnection c = connect();
		c.login(name, "pw", "t");
		return c;
	}

	private static IQ ask(XMPPConnection c, IQ iq) {
		iq.setPacketID("" + System.nanoTime());
		PacketCollector collector = c.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		c.sendPacket(iq);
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

	@Test
	public void chatMessageRosterAndPresence() throws Exception {
		String a = "a" + System.nanoTime(), b = "b" + System.nanoTime();
		XMPPConnection ca = user(a), cb = user(b);
		final LinkedBlockingQueue<Packet> got = new LinkedBlockingQueue<Packet>();
		cb.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				got.add(packet);
			}
		}, new MessageTypeFilter(Message.Type.chat));

		Message m = new Message(b + "@chat.example", Message.Type.chat);
		m.setPacketID("123");
		m.setBody("photo");
		m.setProperty("test", 5);
		m.addExtension(new ReceiptExtension("request", null));
		DefaultPacketExtension file = new DefaultPacketExtension("x", Message.FILE_NAMESPACE);
		file.setValue("file", "abc.jpg");
		file.setValue("type", "img");
		m.addExtension(file);
		ca.sendPacket(m);
		Message in = (Message) got.poll(5, TimeUnit.SECONDS);
		assertEquals("photo", in.getBody());
		assertEquals("123", in.getPacketID());
		assertEquals("abc.jpg", in.getFile());
		assertEquals("img", in.getFileType());
		assertEquals("request", ((ReceiptExtension) in.getExtension("urn:xmpp:receipts")).getElementName());
		assertTrue(in.getPropertyNames().toString().contains("test"));

		final LinkedBlockingQueue<FileTransferRequest> offers = new LinkedBlockingQueue<FileTransferRequest>();
		new FileTransferManager(cb).addFileTransferListener(new FileTransferListener() {
			public void fileTransferRequest(FileTransferRequest request) {
				offers.add(request);
			}
		});
		IQ offer = new IQ() {
			public String getChildElementXML() {
				return "<si xmlns=\"http://jabber.org/protocol/si\" id=\"s1\" profile=\"http://jabber.org/protocol/si/profile/file-transfer\">"
						+ "<file xmlns=\"http://jabber.org/protocol/si/profile/file-transfer\" name=\"a.txt\" size=\"3\"/></si>";
			}
		};
		offer.setType(IQ.Type.SET);
		offer.setTo(cb.getUser());
		ca.sendPacket(offer);
		FileTransferRequest request = offers.poll(5, TimeUnit.SECONDS);
		assertEquals("a.txt 3 " + ca.getUser(), request.getFileName() + " " + request.getFileSize() + " " + request.getRequestor());

		PacketCollector asks = cb.createPacketCollector(new PacketTypeFilter(Presence.class));
		ca.getRoster().createEntry(b + "@chat.example", b, null);
		Presence ask = (Presence) asks.nextResult(5000);
		assertEquals(Presence.Type.subscribe, ask.getType());
		Presence yes = new Presence(Presence.Type.subscribed);
		yes.setTo(ask.getFrom());
		cb.sendPacket(yes);
		Presence away = new Presence(Presence.Type.available);
		away.setMode(Presence.Mode.away);
		away.addExtension(new CapsExtension("http://chatserver.example/caps", "1", "sha-1"));
		cb.sendPacket(away);
		for (int i = 0; i < 50 && ca.getRoster().getPresence(b + "@chat.example").getMode() != Presence.Mode.away; i++) Thread.sleep(100);
		Presence seen = ca.getRoster().getPresence(b + "@chat.example");
		assertTrue(seen.isAvailable());
		assertEquals("http://chatserver.example/caps", ((CapsExtension) seen.getExtension(CapsExtension.NAMESPACE)).getNode());
		assertEquals("to", ca.getRoster().getEntry(b + "@chat.example").getType().name());
		assertEquals(1, ca.getRoster().getEntryCount());
	}

	@Test
	public void roomJoinEchoOccupantsAndAffiliations() throws Exception {
		String a = "a" + System.nanoTime(), b = "b" + System.nanoTime();
		String room = "r" + System.nanoTime() + "@conference.chat.example";
		XMPPConnection ca = user(a), cb = user(b);
		DiscussionHistory history = new DiscussionHistory();
		history.setMaxStanzas(0);
		MultiUserChat ma = new MultiUserChat(ca, room);
		ma.join("alice", null, history, 10000L, new Presence(Presence.Type.available));
		MultiUserChat mb = new MultiUserChat(cb, room);
		try {
			mb.join("alice", null, history, 10000L, new Presence(Presence.Type.available));
			fail();
		} catch (XMPPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("999"));
		}
		mb.join("bob", null, history, 10000L, new Presence(Presence.Type.available));
		assertTrue(mb.isJoined());

		PacketCollector echo = ca.createPacketCollector(new MessageTypeFilter(Message.Type.groupchat));
		Message m = new Message(room, Message.Type.groupchat);
		m.setBody("hi");
		ca.sendPacket(m);
		assertEquals(room + "/alice", echo.nextResult(5000).getFrom());
		assertEquals("owner", ma.getOccupant(room + "/alice").getAffiliation());
		for (int i = 0; i < 50 && ma.getOccupant(room + "/bob") == null; i++) Thread.sleep(100);
		assertEquals("participant", ma.getOccupant(room + "/bob").getRole());

		MUCAdmin grant = new MUCAdmin();
		grant.setType(IQ.Type.SET);
		grant.setTo(ma.getRoom());
		MUCAdmin.Item item = new MUCAdmin.Item("member", null);
		item.setJid(b + "@chat.example");
		grant.addItem(item);
		assertEquals(IQ.Type.RESULT, ask(ca, grant).getType());
		List<String> members = new ArrayList<String>();
		for (Affiliate f : ma.getMembers()) members.add(f.getJid());
		assertEquals("[" + b + "@chat.example]", members.toString());
		assertTrue(ma.getAdmins().isEmpty());

		// disco#info read as GroupsGridAdapter splits it
		IQ info = new IQ() {
			public String getChildElementXML() {
				return "<query xmlns=\"http://jabber.org/protocol/disco#info\" />";
			}
		};
		info.setTo(room);
		String[] parts = ask(cb, info).toXML().split("var=\"muc#roominfo_occupants\"><value>");
		assertEquals("2", parts[1].split("</value>")[0]);

		List<String> rooms = new ArrayList<String>();
		for (Iterator<DiscoverItems.Item> i = ServiceDiscoveryManager.getInstanceFor(cb)
				.discoverItems("conference.chat.example").getItems(); i.hasNext(); ) rooms.add(i.next().getEntityID());
		assertTrue(rooms.contains(room));
		final LinkedBlockingQueue<String> invited = new LinkedBlockingQueue<String>();
		MultiUserChat.addInvitationListener(cb, new InvitationListener() {
			public void invitationReceived(Connection conn, String r, String from, String reason, String password, Message message) {
				invited.add(r + " " + from + " " + reason);
			}
		});
		Message invite = new Message(room, Message.Type.normal);
		invite.addExtension(new PacketExtension() {
			public String getElementName() {
				return "x";
			}

			public String getNamespace() {
				return "http://jabber.org/protocol/muc#user";
			}

			public String toXML() {
				return "<x xmlns=\"http://jabber.org/protocol/muc#user\"><invite to=\"" + b + "@chat.example\"><reason>come</reason></invite></x>";
			}
		});
		ca.sendPacket(invite);
		assertEquals(room + " " + room + "/alice come", invited.poll(5, TimeUnit.SECONDS));
		mb.leave();
		for (int i = 0; i < 50 && ma.getOccupant(room + "/bob") != null; i++) Thread.sleep(100);
		assertNull(ma.getOccupant(room + "/bob"));
	}

	@Test
	public void vCardDiscoAndVersion() throws Exception {
		String a = "a" + System.nanoTime();
		XMPPConnection ca = user(a);
		IQ set = new IQ() {
			public String getChildElementXML() {
				return "<vCard xmlns=\"vcard-temp\"><NICKNAME>Sam</NICKNAME><BDAY>2000-01-02</BDAY>"
						+ "<ADR><HOME/><STREET>1 Main</STREET><LOCALITY>Town</LOCALITY></ADR>"
						+ "<TEL><HOME/><VOICE/><NUMBER>555</NUMBER></TEL>"
						+ "<PHOTO><TYPE>image/png</TYPE><BINVAL>AQID</BINVAL></PHOTO></vCard>";
			}
		};
		set.setType(IQ.Type.SET);
		assertEquals(IQ.Type.RESULT, ask(ca, set).getType());
		VCard card = new VCard();
		card.load(user("b" + System.nanoTime()), a + "@chat.example");
		assertEquals("Sam", card.getNickName());
		assertEquals("2000-01-02", card.getField("BDAY"));
		assertEquals("1 Main Town", card.getAddressHomex());
		assertEquals("555", card.getPhoneHomex());
		assertEquals(3, card.getAvatar().length);

		List<String> items = new ArrayList<String>();
		for (Iterator<DiscoverItems.Item> i = ServiceDiscoveryManager.getInstanceFor(ca)
				.discoverItems("chat.example").getItems(); i.hasNext(); ) items.add(i.next().getEntityID());
		assertTrue(items.toString(), items.contains("conference.chat.example"));

		Version v = new Version();
		v.setTo("chat.example");
		Version reply = (Version) ask(ca, v);
		assertEquals("Prosody", reply.getName());
		assertNotNull(reply.getVersion());
	}
}
