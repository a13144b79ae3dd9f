package other.melody.ejabberd;

import other.melody.ejabberd.packet.XMPPError;

/**
 * A failed XMPP operation; carries the server's error when there is one.
 */
public class XMPPException extends Exception {

	private XMPPError error;

	public XMPPException(String message) {
		super(message);
	}

	public XMPPException(String message, Throwable cause) {
		super(message, cause);
	}

	/** The message is the error's "condition(code) text". */
	public XMPPException(XMPPError error) {
		super(error.toString());
		this.error = error;
	}

	public XMPPException(String message, XMPPError error) {
		super(message);
		this.error = error;
	}

	public XMPPError getXMPPError() {
		return error;
	}
}
