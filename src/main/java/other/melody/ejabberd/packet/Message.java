package other.melody.ejabberd.packet;

import other.melody.ejabberd.util.StringUtils;

/**
 * A message stanza.
 */
public class Message extends Packet {

	/** Namespace of the file-reference extension, see {@link #getFile()}. */
	public static final String FILE_NAMESPACE = "melody:file";

	public enum Type {
		normal, chat, groupchat, headline, error;

		public static Type fromString(String name) {
			try {
				return name == null ? normal : Type.valueOf(name);
			} catch (IllegalArgumentException e) {
				return normal;
			}
		}
	}

	private Type type = Type.normal;
	private String subject;
	private String body;
	private String thread;

	public Message() {
	}

	public Message(String to, Type type) {
		setTo(to);
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getThread() {
		return thread;
	}

	public void setThread(String thread) {
		this.thread = thread;
	}

	/**
	 * The upload reference of a file message, or null for text. A file message carries one
	 * extension, built by its senders as
	 * {@code DefaultPacketExtension("x", Message.FILE_NAMESPACE)} with the values "file" (the
	 * upload reference) and "type" (the kind, "img" or "audio"):
	 * {@code <x xmlns="melody:file"><file>REF</file><type>img</type></x>}, and it keeps a
	 * non-empty body (receivers drop body-less chat and group-chat messages).
	 */
	public String getFile() {
		return fileValue("file");
	}

	/** The kind of a file message ("img" or "audio"), or null; see {@link #getFile()}. */
	public String getFileType() {
		return fileValue("type");
	}

	private String fileValue(String name) {
		PacketExtension ext = getExtension("x", FILE_NAMESPACE);
		return ext instanceof DefaultPacketExtension ? ((DefaultPacketExtension) ext).getValue(name) : null;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder("<message");
		buf.append(attributesXML());
		if (type != Type.normal) buf.append(" type=\"").append(type.name()).append('"');
		buf.append('>');
		if (subject != null) buf.append("<subject>").append(StringUtils.escapeForXML(subject)).append("</subject>");
		if (body != null) buf.append("<body>").append(StringUtils.escapeForXML(body)).append("</body>");
		if (thread != null) buf.append("<thread>").append(StringUtils.escapeForXML(thread)).append("</thread>");
		buf.append(extensionsXML());
		return buf.append("</message>").toString();
	}
}
