package other.melody.xmpp.filetransfer;

/**
 * Told of incoming file offers.
 */
public interface FileTransferListener {

	void fileTransferRequest(FileTransferRequest request);
}
