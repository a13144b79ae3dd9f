/*
 * Turns incoming stream-initiation file offers into listener calls. A static block runs once when
 * the class loads and registers a parser for "si" elements in the SI namespace; that parser
 * consumes the whole element and yields an empty Offer. addFileTransferListener then registers a
 * packet listener on the connection whose filter passes only Offers of type SET. For each packet
 * that passes, the listener receives a new, empty FileTransferRequest, and nothing from the offer
 * is carried into it.
 */
package other.melody.xmpp.filetransfer;

import org.xmlpull.v1.XmlPullParser;

import other.melody.ejabberd.Connection;
import other.melody.ejabberd.PacketListener;
import other.melody.ejabberd.filter.PacketFilter;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Packet;
import other.melody.ejabberd.provider.IQProvider;
import other.melody.ejabberd.provider.ProviderManager;

/**
 * Hands the stream-initiation file offers (XEP-0096) arriving over a connection to listeners.
 */
public class FileTransferManager {

	static final String SI_NS = "http://jabber.org/protocol/si";

	/** The offer: an SI set with a file-transfer profile. */
	static class Offer extends IQ {
		public String getChildElementXML() {
			return null;
		}
	}

	static {
		ProviderManager.getInstance().addIQProvider("si", SI_NS, new IQProvider() {
			public IQ parseIQ(XmlPullParser parser) throws Exception {
				Offer offer = new Offer();
				// The depth of the si start tag marks which END_TAG closes it, so the loop below
				// stops at the si element's own end and not at a nested one.
				int depth = parser.getDepth();
				while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth) {
					// the offered file is not read
				}
				return offer;
			}
		});
	}

	private final Connection connection;

	public FileTransferManager(Connection connection) {
		this.connection = connection;
	}

	public void addFileTransferListener(final FileTransferListener listener) {
		connection.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				// Every accepted packet produces a new request object, and the packet itself is
				// not passed on.
				listener.fileTransferRequest(new FileTransferRequest());
			}
		}, new PacketFilter() {
			public boolean accept(Packet packet) {
				// Only SET offers count, so result or error IQs that carry an si element never
				// reach listeners.
				return packet instanceof Offer && ((Offer) packet).getType() == IQ.Type.SET;
			}
		});
	}
}
