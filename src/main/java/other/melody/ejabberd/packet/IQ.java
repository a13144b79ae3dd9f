/*
 * Gives every IQ stanza its type and serialization. toXML writes the common attributes, then the
 * type, then the subclass's child element, then the extensions, properties and error.
 */
package other.melody.ejabberd.packet;

/**
 * An info/query stanza; subclasses give the child element.
 */
public abstract class IQ extends Packet {

	public static class Type {
		public static final Type GET = new Type("get");
		public static final Type SET = new Type("set");
		public static final Type RESULT = new Type("result");
		public static final Type ERROR = new Type("error");

		private final String value;

		private Type(String value) {
			this.value = value;
		}

		/**
		 * Any string other than set, result or error maps to GET, including "get", null and
		 * unknown values.
		 */
		public static Type fromString(String type) {
			if ("set".equals(type)) return SET;
			if ("result".equals(type)) return RESULT;
			if ("error".equals(type)) return ERROR;
			return GET;
		}

		public String toString() {
			return value;
		}
	}

	private Type type = Type.GET;

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		// Null resets to GET, so toXML never writes a type of "null".
		this.type = type == null ? Type.GET : type;
	}

	/** The child element as XML, or null for none. */
	public abstract String getChildElementXML();

	public String toXML() {
		StringBuilder buf = new StringBuilder("<iq");
		buf.append(attributesXML());
		buf.append(" type=\"").append(type).append("\">");
		String child = getChildElementXML();
		// A null child is skipped. For example, an empty result gives <iq id="a1"
		// type="result"></iq>.
		if (child != null) buf.append(child);
		buf.append(extensionsXML());
		return buf.append("</iq>").toString();
	}
}
