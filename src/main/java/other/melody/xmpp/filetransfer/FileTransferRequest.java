package other.melody.xmpp.filetransfer;

import other.melody.ejabberd.Connection;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.XMPPError;

/**
 * An incoming stream-initiation file offer (XEP-0096).
 */
public class FileTransferRequest {

	private final Connection connection;
	private final FileTransferManager.Offer offer;

	FileTransferRequest(Connection connection, FileTransferManager.Offer offer) {
		this.connection = connection;
		this.offer = offer;
	}

	/** The full address of the sender. */
	public String getRequestor() {
		return offer.getFrom();
	}

	public String getFileName() {
		return offer.fileName;
	}

	public long getFileSize() {
		return offer.fileSize;
	}

	/** Refuses the offer (forbidden). */
	public void reject() {
		IQ refusal = new IQ() {
			public String getChildElementXML() {
				return null;
			}
		};
		refusal.setType(IQ.Type.ERROR);
		refusal.setPacketID(offer.getPacketID());
		refusal.setTo(offer.getFrom());
		refusal.setError(new XMPPError("forbidden", "cancel", -1, "Offer declined"));
		connection.sendPacket(refusal);
	}
}
