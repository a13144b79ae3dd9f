/*
 * Carries a software-version question or answer as an IQ. getChildElementXML writes a query
 * element with a name, version and os child for each of those fields that is set. The nested
 * Provider reads those three children back from a parsed query into a new Version.
 */
package other.melody.xmpp.packet;

import org.xmlpull.v1.XmlPullParser;

import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.provider.IQProvider;
import other.melody.ejabberd.util.StringUtils;

/**
 * Software version (XEP-0092): an empty query asks, the result names the software.
 */
public class Version extends IQ {

	public static final String NAMESPACE = "jabber:iq:version";

	private String name;
	private String version;
	private String os;

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getOs() {
		return os;
	}

	/**
	 * With all three fields null the query is empty, which is the form that asks; each set value
	 * is XML-escaped before it is appended.
	 */
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder("<query xmlns=\"" + NAMESPACE + "\">");
		if (name != null) buf.append("<name>").append(StringUtils.escapeForXML(name)).append("</name>");
		if (version != null) buf.append("<version>").append(StringUtils.escapeForXML(version)).append("</version>");
		if (os != null) buf.append("<os>").append(StringUtils.escapeForXML(os)).append("</os>");
		return buf.append("</query>").toString();
	}

	public static class Provider implements IQProvider {

		public IQ parseIQ(XmlPullParser parser) throws Exception {
			Version v = new Version();
			int depth = parser.getDepth();
			// The loop stops only at the end tag at the starting depth, which is the query's own
			// end tag; start tags other than name, version and os are passed over.
			while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth) {
				if (parser.getEventType() != XmlPullParser.START_TAG) continue;
				if (parser.getName().equals("name")) v.name = parser.nextText();
				else if (parser.getName().equals("version")) v.version = parser.nextText();
				else if (parser.getName().equals("os")) v.os = parser.nextText();
			}
			return v;
		}
	}
}
