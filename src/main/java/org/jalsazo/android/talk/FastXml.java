/*
 * Scans XML held in a char array without building a tree. An instance is a window from mStart to
 * mEnd over a shared buffer, and each query rescans from mStart with the cursor mOffset. name,
 * text and attr read the first element in the window. child and nextChild find nested elements
 * through next, which matches an element to its end tag by counting same-named opens, and they
 * return new instances over the same buffer. nextChild keeps its place in mChildOffset, so reset
 * is needed before iterating again.
 */
package org.jalsazo.android.talk;

public class FastXml {
	private char[] mBuf;
	/**
	 * The cursor shared by all scanning helpers; public queries set it back to mStart before they
	 * scan.
	 */
	private int mOffset;
	private int mStart;
	private int mEnd;
	private int mChildOffset;  // offset of the next child, 0 before the first
	/**
	 * Count of same-named elements opened inside the element that next is matching; only the end
	 * tag seen at count zero closes it.
	 */
	private int mNameCount;

	public FastXml() {
		init();
	}

	
	public FastXml(char[] buf, int start, int len) {
		init();
		setInput(buf, start, len);
	}

	
	public FastXml(String xml) {
		char[] buf = xml.toCharArray();
		init();
		setInput(buf, 0, buf.length);
	}

	
	public void setInput(char[] buf, int start, int len) {
		mBuf = buf;
		mStart = start;
		mEnd = mStart + len;
		mChildOffset = 0;
	}

	
	/**
	 * The whole window, tags included, as raw text with no entity decoding.
	 */
	public String toString() {
		if (mBuf != null)
			return new String(mBuf, mStart, mEnd - mStart);
		else
			return "";
	}

	
	/**
	 * Local part of the first element's name, so "<stream:features>" gives "features"; comments
	 * and "<?...?>" declarations before it are skipped.
	 */
	public String name() {
		mOffset = mStart;
		int start = skipUntilName();
		if (start == -1)
			return "";
		
		int end = readName();
		if (end == -1)
			return "";
		
		String name = new String(mBuf, start, end - start);
		return getLocalPart(name);
	}

	
	public String text()
	{
		return text(true);
	}
	
	/**
	 * Text between the root start tag and the next '<', which must open an end tag; a self-closing
	 * root or a leading child gives "". Example: "<b>a &amp; c</b>" gives "a & c".
	 */
	public String text(boolean unEscape) {
		mOffset = mStart;
		int start = skipUntilName();
		if (start == -1)
			return "";
		start = readUntil('>');
		if (start == -1)
			return "";

		// mOffset - 2 is the character before '>', so a '/' there means the tag closes itself.
		if (mBuf[mOffset - 2] == '/')
			return "";

		int end = readUntil('<');
		if (end == -1)
			return "";

		if (read() != '/')
			return "";

		// end was the index just past '<'; stepping back one keeps the '<' out of the text.
		end--;
		if (unEscape)
        	return createSafeString(mBuf, start, end - start);        	
        else
        	return new String(mBuf, start, end - start);
	}

