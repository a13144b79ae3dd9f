package other.melody.xmpp.muc;

/**
 * Told of changes among a room's occupants; participant is the occupant's room address.
 */
public interface ParticipantStatusListener {

	void joined(String participant);

	void left(String participant);

	void kicked(String participant, String actor, String reason);

	void banned(String participant, String actor, String reason);

	void nicknameChanged(String participant, String newNickname);

	/** The occupant's role became role (moderator, participant or visitor). */
	void roleChanged(String participant, String role);
}
