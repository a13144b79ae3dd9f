/*
 * Writes a chat state as an empty element whose name is the ChatState constant's name(). Each
 * constant must therefore be spelled exactly as the element it stands for.
 */
package other.melody.xmpp.packet;

import other.melody.ejabberd.packet.PacketExtension;
import other.melody.xmpp.ChatState;

/**
 * A chat state element, e.g. {@code <composing xmlns="http://jabber.org/protocol/chatstates"/>}.
 */
public class ChatStateExtension implements PacketExtension {

	public static final String NAMESPACE = "http://jabber.org/protocol/chatstates";

	private final ChatState state;

	public ChatStateExtension(ChatState state) {
		this.state = state;
	}

	public String getElementName() {
		return state.name();
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public String toXML() {
		return "<" + state.name() + " xmlns=\"" + NAMESPACE + "\"/>";
	}
}
