package other.melody.ejabberd.util;

/**
 * Splits XMPP addresses (node@domain/resource) and escapes XML text.
 */
public class StringUtils {

	/** The node part: before the last '@' (of the bare part), or "" when there is none. */
	public static String parseName(String address) {
		if (address == null) return null;
		String bare = parseBareAddress(address);
		int at = bare.lastIndexOf('@');
		return at <= 0 ? "" : bare.substring(0, at);
	}

	/** The domain part, without node and resource. */
	public static String parseServer(String address) {
		if (address == null) return null;
		String bare = parseBareAddress(address);
		int at = bare.lastIndexOf('@');
		return at + 1 > bare.length() ? "" : bare.substring(at + 1);
	}

	/** The resource: after the first '/'; the literal "" when there is none (callers compare with ==). */
	public static String parseResource(String address) {
		if (address == null) return null;
		int slash = address.indexOf('/');
		if (slash + 1 > address.length() || slash < 0) return "";
		return address.substring(slash + 1);
	}

	/** The address without its resource. */
	public static String parseBareAddress(String address) {
		if (address == null) return null;
		int slash = address.indexOf('/');
		return slash < 0 ? address : slash == 0 ? "" : address.substring(0, slash);
	}

	public static String escapeForXML(String text) {
		if (text == null) return null;
		StringBuilder out = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '&': out.append("&amp;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