	/**
	 * Decoded value of the named attribute on the first element, or "" if it is absent. A prefixed
	 * name such as "xml:lang" must match the key exactly. A plain name matches any key with that
	 * local part, and "xmlns" also matches "xmlns:p" keys because getLocalPart maps them to
	 * "xmlns".
	 */
	public String attr(String name) 
	{
		String localName = getLocalPart(name);
		boolean withNamespace = localName.length() != name.length();
		
		mOffset = mStart;
		int start = this.skipUntilName();
		if (start == -1)
			return "";
		int end = readName();
		if (end == -1)
			return "";

		for (;;) 
		{
			if (skip() == -1)
				break;
			
			int c = read();
			
			if (c == -1)
				break;
            
			if (c == '/' || c == '>')
				break;
			
			// Step back so that the key's first character, already consumed as c, is read as part
			// of the name.
			mOffset--;
			int keyStart = mOffset;
			int keyEnd = readName();
			if (keyEnd == -1)
				break;
			
			// Any characters between the key and '=' are skipped.
			end = readUntil('=');
			if (end == -1)
				break;
			
			if (skip() == -1)
				break;
			
			// c is the opening quote, single or double, and the value runs to the next matching
			// quote.
			c = read();
			if (c == -1)
				break;
		
			start = mOffset;
			end = this.readUntil(c);
			
			if (end == -1)
				break;
			
			String key = new String(mBuf, keyStart, keyEnd - keyStart);
			
			if (withNamespace)
			{
				if (key.equals(name))
				{
					// end is one past the closing quote, hence end - 1 for the value length.
					return createSafeString(mBuf, start, end - 1 - start);
				}
				continue;
			}
			
			String keyLocalName = getLocalPart(key);
			if (keyLocalName.equals(localName))
			{
				return createSafeString(mBuf, start, end - 1 - start);
			}
		}

		return "";
	}

	
	/**
	 * First direct child whose local name equals name and whose xmlns attribute contains ns as a
	 * substring. If there is none, it returns an empty instance whose toString gives "".
	 */
	public FastXml child(String name, String ns) {
		for (FastXml child = new FastXml(); nextChild(child); ) {
			if (child.name().equals(name)) {
				String a = child.attr("xmlns");
				if (a.indexOf(ns) == -1)
					continue;
				return child;
			}
		}

		return new FastXml();
	}
	
	/**
	 * First direct child matched with the same prefix rule as attr. It scans by itself and leaves
	 * mChildOffset untouched; if nothing matches, it returns an empty instance.
	 */
	public FastXml child(String name)
	{
		String localName = getLocalPart(name);
		boolean withNamespace = localName.length() != name.length();
		
		mOffset = mStart;
		int start = skipUntilName();
		
		if (start == -1)
			return new FastXml();
		int end = readUntil('>');
		if (end == -1)
			return new FastXml();

		if (mBuf[mOffset - 2] == '/')
			return new FastXml();

		int nameOffset;
		// Each pass measures one child with next and jumps past it, so grandchildren are never
		// tested. next returns -2 at the parent's end tag, which ends the loop.
		while (mOffset < mEnd) {
			nameOffset = mOffset;
			end = next(nameOffset);
			
			if (end < 0)
				break;

			mOffset = nameOffset;
			start = skipUntilName();
			
			String keyName = new String(mBuf, start, readName() - start);
			if (withNamespace)
			{
				if (keyName.equals(name))
				{
					return new FastXml(mBuf, nameOffset, end - nameOffset);
				}
			}
			else
			{
				String keyLocalName = getLocalPart(keyName);
				if (keyLocalName.equals(localName))
				{
					return new FastXml(mBuf, nameOffset, end - nameOffset);
				}
			}
			
			mOffset = end;
		}

		return new FastXml();
	}

	/**
	 * Fills child with the next direct child and returns true, or empties child and returns false.
	 */
	public boolean nextChild(FastXml child) {
		FastXml empty_child = new FastXml();
		child.copy(empty_child);
		if (mChildOffset == 0) {
			mOffset = mStart;
			int start = skipUntilName();
			if (start == -1)
				return false;
			int end = readUntil('>');
			if (end == -1)
				return false;
			
			if (mBuf[mOffset - 2] == '/')
				return false;
			// Remembered so that only the first call has to find the end of the root start tag;
			// later calls continue from the end of the previous child.
			mChildOffset = mOffset;
		}

		mOffset = mChildOffset;
		if (mOffset >= mEnd)
			return false;

		int start = mOffset;
		int end = next(start);
		
		if (end < 0)
			return false;

		mChildOffset = end;
		FastXml normal_child = new FastXml(mBuf, start, end - start);
		child.copy(normal_child);
		return true;
	}

	public void reset() {
		mChildOffset = 0;
	}

