package other.melody.ejabberd;

/**
 * Told when a connection ends: by disconnect() or by a broken stream.
 */
public interface ConnectionListener {

	void connectionClosed();

	void connectionClosedOnError(Exception e);
}
