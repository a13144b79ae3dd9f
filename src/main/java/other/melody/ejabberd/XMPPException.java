package other.melody.ejabberd;

import other.melody.ejabberd.packet.XMPPError;

/**
 * A failed XMPP operation.
 */
public class XMPPException extends Exception {

	public XMPPException(String message) {
		super(message);
	}

	public XMPPException(String message, Throwable cause) {
		super(message, cause);
	}

	/** The message is the error's "condition(code) text". */
	public XMPPException(XMPPError error) {
		super(error.toString());
	}
}