	/**
	 * Offset just past the element found at or after start. That is past "/>" for a self-closing
	 * tag, past '>' for a stream:stream start tag (its end tag is not searched for), or past the
	 * matching end tag. It returns -2 if the first tag is an end tag and -1 if the buffer runs
	 * out. Example: in "<a><a/></a>" the inner "<a/>" raises mNameCount and lowers it again, so
	 * "</a>" closes the outer element.
	 */
	public int next(int start) {
		mNameCount = 0;
		mOffset = start;

		int nameStart = skipUntilName();
		if (nameStart == -1)
			return -1;

		int ch = read();
		if (ch == -1)
			return -1;

		if (ch == '/')
			return -2;

		int nameEnd = readName();
		if (nameEnd == -1)
			return -1;
		
		int end = readUntil('>');
		if (end == -1)
			return -1;
		
		if (mBuf[mOffset - 2] == '/')
			return mOffset;
		
		int nameLen = nameEnd - nameStart;
		if (equal("stream:stream", mBuf, nameStart, nameLen))
			return mOffset; // stream:stream
		
		while (mOffset < mEnd) {
			if (skipUntilName() == -1)
				return -1;
			ch = read();
			if (ch == -1)
				return -1;
			
			if (ch == '/') {
				int tagStart = mOffset;
				int tagEnd = readName();
				if (tagEnd == -1)
					return -1;
				
				// A same-named end tag closes the element only when every same-named element
				// opened inside it has closed.
				if (equal(mBuf, nameStart, nameLen, mBuf,
						tagStart, tagEnd - tagStart)) {
					if (mNameCount == 0)
						return tagEnd + 1;
					--mNameCount;
				}
			} else {
				int tagStart = mOffset - 1;
				int tagEnd = readName();
				if (tagEnd == -1)
					return -1;
				
				if (equal(mBuf, nameStart, nameLen, mBuf,
						tagStart, tagEnd - tagStart)) {
					++mNameCount;
					end = readUntil('>');
					if (end == -1)
						return -1;
					if (mBuf[mOffset - 2] == '/')
						--mNameCount;
				}
			}
		}

		return -1;
	}

	
	/**
	 * Returns the next character and advances, or returns -1 without advancing at the window end.
	 */
	public int read() {
		if (mOffset >= mEnd) {
			return -1;
		}

		return mBuf[mOffset++];
	}

	
	protected void init() {
		mBuf = null;
		mOffset = 0;
		mStart = 0;
		mEnd = 0;
		mChildOffset = 0;
	}

	/**
	 * Skips text, "<!" comments and "<?...?>" declarations, and returns the index of the character
	 * after the next '<'. For an end tag, that character is its '/'.
	 */
	private int skipUntilName() {
		while (mOffset < mEnd) {
			readUntil('<');
			int ch = read();
			if (ch == '!') {
				skipComment();
			} else if (ch == '?') {
				skipXmlTag();
			} else {
				--mOffset;
				return mOffset;
			}
		}

		return -1;
	}

	/**
	 * Consumes characters through the first ch and returns the offset just past it, or -1 if the
	 * window ends first.
	 */
	private int readUntil(int ch) {
		int cc;
		while (true) {
			cc = read();
			if (cc == ch || cc == -1)
				break;
		}
		
		if (cc == -1)
			return -1;
		return mOffset;
	}

	/**
	 * Skips every character at or below space and returns the offset of the next character, left
	 * unread.
	 */
	private int skip() {
		while (true) {
			int ch = read();
			if (ch <= ' ' && ch != -1)
				continue;
			if (ch == -1)
				return -1;
			--mOffset;
			return mOffset;
		}
	}

