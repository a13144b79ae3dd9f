/*
 * Turns stanza elements read from an XML pull parser into Message, Presence and IQ packets for the
 * connection's reader thread. The three stanza parsers copy the id, to and from attributes through
 * common, then walk the children with nextChild. They handle the jabber:client children they know,
 * and other sends the rest on to error, property or extension parsing. For IQ children and
 * extensions, a provider registered in ProviderManager is tried first; unknown ones become a RawIQ
 * holding re-serialised XML, or a DefaultPacketExtension of child texts. The walk helpers all work
 * by comparing parser depths, so each leaves the parser where the caller's nextChild loop can
 * carry on.
 */
package other.melody.ejabberd;

import org.xmlpull.v1.XmlPullParser;

import other.melody.ejabberd.packet.DefaultPacketExtension;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Packet;
import other.melody.ejabberd.packet.PacketExtension;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.packet.XMPPError;
import other.melody.ejabberd.provider.IQProvider;
import other.melody.ejabberd.provider.PacketExtensionProvider;
import other.melody.ejabberd.provider.ProviderManager;
import other.melody.ejabberd.util.StringUtils;

/**
 * Turns the stanza elements of the stream into packets. Each method starts on the start tag and
 * returns on the matching end tag.
 */
class PacketParser {

	/**
	 * An IQ whose child no provider knows; keeps the child re-serialised. With no child set, the
	 * empty answers (acks, error replies) sent from this package.
	 */
	static class RawIQ extends IQ {
		/**
		 * Set only by parseIQ from readXML, so it is null on every other RawIQ, and
		 * getChildElementXML then returns null.
		 */
		String childXML;

		public String getChildElementXML() {
			return childXML;
		}
	}

	/**
	 * Must run while the parser is still on the stanza's start tag, since attributes are only
	 * readable there; an absent attribute gives null.
	 */
	private static void common(XmlPullParser parser, Packet packet) {
		packet.setPacketID(parser.getAttributeValue(null, "id"));
		packet.setTo(parser.getAttributeValue(null, "to"));
		packet.setFrom(parser.getAttributeValue(null, "from"));
	}

	static Message parseMessage(XmlPullParser parser) throws Exception {
		Message message = new Message();
		common(parser, message);
		// Read before the child walk for the same reason: once nextChild moves off the start tag,
		// the attributes are gone.
		message.setType(Message.Type.fromString(parser.getAttributeValue(null, "type")));
		// nextChild compares against this depth, so elements nested deeper inside a child are
		// never taken for stanza children.
		int depth = parser.getDepth();
		while (nextChild(parser, depth)) {
			String name = parser.getName(), ns = parser.getNamespace();
			// The namespace test is written as constant.equals(ns) so a null namespace cannot
			// throw; a body in any other namespace falls through to other and becomes an
			// extension.
			if ("jabber:client".equals(ns) && name.equals("body")) message.setBody(parser.nextText());
			else if ("jabber:client".equals(ns) && name.equals("subject")) message.setSubject(parser.nextText());
			else if ("jabber:client".equals(ns) && name.equals("thread")) message.setThread(parser.nextText());
			else other(parser, message);
		}
		return message;
	}

	static Presence parsePresence(XmlPullParser parser) throws Exception {
		String type = parser.getAttributeValue(null, "type");
		// valueOf matches constant names exactly, so a type of "Unavailable" with a capital letter
		// stays available.
		Presence presence = new Presence(Presence.Type.available);
		if (type != null) {
			try {
				presence.setType(Presence.Type.valueOf(type));
			} catch (IllegalArgumentException e) {
				// probe and unknown types are read as available
			}
		}
		// Running after the type lookup is fine here, because nothing has advanced the parser yet.
		common(parser, presence);
		int depth = parser.getDepth();
		while (nextChild(parser, depth)) {
			String name = parser.getName(), ns = parser.getNamespace();
			if ("jabber:client".equals(ns) && name.equals("status")) presence.setStatus(parser.nextText());
			else if ("jabber:client".equals(ns) && name.equals("priority")) {
				try {
					// The text is trimmed so "\n 5 " parses as 5.
					presence.setPriority(Integer.parseInt(parser.nextText().trim()));
				} catch (NumberFormatException e) {
					// no priority
				}
			} else if ("jabber:client".equals(ns) && name.equals("show")) {
				try {
					// After trimming, "away" maps to the Mode constant of that name; any other
					// text leaves the mode unset.
					presence.setMode(Presence.Mode.valueOf(parser.nextText().trim()));
				} catch (IllegalArgumentException e) {
					// no mode
				}
			} else other(parser, presence);
		}
		return presence;
	}

