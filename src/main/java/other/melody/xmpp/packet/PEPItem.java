/*
 * Base for pubsub PEP items: it wraps the detail XML a subclass returns in an "item" element
 * carrying the id, and each subclass also supplies its node name.
 */
package other.melody.xmpp.packet;

import other.melody.ejabberd.packet.PacketExtension;

/**
 * Base class for user's PEP items.
 */
public abstract class PEPItem implements PacketExtension {

	String id;

	public PEPItem(String id) {
		this.id = id;
	}

	public String toXML() {
		return "<" + getElementName() + " id=\"" + id + "\">" + getItemDetailsXML()
				+ "</" + getElementName() + ">";
	}
	
	public String getElementName() {
		return "item";
	}
	
	public String getNamespace() {
		return "http://jabber.org/protocol/pubsub";
	}
	
	abstract public String getItemDetailsXML();
	
	abstract public String getNode();
}
