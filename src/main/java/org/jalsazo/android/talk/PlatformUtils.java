/*
 * Static helpers with no shared state: a millisecond clock, lenient integer parsing, a recursive
 * view lookup, a bitmap downsampling factor, HTML escaping and an MD5 hex digest.
 */
package org.jalsazo.android.talk;

import android.view.View;
import android.view.ViewGroup;

import java.security.MessageDigest;

public class PlatformUtils {
	
	/**
	 * Based on System.nanoTime, so it suits measuring intervals but has no relation to wall-clock
	 * time.
	 */
	public static long clock() {
		return System.nanoTime() / 1000000L;
	}
	
	/**
	 * Any parse failure, including null or "12a", returns 0, so callers cannot tell "0" from bad
	 * input.
	 */
	public static int atoi(String s) {
		int temp = 0;
		try {
			temp = Integer.parseInt(s);
		}
		catch(Throwable e) {
			
		}
		return temp;
	}
	
	public static View findView(View view, int id) {
		if (view == null) return null;
		
		View v = view.findViewById(id);
		if (v != null) return v;
		
		if (view instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				v = findView(((ViewGroup)view).getChildAt(i), id);
				if (v != null) return v;
			}
		}
		return null;
	}
	
	/**
	 * Doubles the factor while both halved dimensions still exceed the request. Example: 4000x3000
	 * for 1000x750 halves to 2000x1500; 2000 > 1000 and 1500 > 750 give 2; then 1000 > 1000 fails,
	 * so 2 is returned. The result is always a power of two, and 1 when the image already fits.
	 */
	public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
		int insamplesize = 1;
		if (height > reqHeight || width > reqWidth) {
		      final int halfHeight = height / 2;
		      final int halfWidth = width / 2;
		      while ((halfHeight / insamplesize) > reqHeight && (halfWidth / insamplesize) > reqWidth)
		    	  insamplesize *= 2;
		}
		return insamplesize;
	}
	
	/**
	 * Example: "a<b   é" becomes "a&lt;b&nbsp;&nbsp; &#233;". A run of spaces is all &nbsp; except
	 * the last one.
	 */
	public static String escapeHtml(final CharSequence text) {
		  final StringBuilder out = new StringBuilder();
		  withinStyle(out, text, 0, text.length());
		  return out.toString();
	}
	
	/**
	 * Works on single chars, so a character outside the basic plane comes out as two numeric
	 * entities, one per surrogate. Characters below space, such as newline, also become numeric
	 * entities.
	 */
	private static void withinStyle(final StringBuilder out, CharSequence text, int start, final int end) {
		  for (int i = start; i < end; i++) {
		    final char c = text.charAt(i);
		    if (c == '<') {
		      out.append("&lt;");
		    } else if (c == '>') {
		      out.append("&gt;");
		    } else if (c == '&') {
		      out.append("&amp;");
		    } else if (c <= '~' && c >= ' ') {// Printable ASCII
		      if (c == ' ') {
		        while (i + 1 < end && text.charAt(i + 1) == ' ') {
		          out.append("&nbsp;");
		          i++;
		        }
		        out.append(' ');
		      } else {
		        out.append(c);
		      }
		    } else {
		      out.append("&#").append((int) c).append(";");
		    }
		  }
		}
	/**
	 * Bytes come from the platform default charset, so non-ASCII input can hash differently across
	 * devices. Each byte gives two lowercase hex digits, with a leading '0' for values below 0x10,
	 * making 32 characters. Any failure returns "".
	 */
	public static String md5(String in) {
		String r = "";
		try {
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(in.getBytes());
			byte[] md5sum = digest.digest();
			StringBuffer s = new StringBuffer();
			for(int i = 0; i < md5sum.length; i++) {
				if ((md5sum[i] & 0xFF) < 0x10) s.append('0');
				s.append(Integer.toHexString(md5sum[i] & 0xFF));
			}
			r = s.toString();
		}
		catch(Throwable e) {
			r = "";
		}
		return r;
	}
}
