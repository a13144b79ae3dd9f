/*
 * Models a presence stanza and serializes it, leaving out what the defaults already imply. There
 * is no type attribute for available, no priority when it is unset, and no show element when the
 * mode is missing or available. The type is required at construction, and toString gives a
 * readable summary.
 */
package other.melody.ejabberd.packet;

import other.melody.ejabberd.util.StringUtils;

/**
 * A presence stanza.
 */
public class Presence extends Packet {

	public enum Type {
		available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error
	}

	public enum Mode {
		chat, available, away, xa, dnd
	}

	private Type type;
	private String status;
	/**
	 * Integer.MIN_VALUE marks an unset priority, so that one value can never be sent.
	 */
	private int priority = Integer.MIN_VALUE;
	/**
	 * Null means no mode was given. getMode reports available in that case, while toString prints
	 * nothing for it.
	 */
	private Mode mode;

	public Presence(Type type) {
		this.type = type;
	}

	public boolean isAvailable() {
		return type == Type.available;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/** Integer.MIN_VALUE when none was given. */
	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/** available when none was given. */
	public Mode getMode() {
		return mode == null ? Mode.available : mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder("<presence");
		buf.append(attributesXML());
		// The type must not be null here, because name() is called on it.
		if (type != Type.available) buf.append(" type=\"").append(type.name()).append('"');
		buf.append('>');
		if (status != null) buf.append("<status>").append(StringUtils.escapeForXML(status)).append("</status>");
		if (priority != Integer.MIN_VALUE) buf.append("<priority>").append(priority).append("</priority>");
		// show is omitted both for null and for available. For example, mode away writes
		// <show>away</show>.
		if (mode != null && mode != Mode.available) buf.append("<show>").append(mode.name()).append("</show>");
		buf.append(extensionsXML());
		return buf.append("</presence>").toString();
	}

	/** "type: mode (status)", e.g. "available: away (at lunch)". */
	public String toString() {
		StringBuilder buf = new StringBuilder(type.name());
		// Only an explicit mode is printed, so an available presence with no mode prints just
		// "available".
		if (mode != null) buf.append(": ").append(mode.name());
		if (status != null) buf.append(" (").append(status).append(')');
		return buf.toString();
	}
}
