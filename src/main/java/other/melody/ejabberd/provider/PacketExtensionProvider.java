package other.melody.ejabberd.provider;

import org.xmlpull.v1.XmlPullParser;

import other.melody.ejabberd.packet.PacketExtension;

/**
 * Parses one extension element; called on its start tag, must return on its end tag.
 */
public interface PacketExtensionProvider {

	PacketExtension parseExtension(XmlPullParser parser) throws Exception;
}