	static IQ parseIQ(XmlPullParser parser) throws Exception {
		// Kept in locals because the IQ object does not exist until its child element has been
		// parsed.
		String id = parser.getAttributeValue(null, "id"), to = parser.getAttributeValue(null, "to"),
				from = parser.getAttributeValue(null, "from");
		IQ.Type type = IQ.Type.fromString(parser.getAttributeValue(null, "type"));
		IQ iq = null;
		XMPPError error = null;
		int depth = parser.getDepth();
		while (nextChild(parser, depth)) {
			String name = parser.getName(), ns = parser.getNamespace();
			// The error child is recognised whether it comes before or after the payload, so an
			// error reply that echoes the query still carries its error.
			if (name.equals("error") && "jabber:client".equals(ns)) {
				error = parseError(parser);
			} else if (iq == null) {
				IQProvider provider = ProviderManager.getInstance().getIQProvider(name, ns);
				if (provider != null) {
					iq = provider.parseIQ(parser);
				} else {
					RawIQ raw = new RawIQ();
					raw.childXML = readXML(parser);
					iq = raw;
				}
			} else {
				skip(parser);
			}
		}
		// An IQ with no child at all, such as a bare result, becomes an empty RawIQ.
		if (iq == null) iq = new RawIQ();
		// These attributes are set after parsing, so they overwrite whatever a provider may have
		// put on the IQ.
		iq.setPacketID(id);
		iq.setTo(to);
		iq.setFrom(from);
		iq.setType(type);
		iq.setError(error);
		return iq;
	}

	/** A stanza error or a SASL failure: the first child names the condition. */
	static XMPPError parseError(XmlPullParser parser) throws Exception {
		// Example: an error with type auth and code 401, holding a not-authorized element and a
		// text element reading "Bad", yields condition "not-authorized", type "auth", code 401 and
		// text "Bad". A missing code, or one that is not a number, leaves -1.
		String type = parser.getAttributeValue(null, "type");
		int code = -1;
		try {
			String c = parser.getAttributeValue(null, "code");
			if (c != null) code = Integer.parseInt(c);
		} catch (NumberFormatException e) {
			// no code
		}
		String condition = null, text = null;
		int depth = parser.getDepth();
		while (nextChild(parser, depth)) {
			if (parser.getName().equals("text")) text = parser.nextText();
			else {
				// Only the first non-text child names the condition; later ones are skipped.
				if (condition == null) condition = parser.getName();
				skip(parser);
			}
		}
		return new XMPPError(condition, type, code, text);
	}

	private static void other(XmlPullParser parser, Packet packet) throws Exception {
		String name = parser.getName(), ns = parser.getNamespace();
		// Any child named error counts here, whatever its namespace.
		if (name.equals("error")) {
			packet.setError(parseError(parser));
		} else if (name.equals("properties") && Packet.PROPERTIES_NAMESPACE.equals(ns)) {
			parseProperties(parser, packet);
		} else {
			packet.addExtension(parseExtension(parser));
		}
	}

