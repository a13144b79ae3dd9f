/*
 * Parses a muc#user "x" element into one item, an invitation, a password and a list of status
 * codes. Callers read these through the getters and hasStatus. toXML writes an empty element, so a
 * serialised instance carries none of the parsed content.
 */
package other.melody.xmpp.packet;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import other.melody.ejabberd.packet.PacketExtension;
import other.melody.ejabberd.provider.PacketExtensionProvider;

/**
 * The muc#user element (XEP-0045) of room presences and invitations.
 */
public class MUCUser implements PacketExtension {

	public static final String NAMESPACE = "http://jabber.org/protocol/muc#user";

	/** An occupant's affiliation, role and (when the room reveals it) real address. */
	public static class Item {
		/**
		 * Each field is null when the matching attribute or child was absent.
		 */
		private String affiliation, role, jid, nick, actor, reason;

		public String getAffiliation() {
			return affiliation;
		}

		public String getRole() {
			return role;
		}

		public String getJid() {
			return jid;
		}

		public String getNick() {
			return nick;
		}

		public String getActor() {
			return actor;
		}

		public String getReason() {
			return reason;
		}
	}

	/** An invitation: the inviter (from) and the reason. */
	public static class Invite {
		private String from, reason;

		public String getFrom() {
			return from;
		}

		public String getReason() {
			return reason;
		}

	}

	private Item item;
	private Invite invite;
	private String password;
	/**
	 * Status codes are kept in document order with duplicates. A status without a code attribute
	 * adds null.
	 */
	private final List<String> statusCodes = new ArrayList<String>();

	public Item getItem() {
		return item;
	}

	public Invite getInvite() {
		return invite;
	}

	public String getPassword() {
		return password;
	}

	/** Whether the element has a status with this code, e.g. "110" (own presence). */
	public boolean hasStatus(String code) {
		return statusCodes.contains(code);
	}

	public String getElementName() {
		return "x";
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public String toXML() {
		return "<x xmlns=\"" + NAMESPACE + "\"/>";
	}

	public static class Provider implements PacketExtensionProvider {

		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			MUCUser x = new MUCUser();
			int depth = parser.getDepth();
			while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth) {
				if (parser.getEventType() != XmlPullParser.START_TAG) continue;
				String name = parser.getName();
				// Only an item that is a direct child of x is taken. A later direct item replaces
				// an earlier one.
				if (name.equals("item") && parser.getDepth() == depth + 1) {
					x.item = new Item();
					x.item.affiliation = parser.getAttributeValue(null, "affiliation");
					x.item.role = parser.getAttributeValue(null, "role");
					x.item.jid = parser.getAttributeValue(null, "jid");
					x.item.nick = parser.getAttributeValue(null, "nick");
				} else if (name.equals("actor") && x.item != null) {
					x.item.actor = parser.getAttributeValue(null, "jid");
					if (x.item.actor == null) x.item.actor = parser.getAttributeValue(null, "nick");
				} else if (name.equals("reason") && x.invite != null && parser.getDepth() == depth + 2) {
					// nextText leaves the parser on the reason's END_TAG, so the loop resumes
					// after it and the depth check is unaffected.
					x.invite.reason = parser.nextText();
				} else if (name.equals("reason") && x.item != null) {
					x.item.reason = parser.nextText();
				} else if (name.equals("invite")) {
					x.invite = new Invite();
					x.invite.from = parser.getAttributeValue(null, "from");
				} else if (name.equals("password")) {
					// The password is taken from a "password" element at any depth.
					x.password = parser.nextText();
				} else if (name.equals("status")) {
					x.statusCodes.add(parser.getAttributeValue(null, "code"));
				}
			}
			return x;
		}
	}
}
