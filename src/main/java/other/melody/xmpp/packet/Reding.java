/*
 * Models an empty element in the reding namespace with an optional id attribute, whose element
 * name is set per instance by the constructor; the nested provider rebuilds one from a parsed
 * element's own name and id.
 */
package other.melody.xmpp.packet;

import org.xmlpull.v1.XmlPullParser;

import other.melody.ejabberd.packet.PacketExtension;
import other.melody.ejabberd.provider.PacketExtensionProvider;

public class Reding implements PacketExtension {

	public static final String XMLNS = "reding";
	private String elementName = "nawrs";

	private String id;

	/**
	 *
	 * @param type element name of this extension
	 */
	public Reding(String type, String id) {

		elementName = type;
		this.id = id;
	}

	public String getElementName() {
		return elementName;
	}

	public String getId() {
		return id;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<" + getElementName()).append(" xmlns=\"").append(getNamespace()).append("\" ");
		// For type "x" and id "5" this gives <x xmlns="reding" id="5"/>; a null or empty id gives
		// <x xmlns="reding" />.
		if (id != null && !id.isEmpty())
			buf
					.append("id=\"")
					.append(id)
					.append("\"");
		buf.append("/>");
		return buf.toString();
	}

	public String getNamespace() {
		return XMLNS;
	}

	/**
	 * Parses Reding packet extensions off a Packet, keeping the element's
	 * own name.
	 */
	public static class Provider implements PacketExtensionProvider {

		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {

			String id = parser.getAttributeValue(null, "id");
			return new Reding(parser.getName(), id);
		}

	}
}
