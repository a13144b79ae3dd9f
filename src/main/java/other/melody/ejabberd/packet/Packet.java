package other.melody.ejabberd.packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import other.melody.ejabberd.util.StringUtils;

/**
 * A stanza: message, presence or IQ. Holds the common attributes, the error, the extensions and
 * the Jive properties (name/typed value pairs in the jivesoftware properties element).
 */
public abstract class Packet {

	public static final String PROPERTIES_NAMESPACE = "http://www.jivesoftware.com/xmlns/xmpp/properties";

	private String packetID;
	private String to;
	private String from;
	private XMPPError error;
	private final List<PacketExtension> extensions = new ArrayList<PacketExtension>();
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	public String getPacketID() {
		return packetID;
	}

	public void setPacketID(String packetID) {
		this.packetID = packetID;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public XMPPError getError() {
		return error;
	}

	public void setError(XMPPError error) {
		this.error = error;
	}

	/** The first extension in the namespace, whatever its element name. */
	public PacketExtension getExtension(String namespace) {
		return getExtension(null, namespace);
	}

	public synchronized PacketExtension getExtension(String elementName, String namespace) {
		for (PacketExtension ext : extensions) {
			if (namespace.equals(ext.getNamespace())
					&& (elementName == null || elementName.equals(ext.getElementName()))) {
				return ext;
			}
		}
		return null;
	}

	public synchronized void addExtension(PacketExtension extension) {
		extensions.add(extension);
	}

	/** Values of type Integer, Long, Float, Double, Boolean or String. */
	public synchronized void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public synchronized Collection<String> getPropertyNames() {
		return Collections.unmodifiableList(new ArrayList<String>(properties.keySet()));
	}

	public abstract String toXML();

	/** The id, to and from attributes, each with a leading space. */
	protected String attributesXML() {
		StringBuilder buf = new StringBuilder();
		if (packetID != null) buf.append(" id=\"").append(StringUtils.escapeForXML(packetID)).append('"');
		if (to != null) buf.append(" to=\"").append(StringUtils.escapeForXML(to)).append('"');
		if (from != null) buf.append(" from=\"").append(StringUtils.escapeForXML(from)).append('"');
		return buf.toString();
	}

	/** The extensions, the properties and the error, in that order. */
	protected synchronized String extensionsXML() {
		StringBuilder buf = new StringBuilder();
		for (PacketExtension ext : extensions) {
			buf.append(ext.toXML());
		}
		if (!properties.isEmpty()) {
			buf.append("<properties xmlns=\"").append(PROPERTIES_NAMESPACE).append("\">");
			for (Map.Entry<String, Object> p : properties.entrySet()) {
				Object v = p.getValue();
				String type = v instanceof Integer ? "integer" : v instanceof Long ? "long"
						: v instanceof Float ? "float" : v instanceof Double ? "double"
						: v instanceof Boolean ? "boolean" : "string";
				buf.append("<property><name>").append(StringUtils.escapeForXML(p.getKey()))
						.append("</name><value type=\"").append(type).append("\">")
						.append(StringUtils.escapeForXML(String.valueOf(v))).append("</value></property>");
			}
			buf.append("</properties>");
		}
		if (error != null) buf.append(error.toXML());
		return buf.toString();
	}
}
