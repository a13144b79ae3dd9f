/*
 * Carries the node, ver and hash of an XEP-0115 "c" element. toXML writes the three values as
 * escaped attributes. Provider builds an instance from the attributes of the start tag the parser
 * is on.
 */
package other.melody.xmpp.packet;

import org.xmlpull.v1.XmlPullParser;

import other.melody.ejabberd.packet.PacketExtension;
import other.melody.ejabberd.provider.PacketExtensionProvider;
import other.melody.ejabberd.util.StringUtils;

/**
 * Entity capabilities (XEP-0115) in a presence: the node names the sender's client.
 */
public class CapsExtension implements PacketExtension {

	public static final String NAMESPACE = "http://jabber.org/protocol/caps";

	private final String node;
	private final String ver;
	private final String hash;

	public CapsExtension(String node, String ver, String hash) {
		this.node = node;
		this.ver = ver;
		this.hash = hash;
	}

	public String getNode() {
		return node;
	}

	public String getElementName() {
		return "c";
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public String toXML() {
		// The attributes are written in the order hash, node, ver, so toXML and the provider agree
		// only by attribute name, never by position.
		return "<c xmlns=\"" + NAMESPACE + "\" hash=\"" + StringUtils.escapeForXML(hash) + "\" node=\""
				+ StringUtils.escapeForXML(node) + "\" ver=\"" + StringUtils.escapeForXML(ver) + "\"/>";
	}

	public static class Provider implements PacketExtensionProvider {

		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			// Only the current start tag's attributes are read, and the parser is not advanced. A
			// missing attribute yields null for that field.
			return new CapsExtension(parser.getAttributeValue(null, "node"), parser.getAttributeValue(null, "ver"),
					parser.getAttributeValue(null, "hash"));
		}
	}
}
