package other.melody.xmpp.packet;

import org.xmlpull.v1.XmlPullParser;

import other.melody.ejabberd.packet.PacketExtension;
import other.melody.ejabberd.provider.PacketExtensionProvider;

/**
 * Delivery receipts (XEP-0184): {@code <request xmlns="urn:xmpp:receipts"/>} in a message, and
 * {@code <received xmlns="urn:xmpp:receipts" id="..."/>} in the answer, which also reuses the
 * message's id as its own packet id.
 */
public class ReceiptExtension implements PacketExtension {

	public static final String NAMESPACE = "urn:xmpp:receipts";

	private final String elementName;
	private final String id;

	/** elementName "request" (id null) or "received". */
	public ReceiptExtension(String elementName, String id) {
		this.elementName = elementName;
		this.id = id;
	}

	public String getElementName() {
		return elementName;
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public String getId() {
		return id;
	}

	public String toXML() {
		return "<" + elementName + " xmlns=\"" + NAMESPACE + "\""
				+ (id != null ? " id=\"" + other.melody.ejabberd.util.StringUtils.escapeForXML(id) + "\"" : "") + "/>";
	}

	public static class Provider implements PacketExtensionProvider {

		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			return new ReceiptExtension(parser.getName(), parser.getAttributeValue(null, "id"));
		}
	}
}
