package other.melody.xmpp;

/**
 * Chat states (XEP-0085) and play: the contact is recording a voice note.
 */
public enum ChatState {
	active, composing, paused, inactive, gone, play
}
