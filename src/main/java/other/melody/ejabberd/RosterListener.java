package other.melody.ejabberd;

import java.util.Collection;

import other.melody.ejabberd.packet.Presence;

/**
 * Told of roster changes (bare addresses) and of contacts' presence changes.
 */
public interface RosterListener {

	void entriesAdded(Collection<String> addresses);

	void entriesUpdated(Collection<String> addresses);

	void entriesDeleted(Collection<String> addresses);

	void presenceChanged(Presence presence);
}
