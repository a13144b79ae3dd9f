package other.melody.ejabberd.packet;

import other.melody.ejabberd.util.StringUtils;

/**
 * A stanza error: its defined condition, type, text and the legacy numeric code. When the server
 * sends no code attribute, the code is the one XEP-0086 gives the condition.
 */
public class XMPPError {

	private static final String[] LEGACY_CODES = {
			"bad-request", "400", "conflict", "409", "feature-not-implemented", "501",
			"forbidden", "403", "gone", "302", "internal-server-error", "500",
			"item-not-found", "404", "jid-malformed", "400", "not-acceptable", "406",
			"not-allowed", "405", "not-authorized", "401", "payment-required", "402",
			"recipient-unavailable", "404", "redirect", "302", "registration-required", "407",
			"remote-server-not-found", "404", "remote-server-timeout", "504",
			"resource-constraint", "500", "service-unavailable", "503",
			"subscription-required", "407", "undefined-condition", "500",
			"unexpected-request", "400" };

	private final String condition;
	private final String type;
	private final int code;
	private final String message;

	/** code -1 takes the legacy code of the condition. */
	public XMPPError(String condition, String type, int code, String message) {
		this.condition = condition;
		this.type = type;
		this.message = message;
		if (code == -1 && condition != null) {
			for (int i = 0; i < LEGACY_CODES.length; i += 2) {
				if (LEGACY_CODES[i].equals(condition)) code = Integer.parseInt(LEGACY_CODES[i + 1]);
			}
		}
		this.code = code;
	}

	public String getCondition() {
		return condition;
	}

	/** The legacy code, -1 when neither the server nor the condition gives one. */
	public int getCode() {
		return code;
	}

	/** The server's text, or null. */
	public String getMessage() {
		return message;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder("<error");
		if (code > 0) buf.append(" code=\"").append(code).append('"');
		if (type != null) buf.append(" type=\"").append(type).append('"');
		buf.append('>');
		if (condition != null) {
			buf.append('<').append(condition).append(" xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/>");
		}
		if (message != null) {
			buf.append("<text xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\">")
					.append(StringUtils.escapeForXML(message)).append("</text>");
		}
		return buf.append("</error>").toString();
	}

	/** "condition(code) text". */
	public String toString() {
		StringBuilder buf = new StringBuilder();
		if (condition != null) buf.append(condition);
		buf.append('(').append(code).append(')');
		if (message != null) buf.append(' ').append(message);
		return buf.toString();
	}
}
