package other.melody.xmpp.muc;

/**
 * How much room history to ask for on join.
 */
public class DiscussionHistory {

	private int maxStanzas = -1;

	public void setMaxStanzas(int maxStanzas) {
		this.maxStanzas = maxStanzas;
	}

	String toXML() {
		return maxStanzas < 0 ? "" : "<history maxstanzas=\"" + maxStanzas + "\"/>";
	}
}