	/**
	 * Reads two '-' and then the first '>' after them, so the first '>' that follows the opening
	 * dashes ends the comment.
	 */
	private int skipComment() {
		if (readUntil('-') == -1)
			return -1;
		if (readUntil('-') == -1)
			return -1;
		if (readUntil('>') == -1)
			return -1;
		return mOffset;
	}

	
	/**
	 * Consumes through the first "?>" and returns the offset past it.
	 */
	private int skipXmlTag() {
		while (true) {
			int q = readUntil('?');
			if (q == -1)
				return -1;
			
			int ch = read();
			if (ch == '>')
				return mOffset;
			if (ch == -1)
				return -1;
		}
	}

	
	/**
	 * Consumes letters, digits, '_', '-', ':' and '.', and returns the offset of the first other
	 * character, left unread; returns -1 if the window ends inside the name.
	 */
	private int readName() {
		while (true) {
			int ch = read();
			if ((ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z')
					&& (ch < '0' || ch > '9') && ch != '_' && ch != '-'
					&& ch != ':' && ch != '.') {
				if (ch == -1)
					return -1;
				--mOffset;
				return mOffset;
			}
			
		}
	}

	
	private boolean equal(String s, char[] sa, int start, int len) {
		if (s.length() != len) {
			return false;
		}
		for (int i = 0; i < len; i++) {
			if (sa[start + i] != s.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	
	private boolean equal(char[] a, int astart, int alen, char[] b, int bstart,
			int blen) {
		if (alen != blen) {
			return false;
		}

		for (int i = 0; i < alen; i++) {
			if (a[astart + i] != b[bstart + i]) {
				return false;
			}
		}
		return true;
	}

	public static String createSafeString(String str)
    {
    	char[] buf = str.toCharArray();
    	return createSafeString(buf, 0, buf.length);
    }
    
	/**
	 * Decodes only the five predefined entities; numeric and other references are copied as is.
	 * Without '&' the range is copied unchanged. Example: "a&lt;b" gives "a<b".
	 */
	public static String createSafeString(char[] buf, int start, int len)
    {
    	boolean ensured = true;
    	for (int i = start, n = start + len; i < n; i++)
    	{
    		if (buf[i] == '&')
    		{
    			ensured = false;
    			break;
    		}
    	}    	 
    	if (ensured)
    		return new String(buf, start, len);
    	
		// decode the predefined XML entities
    	char[] buf2 = new char[len];
    	// Each entity shrinks to one character, so j never passes len.
    	int j = 0;

		// Each test needs the whole entity inside the range (i + 3 < n puts the ';' of "&gt;"
		// before the end), and then moves i past it.
		for (int i = start, n = start + len; i < n; i++)
		{
			if (buf[i] == '&' && i + 3 < n && buf[i + 1] == 'g' && buf[i + 2] == 't' && buf[i + 3] == ';')
			{
				buf2[j++] = '>';
				i += 3;
			}
			else if (buf[i] == '&' && i + 3 < n && buf[i + 1] == 'l' && buf[i + 2] == 't' && buf[i + 3] == ';')
			{
				buf2[j++] = '<';
				i += 3;
			}
			else if (buf[i] == '&' && i + 5 < n && buf[i + 1] == 'q' && buf[i + 2] == 'u' && buf[i + 3] == 'o' && buf[i + 4] == 't' && buf[i + 5] == ';')
			{
				buf2[j++] = '"';
				i += 5;
			}
			else if (buf[i] == '&' && i + 5 < n && buf[i + 1] == 'a' && buf[i + 2] == 'p' && buf[i + 3] == 'o' && buf[i + 4] == 's' && buf[i + 5] == ';')
			{
				buf2[j++] = '\'';
				i += 5;
			}
			else if (buf[i] == '&' && i + 4 < n && buf[i + 1] == 'a' && buf[i + 2] == 'm' && buf[i + 3] == 'p' && buf[i + 4] == ';')
			{
				buf2[j++] = '&';
				i += 4;
			}
			else
				buf2[j++] = buf[i];
		}
		return new String(buf2, 0, j);
    }

	
	/**
	 * Copies references and positions, so both instances then read the same buffer from the same
	 * place.
	 */
	public void copy(FastXml xml) {
		mBuf = xml.mBuf;
		mOffset = xml.mOffset;
		mStart = xml.mStart;
		mEnd = xml.mEnd;
		mChildOffset = xml.mChildOffset;
		mNameCount = xml.mNameCount;
	}

	
	/**
	 * Escapes the five characters that createSafeString decodes. Example: "a<b & c" gives "a&lt;b
	 * &amp; c".
	 */
	public static String xmlEscape(String s) {
		StringBuffer sb = new StringBuffer();
		int len = s.length();
		
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			
			if (c == '&')
				sb.append("&amp;");
			else if (c == '\'')
				sb.append("&apos;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '<')
				sb.append("&lt;");
			else if (c == '"')
				sb.append("&quot;");
			else
				sb.append(c);
		}
		
		return sb.toString();
	}

	
	/**
	 * Joins the raw text of every direct child, or falls back to the decoded root text when there
	 * are none. It calls reset first and leaves mChildOffset at the end of the children.
	 */
	public String body() {
		String body = "";
		FastXml child = new FastXml();
		reset();
		while (nextChild(child)) {
			body += child.toString();
		}
		if (body.length() == 0) {
			body = text();
		}
		return body;
	}

	
	/**
	 * Tests whether the buffer seems to hold a whole stanza that begins at start. It returns the
	 * offset past a self-closing tag or a stream:stream start tag, or -2 for a leading end tag.
	 * Otherwise it scans back from the window end to endLine and returns the index of the '>' of
	 * the last "</name>" found, with no nesting count, or -1.
	 */
	public int probablyHaveStanza(int start, int endLine) {
		mOffset = start;
		int nameStart = skipUntilName();
		if (nameStart == -1)
			return -1;
		
		int ch = read();
		if (ch == -1)
			return -1;
		
		if (ch == '/')
			return -2;
		
		int nameEnd = readName();
		if (nameEnd == -1)
			return -1;
		
		int end = readUntil('>');
		if (end == -1)
			return -1;
		
		if (mBuf[mOffset - 2] == '/')
			return mOffset;
		
		if (equal("stream:stream", mBuf, nameStart, nameEnd - nameStart))
			return mOffset; // stream:stream
		
		// The lowest allowed p puts the '<' of "</name>" right after the start tag. Example:
		// "<iq>" ends at 4 with a name length of 2, so endLine becomes 8, the '>' of "<iq></iq>".
		if (endLine < mOffset + nameEnd - nameStart + 2) {
			endLine = mOffset + nameEnd - nameStart + 2;
		}
		
		int p = mEnd - 1;
		int q;
		int n;
		for (; p >= endLine; p--) {
			if (mBuf[p - 1 - (nameEnd - nameStart) - 1] == '<' && mBuf[p - 1 - (nameEnd - nameStart)] == '/'
					&& mBuf[p] == '>') // closing tag </name>
			{
				q = p - 1;
				n = nameEnd - 1;

				// Compares the name backward, from its last character, against the characters just
				// before '>'.
				while (n >= nameStart) {
					if (mBuf[q] != mBuf[n]) {
						break;
					}
					q--;
					n--;
				}

				if (n < nameStart)
					return p;
			}
		}
			
		return -1;
	}

	
	/**
	 * Drops the prefix up to the first colon, but any "xmlns:p" name becomes "xmlns". Example:
	 * "stream:features" gives "features" and "xmlns:stream" gives "xmlns".
	 */
	public String getLocalPart(String name) {
        int colonIndex = name.indexOf(":");
        if (colonIndex == -1) {
            return name;
        }
        else {
			String xmlnsPrefix = name.substring(0, colonIndex);
			if (xmlnsPrefix.equals("xmlns")){
				return "xmlns";
			}
			else{
				return name.substring(colonIndex + 1);
			}
        }
	}
}
