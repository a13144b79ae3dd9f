/*
 * Models a muc#admin IQ as a list of items, each with an optional affiliation, role, jid, nick and
 * reason. getChildElementXML wraps each item's XML in a query element. Provider reads back only
 * each item's affiliation, role and jid, so nick and reason never come from a parsed answer.
 */
package other.melody.xmpp.packet;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.provider.IQProvider;
import other.melody.ejabberd.util.StringUtils;

/**
 * A muc#admin query (XEP-0045): sets affiliations or roles, or lists those of one affiliation.
 */
public class MUCAdmin extends IQ {

	public static final String NAMESPACE = "http://jabber.org/protocol/muc#admin";

	public static class Item {
		private final String affiliation;
		private final String role;
		private String jid;
		private String nick;
		private String reason;

		/** Either may be null. */
		public Item(String affiliation, String role) {
			this.affiliation = affiliation;
			this.role = role;
		}

		public String getAffiliation() {
			return affiliation;
		}

		public String getJid() {
			return jid;
		}

		public void setJid(String jid) {
			this.jid = jid;
		}

		public void setNick(String nick) {
			this.nick = nick;
		}

		public void setReason(String reason) {
			this.reason = reason;
		}

		/**
		 * Writes only the attributes that are set. A null or empty reason makes the item
		 * self-closing. For example, Item("outcast", null) with jid "a@b" and reason "spam" gives
		 * <item affiliation="outcast" jid="a@b"><reason>spam</reason></item>, and with no reason
		 * gives <item affiliation="outcast" jid="a@b"/>.
		 */
		String toXML() {
			StringBuilder buf = new StringBuilder("<item");
			if (affiliation != null) buf.append(" affiliation=\"").append(affiliation).append('"');
			if (role != null) buf.append(" role=\"").append(role).append('"');
			if (jid != null) buf.append(" jid=\"").append(StringUtils.escapeForXML(jid)).append('"');
			if (nick != null) buf.append(" nick=\"").append(StringUtils.escapeForXML(nick)).append('"');
			if (reason == null || reason.length() == 0) return buf.append("/>").toString();
			return buf.append("><reason>").append(StringUtils.escapeForXML(reason)).append("</reason></item>").toString();
		}
	}

	private final List<Item> items = new ArrayList<Item>();

	public void addItem(Item item) {
		items.add(item);
	}

	/**
	 * This returns the list itself, not a copy, so any change a caller makes alters what this IQ
	 * serialises.
	 */
	public List<Item> getItems() {
		return items;
	}

	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder("<query xmlns=\"" + NAMESPACE + "\">");
		for (Item item : items) {
			buf.append(item.toXML());
		}
		return buf.append("</query>").toString();
	}

	public static class Provider implements IQProvider {

		public IQ parseIQ(XmlPullParser parser) throws Exception {
			MUCAdmin admin = new MUCAdmin();
			int depth = parser.getDepth();
			// Reads until the END_TAG at the query's depth. Each "item" start tag at any depth
			// inside it is added in document order.
			while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth) {
				if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("item")) {
					Item item = new Item(parser.getAttributeValue(null, "affiliation"), parser.getAttributeValue(null, "role"));
					item.jid = parser.getAttributeValue(null, "jid");
					admin.items.add(item);
				}
			}
			return admin;
		}
	}
}
