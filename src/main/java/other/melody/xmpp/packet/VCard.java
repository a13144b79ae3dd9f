package other.melody.xmpp.packet;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import android.util.Base64;

import other.melody.ejabberd.Connection;
import other.melody.ejabberd.XMPPException;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.provider.IQProvider;
import other.melody.ejabberd.util.StringUtils;

/**
 * A vcard-temp (XEP-0054) card, read by {@link #load}. The home address is the text of the ADR
 * that has HOME, its parts in order and joined by spaces; the home phone is the NUMBER of the TEL
 * that has HOME (one with VOICE first). A writer stores them the same way:
 * {@code <ADR><HOME/><STREET>...</STREET></ADR>}, {@code <TEL><HOME/><VOICE/><NUMBER>...</NUMBER></TEL>}.
 */
public class VCard extends IQ {

	public static final String NAMESPACE = "vcard-temp";

	private final Map<String, String> fields = new HashMap<String, String>();
	private String emailHome;
	private String addressHome;
	private String phoneHome;
	private boolean phoneHomeVoice;
	private byte[] avatar;

	/**
	 * Fills this card with the stored card of user (bare address; '%' stands for '/'), or of the
	 * logged-in user when null.
	 */
	public void load(Connection connection, String user) throws XMPPException {
		VCard get = new VCard();
		if (user != null) get.setTo(user.replace('%', '/'));
		IQ reply = connection.request(get);
		if (!(reply instanceof VCard)) throw new XMPPException("No VCard in the answer");
		VCard card = (VCard) reply;
		fields.putAll(card.fields);
		emailHome = card.emailHome;
		addressHome = card.addressHome;
		phoneHome = card.phoneHome;
		avatar = card.avatar;
	}

	/** The text of a plain field, e.g. "BDAY", "URL", "DESC", "NICKNAME"; null when absent. */
	public String getField(String field) {
		return fields.get(field);
	}

	public String getNickName() {
		return fields.get("NICKNAME");
	}

	public String getEmailHome() {
		return emailHome;
	}

	public String getAddressHome() {
		return addressHome;
	}

	public String getPhoneHome() {
		return phoneHome;
	}

	/** The decoded PHOTO/BINVAL, or null. */
	public byte[] getAvatar() {
		return avatar;
	}

	public void setField(String field, String value) {
		fields.put(field, value);
	}

	public void setNickName(String nickName) {
		fields.put("NICKNAME", nickName);
	}

	public void setEmailHome(String email) {
		emailHome = email;
	}

	public void setAddressHome(String address) {
		addressHome = address;
	}

	public void setPhoneHome(String phone) {
		phoneHome = phone;
	}

	public void setAvatar(byte[] bytes) {
		avatar = bytes;
	}

	/**
	 * Stores this card as the logged-in user's card.
	 */
	public void save(Connection connection) throws XMPPException {
		setType(Type.SET);
		setTo(null);
		connection.request(this);
	}

	public String getChildElementXML() {
		if (getType() != Type.SET) return "<vCard xmlns=\"" + NAMESPACE + "\"/>";
		StringBuilder buf = new StringBuilder("<vCard xmlns=\"" + NAMESPACE + "\">");
		for (Map.Entry<String, String> field : fields.entrySet()) {
			buf.append('<').append(field.getKey()).append('>').append(StringUtils.escapeForXML(field.getValue()))
					.append("</").append(field.getKey()).append('>');
		}
		if (emailHome != null)
			buf.append("<EMAIL><HOME/><INTERNET/><USERID>").append(StringUtils.escapeForXML(emailHome)).append("</USERID></EMAIL>");
		if (addressHome != null)
			buf.append("<ADR><HOME/><STREET>").append(StringUtils.escapeForXML(addressHome)).append("</STREET></ADR>");
		if (phoneHome != null)
			buf.append("<TEL><HOME/><VOICE/><NUMBER>").append(StringUtils.escapeForXML(phoneHome)).append("</NUMBER></TEL>");
		if (avatar != null)
			buf.append("<PHOTO><BINVAL>").append(Base64.encodeToString(avatar, Base64.NO_WRAP)).append("</BINVAL></PHOTO>");
		return buf.append("</vCard>").toString();
	}

	public static class Provider implements IQProvider {

		public IQ parseIQ(XmlPullParser parser) throws Exception {
			VCard card = new VCard();
			int depth = parser.getDepth();
			while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != depth) {
				if (parser.getEventType() != XmlPullParser.START_TAG) continue;
				String name = parser.getName();
				Map<String, String> parts = new HashMap<String, String>();
				StringBuilder joined = new StringBuilder();
				StringBuilder text = new StringBuilder();
				int fieldDepth = parser.getDepth();
				while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() != fieldDepth) {
					if (parser.getEventType() == XmlPullParser.TEXT) {
						text.append(parser.getText());
					} else if (parser.getEventType() == XmlPullParser.START_TAG) {
						String part = parser.getName();
						String value = parser.nextText().trim();
						parts.put(part, value);
						if (value.length() > 0) joined.append(joined.length() > 0 ? " " : "").append(value);
					}
				}
				if (parts.isEmpty()) {
					card.fields.put(name, text.toString());
				} else if (name.equals("EMAIL") && parts.containsKey("HOME")) {
					card.emailHome = parts.get("USERID");
				} else if (name.equals("ADR") && parts.containsKey("HOME")) {
					card.addressHome = joined.toString();
				} else if (name.equals("TEL") && parts.containsKey("HOME") && parts.get("NUMBER") != null
						&& (card.phoneHome == null || (!card.phoneHomeVoice && parts.containsKey("VOICE")))) {
					card.phoneHome = parts.get("NUMBER");
					card.phoneHomeVoice = parts.containsKey("VOICE");
				} else if (name.equals("PHOTO") && parts.get("BINVAL") != null) {
					card.avatar = Base64.decode(parts.get("BINVAL"), Base64.DEFAULT);
				}
			}
			return card;
		}
	}
}
