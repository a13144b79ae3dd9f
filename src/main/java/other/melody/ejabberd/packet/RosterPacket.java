/*
 * Represents a roster IQ as a list of items, each with a jid, name, subscription and groups, and
 * converts it in both directions. getChildElementXML writes a query containing the items, and
 * Provider builds a RosterPacket from the parser positioned at the query's start tag. Items and
 * their group lists are handed out as the live, mutable lists.
 */
package other.melody.ejabberd.packet;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import other.melody.ejabberd.provider.IQProvider;
import other.melody.ejabberd.util.StringUtils;

/**
 * A roster query (jabber:iq:roster): the whole roster, a push, or one change.
 */
public class RosterPacket extends IQ {

	public static final String NAMESPACE = "jabber:iq:roster";

	public enum ItemType {
		none, to, from, both, remove
	}

	public static class Item {
		private final String user;
		private final String name;
		private ItemType itemType = ItemType.none;
		private final List<String> groups = new ArrayList<String>();

		public Item(String user, String name) {
			this.user = user;
			this.name = name;
		}

		public String getUser() {
			return user;
		}

		public String getName() {
			return name;
		}

		public ItemType getItemType() {
			return itemType;
		}

		public void setItemType(ItemType itemType) {
			this.itemType = itemType;
		}

		public List<String> getGroups() {
			return groups;
		}

		String toXML() {
			StringBuilder buf = new StringBuilder("<item jid=\"").append(StringUtils.escapeForXML(user)).append('"');
			if (name != null) buf.append(" name=\"").append(StringUtils.escapeForXML(name)).append('"');
			// Only remove is written as a subscription; the other item types are read from
			// incoming rosters but never written.
			if (itemType == ItemType.remove) buf.append(" subscription=\"remove\"");
			buf.append('>');
			for (String group : groups) {
				buf.append("<group>").append(StringUtils.escapeForXML(group)).append("</group>");
			}
			return buf.append("</item>").toString();
		}
	}

	private final List<Item> items = new ArrayList<Item>();

	public void addItem(Item item) {
		items.add(item);
	}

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
			RosterPacket roster = new RosterPacket();
			Item item = null;
			// depth is that of the query start tag. The loop stops only at the end tag at this
			// same depth, so the end tags of nested elements do not stop it.
			int depth = parser.getDepth();
			while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth) {
				if (parser.getEventType() != XmlPullParser.START_TAG) continue;
				// Only direct item children count, and a group counts only one level below an
				// item, so same-named elements nested deeper are ignored.
				if (parser.getName().equals("item") && parser.getDepth() == depth + 1) {
					// An item without a name gets an empty one: the contact lists show the jid then.
					String name = parser.getAttributeValue(null, "name");
					item = new Item(parser.getAttributeValue(null, "jid"), name == null ? "" : name);
					String subscription = parser.getAttributeValue(null, "subscription");
					if (subscription != null) {
						try {
							// An unknown subscription value leaves the item as none rather than
							// failing the whole roster.
							item.setItemType(ItemType.valueOf(subscription));
						} catch (IllegalArgumentException e) {
							// stays none
						}
					}
					roster.addItem(item);
				} else if (parser.getName().equals("group") && item != null && parser.getDepth() == depth + 2) {
					// nextText moves the parser to the group's end tag, and the loop continues
					// after it. A group seen before any item is dropped, because item is still
					// null.
					item.getGroups().add(parser.nextText());
				}
			}
			return roster;
		}
	}
}
