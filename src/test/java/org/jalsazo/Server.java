package org.jalsazo;

import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.filter.PacketIDFilter;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Registration;

/**
 * The local XMPP server as another client sees it: fresh names, registrations and logins.
 */
public class Server {

	public static String fresh(String prefix) {
		return prefix + System.nanoTime();
	}

	/** Sends the iq and returns the server's answer. */
	public static IQ ask(XMPPConnection connection, IQ iq) {
		iq.setPacketID("t" + System.nanoTime());
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		connection.sendPacket(iq);
		return (IQ) collector.nextResult(5000);
	}

	/** Registers the name on chat.example, or on the host a name@host gives; returns the name. */
	public static String register(String name, String password) throws Exception {
		String host = name.contains("@") ? name.split("@")[1] : "chat.example";
		XMPPConnection connection = new XMPPConnection(host);
		connection.connect();
		Registration registration = new Registration();
		registration.setType(IQ.Type.SET);
		registration.setTo(host);
		registration.addRequiredField("<username>" + name.split("@")[0] + "</username><password>" + password + "</password>");
		IQ answer = ask(connection, registration);
		connection.disconnect();
		if (answer == null || answer.getError() != null)
			throw new IllegalStateException("not registered: " + name);
		return name;
	}

	/** A logged-in connection of a registered name. */
	public static XMPPConnection login(String name, String password) throws Exception {
		XMPPConnection connection = new XMPPConnection("chat.example");
		connection.connect();
		connection.login(name, password, "test");
		return connection;
	}

	/** An iq with the given child, e.g. a roster set. */
	public static IQ iq(IQ.Type type, final String child) {
		IQ iq = new IQ() {
			public String getChildElementXML() {
				return child;
			}
		};
		iq.setType(type);
		return iq;
	}
}
