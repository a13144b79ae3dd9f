package other.melody.ejabberd.packet;

import java.util.ArrayList;
import java.util.List;

/**
 * In-band registration (jabber:iq:register).
 */
public class Registration extends IQ {

	private final List<String> fields = new ArrayList<String>();

	/** Appends an already escaped XML fragment, e.g. {@code <username>a</username>}, to the query. */
	public void addRequiredField(String xml) {
		fields.add(xml);
	}

	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder("<query xmlns=\"jabber:iq:register\">");
		for (String field : fields) {
			buf.append(field);
		}
		return buf.append("</query>").toString();
	}
}
