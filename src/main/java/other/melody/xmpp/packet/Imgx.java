package other.melody.xmpp.packet;

import org.xmlpull.v1.XmlPullParser;

import other.melody.ejabberd.packet.PacketExtension;
import other.melody.ejabberd.provider.PacketExtensionProvider;

public class Imgx implements PacketExtension {

	public static final String XMLNS = "img";
	private static String elementName = "df";
	
	private String id;

	/**
	 *
	 * @param type element name used by all Imgx extensions from now on
	 */
	public Imgx(String type, String id) {
		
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
	 * Parses Imgx packet extensions off a Packet, keeping the current
	 * element name.
	 */
	public static class Provider implements PacketExtensionProvider {

		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {

			String id = parser.getAttributeValue(null, "id");
			return new Imgx(elementName, id);
		}

	}
}
