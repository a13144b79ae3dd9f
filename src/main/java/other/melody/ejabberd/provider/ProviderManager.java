/*
 * Keeps one shared registry of extension and IQ-child parsers, keyed by element name plus
 * namespace and filled with the built-in parsers when the class loads. Extension lookups fall back
 * from the exact key to the namespace-wide key, while IQ lookups have no fallback. Every method is
 * synchronized on the single instance.
 */
package other.melody.ejabberd.provider;

import java.util.HashMap;
import java.util.Map;

import other.melody.ejabberd.packet.RosterPacket;
import other.melody.xmpp.packet.CapsExtension;
import other.melody.xmpp.packet.DiscoverItems;
import other.melody.xmpp.packet.Imgx;
import other.melody.xmpp.packet.MUCAdmin;
import other.melody.xmpp.packet.MUCUser;
import other.melody.xmpp.packet.ReceiptExtension;
import other.melody.xmpp.packet.Reding;
import other.melody.xmpp.packet.VCard;
import other.melody.xmpp.packet.Version;

/**
 * The parsers of extensions and IQ children, by element name and namespace. An extension
 * provider added with a null element name serves every element of its namespace.
 */
public class ProviderManager {

	private static final ProviderManager instance = new ProviderManager();

	private final Map<String, PacketExtensionProvider> extensionProviders = new HashMap<String, PacketExtensionProvider>();
	private final Map<String, IQProvider> iqProviders = new HashMap<String, IQProvider>();

	private ProviderManager() {
		// These three providers serve any element name in their namespace; the rest match only one
		// element name.
		addExtensionProvider(null, Reding.XMLNS, new Reding.Provider());
		addExtensionProvider(null, Imgx.XMLNS, new Imgx.Provider());
		addExtensionProvider(null, ReceiptExtension.NAMESPACE, new ReceiptExtension.Provider());
		addExtensionProvider("x", MUCUser.NAMESPACE, new MUCUser.Provider());
		addExtensionProvider("c", CapsExtension.NAMESPACE, new CapsExtension.Provider());
		addIQProvider("query", RosterPacket.NAMESPACE, new RosterPacket.Provider());
		addIQProvider("query", DiscoverItems.NAMESPACE, new DiscoverItems.Provider());
		addIQProvider("query", MUCAdmin.NAMESPACE, new MUCAdmin.Provider());
		addIQProvider("query", Version.NAMESPACE, new Version.Provider());
		addIQProvider("vCard", VCard.NAMESPACE, new VCard.Provider());
	}

	public static ProviderManager getInstance() {
		return instance;
	}

	public synchronized void addExtensionProvider(String elementName, String namespace, PacketExtensionProvider provider) {
		// The key is the element name, a space and the namespace. A null name becomes the literal
		// "null", as in "null urn:x", which is the key the fallback looks up. Adding again under
		// the same key replaces the earlier provider.
		extensionProviders.put(elementName + " " + namespace, provider);
	}

	public synchronized PacketExtensionProvider getExtensionProvider(String elementName, String namespace) {
		PacketExtensionProvider p = extensionProviders.get(elementName + " " + namespace);
		// For example, element c in a namespace that has only a null-name provider misses the
		// exact key and gets the namespace-wide one. An exact registration always wins over the
		// fallback.
		return p != null ? p : extensionProviders.get(null + " " + namespace);
	}

	public synchronized void addIQProvider(String elementName, String namespace, IQProvider provider) {
		iqProviders.put(elementName + " " + namespace, provider);
	}

	public synchronized IQProvider getIQProvider(String elementName, String namespace) {
		// Returns null when nothing is registered for that exact pair.
		return iqProviders.get(elementName + " " + namespace);
	}
}
