package other.melody.ejabberd.provider;

import org.xmlpull.v1.XmlPullParser;

import other.melody.ejabberd.packet.IQ;

/**
 * Parses the child element of an IQ; called on its start tag, must return on its end tag.
 */
public interface IQProvider {

	IQ parseIQ(XmlPullParser parser) throws Exception;
}
