package other.melody.xmpp.filetransfer;

/**
 * An incoming stream-initiation file offer (XEP-0096).
 */
public class FileTransferRequest {

	private final FileTransferManager.Offer offer;

	FileTransferRequest(FileTransferManager.Offer offer) {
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
}
