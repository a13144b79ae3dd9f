/*
 * Holds a generic extension element as ordered name/text pairs and writes it back as XML with each
 * value escaped. Reads and writes of the pairs are synchronized on the instance.
 */
package other.melody.ejabberd.packet;

import java.util.LinkedHashMap;
import java.util.Map;

import other.melody.ejabberd.util.StringUtils;

/**
 * An extension without its own class: an element whose direct children are kept as name/text pairs.
 */
public class DefaultPacketExtension implements PacketExtension {

	private final String elementName;
	private final String namespace;
	/**
	 * Insertion order is kept, so toXML writes the children in the order their names were first
	 * set. Setting an existing name again replaces its value in place.
	 */
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public DefaultPacketExtension(String elementName, String namespace) {
		this.elementName = elementName;
		this.namespace = namespace;
	}

	public String getElementName() {
		return elementName;
	}

	public String getNamespace() {
		return namespace;
	}

	public synchronized String getValue(String name) {
		return values.get(name);
	}

	public synchronized void setValue(String name, String value) {
		values.put(name, value);
	}

	public synchronized String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append('<').append(elementName).append(" xmlns=\"").append(namespace).append("\">");
		for (Map.Entry<String, String> e : values.entrySet()) {
			buf.append('<').append(e.getKey()).append('>').append(StringUtils.escapeForXML(e.getValue()))
					.append("</").append(e.getKey()).append('>');
		}
		buf.append("</").append(elementName).append('>');
		return buf.toString();
	}
}
