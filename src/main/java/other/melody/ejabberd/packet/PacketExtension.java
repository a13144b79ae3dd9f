package other.melody.ejabberd.packet;

/**
 * A child element of a stanza beside the standard ones.
 */
public interface PacketExtension {

	String getElementName();

	String getNamespace();

	String toXML();
}
