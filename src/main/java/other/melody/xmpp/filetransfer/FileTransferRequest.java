package other.melody.xmpp.filetransfer;

/**
 * An incoming stream-initiation file offer (XEP-0096).
 */
public class FileTransferRequest {
}