	static PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		String name = parser.getName(), ns = parser.getNamespace();
		PacketExtensionProvider provider = ProviderManager.getInstance().getExtensionProvider(name, ns);
		if (provider != null) {
			// The depth is recorded before the provider runs. The loop below then advances to this
			// element's end tag, so a provider that returns early still leaves the parser where
			// nextChild expects it.
			int depth = parser.getDepth();
			PacketExtension ext = provider.parseExtension(parser);
			while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
				parser.next();
			}
			return ext;
		}
		// With no provider, each direct child's own text is stored under the child's name.
		DefaultPacketExtension ext = new DefaultPacketExtension(name, ns);
		int depth = parser.getDepth();
		while (nextChild(parser, depth)) {
			ext.setValue(parser.getName(), text(parser));
		}
		return ext;
	}

	private static void parseProperties(XmlPullParser parser, Packet packet) throws Exception {
		int depth = parser.getDepth();
		while (nextChild(parser, depth)) {
			// Each property holds a name element and a value element, and the value element
			// carries a type attribute.
			String pname = null, type = null, value = null;
			int propDepth = parser.getDepth();
			while (nextChild(parser, propDepth)) {
				if (parser.getName().equals("name")) pname = parser.nextText();
				else if (parser.getName().equals("value")) {
					type = parser.getAttributeValue(null, "type");
					value = parser.nextText();
				} else skip(parser);
			}
			// A property that lacks a name or a value is ignored.
			if (pname == null || value == null) continue;
			try {
				// Example: type "integer" with value "42" gives Integer 42, a missing or unknown
				// type keeps the String, and "boolean" gives false for anything but "true" in any
				// case. Bad numeric text throws from valueOf.
				Object v = "integer".equals(type) ? Integer.valueOf(value) : "long".equals(type) ? Long.valueOf(value)
						: "float".equals(type) ? Float.valueOf(value) : "double".equals(type) ? Double.valueOf(value)
						: "boolean".equals(type) ? Boolean.valueOf(value) : (Object) value;
				packet.setProperty(pname, v);
			} catch (NumberFormatException e) {
				// property dropped
			}
		}
	}

	/**
	 * Moves to the next child start tag of the element at depth; false on the element's end tag.
	 */
	static boolean nextChild(XmlPullParser parser, int depth) throws Exception {
		while (true) {
			// Events at other depths are passed over, so a child the caller did not consume is
			// skipped. Example: on element a at depth 1, after returning child b at depth 2, the
			// next call ignores b's nested c at depth 3 and b's end tag, and returns true on
			// sibling d.
			int event = parser.next();
			if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) return true;
			if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) return false;
			if (event == XmlPullParser.END_DOCUMENT) throw new java.io.EOFException("Stream ended");
		}
	}

	/** Skips the current element. */
	static void skip(XmlPullParser parser) throws Exception {
		// On an empty element the next event is its own end tag, so the loop ends at once and the
		// parser stays on that end tag.
		int depth = parser.getDepth();
		while (nextChild(parser, depth)) {
			skip(parser);
		}
	}

	/** The text inside the current element, its child elements skipped. */
	static String text(XmlPullParser parser) throws Exception {
		StringBuilder buf = new StringBuilder();
		int depth = parser.getDepth();
		while (true) {
			int event = parser.next();
			// A TEXT event reports the depth of its enclosing element, so only text lying directly
			// inside the current element is kept: for a v element holding a, then element b
			// holding x, then c, the result is "ac".
			if (event == XmlPullParser.TEXT && parser.getDepth() == depth) buf.append(parser.getText());
			else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) return buf.toString();
			else if (event == XmlPullParser.END_DOCUMENT) throw new java.io.EOFException("Stream ended");
		}
	}

	/**
	 * The current element re-serialised with double quotes and a "var" attribute last (data-form
	 * fields read as {@code var="NAME"><value>}).
	 */
	static String readXML(XmlPullParser parser) throws Exception {
		StringBuilder buf = new StringBuilder();
		int depth = parser.getDepth();
		// A stack of the namespaces of the open elements. An xmlns is written only where an
		// element's namespace differs from its parent's, so the root always declares one.
		java.util.ArrayDeque<String> nss = new java.util.ArrayDeque<String>();
		// The parser already sits on the element's start tag, so the first pass writes that tag
		// and next() is called only at the end of each pass.
		int event = XmlPullParser.START_TAG;
		while (true) {
			if (event == XmlPullParser.START_TAG) {
				String ns = parser.getNamespace();
				buf.append('<').append(parser.getName());
				if (nss.isEmpty() || !ns.equals(nss.peek())) {
					buf.append(" xmlns=\"").append(StringUtils.escapeForXML(ns)).append('"');
				}
				nss.push(ns);
				String var = null;
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					// Values come back decoded from the parser and are escaped again before they
					// are written.
					String an = parser.getAttributeName(i), av = StringUtils.escapeForXML(parser.getAttributeValue(i));
					if (an.equals("var")) var = av;
					else buf.append(' ').append(an).append("=\"").append(av).append('"');
				}
				// Example: attributes var="a" and label="L" come out as label="L" var="a".
				if (var != null) buf.append(" var=\"").append(var).append('"');
				buf.append('>');
			} else if (event == XmlPullParser.END_TAG) {
				buf.append("</").append(parser.getName()).append('>');
				nss.pop();
				// An end tag at the starting depth closes the element this call began on, so the
				// string is complete.
				if (parser.getDepth() == depth) return buf.toString();
			} else if (event == XmlPullParser.TEXT) {
				buf.append(StringUtils.escapeForXML(parser.getText()));
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new java.io.EOFException("Stream ended");
			}
			event = parser.next();
		}
	}
}
