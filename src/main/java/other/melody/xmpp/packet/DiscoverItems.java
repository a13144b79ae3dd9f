/*
 * Models a disco#items IQ, optionally for one node. Provider fills the item list from a parsed
 * query. getChildElementXML writes the node and items back as escaped XML.
 */
package other.melody.xmpp.packet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.provider.IQProvider;
import other.melody.ejabberd.util.StringUtils;

/**
 * Service discovery items (XEP-0030 disco#items), optionally of a node.
 */
public class DiscoverItems extends IQ {

	public static final String NAMESPACE = "http://jabber.org/protocol/disco#items";

	public static class Item {
		private final String entityID;
		private String name;
		private String node;

		public Item(String entityID) {
			this.entityID = entityID;
		}

		public String getEntityID() {
			return entityID;
		}

		public String getName() {
			return name;
		}

		public String getNode() {
			return node;
		}
	}

	/**
	 * Only Provider adds to this list, so an instance built with new for an outgoing request
	 * always serialises an empty query.
	 */
	private final List<Item> items = new ArrayList<Item>();
	private String node;

	/**
	 * A copy is returned, so callers iterating it are unaffected by the list and cannot change it.
	 */
	public Iterator<Item> getItems() {
		return new ArrayList<Item>(items).iterator();
	}

	public void setNode(String node) {
		this.node = node;
	}

	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder("<query xmlns=\"" + NAMESPACE + "\"");
		if (node != null) buf.append(" node=\"").append(StringUtils.escapeForXML(node)).append('"');
		buf.append('>');
		for (Item item : items) {
			buf.append("<item jid=\"").append(StringUtils.escapeForXML(item.entityID)).append('"');
			if (item.name != null) buf.append(" name=\"").append(StringUtils.escapeForXML(item.name)).append('"');
			if (item.node != null) buf.append(" node=\"").append(StringUtils.escapeForXML(item.node)).append('"');
			buf.append("/>");
		}
		return buf.append("</query>").toString();
	}

	public static class Provider implements IQProvider {

		public IQ parseIQ(XmlPullParser parser) throws Exception {
			DiscoverItems result = new DiscoverItems();
			// The node comes from the query start tag the parser is on when parseIQ is called.
			result.node = parser.getAttributeValue(null, "node");
			int depth = parser.getDepth();
			// Loops until the END_TAG at the query's own depth, so nested end tags don't stop it.
			while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth) {
				// Every "item" start tag inside the query becomes an Item, whatever its depth.
				// Attributes that are absent are left null.
				if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("item")) {
					Item item = new Item(parser.getAttributeValue(null, "jid"));
					item.name = parser.getAttributeValue(null, "name");
					item.node = parser.getAttributeValue(null, "node");
					result.items.add(item);
				}
			}
			return result;
		}
	}
}
